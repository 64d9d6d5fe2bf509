/*
 * Drives the game's menus from end to end through a Phone: it presses keys, waits for screen
 * numbers, and then checks the shown rows, the volume, the playing sound and the settings and
 * gamedata records. Menu rows are read by reflection from the active Layer's menu. Blinking and
 * popups are measured by rendering frames into an offscreen image and counting the frames that
 * contain a colour. Properties are written into the emulator's descriptor before a new Phone
 * starts, and the After hook re-inits Device with null. Phone.fresh gives a clean first start, and
 * a later new Phone is the next start with the records kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * The menu jobs GameData handles, driven through the real DCiGloo, Layer and flow file by keys.
 */
public class MenuTest {
    /**
     * The id Device.getPlayingSound reports while the menu music plays; the tests read -1 there as
     * nothing playing.
     */
    private static final int SOUND = 65537;

    /** MIDlet properties ("5", "1", ...): the emulator's application descriptor, read through a MIDlet. */
    private static void properties(String... kv) throws Exception {
        // The descriptor can be read only once the emulator exists; setUp returns at once after
        // its first run, so calling it for each test is cheap.
        Emulator.setUp();
        Field f = Common.class.getDeclaredField("jad");
        f.setAccessible(true);
        // The descriptor is a Manifest held in Common's private jad field, and its main attributes
        // are what a MIDlet sees as application properties.
        Attributes a = ((Manifest) f.get(MIDletBridge.getMicroEmulator())).getMainAttributes();
        // Clearing first drops pairs left by an earlier call, so only the pairs passed now are
        // present.
        a.clear();
        // Arguments come as key, value pairs, and each key gets a prop- prefix: properties("5",
        // "1") sets prop-5 to 1. An odd count throws on kv[i + 1].
        for (int i = 0; i < kv.length; i += 2)
            a.putValue("prop-" + kv[i], kv[i + 1]);
        // Device is re-initialised with a MIDlet after the attributes change, so that it reads
        // them; the lifecycle methods stay empty because only descriptor access is needed.
        Device.init(new MIDlet() {
            protected void startApp() {
            }

            protected void pauseApp() {
            }

            protected void destroyApp(boolean u) {
            }
        });
    }

    @After
    public void noProperties() {
        // Drops the MIDlet after each test, so the next test does not start with this test's
        // properties.
        Device.init(null);
    }

    /** The rows of the current menu as shown, "|" between them. */
    private static String rows() throws Exception {
        Field f = Layer.class.getDeclaredField("menu");
        f.setAccessible(true);
        // Layer.active must be showing a menu here, or m is null and the invoke calls fail.
        Menu m = (Menu) f.get(Layer.active);
        Method text = Menu.class.getDeclaredMethod("rowText", int.class);
        Method selectable = Menu.class.getDeclaredMethod("isSelectable", int.class);
        text.setAccessible(true);
        selectable.setAccessible(true);
        StringBuilder sb = new StringBuilder();
        // Rows 0 to 19 are probed, and only selectable rows are joined into the result.
        for (int i = 0; i < 20; i++)
            if ((Boolean) selectable.invoke(m, i))
                sb.append(sb.length() > 0 ? "|" : "").append(text.invoke(m, i));
        return sb.toString();
    }

    private static void keys(Phone p, int... keys) {
        for (int k : keys)
            p.press(k);
    }

    /**
     * Writes the given bytes as the whole settings record, so with no arguments the record is
     * empty; the tests treat its first byte as the language index.
     */
    private static void settings(int... bytes) {
        SaveRecord r = SaveRecord.create();
        for (int b : bytes)
            r.writeByte(b);
        Device.saveRecord("settings", r, 0);
    }

    /** Counts the frames (of n) whose picture has a pixel of the colour inside the box. */
    private static int framesWithColour(Phone p, int rgb, int x, int y, int w, int h, int n) {
        Image img = Image.createImage(240, 320);
        // Swaps the Phone's Graphics for the image's, so each frame is drawn offscreen and only
        // the w by h box is read back.
        p.g = img.getGraphics();
        int[] px = new int[w * h];
        int found = 0;
        for (int f = 0; f < n; f++) {
            p.frames(1);
            img.getRGB(px, 0, w, x, y, w, h);
            for (int i = 0; i < px.length; i++)
                if ((px[i] & 0xffffff) == rgb) {
                    found++;
                    break;
                }
        }
        return found;
    }

