/*
 * Plays the time attack and endless modes through a Phone and the live Game, and checks the clock,
 * the score, the goal and coin time bonuses, the achievement bits and the bests kept in the
 * gamedata record. Private fields of the active layer's game are reached by reflection. Public
 * statics such as Game.timeLeft, Game.goalsReached and Game.lives are set directly to reach the
 * end quickly. HUD text is captured by installing a Recorder as GameData.defaultStyle before the
 * game draws. Each test starts with fresh, and startBelowStory then enters whichever mode the coin
 * total puts below story.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/**
 * Time attack (mode 1) and endless (mode 2), started from the mode menu and played in the real
 * Game through DCiGloo, Layer and GameData. Where playing there would take minutes, a public
 * static is set (the clock, the goal count, the lives) or the player is put in place.
 */
public class ModesTest {
    /**
     * Replaced by fresh and by new Phone when a test checks what the next start loads.
     */
    private Phone p;

    /** A text style that records what it draws: the HUD and the result popup draw with it. */
    static class Recorder extends Label {
        /**
         * Every string drawn with this style, in order and with repeats; tests search it or clear
         * it.
         */
        Vector texts = new Vector();

        Recorder() throws IOException {
            super(null, null, Font.getDefaultFont(), 0xffffff, -1);
        }

        public void drawString(Graphics g, String s, int x, int y, int anchor) {
            texts.addElement(s);
            super.drawString(g, s, x, y, anchor);
        }
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static Object game() throws Exception {
        // The game sits in the private game field of the active layer's listener.
        return field(field(Layer.active, "listener"), "game");
    }

    /** A first start with no records, with the statics GameData keeps between starts cleared. */
    private void fresh() {
        // These statics live longer than a Phone, so a best or achievement from an earlier test
        // would show unless it is zeroed.
        GameData.achievements = GameData.bestTimeAttackScore = GameData.bestTimeAttackGoals = GameData.bestEndlessScore = GameData.bestEndlessGoals = 0;
        p = Phone.fresh();
    }

    /** Main menu, play, then the mode menu row below story, into the game. */
    private void startBelowStory() throws Exception {
        p.toMainMenu();
        p.press(Phone.DOWN);
        p.press(Phone.FIRE);
        p.waitFor(16);
        // Clearing seeded and setting seed 7 just before the game starts makes the level draw
        // repeatable.
        Field seeded = MathUtil.class.getDeclaredField("seeded");
        seeded.setAccessible(true);
        seeded.set(null, false);                // as on a new start: nothing drawn yet
        MathUtil.setSeed(7);
        // The row below story is time attack or endless, depending on whether the coin total opens
        // endless.
        p.press(Phone.DOWN);
        p.press(Phone.FIRE);
        p.waitFor(28);
    }

    /** Lets the "get ready" popup open and closes it with fire. */
    private void closeGetReady() {
        p.frames(15);
        p.press(Phone.FIRE);
        // Waits up to 20 frames for the popup to close.
        for (int i = 0; i < 20 && Game.dialog != null; i++)
            p.frames(1);
        assertEquals(null, Game.dialog);
    }

    /** Time still on the clock, counting the part of a second not yet taken off timeLeft. */
    private static int remaining() {
        // For example, 90000 ms on timeLeft with 400 ms of elapsed gives 89600.
        return Game.timeLeft - Game.elapsed;
    }

    /** Puts the player in the goal while the enemy holds the snowball (action 6), one update. */
    private void reachGoal() throws Exception {
        Object g = game();
        ((Actor) field(g, "enemy")).setAction(6);
        Player pl = (Player) field(g, "player");
        // Puts the player 10 pixels past goalHitX, with its bottom edge on goalBottom, inside the
        // goal.
        pl.posX = ((Integer) field(g, "goalHitX")).intValue() + 10;
        pl.posY = Game.goalBottom - pl.frameHeight;
        p.frames(2); // the goal, then the player is back on the start bank
    }

    private void runToResult() {
        // Up to 3000 frames for a dialog of kind 2, the result popup.
        for (int i = 0; i < 3000 && (Game.dialog == null || Game.dialog.kind != 2); i++)
            p.frames(1);
        assertNotNull("the result popup", Game.dialog);
        assertEquals(2, Game.dialog.kind);
    }

    /** Closes the result: the game leaves screen 28. */
    private void closeResult() {
        p.frames(60);
        p.press(Phone.FIRE);
        for (int i = 0; i < 300 && p.screen() == 28; i++)
            p.frames(1);
        // Fire must take the game off screen 28 within 300 frames.
        assertTrue(p.screen() != 28);
    }

