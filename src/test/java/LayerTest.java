import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Drives the menu engine over the real flow file and a real GameData with key events.
 */
public class LayerTest {
    private static final int FIRE = -5;
    private static final int DOWN = -2;
    private Layer layer;
    private Graphics g;

    private void frames(int n) {
        for (int i = 0; i < n; i++) {
            layer.update(33);
            layer.render(g);
        }
    }

    private void key(int code) {
        BaseCanvas.queueInput(code, 0);
        BaseCanvas.queueInput(code, 1);
        frames(3);
    }

    /** Runs until the screen is reached (the slot loads take a few updates). */
    private void waitFor(int screen) {
        for (int i = 0; i < 200 && layer.getScreen() != screen; i++)
            frames(1);
        assertEquals(screen, layer.getScreen());
    }

    @Test
    public void walksFromTheSplashToTheLevelList() throws Exception {
        Emulator.setUp();
        Label label = new Label(null, null, Font.getFont(32, 0, 8), 0xffffff, -1);
        Menu.setStyles(label, label, label);
        g = Image.createImage(240, 320).getGraphics();
        GameHost host = new GameHost() {
            public void setLanguage(int i) {
                Device.setLanguage(i);
            }
        };
        layer = new Layer(65536, new GameData(host, label, label, label));
        assertEquals(layer, Layer.active);
        waitFor(20);
        key(FIRE);              // ends the splash
        waitFor(21);
        key(FIRE);
        waitFor(8);             // first start: the language list
        key(FIRE);              // English
        waitFor(7);             // sound question
        key(FIRE);              // yes
        waitFor(0);             // main menu: shop, (settings hidden), play ...
        key(DOWN);
        key(FIRE);              // play
        waitFor(16);
        key(FIRE);              // story
        waitFor(15);
        layer.onRightSoftKey(); // back to the mode menu
        waitFor(16);
    }
}
