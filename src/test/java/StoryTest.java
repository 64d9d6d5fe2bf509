import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Story mode through the real DCiGloo, Layer, GameData and Game: from the level list into a level,
 * played with scripted keys, to the result, game over, pause and the ending.
 */
public class StoryTest {
    private Phone p;

    private static Object field(Object o, String name) throws Exception {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    private Game game() throws Exception {
        return (Game) field(field(Layer.active, "listener"), "game");
    }

    private Player player() throws Exception {
        return (Player) field(game(), "player");
    }

    /** Through the splash screens and the first-start questions to the main menu. */
    private void toMenu() {
        for (int i = 0; i < 40 && p.screen() != 0; i++) {
            p.frames(10);
            if (p.screen() != 0)
                p.press(Phone.FIRE);
        }
        p.waitFor(0);
    }

    /** Fires the selected level and closes the popups until the player can move. */
    private void enter() throws Exception {
        p.press(Phone.FIRE);
        p.waitFor(28);
        closePopups();
    }

    private void closePopups() throws Exception {
        for (int i = 0; i < 40 && (Game.dialog != null || (Integer) field(game(), "prevState") != 0); i++) {
            p.frames(10);
            if (Game.dialog != null && Game.dialog.getState() == 2)
                p.press(Phone.FIRE);
        }
        assertNull(Game.dialog);
        p.frames(2);
    }

    /** A fresh install with the given levels open, in the level list on the last of them. */
    private void freshWithLevels(int last) {
        p = Phone.fresh();
        toMenu();
        for (int i = 0; i <= last; i++)
            GameData.levelLocked[i] = 0;
        GameData.selectedIndex = last;
        p.toLevelList();
    }

    /** One hop (or, where no hop is possible, a short walk) with the key held for n frames. */
    private void key(int code, int n) throws Exception {
        p.down(code);
        p.frames(n);
        p.up(code);
        p.frames(8);
    }

    /** Hops from the bank up to lane 0, with a step aside on lane 4 for its coin. */
    private void cross() throws Exception {
        for (int lane = 6; lane >= 0; lane--) {
            key(Phone.UP, 0);
            assertEquals(lane, player().lane);
            if (lane == 4) {
                key(Phone.RIGHT, 3);
                key(Phone.LEFT, 3);
            }
        }
    }

    /** Runs frames until the game screen is left, closing the popups on the way. */
    private void leaveGame() {
        for (int i = 0; i < 100 && p.screen() == 28; i++) {
            p.frames(10);
            if (Game.dialog != null && Game.dialog.getState() == 2)
                p.press(Phone.FIRE);
        }
    }

    @Test
    public void winningLevelOneScoresOpensLevelTwoAndIsKeptAfterARestart() throws Exception {
        p = Phone.fresh();
        toMenu();
        p.toLevelList();
        p.press(Phone.DOWN);
        p.press(Phone.FIRE); // level 2 is locked: nothing happens
        p.frames(10);
        assertEquals(15, p.screen());
        p.press(Phone.UP);
        p.press(Phone.FIRE);
        p.waitFor(28);
        assertEquals(0, Game.level);
        int score = Game.score;
        assertNotNull(Game.dialog); // get ready
        closePopups();
        assertEquals(1, GameData.hintShown[0]); // the first-time hint of level 1 came and went

        cross();
        // the coins ride on their lane objects (placed by Vehicle through Game.placeCoin) and are
        // taken by Game's collision code when the player stands on them
        assertEquals(3, Game.coinsCollected);
        key(Phone.UP, 10); // the goal stays closed until the bonus is taken
        assertEquals(0, Game.goalsReached);
        key(Phone.LEFT, 14); // along the floes to the bonus on the left floe
        assertTrue((Boolean) field(game(), "bonusCollected"));
        key(Phone.RIGHT, 16);
        key(Phone.UP, 10);
        assertEquals(1, Game.goalsReached);
        assertEquals(9, player().state);

        // the enemy's visit, then the result popup shows its parts one by one
        Actor enemy = (Actor) field(game(), "enemy");
        int top = enemy.groundY;
        for (int i = 0; i < 300 && (Game.dialog == null || Game.dialog.kind != 2); i++) {
            p.frames(1);
            top = Math.min(top, enemy.posY);
            if (Game.dialog != null && Game.dialog.kind == 10 && Game.dialog.getState() == 2)
                p.press(Phone.FIRE);
        }
        assertEquals(2, Game.dialog.kind);
        int shown = -1;
        for (int i = 0; i < 100 && shown < 5; i++) {
            int now = (Integer) field(Game.dialog, "unlockCount");
            assertTrue(now == shown || now == shown + 1 || shown == -1);
            shown = now;
            p.frames(1);
        }
        assertEquals(5, shown);
        assertTrue("the enemy jumps on its visit", top < enemy.groundY);
        int stars = Game.stars;
        int time = Game.elapsed;
        assertEquals(3, stars); // no life lost, in time, every coin
        // bonus 200, no item needed 200, stars 3 x 300, lives 3 x 200, a point a second under twice par
        assertEquals(score + 1900 + (2 * GameConfig.parTimes[0] - time) / 1000, Game.score);
        assertEquals(stars, GameData.coinCounts[0]);
        assertEquals(time, GameData.saveValues[0][0]);
        assertEquals(0, GameData.levelLocked[1]);
        assertEquals(1, GameData.selectedIndex);
        leaveGame();
        p.waitFor(14); // code 10 -> branch 45 -> 54 -> story end screen
        p.press(Phone.FIRE); // too few stars for the ending: the only row leads to the level list
        p.waitFor(15);

        p = new Phone(); // a restart of the MIDlet
        assertEquals(2, GameData.levelLocked[2]);
        toMenu();
        assertEquals(0, GameData.levelLocked[1]);
        assertEquals(stars, GameData.coinCounts[0]);
        assertEquals(time, GameData.saveValues[0][0]);
        assertEquals(1, GameData.hintShown[0]); // level 1's hint is not shown again
        p.toLevelList();
        p.press(Phone.FIRE); // the list kept the selection on level 2
        p.waitFor(28);
        assertEquals(1, Game.level);
    }

    /** Walks to the left end of the bank and hops into the water. */
    private void drown() throws Exception {
        int lives = Game.lives;
        key(Phone.LEFT, 40);
        key(Phone.UP, 0);
        assertEquals(6, player().state); // the death animation
        for (int i = 0; i < 60 && Game.lives == lives; i++) {
            p.frames(1);
            if (Game.dialog != null && Game.dialog.getState() == 2)
                p.press(Phone.FIRE);
        }
        assertEquals(lives - 1, Game.lives);
        if (Game.lives > 0)
            closePopups(); // the first death's hint
    }

    @Test
    public void drowningCostsALifeAndTheLastOneEndsTheGameWithRetryAndQuit() throws Exception {
        freshWithLevels(0);
        enter();
        Player pl = player();
        int x = pl.posX, y = pl.posY;
        drown();
        p.frames(2);
        assertEquals(x, pl.posX); // back at the start
        assertEquals(y, pl.posY);
        drown();
        drown();
        p.frames(10);
        assertEquals(7, Game.dialog.kind); // play again?
        assertEquals(2, GameData.levelLocked[1]);
        assertEquals(0, GameData.coinCounts[0]);
        p.frames(10);
        p.press(Phone.FIRE); // yes: the level starts again
        p.frames(5);
        assertEquals(28, p.screen());
        assertEquals(3, Game.lives);
        closePopups();
        drown();
        drown();
        drown();
        p.frames(20);
        p.press(Phone.DOWN);
        p.press(Phone.FIRE); // no: the game ends
        p.waitFor(14);
        p.press(Phone.FIRE);
        p.waitFor(15);
    }

    @Test
    public void thePauseMenuResumesRestartsSwitchesSoundAndQuits() throws Exception {
        freshWithLevels(0);
        enter();
        key(Phone.UP, 0);
        key(Phone.UP, 0);
        int y = player().posY;
        p.leftSoft();
        p.waitFor(10);
        p.press(Phone.FIRE); // resume
        p.waitFor(28);
        closePopups(); // get ready again
        assertEquals(y, player().posY);
        assertEquals(3, Game.lives);

        p.leftSoft();
        p.waitFor(10);
        p.press(Phone.DOWN);
        p.press(Phone.FIRE); // restart
        p.waitFor(28);
        closePopups();
        assertEquals(-1, player().lane); // on the bank again
        assertTrue(Game.elapsed < 1000);

        p.leftSoft();
        p.waitFor(10);
        p.press(Phone.DOWN);
        p.press(Phone.DOWN);
        assertEquals(3, Device.getVolume());
        p.press(Phone.FIRE); // sound off
        assertEquals(0, Device.getVolume());
        p.press(Phone.DOWN);
        p.press(Phone.FIRE); // quit?
        p.waitFor(1);
        p.press(Phone.FIRE); // yes
        p.waitFor(0);
    }

    @Test
    public void theItemIsPickedUpThrownAndGrabbedByTheEnemy() throws Exception {
        freshWithLevels(1);
        enter();
        assertEquals(1, Game.level);
        assertTrue(Game.itemShown);
        key(Phone.UP, 0); // onto the floe that holds the item
        key(Phone.RIGHT, 5);
        assertTrue(Game.itemTaken);
        assertTrue(player().hasItem);
        key(Phone.FIRE, 0); // throw
        assertFalse(Game.itemTaken);
        assertTrue(Game.itemFlying);
        Actor enemy = (Actor) field(game(), "enemy");
        for (int i = 0; i < 300 && !Game.itemGrabbed; i++)
            p.frames(1);
        assertTrue(Game.itemGrabbed); // the walker went for it
        p.frames(2);
        assertEquals(6, enemy.action); // and eats it: the goal is open meanwhile
        for (int i = 0; i < 300 && !Game.itemShown; i++)
            p.frames(1);
        assertFalse(Game.itemGrabbed); // eaten; a new one waits on its floe
        assertTrue(Game.itemShown);
        p.leftSoft();
        p.waitFor(10);
        p.press(Phone.DOWN);
        p.press(Phone.FIRE); // restart: the pickups of the last try no longer count
        p.waitFor(28);
        assertEquals(0, Game.itemPickups);
    }

    @Test
    public void aCoinIsTakenOnlyFromTheLaneItRidesIn() throws Exception {
        freshWithLevels(0);
        enter();
        Game.coinRow[1] = 6; // coin 1 rides in lane 2; as if it were in lane 6 instead
        cross();
        assertEquals(2, Game.coinsCollected);
    }

    @Test
    public void finishingTheLastLevelLeadsToTheEndingAndBackToLevelOne() throws Exception {
        freshWithLevels(GameConfig.levelCount - 1);
        for (int i = 0; i < GameConfig.levelCount - 1; i++)
            GameData.coinCounts[i] = 3;
        enter();
        // the last level's moving lanes and gliders need timing; its goal is taken as reached
        game().levelComplete = true;
        for (int i = 0; i < 100 && (Game.dialog == null || Game.dialog.kind != 2); i++)
            p.frames(1);
        assertEquals(2, Game.dialog.kind);
        assertTrue(GameData.endingPending);
        assertTrue(GameData.gameCompleted);
        assertEquals(0, GameData.selectedIndex);
        assertTrue(GameData.computeTotal() >= GameConfig.requiredTotal);
        leaveGame();
        p.waitFor(14);
        p.press(Phone.FIRE); // the only row now: the ending
        p.waitFor(38);
        p.press(Phone.FIRE);
        p.waitFor(39);
        p.press(Phone.FIRE);
        p.waitFor(0);
        p.toLevelList();
        p.press(Phone.FIRE); // level 1 is selected again
        p.waitFor(28);
        assertEquals(0, Game.level);
    }
}
