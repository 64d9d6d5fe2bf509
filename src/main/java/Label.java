import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text style: a font, a colour and an optional outline colour (-1 for none).
 * The bitmap font arguments are not used: there are no bitmap fonts.
 */
public class Label {
    private Font font;
    private int color;
    private int outline;

    public Label(Bitmap bitmap, DataReader glyphs, Font font, int rgb, int outline) throws IOException {
        this.font = font != null ? font : Font.getDefaultFont();
        this.color = rgb;
        this.outline = outline;
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (s == null)
            return;
        if (anchor == 0)
            anchor = Graphics.TOP | Graphics.LEFT;
        g.setFont(font);
        if (outline != -1) {
            g.setColor(outline);
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x, y - 1, anchor);
            g.drawString(s, x, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    public int getHeight() {
        return font.getHeight();
    }

    public int stringWidth(String s) {
        return s == null ? 0 : font.stringWidth(s);
    }
}
