import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The settings panel of screens 23 and 24: shows the sound setting; left/right switch it,
 * fire closes the panel, a soft key closes it as cancelled.
 */
public class OptionsPanel {
    // 0 open, 1 closed by cancel, 2 closed by fire
    private static int result;
    private static boolean reported = true;

    /**
     * Opens the panel.
     */
    public static void confirm() {
        result = 0;
        reported = false;
    }

    /**
     * @return 0 while open; once closed, 1 (cancelled) or 2 (confirmed), a single time.
     */
    public static int update(int dt) {
        if (result == 0 || reported)
            return 0;
        reported = true;
        return result;
    }

    public static void paint(Graphics g) {
        int w = Device.getScreenWidth();
        int h = Device.getScreenHeight();
        Font f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        int boxH = f.getHeight() * 3;
        int y = (h - boxH) >> 1;
        g.setColor(0x000000);
        g.fillRect(10, y, w - 20, boxH);
        g.setColor(0xffffff);
        g.drawRect(10, y, w - 21, boxH - 1);
        g.setFont(f);
        String s = "< " + Device.getText(Device.getVolume() != 0 ? 19 : 18) + " >";
        g.drawString(s, w >> 1, y + f.getHeight(), Graphics.TOP | Graphics.HCENTER);
    }

    public static void keyEvent(int key, int type) {
        if (result != 0 || reported)
            return;
        if (type == 3) {
            result = 1;
            return;
        }
        if (type != 0)
            return;
        int k = Device.getGameAction(key);
        if (k == 52 || k == 54)
            Device.setVolume(Device.getVolume() != 0 ? 0 : 3);
        else if (k == 53)
            result = 2;
    }
}
