import java.util.Hashtable;

/**
 * Loads the image assets one by one. The game ships no images, so there is nothing to load;
 * getBitmap gives a blank placeholder.
 */
public class Assets {
    private static int[] ids = new int[0];
    private static int loaded;
    private static Hashtable bitmaps = new Hashtable();

    public static void init() {
        loaded = 0;
    }

    public static int count() {
        return ids.length;
    }

    public static void loadNext() {
        if (loaded < ids.length) {
            getBitmap(ids[loaded]);
            loaded++;
        }
    }

    public static Bitmap getBitmap(int id) {
        Integer key = new Integer(id);
        Bitmap b = (Bitmap) bitmaps.get(key);
        if (b == null) {
            b = new Bitmap(id);
            bitmaps.put(key, b);
        }
        return b;
    }
}
