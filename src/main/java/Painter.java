/*
 * Holds the Graphics given by setGraphics and forwards clip, colour and rectangle calls to it;
 * while no Graphics is set these calls do nothing.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Draws on the Graphics of the current frame.
 */
public class Painter {
    private Graphics g;

    public void setGraphics(Graphics g) {
        this.g = g;
    }

    public Graphics getGraphics() {
        return g;
    }

    public void setClip(int x, int y, int w, int h) {
        if (g != null)
            g.setClip(x, y, w, h);
    }

    public void setColor(int rgb) {
        if (g != null)
            g.setColor(rgb);
    }

    public void fillRect(int x, int y, int w, int h) {
        if (g != null)
            g.fillRect(x, y, w, h);
    }

    /**
     * As in Graphics, the outline covers w + 1 by h + 1 pixels.
     */
    public void drawRect(int x, int y, int w, int h) {
        if (g != null)
            g.drawRect(x, y, w, h);
    }

    /**
     * A drawing mode; plain drawing has none.
     */
    public void setMode(int mode, boolean on) {
    }
}
