/*
 * Static access to the phone and the game's data files: the MIDlet passed to init, the current
 * language and its loaded text table, two soft key command slots, a volume with the id of the
 * sound marked as playing, one-record RMS stores, and readers for classpath resources under /res.
 * Text lookup runs getText, then loadTexts, then readLines, then readResource, and openResource
 * wraps readResource in a DataReader. Screen size and game actions come from the BaseCanvas
 * instance when one exists, with fixed fallbacks otherwise.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The phone: screen, texts, keys, soft keys, sound, saved records and resources.
 */
public class Device {
    /**
     * Null until init runs, or when init gets null; getProperty and BaseCanvas.restore check for
     * that and skip what needs it.
     */
    private static MIDlet midlet;
    private static Painter painter = new Painter();
    /**
     * Each entry is {display name, code}: the code picks /res/text_<code>.txt and is matched
     * against the preset in init, and an entry's position is the language index.
     */
    private static final String[][] LANGUAGES = {{"English", "en"}, {"Deutsch", "de"}};
    private static int language;
    private static Hashtable texts;
    /**
     * Command ids for slot 0 and slot 1; -1 marks an empty slot.
     */
    private static int[] softKeys = {-1, -1};
    private static int volume = 3;
    /**
     * Id from the last playSound call, or -1 after stopSound or before any sound.
     */
    private static int playing = -1;
    private static InfoPanel infoPanel;
    private static ShopPanel shopPanel;

    /**
     * Keeps the MIDlet (null in tests) and picks the preset language if there is one.
     */
    public static void init(MIDlet m) {
        midlet = m;
        // The preset code is trimmed before comparing; a missing or unmatched code keeps index 0,
        // and if several entries matched, the last would win.
        String code = getProperty(7);
        int index = 0;
        if (code != null)
            for (int i = 0; i < LANGUAGES.length; i++)
                if (LANGUAGES[i][1].equals(code.trim()))
                    index = i;
        setLanguage(index);
    }

    public static MIDlet getMIDlet() {
        return midlet;
    }

    public static int getScreenWidth() {
        Canvas c = canvas();
        // With no BaseCanvas created yet, a 240 x 320 screen is assumed.
        return c != null ? c.getWidth() : 240;
    }

    public static int getScreenHeight() {
        Canvas c = canvas();
        return c != null ? c.getHeight() : 320;
    }

    private static Canvas canvas() {
        BaseCanvas b = BaseCanvas.getInstance();
        return b != null ? b.getCanvas() : null;
    }

    public static int getSoftKeyHeight() {
        return 20;
    }

    public static Painter getPainter() {
        return painter;
    }

    // ---- texts ----

    public static String getText(int id) {
        // Loaded here only if no language has been set; setLanguage and previewLanguage otherwise
        // replace the table.
        if (texts == null)
            texts = loadTexts(LANGUAGES[language][1]);
        String s = (String) texts.get(new Integer(id));
        // A missing id gives an empty string, never null, so callers can concatenate or measure it
        // directly.
        return s != null ? s : "";
    }

