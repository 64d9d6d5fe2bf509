import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the game, shows its canvas and runs the loop until it asks to close.
 */
public class DCiGlooMIDlet extends MIDlet implements Runnable {
    private DCiGloo game;

    protected void startApp() {
        if (game != null) {
            // back from a pause (the emulator's iconify): as when the canvas is shown again
            ((BaseCanvas.Screen) game.getCanvas()).showNotify();
            return;
        }
        Device.init(this);
        game = new DCiGloo();
        Display.getDisplay(this).setCurrent(game.getCanvas());
        new Thread(this).start();
    }

    public void run() {
        game.run();
        notifyDestroyed();
    }

    protected void pauseApp() {
        ((BaseCanvas.Screen) game.getCanvas()).hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        game.closeRequested = true;
    }
}
