import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The real DCiGloo on MicroEmulator's headless lcdui, driven frame by frame as the loop and the
 * keys of the phone drive it.
 */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int FRAME = 33;

    public DCiGloo game;
    public Graphics g;

    /** A new start of the MIDlet; the records stay as the last run left them. */
    public Phone() {
        Emulator.setUp();
        while (BaseCanvas.pollInput() != null) {
        }
        Device.clearSoftKeys();
        g = Image.createImage(240, 320).getGraphics();
        game = new DCiGloo();
        frames(10);
    }

    /** The first start after install: no records, sound on, first language. */
    public static Phone fresh() {
        Emulator.setUp();
        Device.saveRecord("settings", null, 0);
        Device.saveRecord("gamedata", null, 0);
        Device.setVolume(3);
        Device.setLanguage(0);
        return new Phone();
    }

    public void frames(int n) {
        for (int i = 0; i < n; i++) {
            game.update(FRAME);
            game.render(g);
        }
    }

    /** Frames through the loop's own step, as the MIDlet's thread runs them. */
    public void steps(int n) {
        for (int i = 0; i < n; i++) {
            game.step(FRAME);
            game.render(g);
        }
    }

    public int screen() {
        return Layer.active.getScreen();
    }

    public void press(int key) {
        down(key);
        up(key);
    }

    public void down(int key) {
        BaseCanvas.queueInput(key, 0);
        frames(2);
    }

    public void up(int key) {
        BaseCanvas.queueInput(key, 1);
        frames(2);
    }

    public void leftSoft() {
        game.keyPressed(1);
        frames(2);
    }

    public void rightSoft() {
        game.keyPressed(5);
        frames(2);
    }

    /** Runs frames until the screen is reached (a slot loads in a few updates). */
    public void waitFor(int screen) {
        for (int i = 0; i < 300 && screen() != screen; i++)
            frames(1);
        assertEquals(screen, screen());
    }

    /** Through the two splash screens. */
    public void pastSplash() {
        waitFor(20);
        press(FIRE);
        waitFor(21);
        press(FIRE);
    }

    /** From a first start through the splash screens, language list and sound question. */
    public void toMainMenu() {
        pastSplash();
        waitFor(8);
        press(FIRE);
        waitFor(7);
        press(FIRE);
        waitFor(0);
    }

    /** From the main menu: play, story, the level list. */
    public void toLevelList() {
        press(DOWN);
        press(FIRE);
        waitFor(16);
        press(FIRE);
        waitFor(15);
    }
}
