import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class DeviceTest {
    @BeforeClass
    public static void setUp() {
        Emulator.setUp();
    }

    @Test
    public void recordRoundTrip() throws Exception {
        SaveRecord r = SaveRecord.create();
        r.writeByte(7);
        r.writeBoolean(true);
        r.writeInt(-123456);
        r.writeString("0 : 42");
        Device.saveRecord("test", r, 0);
        SaveRecord back = Device.loadRecord("test");
        assertEquals(7, back.readByte());
        assertTrue(back.readBoolean());
        assertEquals(-123456, back.readInt());
        assertEquals("0 : 42", back.readString());
        Device.saveRecord("test", null, 0);
        assertNull(Device.loadRecord("test"));
    }

    @Test
    public void spriteTable() {
        assertEquals(14, Resources.getSprite(131179).getAnchors().length);
        assertEquals(10, Resources.getSprite(131117).getFrameCount());
        assertTrue(Resources.getSprite(131132).getDuration() >= 600);
        assertNull(Resources.getSprite(-1));
    }
}
