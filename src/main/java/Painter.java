import javax.microedition.lcdui.Graphics;

/**
 * Draws on the Graphics of the current frame.
 */
public class Painter {
    private Graphics g;
    private int mode;
    private boolean modeOn;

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

    public void drawRect(int x, int y, int w, int h) {
        if (g != null)
            g.drawRect(x, y, w, h);
    }

    /**
     * Stores a drawing mode; plain drawing ignores it.
     */
    public void setMode(int mode, boolean on) {
        this.mode = mode;
        this.modeOn = on;
    }
}