    @Test
    public void timeAttackCountsDownFromTwoMinutesAndSavesTheBestAtZero() throws Exception {
        fresh();
        // One coin short of requiredTotal keeps endless hidden.
        GameData.coinCounts[0] = GameConfig.requiredTotal - 1;
        startBelowStory();
        long drawn = MathUtil.seed;
        // Replaying one draw from seed 7 must land on the seed the game left, so starting the
        // level drew exactly one number.
        MathUtil.setSeed(7);
        MathUtil.nextInt();
        assertEquals("the level is drawn from the seed set", MathUtil.seed, drawn);
        assertEquals("endless is hidden below requiredTotal, so the row below story is time attack", 1, GameData.mode);
        assertEquals(0, GameData.character);
        assertTrue(Game.level >= 0 && Game.level < GameConfig.endlessLayouts.length - 1);
        Recorder hud = new Recorder();
        GameData.defaultStyle = hud;
        closeGetReady();
        String first = null;
        for (int i = 0; i < hud.texts.size() && first == null; i++)
            if (((String) hud.texts.elementAt(i)).startsWith(Game.timeLabel))
                first = (String) hud.texts.elementAt(i);
        assertEquals("the HUD clock before the first tick", Game.timeLabel + " 2 : 00", first);
        p.frames(100);
        assertTrue("the clock runs down", Game.timeLeft < 120000);
        // The text, with one leading zero of the seconds removed, must match timeLeft: 95400 ms
        // gives 1 : 35.
        assertEquals(Game.timeLeft / 60000 + " : " + Game.timeLeft / 1000 % 60, Game.timeText.replaceFirst(": 0", ": "));

        Game.goalsReached = 3;
        // With 1.5 s left the game soon ends; 3 goals score 300, 100 each, which becomes the best.
        Game.timeLeft = 1500;
        runToResult();
        assertEquals(300, Game.score);
        assertEquals(300, GameData.bestTimeAttackScore);
        assertEquals(3, GameData.bestTimeAttackGoals);
        p.frames(60);
        assertTrue("the result shows the goals", hud.texts.contains("3"));
        closeResult();

        // The bests are zeroed so that the new Phone must load them from the record.
        GameData.bestTimeAttackScore = GameData.bestTimeAttackGoals = 0;
        p = new Phone();
        assertEquals("best time-attack score from the gamedata record", 300, GameData.bestTimeAttackScore);
        assertEquals(3, GameData.bestTimeAttackGoals);
    }

    @Test
    public void endlessCountsUpAndEndsWhenTheLivesRunOutWithTheBestSaved() throws Exception {
        fresh();
        GameData.coinCounts[0] = GameConfig.requiredTotal;
        startBelowStory();
        assertEquals("endless is open at requiredTotal", 2, GameData.mode);
        assertEquals(0, GameData.character);
        closeGetReady();
        assertEquals("0 : 00", Game.timeText);
        // update(333) moves the clock up; at most 1000 steps, about 5.5 minutes, to reach 4 : 59.
        for (int i = 0; i < 1000 && !Game.timeText.equals("4 : 59"); i++)
            p.game.update(333);
        assertEquals("the clock counts up", "4 : 59", Game.timeText);
        assertEquals("not yet five minutes", 0, GameData.achievements & 0x80);
        while (Game.timeText.equals("4 : 59"))
            p.game.update(333);
        assertEquals("5 : 00", Game.timeText);
        assertEquals("five minutes in endless", 0x80, GameData.achievements & 0x80);
        assertTrue("the bank is safe while the clock runs", Game.lives == 3);

        Game.goalsReached = 2;
        Game.lives = 1;
        // With one life left, up is pressed every 10 frames, at most 200 times, until the life is
        // lost.
        for (int i = 0; i < 200 && Game.lives > 0; i++) {
            p.press(Phone.UP);
            p.frames(10);
        }
        assertEquals("drowned", 0, Game.lives);
        runToResult();
        assertEquals(200, GameData.bestEndlessScore);
        assertEquals(2, GameData.bestEndlessGoals);
        closeResult();

        // The bests and achievements are zeroed so that all three must come back from the record.
        GameData.bestEndlessScore = GameData.bestEndlessGoals = GameData.achievements = 0;
        p = new Phone();
        assertEquals("best endless score from the gamedata record", 200, GameData.bestEndlessScore);
        assertEquals(2, GameData.bestEndlessGoals);
        assertEquals(0x80, GameData.achievements & 0x80);
    }

    @Test
    public void aTimeAttackGoalAddsTenSecondsAndCountsOnTheHudAndTwelveSetTheAchievement() throws Exception {
        fresh();
        startBelowStory();
        assertEquals(1, GameData.mode);
        Recorder hud = new Recorder();
        GameData.defaultStyle = hud;
        closeGetReady();
        int before = remaining();
        reachGoal();
        assertEquals(1, Game.goalsReached);
        // The clock may run for up to two frames during reachGoal, so the 10000 ms gain is checked
        // within 2 * Phone.FRAME.
        assertEquals("10 s per goal", before + 10000, remaining(), 2 * Phone.FRAME);
        hud.texts.removeAllElements();
        p.frames(1);
        assertTrue("the HUD shows the goal count", hud.texts.contains("1"));
        assertEquals("first goal", 0x20, GameData.achievements & 0x20);
        // Goals 2 to 11 leave the 0x40 bit clear, and the twelfth sets it.
        for (int i = 2; i <= 11; i++)
            reachGoal();
        assertEquals(11, Game.goalsReached);
        assertEquals(0, GameData.achievements & 0x40);
        reachGoal();
        assertEquals("12 goals", 0x40, GameData.achievements & 0x40);
    }

    @Test
    public void aCoinInTimeAttackAddsFiveSeconds() throws Exception {
        fresh();
        startBelowStory();
        assertEquals(1, GameData.mode);
        closeGetReady();
        assertTrue("the endless layout carries coins", Game.coinCount > 0);
        Player pl = (Player) field(game(), "player");
        int before = remaining();
        // Places the player at the first coin's column and row, so a single frame collects it.
        pl.posX = Game.coinX[0] - 1;
        pl.posY = Game.cellY(3 + Game.coinRow[0]) - 11;
        p.frames(1);
        assertEquals(1, Game.coinsCollected);
        assertEquals("5 s for the coin", before + 5000, remaining(), 2 * Phone.FRAME);
    }
}
