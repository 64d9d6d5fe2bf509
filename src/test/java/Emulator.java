import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Sets up MicroEmulator's lcdui in this process without a display, as its Headless starter does
 * (no-UI display component, the javase device, records in memory) but without starting a MIDlet:
 * Font.getFont, Image.createImage, Canvas sizes and RecordStore then work in tests.
 */
public class Emulator {
    private static boolean done;

    public static synchronized void setUp() {
        if (done)
            return;
        System.setProperty("java.awt.headless", "true");
        try {
            Headless headless = new Headless();
            Field f = Headless.class.getDeclaredField("emulator");
            f.setAccessible(true);
            Common common = (Common) f.get(headless);
            List<String> args = new ArrayList<String>();
            args.add("--rms");
            args.add("memory");
            args.add("--resizableDevice");
            args.add("240");
            args.add("320");
            DeviceEntry device = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
            common.initParams(args, device, J2SEDevice.class);
        } catch (Exception e) {
            throw new RuntimeException("MicroEmulator setup failed", e);
        }
        done = true;
    }
}