    /** From the main menu into level 1 of the story, then the left soft key until the pause menu. */
    private static void playAndPause(Phone p) {
        p.toLevelList();
        p.press(Phone.FIRE);
        p.waitFor(28);
        // Up to ten tries, each after 30 frames; the loop stops as soon as the screen leaves 28,
        // and that screen must then be 10.
        for (int i = 0; i < 10 && p.screen() == 28; i++) {
            p.frames(30);
            p.leftSoft();                       // the level's popup first, then the pause
            p.frames(5);
        }
        assertEquals(10, p.screen());
    }

    @Test
    public void mainMenuRowsFollowPropertyFiveAndTheStandInTitles() throws Exception {
        Phone p = Phone.fresh();
        p.toMainMenu();
        assertEquals("Shop|Play|More|Options|Help|Bonus|Credits|Exit", rows());
        // Without property 5 there is no Settings row, and no frame in the top 300 pixel rows
        // shows the red highlight.
        assertEquals(0, framesWithColour(p, 0xff0000, 0, 0, 240, 300, 10));

        // Property 5 set to 1 puts a Settings row at row 1 of the menu on the next start.
        properties("5", "1");
        p = new Phone();
        p.waitFor(7);
        p.press(Phone.FIRE);
        p.waitFor(0);
        assertEquals("Shop|Settings|Play|More|Options|Help|Bonus|Credits|Exit", rows());
        // row 1 blinks in the red highlight style: 300 ms on, 300 ms off ...
        int shown = framesWithColour(p, 0xff0000, 0, 0, 240, 300, 80);
        // 80 frames at about 33 ms each (60 frames per 2000 ms) span about 2.7 s, so a half-on
        // blink lights about 40 of them; 21 to 69 are accepted.
        assertTrue(shown > 20 && shown < 70);
    }

