import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * An animated sprite from the sprite table (res/sprites.txt). Each frame has a box relative to
 * the draw position, a duration and anchor boxes; anchor box 0 is the hit box. There is no art:
 * a frame draws as the outline of its box, in a colour picked by the sprite id.
 */
public class Scroller {
    private static final int[] COLORS = {0xff4040, 0x40ff40, 0x4080ff, 0xffff40, 0xff40ff, 0x40ffff,
            0xff8000, 0x8040ff, 0xffffff, 0x80ff80, 0xff8080, 0x8080ff, 0xc0c000};
    // sprite id -> int[][] frames: {x, y, w, h, ms, anchor boxes (4 ints each)...}
    private static Hashtable table;

    private int[][] frames;
    private int[] colors;
    private int frame;
    private int time;
    private int duration;

    public Scroller(int id) {
        this(new int[]{id});
    }

    /**
     * A sprite made of several sprites one after the other: frame i of it is the i-th frame of
     * them all, so with one-frame sprites setFrame(i) picks sprite i.
     */
    public Scroller(int[] ids) {
        Vector f = new Vector();
        Vector c = new Vector();
        for (int i = 0; i < ids.length; i++) {
            int[][] fr = getFrames(ids[i]);
            for (int j = 0; j < fr.length; j++) {
                f.addElement(fr[j]);
                c.addElement(new Integer(colorOf(ids[i])));
            }
        }
        frames = new int[f.size()][];
        colors = new int[f.size()];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = (int[]) f.elementAt(i);
            colors[i] = ((Integer) c.elementAt(i)).intValue();
            duration += frames[i][4];
        }
    }

    /**
     * The outline colour of a sprite id.
     */
    static int colorOf(int id) {
        return COLORS[(id & 0xffff) % COLORS.length];
    }

    /**
     * The frames of a sprite id; an id missing from the table gets one 16x16 frame.
     */
    static int[][] getFrames(int id) {
        if (table == null)
            loadTable();
        int[][] f = (int[][]) table.get(new Integer(id));
        if (f == null)
            f = new int[][]{{-8, -8, 16, 16, 100}};
        return f;
    }

    /**
     * Reads the sprite table. A line: "<id>: <frame> <frame> ...", a frame "x,y,w,h,ms" followed
     * by its anchor boxes "x,y,w,h"; "*N" makes the frame before it N frames. "#" starts a comment.
     */
    static void loadTable() {
        table = new Hashtable();
        Vector lines = Device.readLines("/res/sprites.txt");
        for (int l = 0; l < lines.size(); l++) {
            String[] t = Device.split((String) lines.elementAt(l));
            if (t.length == 0 || !t[0].endsWith(":"))
                continue;
            try {
                int id = Integer.parseInt(t[0].substring(0, t[0].length() - 1));
                int[][] f = parseFrames(t);
                if (f.length > 0)
                    table.put(new Integer(id), f);
            } catch (RuntimeException e) {
                // a broken line leaves that sprite out
            }
        }
    }

    private static int[][] parseFrames(String[] t) {
        Vector frames = new Vector();
        int[] cur = null;
        for (int i = 1; i < t.length; i++) {
            String tok = t[i];
            if (tok.charAt(0) == '*') {
                int n = Integer.parseInt(tok.substring(1));
                for (int k = 1; k < n && cur != null; k++)
                    frames.addElement(cur);
                continue;
            }
            int[] v = parseInts(tok);
            if (v.length == 5) {
                cur = v;
                frames.addElement(cur);
            } else if (v.length == 4 && cur != null) {
                int[] grown = new int[cur.length + 4];
                System.arraycopy(cur, 0, grown, 0, cur.length);
                System.arraycopy(v, 0, grown, cur.length, 4);
                // the frame may already be in the list (and repeated): replace every copy
                for (int k = 0; k < frames.size(); k++)
                    if (frames.elementAt(k) == cur)
                        frames.setElementAt(grown, k);
                cur = grown;
            }
        }
        int[][] out = new int[frames.size()][];
        frames.copyInto(out);
        return out;
    }

    private static int[] parseInts(String tok) {
        int n = 1;
        for (int i = 0; i < tok.length(); i++)
            if (tok.charAt(i) == ',')
                n++;
        int[] v = new int[n];
        int k = 0;
        int start = 0;
        for (int i = 0; i <= tok.length(); i++) {
            if (i == tok.length() || tok.charAt(i) == ',') {
                v[k++] = Integer.parseInt(tok.substring(start, i).trim());
                start = i + 1;
            }
        }
        return v;
    }

    /**
     * Advances the animation; it loops.
     */
    public void update(int dt) {
        setTime(time + dt);
    }

    public void setTime(int t) {
        time = t;
        if (duration <= 0 || frames.length == 0)
            return;
        int t2 = t % duration;
        if (t2 < 0)
            t2 += duration;
        int i = 0;
        while (i < frames.length - 1 && t2 >= frames[i][4]) {
            t2 -= frames[i][4];
            i++;
        }
        frame = i;
    }

    public void setFrame(int i) {
        if (i < 0 || i >= frames.length)
            return;
        frame = i;
        time = 0;
        for (int k = 0; k < i; k++)
            time += frames[k][4];
    }

    public int getCurrentFrame() {
        return frame;
    }

    public int getFrameCount() {
        return frames.length;
    }

    /**
     * The length of the whole animation in ms.
     */
    public int getDuration() {
        return duration;
    }

    public boolean isFinished() {
        return time >= duration;
    }

    public void draw(int x, int y) {
        paint(Device.getPainter().getGraphics(), x, y);
    }

    public void paint(Graphics g, int x, int y) {
        if (g == null || frames.length == 0)
            return;
        int[] f = frames[frame];
        if (f[2] <= 0 || f[3] <= 0)
            return;
        g.setColor(colors[frame]);
        g.drawRect(x + f[0], y + f[1], f[2] - 1, f[3] - 1);
    }

    /**
     * Draws the sprite at the position.
     */
    public void setPosition(int x, int y) {
        draw(x, y);
    }

    public int getWidth() {
        return getFrameWidth(frame);
    }

    public int getHeight() {
        return getFrameHeight(frame);
    }

    public int getFrameWidth(int i) {
        return i >= 0 && i < frames.length ? frames[i][2] : 0;
    }

    public int getFrameHeight(int i) {
        return i >= 0 && i < frames.length ? frames[i][3] : 0;
    }

    /**
     * The box of frame i, relative to the draw position.
     */
    public Anchor getFrame(int i) {
        if (i < 0 || i >= frames.length)
            i = 0;
        int[] f = frames[i];
        return new Anchor(f[0], f[1], f[2], f[3]);
    }

    /**
     * Anchor box i of the current frame; the frame's box when it has no such anchor.
     */
    public Anchor getAnchor(int i) {
        int[] f = frames[frame];
        int k = 5 + i * 4;
        if (i < 0 || k + 4 > f.length)
            return new Anchor(f[0], f[1], f[2], f[3]);
        return new Anchor(f[k], f[k + 1], f[k + 2], f[k + 3]);
    }

    /**
     * All anchor boxes of frame 0.
     */
    public Anchor[] getAnchors() {
        int[] f = frames[0];
        Anchor[] a = new Anchor[(f.length - 5) / 4];
        for (int i = 0; i < a.length; i++)
            a[i] = new Anchor(f[5 + i * 4], f[6 + i * 4], f[7 + i * 4], f[8 + i * 4]);
        return a;
    }

    public void release() {
    }
}
