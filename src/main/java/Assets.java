import java.util.Hashtable;

/**
 * Loads the image assets one by one. The game ships no images, so there is nothing to load;
 * getBitmap gives a blank placeholder.
 */
public class Assets {
    private static Hashtable bitmaps = new Hashtable();

    public static void init() {
    }

    public static int count() {
        return 0;
    }

    public static void loadNext() {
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