    @Test
    public void languageListOnFirstStartSwitchesAtOnceAndIsKeptForTheNextStart() throws Exception {
        Phone p = Phone.fresh();
        p.pastSplash();
        p.waitFor(8);
        // On a first start, screen 8 lists the languages; Deutsch asks on screen 7, and yes
        // switches the main menu text straight away.
        assertEquals("English|Deutsch", rows());
        p.press(Phone.DOWN);
        p.press(Phone.FIRE);                    // command 35
        p.waitFor(7);
        assertEquals("Ja|Nein", rows());
        p.press(Phone.FIRE);
        p.waitFor(0);
        assertEquals("Shop|Spielen|More|Optionen|Hilfe|Bonus|Mitwirkende|Beenden", rows());

        // The language is set back to 0 so that German on the next start can only come from the
        // settings record.
        Device.setLanguage(0);
        p = new Phone();                        // next start: no list, German
        p.pastSplash();
        p.waitFor(7);
        assertEquals(1, Device.getLanguageIndex());
        p.press(Phone.FIRE);
        p.waitFor(0);
        // Three downs reach Options (row 3), shown on screen 4; down and fire there open the
        // language list on screen 9.
        keys(p, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        p.waitFor(4);
        keys(p, Phone.DOWN, Phone.FIRE);
        p.waitFor(9);
        p.press(Phone.FIRE);                    // English, command 31
        p.waitFor(4);
        assertEquals("Sound: On|Language|Reset progress|Back", rows());
        // English is stored as language 0 in the first byte of the settings record.
        assertEquals(0, Device.loadRecord("settings").readByte());
    }

    @Test
    public void settingsRecordErrorsFallBack() throws Exception {
        Phone.fresh();
        settings();                             // empty: a first start, the list comes
        Phone p = new Phone();
        p.toMainMenu();

        // A single byte still gives language 1, even though the language was set back to 0 just
        // before.
        settings(1);                            // short: the language is read, the rest left
        Device.setLanguage(0);
        p = new Phone();
        p.waitFor(7);
        assertEquals(1, Device.getLanguageIndex());

        // A language byte of 9 resets the index to 0, replacing the 1 from the start before.
        settings(9, 0);                         // out of range: language 0
        p = new Phone();
        p.waitFor(7);
        assertEquals(0, Device.getLanguageIndex());
    }

    @Test
    public void soundQuestionOptionsAndPauseSwitchTheMusic() throws Exception {
        Phone p = Phone.fresh();
        p.pastSplash();
        p.waitFor(8);
        // Fire takes the first language; the sound question then follows on screen 7.
        p.press(Phone.FIRE);
        p.waitFor(7);
        keys(p, Phone.DOWN, Phone.FIRE);        // no: command 34
        p.waitFor(0);
        assertEquals(0, Device.getVolume());
        assertEquals(-1, Device.getPlayingSound());

        keys(p, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        p.waitFor(4);
        assertEquals("Sound: Off|Language|Reset progress|Back", rows());
        // The record is removed first, so that the assert after the key shows that switching the
        // sound saves the settings again.
        Device.saveRecord("settings", null, 0);
        p.press(Phone.RIGHT);                   // command 27
        assertEquals(3, Device.getVolume());
        assertNotNull(Device.loadRecord("settings"));
        // Volume 3 is set at once, but the music starts only after leaving screen 4 for the main
        // menu.
        assertEquals(-1, Device.getPlayingSound()); // screen 4 has no music
        p.rightSoft();
        p.waitFor(0);
        assertEquals(SOUND, Device.getPlayingSound());

        playAndPause(p);
        assertEquals("Resume|Restart|Sound: On|Quit", rows());
        // In the pause menu, left on the sound row (row 2) sets the volume to 0; Resume then
        // returns to screen 28 with no music.
        keys(p, Phone.DOWN, Phone.DOWN, Phone.LEFT);   // command 11
        assertEquals(0, Device.getVolume());
        keys(p, Phone.UP, Phone.UP, Phone.FIRE);
        p.waitFor(28);
        assertEquals(-1, Device.getPlayingSound());
    }

    @Test
    public void resetProgressClearsTheRecordAndLocksTheLevels() throws Exception {
        Phone p = Phone.fresh();
        p.toMainMenu();
        GameData.levelLocked[1] = 0;
        keys(p, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        p.waitFor(4);
        // The record exists by the time Options opens, so the reset has a record to delete.
        assertNotNull(Device.loadRecord("gamedata"));
        keys(p, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        p.waitFor(5);
        p.press(Phone.FIRE);                    // yes: command 12
        p.waitFor(2);
        assertNull(Device.loadRecord("gamedata"));
        assertFalse(GameData.finalHintReady);       // as on a first start
        assertFalse(GameData.extraHintReady);
        p.press(Phone.FIRE);
        p.waitFor(4);
        p.rightSoft();
        p.waitFor(0);
        p.toLevelList();
        // Level 2, opened in memory before the reset, now leads to screen 15 instead of starting;
        // level 1 still starts.
        keys(p, Phone.DOWN, Phone.FIRE);        // level 2 is locked again
        p.frames(20);
        assertEquals(15, p.screen());
        keys(p, Phone.UP, Phone.FIRE);
        p.waitFor(28);
    }

    @Test
    public void gamedataRecordErrorsResetTheProgress() throws Exception {
        Phone.fresh();
        SaveRecord r = SaveRecord.create();
        r.writeInt(0);
        // A record that ends early makes the load reset the progress: levelLocked[1] is back at 2
        // and the record is deleted.
        r.writeInt(0);                          // level 2 open, then the record ends
        Device.saveRecord("gamedata", r, 0);
        Phone p = new Phone();
        p.waitFor(20);
        assertEquals(2, GameData.levelLocked[1]);
        assertNull(Device.loadRecord("gamedata"));

        Device.saveRecord("gamedata", SaveRecord.create(), 0);  // empty: defaults
        p = new Phone();
        p.waitFor(20);
        assertEquals(0, GameData.levelLocked[0]);
        assertEquals(2, GameData.levelLocked[1]);
    }

    @Test
    public void settingsPanelSwitchesSoundAndIsRememberedAsTheOtherRow() throws Exception {
        Phone.fresh();
        properties("5", "1");
        Phone p = new Phone();
        p.toMainMenu();
        // Row 1 opens the settings panel on screen 23; right there sets the volume to 0, and fire
        // closes it with the music off.
        keys(p, Phone.DOWN, Phone.FIRE);        // command 2
        p.waitFor(23);
        p.press(Phone.RIGHT);
        assertEquals(0, Device.getVolume());
        p.press(Phone.FIRE);
        p.waitFor(0);
        assertEquals(-1, Device.getPlayingSound());
        SaveRecord s = Device.loadRecord("settings");
        s.readByte();
        // After the language byte comes a boolean set by the panel; on the next start it moves the
        // Settings row from row 1 to row 4.
        assertTrue(s.readBoolean());

        p = new Phone();
        p.waitFor(7);
        p.press(Phone.FIRE);
        p.waitFor(0);
        assertEquals("Shop|Play|More|Options|Settings|Help|Bonus|Credits|Exit", rows());
        keys(p, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        p.waitFor(24);
        p.rightSoft();                          // closes as cancelled
        p.waitFor(0);
        p.press(Phone.FIRE);                    // the selection came back to row 7
        p.waitFor(24);
    }

    @Test
    public void helpInfoAndShopOpenAndCloseAndNothingIsBought() throws Exception {
        Phone p = Phone.fresh();
        p.toMainMenu();
        // Shop, More, Help with its More info page, and Bonus are each opened and closed; the last
        // rows shown are the bonus screen's, and the gamedata record must still exist.
        p.press(Phone.FIRE);
        p.waitFor(27);
        p.press(Phone.FIRE);
        p.waitFor(0);
        keys(p, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        p.waitFor(22);
        p.rightSoft();
        p.waitFor(0);
        keys(p, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        p.waitFor(17);
        keys(p, Phone.UP, Phone.FIRE);          // "More info" at the end of the help
        p.waitFor(32);
        p.press(Phone.FIRE);
        p.waitFor(17);
        p.rightSoft();
        p.waitFor(0);
        keys(p, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        p.waitFor(3);
        assertEquals("Get bonus levels|Back", rows());
        assertNotNull(Device.loadRecord("gamedata"));
    }

    @Test
    public void exitEndsTheMidlet() {
        Phone p = Phone.fresh();
        p.toMainMenu();
        // Up from the first row reaches Exit, which leads to screen 36 and sets the canvas's
        // closeRequested flag.
        keys(p, Phone.UP, Phone.FIRE);
        p.waitFor(36);
        assertTrue(BaseCanvas.getInstance().closeRequested);
    }

    @Test
    public void cheatCodeShowsTheDialogForTwoSecondsAndStopsSaving() throws Exception {
        Phone.fresh();
        properties("16", "1");
        Phone p = new Phone();
        p.toMainMenu();
        // With property 16 set, the keys 7, 3, right, left, down, left, right on the main menu
        // bring up the dialog.
        keys(p, '7', '3', Phone.RIGHT, Phone.LEFT, Phone.DOWN, Phone.LEFT, Phone.RIGHT);
        int shown = framesWithColour(p, 0x37AFD7, 100, 150, 40, 20, 80);   // 2000 ms: 60 frames
        // 80 frames outlast the dialog, so more than 50 and at most 60 frames may show its colour
        // in the 40x20 box at (100, 150).
        assertTrue(shown > 50 && shown <= 60);
        // With the record deleted, any save during the Options visit would bring it back; it must
        // stay absent.
        Device.saveRecord("gamedata", null, 0);
        keys(p, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        p.waitFor(4);
        p.rightSoft();
        p.waitFor(0);
        assertNull(Device.loadRecord("gamedata"));
    }

    @Test
    public void focusLossStopsTheMusicAndTheGameComesBackPaused() throws Exception {
        Phone p = Phone.fresh();
        p.toMainMenu();
        BaseCanvas.Screen c = (BaseCanvas.Screen) p.game.getCanvas();
        // Hiding stops the music and it stays off for 10 steps; showing again brings it back
        // within 2 steps.
        c.hideNotify();
        assertEquals(-1, Device.getPlayingSound());
        p.steps(10);
        assertEquals(-1, Device.getPlayingSound());
        c.showNotify();
        p.steps(2);
        assertEquals(SOUND, Device.getPlayingSound());

        p.toLevelList();
        p.press(Phone.FIRE);
        p.waitFor(28);
        p.frames(30);
        // Losing and regaining focus inside a level ends on screen 10, the pause menu, rather than
        // back in play.
        c.hideNotify();
        c.showNotify();
        p.steps(2);
        p.waitFor(10);
    }
}
