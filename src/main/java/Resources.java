import javax.microedition.lcdui.Image;

/**
 * Sprites and icons, and the resource groups the loading steps go through
 * (0 splash, 1 menus, 2 game). Sprites come from the sprite table; there is no art to load.
 */
public class Resources {
    private static final int[] GROUP_COUNTS = {1, 1, 2};
    private static java.util.Hashtable icons = new java.util.Hashtable();

    /**
     * A new sprite, or null for an id <= 0.
     */
    public static Scroller getSprite(int id) {
        if (id <= 0)
            return null;
        return new Scroller(id);
    }

    public static int getCount(int group) {
        if (group < 0 || group >= GROUP_COUNTS.length)
            return 0;
        return GROUP_COUNTS[group];
    }

    /**
     * Loads entry i of a group: the sprite table is read on first use.
     */
    public static void load(int group, int i) {
        Scroller.getFrames(0);
    }

    public static void unload(int group) {
        icons.clear();
    }

    /**
     * The icon of a sprite: a transparent image of its first frame's size with the frame's
     * outline (there is no art).
     */
    public static Image[] getIcon(int id) {
        if (id <= 0)
            return null;
        Integer key = new Integer(id);
        Image[] icon = (Image[]) icons.get(key);
        if (icon == null) {
            Scroller s = new Scroller(id);
            int w = Math.max(s.getFrameWidth(0), 1);
            int h = Math.max(s.getFrameHeight(0), 1);
            int c = 0xff000000 | Scroller.colorOf(id);
            int[] rgb = new int[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    if (x == 0 || y == 0 || x == w - 1 || y == h - 1)
                        rgb[y * w + x] = c;
            icon = new Image[]{Image.createRGBImage(rgb, w, h, true)};
            icons.put(key, icon);
        }
        return icon;
    }
}