    /**
     * Replaces "{0}", "{1}" ... in the pattern with the arguments.
     */
    public static String format(String pattern, String[] args) {
        if (pattern == null)
            return "";
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            // end is the first '}' at or after i; it is looked up for every character, even when c
            // is not '{'.
            int end = pattern.indexOf('}', i);
            // At least one character must lie between the braces, so "{}" is copied as written.
            if (c == '{' && end > i + 1) {
                int n = -1;
                try {
                    // A non-numeric index such as "{a}" leaves n at -1, and "{-1}" fails the n >=
                    // 0 test; then only the '{' is copied and scanning goes on at the next
                    // character.
                    n = Integer.parseInt(pattern.substring(i + 1, end));
                } catch (NumberFormatException e) {
                }
                // Example: format("{0} of {1}", {"3", "5"}) gives "3 of 5"; "{2}" with two
                // arguments, or any placeholder with null args, stays as written.
                if (n >= 0 && args != null && n < args.length) {
                    sb.append(args[n]);
                    i = end + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    public static String[][] getLanguages() {
        return LANGUAGES;
    }

    public static int getLanguageIndex() {
        return language;
    }

    /**
     * i must be a valid index into LANGUAGES, or the lookup throws ArrayIndexOutOfBoundsException;
     * the texts are reloaded even when i is already the current language.
     */
    public static void setLanguage(int i) {
        language = i;
        texts = loadTexts(LANGUAGES[i][1]);
    }

    /**
     * Shows the texts of a language before it is chosen (the language list).
     */
    public static void previewLanguage(int slot, String code) {
        // Only the text table changes: the language index still names the chosen language, and the
        // previewed texts stay in use until the next setLanguage.
        texts = loadTexts(code);
    }

    /**
     * Reads res/text_<code>.txt: one "<id>=<text>" a line, "\n" in a text is a line break.
     */
    private static Hashtable loadTexts(String code) {
        Hashtable table = new Hashtable();
        // A missing file gives no lines, so the table is empty and every getText returns "".
        Vector lines = readLines("/res/text_" + code + ".txt");
        for (int l = 0; l < lines.size(); l++) {
            String line = (String) lines.elementAt(l);
            int eq = line.indexOf('=');
            // Skips lines with no '=', lines with '=' first, and lines starting with '#'; an id
            // that is not an integer is dropped by the catch below, and a repeated id replaces the
            // earlier text.
            if (eq <= 0 || line.charAt(0) == '#')
                continue;
            try {
                int id = Integer.parseInt(line.substring(0, eq).trim());
                table.put(new Integer(id), unescape(line.substring(eq + 1)));
            } catch (NumberFormatException e) {
            }
        }
        return table;
    }

    private static String unescape(String s) {
        if (s.indexOf('\\') < 0)
            return s;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash and the character after it become that character, or a newline for n, so
            // a\nb in the file gives a, a line break, b, and a doubled backslash gives one; a lone
            // backslash at the end is kept.
            if (c == '\\' && i + 1 < s.length()) {
                char d = s.charAt(++i);
                sb.append(d == 'n' ? '\n' : d);
            } else
                sb.append(c);
        }
        return sb.toString();
    }

    // ---- MIDlet properties ----

    /**
     * The app property "prop-<n>", null when unset or without a MIDlet.
     */
    public static String getProperty(int n) {
        if (midlet == null)
            return null;
        String s = midlet.getAppProperty("prop-" + n);
        // A value made only of blanks counts as unset, like a missing one.
        if (s != null && s.trim().length() == 0)
            return null;
        return s;
    }

    // ---- keys ----

    /**
     * Digits give their char codes; arrows and select give 50 up, 52 left, 53 fire, 54 right,
     * 56 down; any other key is returned as it is.
     */
    public static int getKeyCode(int key) {
        int a = getGameAction(key);
        // Soft keys get 0 from getGameAction, so they come back unchanged as -6, -7, 21 or 22.
        return a != 0 ? a : key;
    }

    /**
     * Like getKeyCode, but 0 for keys that are neither digits nor directions.
     */
    public static int getGameAction(int key) {
        // Digit and direction codes overlap: digit 2 and up both give 50, 4 and left 52, 5 and
        // fire 53, 6 and right 54, 8 and down 56.
        if (key >= 48 && key <= 57)
            return key;
        switch (key) {
            case -1:
                return 50;
            case -2:
                return 56;
            case -3:
                return 52;
            case -4:
                return 54;
            case -5:
                return 53;
        }
        // The codes BaseCanvas treats as soft keys never count as a direction or fire.
        if (key == -6 || key == -7 || key == 21 || key == 22)
            return 0;
        Canvas c = canvas();
        if (c == null)
            return 0;
        int action = 0;
        // lcdui throws IllegalArgumentException for a code that is not a valid key; the catch then
        // leaves action 0.
        try {
            action = c.getGameAction(key);
        } catch (Exception e) {
        }
        switch (action) {
            case Canvas.UP:
                return 50;
            case Canvas.DOWN:
                return 56;
            case Canvas.LEFT:
                return 52;
            case Canvas.RIGHT:
                return 54;
            case Canvas.FIRE:
                return 53;
        }
        return 0;
    }

    public static void setSoftKey(int command, int slot) {
        // Slots other than 0 and 1 are ignored, and getSoftKey returns -1 for them.
        if (slot >= 0 && slot < softKeys.length)
            softKeys[slot] = command;
    }

    public static int getSoftKey(int slot) {
        if (slot >= 0 && slot < softKeys.length)
            return softKeys[slot];
        return -1;
    }

    public static void clearSoftKeys() {
        for (int i = 0; i < softKeys.length; i++)
            softKeys[i] = -1;
    }

    // ---- sound (no sound assets: silent, but tracks what plays) ----

    public static int getVolume() {
        return volume;
    }

    public static void setVolume(int v) {
        volume = v;
        // Volume 0 also clears the playing id, and playSound does nothing while the volume stays
        // 0.
        if (v == 0)
            stopSound();
    }

    public static void playSound(int id, int loops) {
        if (volume == 0)
            return;
        // Nothing is played; only the id is kept for getPlayingSound until stopSound or
        // setVolume(0).
        playing = id;
    }

    public static void stopSound() {
        playing = -1;
    }

    public static int getPlayingSound() {
        return playing;
    }

    // ---- records ----

    /**
     * The record stored under the name, null when there is none or it is empty.
     */
    public static SaveRecord loadRecord(String name) {
        RecordStore rs = null;
        try {
            // With createIfNecessary false, a store that does not exist throws, and the catch
            // turns that into null.
            rs = RecordStore.openRecordStore(name, false);
            if (rs.getNumRecords() == 0)
                return null;
            // RMS numbers the first added record 1, which is the only record saveRecord writes.
            byte[] data = rs.getRecord(1);
            if (data == null || data.length == 0)
                return null;
            // A failure inside SaveRecord.from is caught too and gives null; the finally closes
            // the store on every path, early returns included.
            return SaveRecord.from(data);
        } catch (Exception e) {
            return null;
        } finally {
            close(rs);
        }
    }

    /**
     * Stores the record under the name; a null record deletes the store.
     */
    public static void saveRecord(String name, SaveRecord r, int unused) {
        if (r == null) {
            try {
                // Deleting a store that does not exist throws; the exception is dropped, so saving
                // null twice does no harm.
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
            }
            return;
        }
        RecordStore rs = null;
        try {
            byte[] data = r.toByteArray();
            rs = RecordStore.openRecordStore(name, true);
            // The first save adds record 1 and later saves overwrite it, so the store never holds
            // more than one record; a failure is not reported to the caller.
            if (rs.getNumRecords() == 0)
                rs.addRecord(data, 0, data.length);
            else
                rs.setRecord(1, data, 0, data.length);
        } catch (Exception e) {
        } finally {
            close(rs);
        }
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    // ---- resources ----

    /**
     * The resource /res/<id>; empty when it is missing.
     */
    public static DataReader openResource(int id) {
        // A missing resource becomes an empty reader whose size is 0 and whose first read throws
        // EOFException.
        return new DataReader(readResource("/res/" + id));
    }

    /**
     * All bytes of a classpath resource, null when it is missing.
     */
    public static byte[] readResource(String path) {
        InputStream in = Device.class.getResourceAsStream(path);
        if (in == null)
            return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // Reads in 1 KB chunks until read returns -1 at the end of the stream; a read of 0
            // bytes would also end the loop.
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            // A read error returns null, the same as a missing resource; the finally still closes
            // the stream.
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The lines of a UTF-8 text resource, without their line ends; none when it is missing.
     */
    public static Vector readLines(String path) {
        Vector lines = new Vector();
        byte[] data = readResource(path);
        if (data == null)
            return lines;
        String all;
        try {
            // UnsupportedEncodingException is an IOException, so without UTF-8 the platform's
            // default encoding is used.
            all = new String(data, "UTF-8");
        } catch (IOException e) {
            all = new String(data);
        }
        // Skips a leading byte order mark (U+FEFF) so that the first line's id still parses.
        int start = all.length() > 0 && all.charAt(0) == '\uFEFF' ? 1 : 0;
        while (start < all.length()) {
            // Splits at '\n' and drops one trailing '\r', so LF and CRLF files give the same
            // lines: "a\r\n\r\nb\n" gives "a", "", "b", with no empty entry after the final line
            // end.
            int end = all.indexOf('\n', start);
            if (end < 0)
                end = all.length();
            String line = all.substring(start, end);
            if (line.endsWith("\r"))
                line = line.substring(0, line.length() - 1);
            lines.addElement(line);
            start = end + 1;
        }
        return lines;
    }

    /**
     * The words of a line, split at blanks; a '#' starts a comment.
     */
    public static String[] split(String line) {
        int hash = line.indexOf('#');
        if (hash >= 0)
            line = line.substring(0, hash);
        Vector v = new Vector();
        int i = 0;
        int n = line.length();
        while (i < n) {
            // Any character up to ' ' counts as a blank, tabs and control characters included, and
            // runs of blanks give no empty words: "add  3<tab>x # note" gives add, 3, x.
            while (i < n && line.charAt(i) <= ' ')
                i++;
            int b = i;
            while (i < n && line.charAt(i) > ' ')
                i++;
            if (i > b)
                v.addElement(line.substring(b, i));
        }
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    /**
     * An entry of the object table: nothing in the game reads them back.
     */
    public static void registerObject(int x, int y, Image img, int value) {
    }

    /**
     * Applies an option; the game has none that changes anything.
     */
    public static void applyOption(int id) {
    }

    public static InfoPanel getInfoPanel() {
        // Made on first use; every later call returns the same panel, and getShopPanel works the
        // same way.
        if (infoPanel == null)
            infoPanel = new InfoPanel();
        return infoPanel;
    }

    public static ShopPanel getShopPanel() {
        if (shopPanel == null)
            shopPanel = new ShopPanel();
        return shopPanel;
    }
}
