// Stand-in for an outside service (the "more info" panel of the phone's operator).
// It offers nothing and answers unpaid (getState() is never 4): open() shows a plain panel
// saying nothing is offered, a key closes it.
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class InfoPanel {
    private boolean closed;

    public String getTitle() {
        return "More";
    }

    public void open() {
        closed = false;
    }

    /**
     * @return nonzero once a key closed the panel.
     */
    public int update(int dt) {
        if (closed) {
            closed = false;
            return 1;
        }
        return 0;
    }

    public void paint(Graphics g) {
        int w = g.getClipX() + g.getClipWidth();
        int h = g.getClipY() + g.getClipHeight();
        g.setColor(0x000000);
        g.fillRect(10, h / 2 - 30, w - 20, 60);
        g.setColor(0xffffff);
        g.drawRect(10, h / 2 - 30, w - 21, 59);
        g.setFont(Font.getDefaultFont());
        g.drawString("Nothing is offered.", w / 2, h / 2 - 8, Graphics.TOP | Graphics.HCENTER);
    }

    public void keyEvent(int key, int type) {
        if (type == 0 || type == 3) {
            closed = true;
        }
    }

    public int getState() {
        return 0;
    }

    public boolean hasOption(int id) {
        return false;
    }
}
