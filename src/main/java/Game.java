/*
 * Runs one level of a lane-crossing game on a grid of screen cells. loadStep 1 to 5 build the
 * goal, coins, HUD, player, enemy and the vehicles from a layout table; afterwards update(dt) runs
 * once a frame and paint draws. update drives a small state machine: setState only records a
 * pending state, and the next update applies it in applyPendingState (popups, stars, score,
 * unlocking) and copies it into prevState, which then chooses what each frame does. Key events
 * fill the static keyState bitmask that handleInput and tryMove turn into hops, and
 * checkCollisions settles riding, drowning, coins, enemy hits and reaching the goal. Many fields
 * are static and shared with Player, Actor, Vehicle, GameData and the popups.
 */
import javax.microedition.lcdui.Graphics;

public class Game {
    /**
     * Bitmask of held keys, set in keyEvent: 1 left, 2 right, 4 up, 8 down, 16 fire.
     */
    public static int keyState;
    /**
     * Command id from a type 3 key event, read once by update; -1 means none.
     */
    public static int pendingKey = -1;
    /**
     * The state in effect, set from state by applyPendingState: 0 play, 1 start popup, 2 level
     * over, 4 intro, 5 fail animation, 6 ending, 10 enemy cutscene.
     */
    private int prevState;
    /**
     * State waiting to be applied on the next update, or -1 when none is pending.
     */
    private int state;
    /**
     * Milliseconds gathered until at least 16 have built up for one logic step.
     */
    private int tickTime;
    /**
     * When true, applyPendingState treats the level as won and computeStars gives three stars.
     */
    private boolean forceWin;
    private boolean actionRequested;
    /**
     * Set by onQuit and onReplay so the next play frame rebuilds the soft keys.
     */
    private boolean softKeysDirty;
    private Scroller goalSprite;
    private int goalX;
    private int goalY;
    /**
     * The goal's frame box: its offset added to goalX/goalY gives goalHitX/goalHitY, and its width
     * and height size the goal hit area.
     */
    private Anchor goalFrame;
    private Scroller shadowSprite;
    private int goalTop;
    private Scroller bankSprite;
    private Scroller fenceSprite;
    private Scroller waveSprite;
    private Scroller glowSprite;
    public static int bonusX;
    public static int bonusY;
    public static Scroller bonusSprite;
    private int goalHitX;
    private int goalHitY;
    private Scroller goalEffect;
    private Scroller tutorialArrow;
    private int arrowX;
    private int arrowY;
    /**
     * Length of the goal effect in ms; after the bonus is collected the effect plays until
     * goalEffectTime passes this.
     */
    private int goalEffectLength;
    private int goalEffectTime;
    private boolean bonusCollected;
    /**
     * While true, reaching the goal counts only after the bonus has been collected, and the bonus
     * and goal effect are drawn.
     */
    public static boolean bonusActive;
    public static boolean caughtHintShown;
    /**
     * Set while the player touches the goal before collecting a needed bonus; handleInput then
     * refuses up moves.
     */
    private boolean goalBlocked;
    private boolean touchingEnemy;
    public static boolean coinsActive;
    public static Scroller[] coinSprites;
    /**
     * 1 for each coin slot the player has taken, so a coin counts once and is no longer drawn.
     */
    private int[] coinTaken;
    /**
     * coinWidth, coinHeight and the two offsets come from frame 0 of the first coin sprite and
     * serve as the hit box of all three coins.
     */
    private int coinWidth;
    private int coinHeight;
    private int coinOffsetX;
    private int coinOffsetY;
    public static int[] coinX;
    public static int[] coinY;
    public static int coinsCollected;
    /**
     * The lane each coin lies on; a coin is taken only while player.lane equals it.
     */
    public static int[] coinRow;
    /**
     * How many of the three coin slots are checked and drawn; the code shown here only ever sets
     * it to 0.
     */
    public static int coinCount;
    // screen shake offset in 1/128 pixels
    private int shakeOffset = 0;
    // the offset the shake moves to; a new one is taken when it is reached
    private int shakeGoal;
    /**
     * While true, updateWorld moves the shake offset for up to 300 ms.
     */
    public static boolean shaking;
    private int shakeTime;
    /**
     * One entry per non-empty layout cell, in layout order; cellPositions uses the same index.
     */
    private Vehicle[] vehicles;
    private Player player;
    /**
     * Starts at 3 in initPlayer; 0 or below ends the level in modes 0 and 2.
     */
    public static int lives;
    private Actor enemy;
    public static Scroller[] itemSprites;
    private Scroller itemIcon;
    /**
     * Item flags: taken by the player, flying upward, grabbed by the enemy, hidden off-screen,
     * shown where the player can pick it up; when taken, grabbed, shown and flying are all false,
     * updateScroll parks it off-screen.
     */
    public static boolean itemTaken;
    public static boolean itemFlying;
    public static boolean itemGrabbed;
    public static boolean itemHidden;
    public static boolean itemShown;
    public static int itemX;
    public static int itemY;
    /**
     * Pickups this level; each one after the first lowers the pickup bonus in computeScore by 50.
     */
    public static int itemPickups;
    public static int itemHolder;
    public static int level;
    private int blockCount;
    private Anchor itemFrame;
    private int itemWidth;
    private int itemHeight;
    // cellSize[0] is the row height, cellSize[1] the column width
    public static int[] cellSize;
    /**
     * True while a direction key is held after a press made when the player was ready; handleInput
     * acts only then.
     */
    public static boolean moving;
    public static boolean finished;
    public static int score;
    public static Scroller livesSprite;
    public static Scroller hudSprite;
    private Scroller introAnim;
    private Scroller failAnim;
    private Scroller endingAnim;
    private int introTime;
    private int failTime;
    private int endingTime;
    public static int hudX;
    public static int hudY;
    public static int hudTextX;
    public static int hudTextY;
    /**
     * Milliseconds played in modes 0 and 2; in mode 1 it only gathers time until a whole second
     * can be taken off timeLeft.
     */
    public static int elapsed;
    /**
     * Goals reached this run; a level in mode 0 ends on the first, while modes 1 and 2 keep
     * counting and score 100 each.
     */
    public static int goalsReached;
    public static String timeLabel;
    public static String timeText;
    public static String minutesText;
    public static String secondsText;
    public static String scoreLabel;
    public static String bestLabel;
    /**
     * Stars earned, 0 to 3, set by computeStars.
     */
    public static int stars;
    /**
     * Milliseconds left in mode 1; coins add 5000 and goals 10000.
     */
    public static int timeLeft;
    public static int minutes;
    public static int seconds;
    public int padding;
    /**
     * Set when this level's best star count improves.
     */
    public static boolean gameOver;
    /**
     * Milliseconds played in mode 2, for the 300000 ms achievement.
     */
    private int endlessTime;
    /**
     * Goals reached in mode 1; at 12 the 0x40 achievement is set, after which it stops counting.
     */
    private int timeAttackGoals;
    /**
     * Knock-backs by the enemy; at 5 the achievement bit 4 is set.
     */
    public static int timesThrownBack;
    public boolean levelComplete;
    public static int screenHeight;
    public static int screenWidth;
    public static int goalBottom;
    private Scroller menuSprite;
    private Scroller titleSprite;
    private Scroller frameSprite;
    private Scroller arrowSprite;
    private Scroller iconSprite;
    private Scroller badgeSprite;
    private Scroller starSprite;
    private Scroller cursorSprite;
    private Scroller panelSprite;
    public static int introStage;
    private int introWait;
    private Scroller flashSprite;
    private boolean introPopupShown;
    private int layoutIndex;
    /**
     * Screen {x, y} of each vehicle, filled by computeCellPositions in the order of vehicles.
     */
    private int[][] cellPositions;
    /**
     * The level's cell table: 0 is an empty cell, -1 ends a row, any other value is a vehicle
     * type.
     */
    private int[] layout;
    private boolean hasEnemy;
    private int JUMP_POWER = 8;
    private int speed = 1;
    /**
     * zeroPad, maxTimeText, timeSeparator and blankPad build the time text in updateTimer; they
     * are set in loadStep 1.
     */
    private String zeroPad;
    private String maxTimeText;
    private String timeSeparator;
    private String blankPad;
    /**
     * The popup on screen, or null; while it exists the world is frozen and it takes every key.
     */
    public static ResultPopup dialog;
    /**
     * Milliseconds the current popup has shown, capped at 300; at 300 the soft keys offer command
     * 1.
     */
    private int dialogTimer;
    /**
     * Frame whose width and height size every standard popup; loaded in loadStep 1, so no popup
     * may be built before that.
     */
    private Anchor dialogFrame;

    /**
     * All setup happens in loadStep; the constructor does nothing.
     */
    public Game(Label label1, Label label2, Label label3) {}

    /**
     * loadStep does work only for steps 1 to 5; steps 0 and 6 do nothing.
     */
    public int getLoadStepCount() {
        return 6;
    }

    /**
     * Builds the level in five steps that must run in order: step 1 sets screen size, grid, texts,
     * level choice, goal and coins; step 2 lives and HUD; step 3 the player; step 4 the enemy;
     * step 5 the vehicles. Later steps use cellSize and level from step 1.
     */
    public void loadStep(int step) {
        if (step != 0 && step != 6) {
            if (step == 1) {
                zeroPad = "0";
                maxTimeText = "99 : 00";
                timeSeparator = " : ";
                blankPad = "";
                hasEnemy = false;
                forceWin = false;
                // Cached here for the grid; updateWorld refreshes them each frame, but cellSize
                // keeps the values from loading.
                screenHeight = Device.getScreenHeight();
                screenWidth = Device.getScreenWidth();
                introStage = 0;
                introWait = 0;
                GameData.restarting = false;
                // A pending state 1 makes the first update show the start popup (text 103).
                setState(1);
                initItem();
                failTime = 0;
                coinCount = 0;
                gameOver = false;
                introPopupShown = false;
                GameData.nextUnlocked = false;
                GameData.endingPending = false;
                dialogFrame = Resources.getSprite(131179).getFrame(0);
                moving = false;
                bonusActive = false;
                caughtHintShown = false;
                coinsActive = false;
                bonusCollected = false;
                shaking = false;
                goalsReached = 0;
                levelComplete = false;
                dialogTimer = 0;
                timeLabel = Device.getText(106);
                bestLabel = Device.getText(108);
                scoreLabel = Device.getText(107);
                // Must come before initGoal and the later steps, which place things with cellX and
                // cellY.
                initCellSize();
                endlessTime = 0;
                timeAttackGoals = 0;
                timesThrownBack = 0;
                blockCount = 0;
                clearKeys();
                goalTop = 0;
                // Mode 0 plays the level picked in GameData; other modes take a random endless
                // layout, used as the index into every endless table.
                if (GameData.mode == 0) {
                    level = GameData.selectedIndex;
                    if (level == 0) {
                        if (GameData.showIntro) {}
                        setState(1);
                    } else if (level == GameConfig.levelCount - 1) {
                        endingAnim = Resources.getSprite(-1);
                        endingTime = 0;
                    }
                } else {
                    level = MathUtil.nextInt() % (GameConfig.endlessLayouts.length - 1);
                    if (GameData.mode == 1) {
                        // 120000 ms is two minutes, matching the "2 : 00" text set below.
                        timeLeft = 120000;
                    }
                }
                stars = 0;
                elapsed = 0;
                if (GameData.mode == 1) {
                    timeText = "2 : 00";
                } else {
                    timeText = "0 : 00";
                }
                minutesText = "00";
                secondsText = "00";
                initGoal(level);
                initCoins();
                System.gc();
            } else if (step == 2) {
                // initLives sets score to 0 and initHud places the HUD sprite at the right edge.
                initLives();
                initHud();
                System.gc();
            } else if (step == 3) {
                // The player starts at column 7, row 10; on a 240 x 320 screen that is (84, 290).
                initPlayer();
                System.gc();
            } else if (step == 4) {
                // In mode 0 only levels listed in GameConfig.enemyLevels get an active enemy,
                // although one is always created; every other mode has one.
                if (GameData.mode == 0) {
                    initEnemy(level);
                    for (int i = 0; i < GameConfig.enemyLevels.length; i++) {
                        if (GameConfig.enemyLevels[i] == level) {
                            hasEnemy = true;
                            break;
                        }
                    }
                } else {
                    initEnemy(level);
                    hasEnemy = true;
                }
                System.gc();
            } else if (step == 5) {
                // Runs last: computeCellPositions needs cellSize, and the vehicle tables are
                // indexed by level.
                initVehicles(level);
                System.gc();
            }
        }
    }

    /**
     * Restarts the loaded level in place: with GameData.restarting set, the init methods reset the
     * existing sprites, player and vehicles instead of loading new ones. hasEnemy, the HUD, the
     * screen size and, in modes 1 and 2, the random layout stay as loaded.
     */
    public void restart() {
        forceWin = false;
        GameData.restarting = true;
        setState(1);
        initItem();
        failTime = 0;
        coinCount = 0;
        GameData.nextUnlocked = false;
        GameData.endingPending = false;
        moving = false;
        bonusActive = false;
        caughtHintShown = false;
        coinsActive = false;
        bonusCollected = false;
        shaking = false;
        goalsReached = 0;
        levelComplete = false;
        dialogTimer = 0;
        endlessTime = 0;
        timeAttackGoals = 0;
        timesThrownBack = 0;
        blockCount = 0;
        itemPickups = 0;
        introTime = 0;
        endingTime = 0;
        if (GameData.mode == 0) {
            level = GameData.selectedIndex;
            if (level == 0) {
                if (GameData.showIntro) {}
                setState(1);
            }
        } else if (GameData.mode == 1) {
            timeLeft = 120000;
        }
        stars = 0;
        elapsed = 0;
        if (GameData.mode == 1) {
            timeText = "2 : 00";
        } else {
            timeText = "0 : 00";
        }
        minutesText = "00";
        secondsText = "00";
        initGoal(level);
        initCoins();
        initLives();
        initPlayer();
        initEnemy(level);
        initVehicles(level);
        System.gc();
    }

    /**
     * Example on 240 x 320: column width 240 / 14 - 5 = 12, row height 320 / 11 = 29.
     */
    private void initCellSize() {
        cellSize = new int[2];
        cellSize[1] = screenWidth / 14 - 5;
        cellSize[0] = screenHeight / 11;
    }

    /**
     * On first load fetches the background sprites and places the goal; on restart only the goal
     * effect and goalBottom are reset.
     */
    private void initGoal(int lvl) {
        if (!GameData.restarting) {
            layoutIndex = 0;
            goalTop = 0;
            fenceSprite = Resources.getSprite(131148);
            bankSprite = Resources.getSprite(131131);
            waveSprite = Resources.getSprite(131158);
            goalSprite = Resources.getSprite(131107);
            // goalSides picks where the goal stands: 2 at the right edge, 1 at cellSize[0] * 3, 0
            // at the left edge.
            if (GameConfig.goalSides[lvl] == 2) {
                goalX = screenWidth - goalSprite.getWidth();
            } else if (GameConfig.goalSides[lvl] == 1) {
                goalX = cellSize[0] * 3;
            } else if (GameConfig.goalSides[lvl] == 0) {
                goalX = 0;
            }
            goalY = goalTop;
            tutorialArrow = Resources.getSprite(131181);
            goalEffect = Resources.getSprite(131139);
            goalFrame = goalSprite.getFrame(0);
            goalEffectLength = goalEffect.getDuration();
            // The tutorial arrow sits centred under the goal's frame box, just below the goal
            // sprite.
            arrowX = goalX + (goalSprite.getFrame(0).getX() + (goalSprite.getFrame(0).getWidth() >> 1));
            arrowY = goalY + goalSprite.getHeight();
            // Screen position of the goal's hit box, used by updateEnemy, checkCollisions and the
            // goal effect.
            goalHitX = goalX + goalSprite.getFrame(0).getX();
            goalHitY = goalY + goalSprite.getFrame(0).getY();
        }
        goalEffectTime = 0;
        goalEffect.setFrame(0);
        // Bottom of the goal's frame box on screen.
        goalBottom = goalTop + goalFrame.getY() + goalFrame.getHeight();
    }

    /**
     * Three coin slots with their own sprites; the bonus starts off-screen to the left until
     * placeBonus moves it.
     */
    private void initCoins() {
        if (!GameData.restarting) {
            coinX = new int[3];
            coinTaken = new int[3];
            coinY = new int[3];
            coinRow = new int[3];
            coinSprites = new Scroller[3];
            coinSprites[0] = Resources.getSprite(131138);
            coinSprites[1] = Resources.getSprite(131135);
            coinSprites[2] = Resources.getSprite(131136);
            coinWidth = coinSprites[0].getFrame(0).getWidth();
            coinHeight = coinSprites[0].getFrame(0).getHeight();
            coinOffsetX = coinSprites[0].getFrame(0).getX();
            coinOffsetY = coinSprites[0].getFrame(0).getY();
            bonusSprite = Resources.getSprite(131134);
        }
        bonusCollected = false;
        // Parking the bonus at minus its width keeps it off-screen until placeBonus positions it.
        bonusX = -bonusSprite.getWidth();
        bonusY = 0;
        coinsCollected = 0;
        for (int i = 0; i < 3; i++) {
            coinTaken[i] = 0;
        }
    }

    /**
     * Creates one vehicle per non-empty layout cell (type 9 a Glider, type 10 a Hazard, anything
     * else a plain Vehicle) with the lane speed of its row; on restart it resets the same objects
     * to their start positions.
     */
    private void initVehicles(int lvl) {
        if (!GameData.restarting) {
            if (GameData.mode == 0) {
                layout = GameConfig.levelLayouts[lvl];
            } else {
                layout = GameConfig.endlessLayouts[lvl];
            }
            // countObjects and computeCellPositions use the same test (not 0, not -1), so array
            // sizes and the index below stay aligned.
            int count = countObjects(layout);
            vehicles = new Vehicle[count];
            computeCellPositions(layout, count);
        }
        int xIndex = 0;
        int yIndex = 1;
        int index = 0;
        int row = 0;
        // index counts vehicles and row counts -1 markers from 0, giving the lane passed to each
        // vehicle and the row used for speeds. Example: {0, 3, -1, 9, 0, -1} gives a Vehicle of
        // type 3 in row 0 and a Glider in row 1.
        for (int cell = 0; cell < layout.length; cell++) {
            if (layout[cell] != -1 && layout[cell] != 0) {
                if (!GameData.restarting) {
                    if (layout[cell] == 9) {
                        if (GameData.mode == 0) {
                            vehicles[index] = new Glider(layout[cell], cellPositions[index][xIndex], cellPositions[index][yIndex], GameConfig.laneSpeeds[lvl][row], row);
                        } else {
                            vehicles[index] = new Glider(layout[cell], cellPositions[index][xIndex], cellPositions[index][yIndex], GameConfig.endlessLaneSpeeds[lvl][row], row);
                        }
                    } else if (layout[cell] == 10) {
                        if (GameData.mode == 0) {
                            vehicles[index] = new Hazard(layout[cell], cellPositions[index][xIndex], cellPositions[index][yIndex], GameConfig.laneSpeeds[lvl][row], row);
                        } else {
                            vehicles[index] = new Hazard(layout[cell], cellPositions[index][xIndex], cellPositions[index][yIndex], GameConfig.endlessLaneSpeeds[lvl][row], row);
                        }
                    } else if (GameData.mode == 0) {
                        vehicles[index] = new Vehicle(layout[cell], cellPositions[index][xIndex], cellPositions[index][yIndex], GameConfig.laneSpeeds[lvl][row], row, cell);
                    } else {
                        vehicles[index] = new Vehicle(layout[cell], cellPositions[index][xIndex], cellPositions[index][yIndex], GameConfig.endlessLaneSpeeds[lvl][row], row, cell);
                    }
                } else if (GameData.mode == 0) {
                    // A restart must see the same layout as the first load, because vehicles are
                    // matched to cells only by their order.
                    vehicles[index].reset(cellPositions[index][xIndex], cellPositions[index][yIndex], GameConfig.laneSpeeds[lvl][row]);
                } else {
                    vehicles[index].reset(cellPositions[index][xIndex], cellPositions[index][yIndex], GameConfig.endlessLaneSpeeds[lvl][row]);
                }
                index++;
            }
            // The row count moves on after the -1 cell is handled, so cells of the next row get
            // the next lane.
            if (layout[cell] == -1) {
                row++;
            }
        }
        System.gc();
    }

    private void initPlayer() {
        // Every start or restart gives three lives.
        lives = 3;
        if (GameData.mode == 0) {
            for (int i = 0; i < GameConfig.starGoals.length; i++) {
                if (GameData.computeTotal() >= GameConfig.starGoals[i]) {}
            }
        }
        if (!GameData.restarting) {
            // Outside mode 0 the character is always 0.
            if (GameData.mode != 0) {
                GameData.character = 0;
            }
            // On restart the player is moved back to column 7, row 10 and reset rather than
            // recreated.
            player = new Player(GameData.character, cellX(7), cellY(10));
        } else {
            player.posX = cellX(7);
            player.posY = cellY(10);
            player.reset();
        }
    }

    private void initEnemy(int lvl) {
        if (GameData.mode != 1 && GameData.mode != 2) {
            // The enemy starts at column 1, 7 pixels above row 2; mode 0 reads its settings from
            // the level tables, modes 1 and 2 from the endless tables, by the same index.
            enemy = new Actor(cellX(1), cellY(2) - 7, GameConfig.enemyKinds[lvl], GameConfig.enemyMaxHits[lvl], GameConfig.enemySpeedTypes[lvl], GameConfig.enemyDurations[lvl], GameConfig.enemyJumpDurations[lvl]);
            enemy.behavior = GameConfig.enemyBehaviors[lvl];
        } else {
            enemy = new Actor(cellX(1), cellY(2) - 7, GameConfig.endlessEnemyKinds[lvl], GameConfig.endlessEnemyMaxHits[lvl], GameConfig.endlessEnemySpeedTypes[lvl], GameConfig.endlessEnemyDurations[lvl], GameConfig.endlessEnemyJumpDurations[lvl]);
            enemy.behavior = GameConfig.endlessEnemyBehaviors[lvl];
        }
    }

    private void initHud() {
        hudSprite = Resources.getSprite(131118);
        // The HUD is right-aligned at the top, and its frame box offset places the HUD text or
        // lives.
        hudX = screenWidth - hudSprite.getWidth();
        hudY = 0;
        hudTextX = hudX + hudSprite.getFrame(0).getX();
        hudTextY = hudSprite.getFrame(0).getY();
    }

    /**
     * Loads the two item sprites (lying and flying) and the item icon once; every call clears all
     * item flags.
     */
    private void initItem() {
        if (!GameData.restarting) {
            itemSprites = new Scroller[2];
            itemSprites[0] = Resources.getSprite(131119);
            itemSprites[1] = Resources.getSprite(131171);
            itemFrame = itemSprites[0].getFrame(0);
            itemHeight = itemSprites[0].getHeight();
            itemWidth = itemSprites[0].getWidth();
            itemIcon = Resources.getSprite(131154);
        }
        itemShown = false;
        itemFlying = false;
        itemTaken = false;
        itemGrabbed = false;
        itemHidden = false;
    }

    public static void placeItem(int x, int y, int width) {
        // Centres the item over a span: width 30 with a 10 pixel frame puts it at x + 10; (width -
        // frame) is computed before the shift.
        itemX = x + (width - itemSprites[0].getFrameWidth(0) >> 1);
        itemY = y;
    }

    public static void setItemPosition(int x, int y) {
        itemX = x;
        itemY = y;
    }

    public static void placeBonus(int x, int y, int width, int height) {
        // Centres the bonus horizontally over the span and vertically on y, half its height above
        // and below; the height argument is not used in the sum.
        bonusX = x + (width - bonusSprite.getFrameWidth(0) >> 1);
        bonusY = y - (bonusSprite.getFrameHeight(0) >> 1);
    }

    public static void placeCoin(int index, int x, int y, int width, int height) {
        // Same centring as placeBonus, using that coin's own sprite.
        coinX[index] = x + (width - coinSprites[index].getFrameWidth(0) >> 1);
        coinY[index] = y - (coinSprites[index].getFrameHeight(0) >> 1);
    }

    public static void setCoinRow(int index, int row) {
        coinRow[index] = row;
    }

    private int countObjects(int[] cells) {
        int count = 0;
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] != -1 && cells[i] != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Maps each non-empty cell to screen coordinates: rows start at cell row 3, and the column
     * counter advances for every entry, -1 markers included. Example: {0, 3, -1, 9} gives
     * (cellX(1), cellY(3)) and (cellX(0), cellY(4)).
     */
    private void computeCellPositions(int[] cells, int count) {
        int xIndex = 0;
        int yIndex = 1;
        cellPositions = new int[count][2];
        int index = 0;
        int rowCount = 0;
        int row = 3;
        int column = 0;
        rowCount++;
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] != -1 && cells[i] != 0) {
                cellPositions[index][xIndex] = cellX(column) + 0;
                cellPositions[index][yIndex] = cellY(row) + 0;
                index++;
            }
            column++;
            // -1 marks the end of a row
            if (cells[i] == -1) {
                row++;
                // A -1 marker resets the column only for the first six rows; later rows keep
                // counting on from where the previous row ended.
                if (rowCount < 7) {
                    column = 0;
                }
                rowCount++;
            }
        }
        index = 0;
        row = 0;
        column = 0;
        rowCount = 0;
        System.gc();
    }

    /**
     * Pixel x of a grid column: 12 * column on a 240 wide screen.
     */
    public static int cellX(int column) {
        return cellSize[1] * column;
    }

    public static int cellY(int row) {
        return cellSize[0] * row;
    }

    /**
     * Only records the wish; update applies it in applyPendingState one frame later.
     */
    private void setState(int newState) {
        state = newState;
    }

    /**
     * Applies the pending state once: opens its popup, or settles the result for state 2, or sends
     * the enemy in for state 10; then makes it prevState, clears keys and rebuilds the soft keys.
     */
    private void applyPendingState() {
        switch (state) {
            case 1:
                showDialog(103, null, 1);
                break;
            case 2:
                if (GameData.mode == 0) {
                    if (lives > 0) {
                        computeStars();
                        computeScore();
                    }
                    // For every level but the last, a win (a goal reached with lives left, or
                    // forceWin) unlocks the next one.
                    if (GameData.selectedIndex < GameConfig.levelCount - 1) {
                        if (goalsReached > 0 && lives > 0 || forceWin) {
                            // alreadyOpen records whether the next level was unlocked before this
                            // win; selectedIndex only moves on when this win opened it and the
                            // game is not yet completed, so replaying an old level does not
                            // advance the selection.
                            int alreadyOpen = 0;
                            if (GameData.levelLocked[GameData.selectedIndex + 1] == 0) {
                                alreadyOpen = 1;
                            }
                            if (GameData.levelLocked[GameData.selectedIndex + 1] != 0) {
                                GameData.nextUnlocked = true;
                                GameData.levelLocked[GameData.selectedIndex + 1] = 0;
                            }
                            if (!GameData.gameCompleted && alreadyOpen != 1) {
                                GameData.selectedIndex++;
                            }
                        }
                    } else if (lives > 0) {
                        // Winning the last level marks the game complete, asks for the ending and
                        // sends the selection back to level 0.
                        GameData.endingPending = true;
                        GameData.gameCompleted = true;
                        GameData.selectedIndex = 0;
                    }
                } else if (GameData.mode == 1 || GameData.mode == 2) {
                    computeScore();
                }
                // A loss in mode 0 opens a kind 7 popup; update turns its selection into return
                // code 6 (selection 0) or 5.
                if (lives <= 0 && GameData.mode != 1 && GameData.mode != 2) {
                    dialog = new ResultPopup(dialogFrame.getWidth(), dialogFrame.getHeight() + 0, 1, 104, -1, null, 7, -1);
                    break;
                }
                showDialog(-1, null, 2);
                break;
            case 10:
                // The enemy starts just off the left edge and walks in for the cutscene.
                enemy.posX = -enemy.spriteW;
                enemy.entering = true;
                break;
            default:
                break;
        }
        prevState = state;
        // With state at -1, the following updates run the behaviour of prevState.
        state = -1;
        clearKeys();
        updateSoftKeys();
    }

    /**
     * One frame: returns 0 to keep playing; 1, 5 or 6 report a command or the end of the level.
     * Pending states, soft key commands and the finish check come first; the world logic then runs
     * in steps of at least 16 ms.
     */
    public int update(int dt) {
        // Applying a pending state takes the whole frame; only the player keeps animating while
        // lives are gone.
        if (state != -1) {
            if (lives <= 0) {
                player.update(dt);
            }
            applyPendingState();
            return 0;
        }
        if (softKeysDirty) {
            updateSoftKeys();
            softKeysDirty = false;
        }
        // pendingKey holds the command of a soft key press (see updateSoftKeys): 9 returns 1, 2
        // returns 6, 7 returns 5, and 14 skips the intro or cutscene, or ends the fail or ending
        // animation.
        if (pendingKey != -1) {
            int key = pendingKey;
            clearKeys();
            if (key == 9) {
                return 1;
            }
            if (key == 2) {
                return 6;
            }
            if (key == 7) {
                return 5;
            }
            if (key == 14) {
                if (prevState == 4) {
                    GameData.showIntro = false;
                    setState(1);
                } else if (prevState == 10) {
                    setState(2);
                } else if (prevState == 5 || prevState == 6) {
                    return 5;
                }
            }
        }
        // A kind 7 popup is answered with fire: ResultPopup.lastSelected 0 returns 6, any other
        // selection 5.
        if (dialog != null && dialog.kind == 7 && (keyState & 0x10) != 0) {
            if (ResultPopup.lastSelected == 0) {
                return 6;
            }
            return 5;
        }
        // The finish check fires once: the prevState test and the nextUnlocked and endingPending
        // flags stop it from firing again after the result is handled. Wins on levels 0 and 1 in
        // mode 0 go through the enemy cutscene first.
        if (isFinished() && !GameData.nextUnlocked && !GameData.endingPending && prevState != 2 && prevState != 10) {
            if (level < 2 && lives > 0 && GameData.mode == 0) {
                setState(10);
            } else {
                setState(2);
            }
        }
        // Logic runs only once 16 ms have built up; with 10 ms frames the first call returns 0 and
        // the second runs a 20 ms step.
        tickTime += dt;
        if (tickTime < 16) {
            return 0;
        }
        int step = tickTime;
        // A long gap is cut to 333 ms so moving things don't jump across the screen.
        if (step > 333) {
            step = 333;
        }
        tickTime = 0;
        // Intro: fire skips to the end, and when it ends the start popup is requested directly
        // through state.
        if (prevState == 4) {
            introTime += step;
            introAnim.update(step);
            if ((keyState & 0x10) != 0) {
                introTime = introAnim.getDuration();
            }
            if (introTime >= introAnim.getDuration()) {
                GameData.showIntro = false;
                introTime = 0;
                state = 1;
            }
        } else if (prevState == 10) {
            // Enemy cutscene: the enemy uses action 2 while in the left quarter of the screen and
            // action 5 beyond it until introStage reaches 2; fire or soft key 14 moves to the
            // result.
            if (!enemy.shadowHidden) {
                enemy.shadowHidden = true;
            }
            if ((keyState & 0x10) != 0) {
                setState(2);
            }
            if (enemy.posX <= screenWidth >> 2) {
                if (enemy.action != 2) {
                    enemy.setAction(2);
                }
            } else {
                if (enemy.action != 5 && introStage < 2 && !shaking) {
                    enemy.setAction(5);
                }
                // Once the enemy is idle at introStage 2, one popup per level 0, 1 or 2 (texts 153
                // to 155) appears, with command 14 on the left soft key.
                if (enemy.action == 0 && !shaking && introStage == 2) {
                    if (!introPopupShown) {
                        introPopupShown = true;
                        if (level == 0) {
                            dialog = new ResultPopup(screenWidth * 100 / 99, screenHeight * 5 / 12 + 70, 2, 153, -1, null, 10, 0);
                            Device.setSoftKey(14, 0);
                            dialog.setState(2);
                        } else if (level == 1) {
                            dialog = new ResultPopup(screenWidth * 100 / 99, screenHeight * 5 / 12 + 70, 2, 154, -1, null, 10, 0);
                            Device.setSoftKey(14, 0);
                            dialog.setState(2);
                        } else if (level == 2) {
                            dialog = new ResultPopup(screenWidth * 100 / 99, screenHeight * 5 / 12 + 70, 2, 155, -1, null, 10, 0);
                            Device.setSoftKey(14, 0);
                            dialog.setState(2);
                        }
                    }
                    introWait += step;
                    if (introWait < 3000) {}
                    // keyState is compared as a whole, so only fire alone (16) or the exact value
                    // 100 ends the cutscene here.
                    if (keyState == 100 || keyState == 16) {
                        setState(2);
                    }
                }
            }
            updateWorld(step);
            enemy.update(step);
        } else if (prevState == 5) {
            // Fail and ending animations run to their end, or are skipped with fire, and then
            // return 5.
            failTime += step;
            failAnim.update(step);
            if ((keyState & 0x10) != 0) {
                failTime = failAnim.getDuration();
            }
            if (failTime >= failAnim.getDuration()) {
                failTime = 0;
                return 5;
            }
        } else if (prevState == 6) {
            endingTime += step;
            endingAnim.update(step);
            if ((keyState & 0x10) != 0) {
                endingTime = endingAnim.getDuration();
            }
            if (endingTime >= endingAnim.getDuration()) {
                endingTime = 0;
                return 5;
            }
        } else if (dialog == null) {
            // The first play frame after the start popup closes switches to state 0.
            if (prevState == 1) {
                setState(0);
            }
            if (level == 0) {
                tutorialArrow.update(step);
            }
            // With an enemy, input waits while it is in action 5 or the screen shakes; without
            // one, a kind 1 player takes no input while in state 10.
            if (hasEnemy) {
                if (player.isActive() && enemy.action != 5 && !shaking) {
                    handleInput(step);
                }
            } else if (player.isActive()) {
                if (player.kind == 1) {
                    if (player.state != 10) {
                        handleInput(step);
                    }
                } else {
                    handleInput(step);
                }
            }
            // After the result popup is gone, every outcome returns 5.
            if (prevState == 2) {
                if (GameData.nextUnlocked) {
                    return 5;
                }
                if (GameData.endingPending) {
                    return 5;
                }
                return 5;
            }
            updateWorld(step);
        } else {
            // While a popup is up the world is frozen; fire or 300 ms caps dialogTimer at 300,
            // which enables the popup's soft key.
            dialogTimer += step;
            if ((keyState & 0x10) != 0 || dialogTimer > 300) {
                dialogTimer = 300;
            }
            updateDialog(step);
        }
        return 0;
    }

    /**
     * Advances everything one step: vehicles move before the player and before checkCollisions
     * reads their stepX; the timer, hints and animations follow.
     */
    private void updateWorld(int dt) {
        screenHeight = Device.getScreenHeight();
        screenWidth = Device.getScreenWidth();
        if (GameData.mode == 2) {
            endlessTime += dt;
            // 300000 ms is five minutes in mode 2; the bit is set once and stays.
            if ((GameData.achievements & 0x80) == 0 && endlessTime >= 300000) {
                GameData.achievements |= 0x80;
            }
        }
        updateVehicles(dt);
        if (hasEnemy && prevState != 10) {
            updateEnemy(dt);
        }
        updatePlayer(dt);
        updateScroll(dt);
        checkCollisions(dt);
        updateTimer(dt);
        if (GameData.mode == 0) {
            checkAchievements(level);
        }
        waveSprite.update(dt);
        if (shaking) {
            shakeTime += dt;
            // A shake lasts 300 ms of updates; shakeTime then restarts from 0 for the next one.
            if (shakeTime <= 300) {
                updateShake(dt);
            } else {
                shaking = false;
                shakeTime = 0;
            }
        }
        if (bonusActive) {
            bonusSprite.update(dt);
        }
        for (int i = 0; i < 3; i++) {
            coinSprites[i].update(dt);
        }
        // The goal effect plays once, for goalEffectLength ms after the bonus is collected;
        // goalEffectTime keeps counting, so paint stops drawing it.
        if (bonusCollected) {
            goalEffectTime += dt;
            if (goalEffectTime <= goalEffectLength) {
                goalEffect.update(dt);
            }
        }
        if (itemFlying) {
            itemSprites[1].update(dt);
        }
    }

    /**
     * Opens help popups for mode 0: each has a GameData.hintShown flag that is set as the popup is
     * made, so it is not shown again while that flag stays set. Which hints apply depends on the
     * level, the crash flag and two GameData flags.
     */
    private void checkAchievements(int lvl) {
        if (Player.crashed && GameData.hintShown[4] == 0) {
            dialog = new ResultPopup(dialogFrame.getWidth(), dialogFrame.getHeight() + 0, 1, -1, 129, null, -1, -1);
            GameData.hintShown[4] = 1;
        }
        switch (lvl) {
            case 0:
                if (GameData.hintShown[0] == 0) {
                    dialog = new ResultPopup(dialogFrame.getWidth(), dialogFrame.getHeight() + 0, 1, -1, 125, null, -1, -1);
                    GameData.hintShown[0] = 1;
                }
                if (hasEnemy && enemy.action == 6 && GameData.hintShown[3] == 0) {
                    dialog = new ResultPopup(dialogFrame.getWidth(), dialogFrame.getHeight() + 0, 1, -1, 128, null, -1, -1);
                    GameData.hintShown[3] = 1;
                }
                break;
            case 2:
                if (GameData.hintShown[1] == 0) {
                    dialog = new ResultPopup(dialogFrame.getWidth(), dialogFrame.getHeight() + 0, 1, -1, 126, null, -1, -1);
                    GameData.hintShown[1] = 1;
                }
                if (itemTaken && GameData.hintShown[2] == 0) {
                    dialog = new ResultPopup(dialogFrame.getWidth(), dialogFrame.getHeight() + 0, 1, -1, 127, null, -1, -1);
                    GameData.hintShown[2] = 1;
                }
                break;
            case 3:
                if (GameData.hintShown[5] == 0) {
                    dialog = new ResultPopup(dialogFrame.getWidth(), dialogFrame.getHeight() + 0, 1, -1, 130, null, -1, -1);
                    GameData.hintShown[5] = 1;
                }
                break;
            case 4:
                if (GameData.hintShown[7] == 0) {
                    dialog = new ResultPopup(dialogFrame.getWidth(), dialogFrame.getHeight() + 0, 1, -1, 132, null, -1, -1);
                    GameData.hintShown[7] = 1;
                }
                break;
            case 6:
                if (GameData.hintShown[6] == 0) {
                    dialog = new ResultPopup(dialogFrame.getWidth(), dialogFrame.getHeight() + 0, 1, -1, 131, null, -1, -1);
                    GameData.hintShown[6] = 1;
                }
                break;
            case 7:
                if (GameData.hintShown[13] == 0) {
                    dialog = new ResultPopup(dialogFrame.getWidth(), dialogFrame.getHeight() + 0, 1, -1, 133, null, -1, -1);
                    GameData.hintShown[13] = 1;
                }
                break;
            case 11:
                if (GameData.hintShown[8] == 0) {
                    dialog = new ResultPopup(dialogFrame.getWidth(), dialogFrame.getHeight() + 0, 1, -1, 134, null, -1, -1);
                    GameData.hintShown[8] = 1;
                }
                break;
            default:
                break;
        }
        if (GameData.extraHintReady && GameData.hintShown[11] == 0) {
            dialog = new ResultPopup(dialogFrame.getWidth(), dialogFrame.getHeight() + 0, 1, -1, 137, null, -1, -1);
            GameData.hintShown[11] = 1;
        }
        if (GameData.finalHintReady && GameData.hintShown[12] == 0) {
            dialog = new ResultPopup(dialogFrame.getWidth(), dialogFrame.getHeight() + 0, 1, -1, 138, null, -1, -1);
            GameData.hintShown[12] = 1;
        }
    }

    private void updateVehicles(int dt) {
        for (int i = 0; i < vehicles.length; i++) {
            vehicles[i].advance(dt);
        }
    }

    /**
     * Parks an idle item off-screen, and moves a flying item up 20 * dt >> 7 pixels a step (dt 33
     * gives 5), stopping at row 2; once it is outside the screen horizontally, all its flags are
     * cleared.
     */
    private void updateScroll(int dt) {
        if (!itemTaken && !itemGrabbed && !itemShown && !itemFlying) {
            itemHidden = true;
            setItemPosition(-itemWidth, -itemHeight);
        }
        if (itemFlying) {
            itemY += -1 * (20 * dt >> 7);
            if (itemY <= cellY(2)) {
                itemY = cellY(2);
            }
            if (itemX < -itemWidth || itemX > screenWidth) {
                itemTaken = false;
                itemFlying = false;
                itemShown = false;
                itemGrabbed = false;
            }
        }
    }

    private void updatePlayer(int dt) {
        player.update(dt);
    }

    /**
     * Picks the enemy's action: chasing the item while it lies in row 2, knocking back a player
     * who reaches the top three rows, and otherwise the patrol given by enemy.mode and
     * enemy.behavior.
     */
    private void updateEnemy(int dt) {
        enemy.update(dt);
        // Branch 1: the item lies in the row 2 band (not shown for pickup) and the enemy goes
        // after it.
        if (!itemShown && intersects(0, cellY(2), screenWidth, cellSize[0], itemX + itemFrame.getX(), itemY + itemFrame.getY(), itemWidth, itemHeight)) {
            enemy.attacking = true;
            if (itemGrabbed && !itemFlying) {
                // Holding the item, the enemy takes action 6, except while it overlaps the goal
                // box: there it uses action 1 for goal sides 1 and 2, and action 2 for side 0.
                if (intersects(enemy.posX + enemy.boxLeft, enemy.posY + enemy.boxTop, enemy.boxRight, enemy.boxBottom, goalHitX, goalHitY, goalFrame.getWidth(), goalFrame.getHeight())) {
                    if (GameConfig.goalSides[level] == 2) {
                        if (enemy.action != 1) {
                            enemy.setAction(1);
                        }
                    } else if (GameConfig.goalSides[level] == 0) {
                        if (enemy.action != 2) {
                            enemy.setAction(2);
                        }
                    } else if (GameConfig.goalSides[level] == 1 && enemy.action != 1) {
                        enemy.setAction(1);
                    }
                } else if (enemy.action != 6) {
                    enemy.setAction(6);
                }
            } else if (intersects(enemy.posX + enemy.boxLeft, enemy.posY + enemy.boxTop, enemy.boxRight, enemy.boxBottom, itemX + itemFrame.getX(), itemY + itemFrame.getY(), itemWidth, itemHeight)) {
                itemGrabbed = true;
                itemFlying = false;
                if (enemy.action != 6) {
                    enemy.setAction(6);
                }
            } else if (enemy.posX > itemX) {
                if (enemy.action != 1) {
                    enemy.setAction(1);
                }
            } else if (enemy.posX < itemX && enemy.action != 2) {
                enemy.setAction(2);
            }
        } else if (intersects(player.posX + player.boundLeft, player.posY + player.boundTop, player.boundRight, player.boundBottom, 0, cellY(0), screenWidth, cellSize[0] * 3 - 0)) {
            if (enemy.action != 6) {
                if (enemy.action != 5 && !shaking) {
                    enemy.hit = false;
                    enemy.frames[5].setFrame(0);
                    enemy.setAction(5);
                }
                // Once the enemy's action reports a hit and the player is ready, the player is
                // sent back to half a row above row 3, with action 5 and moveDirection 1.
                if (enemy.hit && player.isReady()) {
                    player.originY = cellY(3) - (cellSize[0] >> 1);
                    player.setAction(5);
                    player.moveDirection = 1;
                    if (level == 2 && GameData.mode == 0) {
                        caughtHintShown = true;
                        dialog = new ResultPopup(dialogFrame.getWidth(), dialogFrame.getHeight() + 0, 1, -1, 127, null, -1, -1);
                    }
                    if ((GameData.achievements & 4) == 0) {
                        timesThrownBack++;
                        if (timesThrownBack >= 5) {
                            GameData.achievements |= 4;
                        }
                    }
                }
            }
        } else if (enemy.mode == 0) {
            // Patrol for enemy mode 0: at an edge it stops (action 0) and turns to face inward,
            // then after 2000 ms in counters[0] sets off with action 1 from the right edge or
            // action 2 from the left.
            if (enemy.posX + enemy.spriteW >= screenWidth) {
                if (enemy.action != 0) {
                    enemy.setAction(0);
                    enemy.facing = -1;
                } else {
                    enemy.counters[0] += dt;
                    if (enemy.counters[0] > 2000 && enemy.action != 1) {
                        enemy.counters[0] = 0;
                        enemy.setAction(1);
                    }
                }
            } else if (enemy.posX <= 0) {
                if (enemy.action != 0) {
                    enemy.setAction(0);
                    enemy.facing = 1;
                } else {
                    enemy.counters[0] += dt;
                    if (enemy.counters[0] > 2000 && enemy.action != 2) {
                        enemy.counters[0] = 0;
                        enemy.setAction(2);
                    }
                }
            }
        } else if (enemy.behavior == 0) {
            // Behavior 0 bounces between the edges and, when its x equals the player's, takes
            // action 4 while jumping or action 3 otherwise.
            if (enemy.posX + enemy.spriteW >= screenWidth) {
                if (enemy.action != 1) {
                    enemy.setAction(1);
                }
            } else if (enemy.posX <= 0 && enemy.action != 2) {
                enemy.setAction(2);
            }
            if (enemy.posX == player.posX) {
                if (enemy.jumping) {
                    if (enemy.action != 4) {
                        enemy.setAction(4);
                    }
                } else if (enemy.action != 3) {
                    enemy.setAction(3);
                }
            }
        } else if (enemy.behavior == 2) {
            // Behavior 2 waits enemyWaitTimes[level] ms, then uses action 3; once jumping it
            // steers toward the player, and inside the player's width it takes action 4 and sets
            // returning. Returning, it uses action 1 back to x 0, where it stops and the wait
            // starts again.
            enemy.waitTime += dt;
            if (enemy.waitTime >= GameConfig.enemyWaitTimes[level]) {
                if (!enemy.jumping) {
                    if (enemy.returning) {
                        if (enemy.posX > 0) {
                            if (enemy.action != 1) {
                                enemy.setAction(1);
                            }
                        } else {
                            enemy.setAction(0);
                            enemy.returning = false;
                            enemy.posX = 0;
                            enemy.waitTime = 0;
                        }
                    } else if (enemy.action != 3) {
                        enemy.setAction(3);
                    }
                } else {
                    if (enemy.posX > player.posX + player.frameWidth) {
                        if (enemy.action != 1) {
                            enemy.setAction(1);
                        }
                    } else if (enemy.posX < player.posX - player.frameWidth && enemy.action != 2) {
                        enemy.setAction(2);
                    }
                    if (enemy.posX > player.posX && enemy.posX < player.posX + player.frameWidth && enemy.action != 4) {
                        enemy.setAction(4);
                        enemy.returning = true;
                    }
                }
            }
        } else if (enemy.behavior == 1) {
            // Behavior 1 bounces like behavior 0; done is set when it stands at the player's x
            // without jumping, and with done set it takes action 3 when its x equals lastX.
            if (enemy.posX + enemy.spriteW >= screenWidth) {
                if (enemy.action != 1) {
                    enemy.setAction(1);
                }
            } else if (enemy.posX <= 0 && enemy.action != 2) {
                enemy.setAction(2);
            }
            if (enemy.posX == player.posX) {
                if (enemy.jumping) {
                    if (enemy.action != 4) {
                        enemy.setAction(4);
                        enemy.done = false;
                    }
                } else {
                    enemy.done = true;
                }
            } else if (enemy.posX == enemy.lastX && !enemy.jumping && enemy.done && enemy.action != 3) {
                enemy.setAction(3);
            }
        }
    }

    /**
     * One star each for keeping all three lives, beating the par time for the player's kind (0
     * normal table, 2 the flyer table, others the strong table) and taking exactly the level's
     * coin target; forceWin gives three. Then records stars and best time.
     */
    private void computeStars() {
        stars = 0;
        if (lives >= 3) {
            stars++;
        }
        if (player.kind == 0) {
            if (elapsed <= GameConfig.parTimes[level]) {
                stars++;
            }
        } else if (player.kind == 2) {
            if (elapsed <= GameConfig.parTimesFlyer[level]) {
                stars++;
            }
        } else if (elapsed <= GameConfig.parTimesStrong[level]) {
            stars++;
        }
        if (coinsCollected == GameConfig.coinTargets[level]) {
            stars++;
        }
        if (forceWin) {
            stars = 3;
        }
        saveStars(stars);
        saveBestTime(timeText);
    }

    private void saveBestTime(String text) {
        // saveValues holds the best time in ms per player kind and level, 0 meaning none yet; the
        // matching time text is kept with it.
        if (GameData.saveValues[player.kind][level] != 0) {
            if (elapsed < GameData.saveValues[player.kind][level]) {
                GameData.saveValues[player.kind][level] = elapsed;
                GameData.saveLabels[player.kind][level] = text;
            }
        } else {
            GameData.saveValues[player.kind][level] = elapsed;
            GameData.saveLabels[player.kind][level] = text;
        }
    }

    private void saveStars(int earned) {
        // coinCounts holds the best star count per level and is only ever raised.
        if (earned > GameData.coinCounts[level]) {
            if (level == 0) {
                GameData.firstLevelStarred = true;
            }
            gameOver = true;
            GameData.coinCounts[level] = earned;
        }
        if (level == GameConfig.levelCount - 1) {
            GameData.lastLevelPlayed = true;
            if ((GameData.achievements & 8) == 0) {
                GameData.achievements |= 8;
            }
        }
        // The badge bit is set once the star total across levels reaches GameConfig.starsForBadge.
        if (GameData.computeTotal() >= GameConfig.starsForBadge && (GameData.achievements & 0x10) == 0) {
            GameData.achievements |= 0x10;
        }
    }

    /**
     * While the enemy is in action 5 the target swings 0, -1280, 1280, -1280 and so on; -1280 is
     * 10 pixels in 1/128 units. Otherwise the target is 0, so the screen settles. Exact matches
     * work because updateShake lands on each target exactly.
     */
    private int shakeTarget() {
        if ((hasEnemy || prevState == 10) && enemy.action == 5) {
            if (shakeOffset == 0) {
                return -1280;
            }
            if (shakeOffset == -1280) {
                return 1280;
            }
            if (shakeOffset == 1280) {
                return -1280;
            }
        }
        return 0;
    }

    /**
     * Moves 30 units per ms toward the goal and clamps there: with dt 33 from 0 toward -1280 it
     * reaches -990, then is clamped to -1280, and the next call picks a new goal.
     */
    private void updateShake(int dt) {
        if (shakeOffset == shakeGoal) {
            shakeGoal = shakeTarget();
        }
        int target = shakeGoal;
        if (target < shakeOffset) {
            shakeOffset -= dt * 30;
            if (target >= shakeOffset) {
                shakeOffset = target;
            }
        } else if (target > shakeOffset) {
            shakeOffset += dt * 30;
            if (target <= shakeOffset) {
                shakeOffset = target;
            }
        }
    }

    /**
     * Settles the player against vehicles, coins, enemy, item, bonus and goal. The vehicle loop
     * stops at the first vehicle that supports the player; if it reaches the last one without
     * support and the player is in the river, the player drowns.
     */
    private void checkCollisions(int dt) {
        for (int i = 0; i < vehicles.length; i++) {
            if (player.isActive()) {
                if (!inRiver()) {
                    player.lane = -1;
                }
                // Types 4, 2, 6 and 9 carry the player: touching one grounds the player, moves
                // them by its stepX and sets their lane.
                if (vehicles[i].isActive() && (vehicles[i].type == 4 || vehicles[i].type == 2 || vehicles[i].type == 6 || vehicles[i].type == 9) && intersects(player.posX + player.boundLeft, player.posY + player.boundTop,
                        player.boundRight, player.boundBottom, vehicles[i].posX + vehicles[i].boundLeft, vehicles[i].posY + vehicles[i].boundTop, vehicles[i].boundRight, vehicles[i].boundBottom)) {
                    player.overWater = false;
                    player.airTime = 0;
                    player.onHazard = false;
                    player.posX += vehicles[i].stepX;
                    player.lastDx = vehicles[i].direction;
                    // Touching a type 6 starts its braking, and at its end the player dies; a
                    // stopped type 9 does the same. A flyer (kind 2) dies there only after 1500 ms
                    // in the air.
                    if (vehicles[i].type == 6) {
                        if (!vehicles[i].braking) {
                            vehicles[i].braking = true;
                        }
                        if (vehicles[i].atEnd) {
                            if (player.kind == 2) {
                                if (player.airTime >= 1500) {
                                    player.land();
                                    player.die();
                                }
                            } else {
                                player.die();
                            }
                        }
                    } else if (vehicles[i].type == 9 && vehicles[i].stopped) {
                        if (player.kind == 2) {
                            if (player.airTime >= 1500) {
                                player.land();
                                player.die();
                            }
                        } else {
                            player.die();
                        }
                    }
                    // The first supporting vehicle sets the lane and ends the loop, so later
                    // vehicles are not checked this frame.
                    player.lane = vehicles[i].lane;
                    break;
                }
                // Types 3, 1, 5 and 10 support the player without carrying them; type 5 brakes and
                // kills at its end like type 6.
                if (vehicles[i].isActive() && (vehicles[i].type == 3 || vehicles[i].type == 1 || vehicles[i].type == 5 || vehicles[i].type == 10) && intersects(player.posX + player.boundLeft, player.posY + player.boundTop,
                        player.boundRight, player.boundBottom, vehicles[i].posX + vehicles[i].boundLeft, vehicles[i].posY + vehicles[i].boundTop, vehicles[i].boundRight, vehicles[i].boundBottom)) {
                    player.onHazard = false;
                    player.airTime = 0;
                    player.overWater = false;
                    if (vehicles[i].type == 5) {
                        if (!vehicles[i].braking) {
                            vehicles[i].braking = true;
                        }
                        if (vehicles[i].atEnd) {
                            if (player.kind == 2) {
                                if (player.airTime >= 1500) {
                                    player.land();
                                    player.die();
                                }
                            } else {
                                player.die();
                            }
                        }
                    } else if (vehicles[i].type == 10) {
                        // A type 10 hurts every player kind but 1 and, unless it is in state 2 or
                        // 3, pauses and pushes the player one more row the way they last moved: up
                        // with action 5 after an up key, down with action 4 after a down key.
                        player.onHazard = true;
                        if (player.kind != 1 && player.isReady()) {
                            player.hurt = true;
                            if (vehicles[i].state != 2 && vehicles[i].state != 3) {
                                vehicles[i].paused = true;
                                if (player.isReady()) {
                                    if (player.direction == -1) {
                                        player.setAction(5);
                                        player.moveDirection = 0;
                                        player.originY = player.posY - cellSize[0];
                                    } else if (player.direction == 1) {
                                        player.setAction(4);
                                        player.moveDirection = 1;
                                        player.originY = player.posY + cellSize[0];
                                    }
                                }
                            }
                        }
                    }
                    player.lane = vehicles[i].lane;
                    break;
                }
                // nothing to stand on in the river
                if (i == vehicles.length - 1 && inRiver() && player.isReady()) {
                    // Reached only on the last pass of the loop, which means no vehicle broke out
                    // as support; with no vehicles the loop never runs and nobody drowns. A flyer
                    // hovers over water until airTime reaches 1500 ms.
                    if (player.kind == 2) {
                        if (player.airTime >= 1500) {
                            player.land();
                            player.die();
                            if (GameData.hintShown[4] == 0) {
                                dialog = new ResultPopup(dialogFrame.getWidth(), dialogFrame.getHeight() + 0, 1, -1, 129, null, -1, -1);
                                GameData.hintShown[4] = 1;
                            }
                        }
                        if (!player.overWater) {
                            player.overWater = true;
                        }
                    } else {
                        player.die();
                    }
                }
            }
        }
        // A coin counts only once, on the player's lane, tested against the lower half of the
        // player's alternate box; in mode 1 each coin adds five seconds.
        if (coinsActive) {
            for (int i = 0; i < coinCount; i++) {
                if (intersects(player.posX + player.altLeft, player.posY + player.altTop + (player.altBottom >> 1), player.altRight, player.currentFrame.getHeight(), coinX[i] + coinOffsetX, coinY[i] + coinOffsetY, coinWidth, coinHeight)
                        && coinTaken[i] == 0 && player.lane == coinRow[i]) {
                    if (GameData.mode == 1) {
                        timeLeft += 5000;
                    }
                    coinsCollected++;
                    coinTaken[i] = 1;
                }
            }
        }
        // touchingEnemy is set while the ready player overlaps the enemy's box and cleared as soon
        // as they part.
        if (hasEnemy) {
            if (intersects(player.posX + player.boundLeft, player.posY + player.boundTop, player.boundRight, player.boundBottom, enemy.posX + enemy.boxLeft, enemy.posY + enemy.boxTop, enemy.boxRight, enemy.boxBottom)) {
                if (player.isReady()) {
                    touchingEnemy = true;
                }
            } else {
                touchingEnemy = false;
            }
            // Only hit zone 0 is checked.
            for (int i = 0; i < 1; i++) {
                if (enemy.isActive(i) && player.isActive()
                        && intersects(player.posX + player.altLeft, player.posY + player.altTop, player.altRight, player.altBottom, enemy.hitZones[i][0], enemy.hitZones[i][1], enemy.effectFrames[0].getWidth(), enemy.effectFrames[0].getHeight())) {
                    // A hit depends on the player's kind: kind 1 counts hits and takes action 10
                    // on the third, then counts again from 0; kind 2 dies; any other kind is
                    // knocked down a row, or 1.25 rows with action 8 in the river (29 + 7 = 36
                    // pixels at a 29 pixel row).
                    if (player.kind != 1) {
                        if (player.kind != 2) {
                            if (inRiver() && player.isReady()) {
                                player.setAction(8);
                                player.originY = player.posY + (cellSize[0] + (cellSize[0] >> 2));
                                player.moveDirection = 1;
                                player.hurt = true;
                            } else if (player.isReady()) {
                                player.hurt = true;
                                player.setAction(5);
                                player.originY = player.posY + cellSize[0];
                                player.moveDirection = 1;
                            }
                        } else {
                            player.die();
                        }
                    } else {
                        player.hits++;
                        if (player.hits >= 3 && player.state != 10) {
                            player.hits = 0;
                            player.setAction(10);
                        }
                    }
                    // The enemy's hit state, effect frame and timer restart after each hit.
                    enemy.nextHitStates[i] = 1;
                    enemy.effectFrames[1].setFrame(0);
                    enemy.hitTimer = 0;
                    enemy.dirty = true;
                }
            }
        }
        // The item is picked up only while shown and not yet taken; each pickup counts toward the
        // pickup bonus.
        if (!itemTaken && itemShown && intersects(player.posX + player.boundLeft, player.posY + player.boundTop, player.boundRight, player.boundBottom, itemX + itemFrame.getX(), itemY + itemFrame.getY(), itemWidth, itemHeight) && player.isReady()) {
            itemTaken = true;
            itemPickups++;
            player.hasItem = true;
        }
        // Touching the bonus marks it collected, which starts the goal effect and opens a
        // bonus-guarded goal.
        if (intersects(player.posX + player.boundLeft, player.posY + player.boundTop, player.boundRight, player.boundBottom, bonusX, bonusY, bonusSprite.getWidth(), bonusSprite.getHeight())) {
            bonusCollected = true;
        }
        // A ready player in the goal box scores only if the enemy, when there is one, is in action
        // 6, and the bonus, when active, is collected; a missing bonus sets goalBlocked instead.
        // Each goal adds ten seconds in mode 1 and sets levelComplete.
        if (intersects(player.posX + player.boundLeft, player.posY + player.boundTop, player.boundRight, player.boundBottom, goalHitX, goalHitY, goalFrame.getWidth(), goalFrame.getHeight())) {
            if (player.isReady()) {
                if (hasEnemy) {
                    if (enemy.action == 6) {
                        if (bonusActive) {
                            if (bonusCollected) {
                                goalsReached++;
                                if (GameData.mode == 1) {
                                    timeLeft += 10000;
                                    if ((GameData.achievements & 0x40) == 0) {
                                        timeAttackGoals++;
                                        if (timeAttackGoals >= 12) {
                                            GameData.achievements |= 0x40;
                                        }
                                    }
                                }
                                levelComplete = true;
                                player.reachGoal();
                            } else {
                                goalBlocked = true;
                            }
                        } else {
                            goalsReached++;
                            if (GameData.mode == 1) {
                                timeLeft += 10000;
                                if ((GameData.achievements & 0x40) == 0) {
                                    timeAttackGoals++;
                                    if (timeAttackGoals >= 12) {
                                        GameData.achievements |= 0x40;
                                    }
                                }
                            }
                            levelComplete = true;
                            player.reachGoal();
                        }
                    }
                } else if (bonusActive) {
                    if (bonusCollected) {
                        goalsReached++;
                        if (GameData.mode == 1) {
                            timeLeft += 10000;
                            if ((GameData.achievements & 0x40) == 0) {
                                timeAttackGoals++;
                                if (timeAttackGoals >= 12) {
                                    GameData.achievements |= 0x40;
                                }
                            }
                        }
                        levelComplete = true;
                        player.reachGoal();
                    } else {
                        goalBlocked = true;
                    }
                } else {
                    goalsReached++;
                    if (GameData.mode == 1) {
                        timeLeft += 10000;
                        if ((GameData.achievements & 0x40) == 0) {
                            timeAttackGoals++;
                            if (timeAttackGoals >= 12) {
                                GameData.achievements |= 0x40;
                            }
                        }
                    }
                    levelComplete = true;
                    player.reachGoal();
                }
            }
        } else {
            goalBlocked = false;
        }
    }

    /**
     * The top of the player's box must lie strictly between the tops of rows 3 and 10: between 87
     * and 290 pixels on a 320 high screen.
     */
    private boolean inRiver() {
        return player.posY + player.boundTop > cellY(3) && player.posY + player.boundTop < cellY(10);
    }

    /**
     * Boxes given as position and size; edges count, so touching boxes overlap: (0,0,10,10) and
     * (10,0,5,5) give true.
     */
    private boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (x1 <= x2 + w2 && x1 + w1 >= x2) {
            if (y1 <= y2 + h2 && y1 + h1 >= y2) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Also stores the result in the static finished. Mode 1 ends only when time runs out and marks
     * 0x20 at its first goal; mode 0 ends on a goal or on losing all lives; other modes only on
     * losing all lives.
     */
    public boolean isFinished() {
        finished = false;
        if (GameData.mode == 1) {
            if ((GameData.achievements & 0x20) == 0 && timeAttackGoals == 1) {
                GameData.achievements |= 0x20;
            }
            finished = timeLeft <= 0;
        } else if (GameData.mode == 0) {
            if (lives <= 0) {
                finished = true;
            } else {
                finished = levelComplete;
            }
        } else if (lives <= 0) {
            finished = true;
        }
        return finished;
    }

    /**
     * Full-screen animations for intro, fail and ending; otherwise the play field from back to
     * front, then popup or HUD.
     */
    public void paint(Graphics graphics) {
        Painter painter = Device.getPainter();
        painter.setMode(2, true);
        if (prevState == 4) {
            painter.setColor(0);
            painter.fillRect(0, 0, screenWidth, screenHeight);
            introAnim.draw(0, 0);
        } else if (prevState == 5) {
            painter.setColor(0);
            painter.fillRect(0, 0, screenWidth, screenHeight);
            failAnim.draw(0, 0);
            // In the fail state a new popup with text 151 and command 14 on the left soft key is
            // made on every paint.
            dialog = new ResultPopup(screenWidth * 100 / 99, screenHeight * 3 / 12, 2, 151, -1, null, 5, 0);
            Device.setSoftKey(14, 0);
            dialog.setState(2);
            paintDialog(graphics);
        } else if (prevState == 6) {
            painter.setColor(0);
            painter.fillRect(0, 0, screenWidth, screenHeight);
            endingAnim.draw((screenWidth >> 1) + 0, (screenHeight >> 1) + 0);
        } else {
            painter.setColor(3649495);
            painter.fillRect(0, 0, screenWidth, screenHeight);
            int baseOffset = 0;
            // The shake offset in whole pixels moves the background, vehicles, item, enemy, fence,
            // player and HUD; goal, bonus, coins, arrow and item icon stay put.
            int offset = shakeOffset >> 7;
            paintBackground(graphics, offset);
            for (int i = 0; i < vehicles.length; i++) {
                vehicles[i].draw(graphics, offset);
            }
            if (itemShown) {
                itemSprites[0].draw(itemX, offset + itemY);
            } else if (itemFlying) {
                itemSprites[1].draw(itemX, offset + itemY);
            }
            if (bonusActive) {
                if (!bonusCollected) {
                    bonusSprite.draw(bonusX, bonusY);
                }
                if (goalEffectTime <= goalEffectLength) {
                    goalEffect.draw(goalHitX, goalHitY);
                }
            }
            if (hasEnemy || prevState == 10) {
                enemy.draw(graphics, offset);
            }
            int fenceWidth = fenceSprite.getWidth();
            // Drawn after the enemy, so this fence row lies over it; paintBackground draws the
            // same row beneath.
            if (hasEnemy) {
                for (int x = 0; x < screenWidth; x += fenceWidth) {
                    if (enemy.isPlayer) {
                        fenceSprite.draw(x, offset + cellY(2) + (cellSize[0] >> 1));
                    }
                }
            }
            // The player is hidden during the cutscene and the result state.
            if (prevState != 10 && prevState != 2) {
                player.draw(graphics, offset);
            }
            paintCoins(graphics);
            // An open popup replaces the HUD and the tutorial arrow.
            if (dialog != null) {
                paintDialog(graphics);
            } else {
                if (level == 0 && prevState == 0 && GameData.mode == 0) {
                    tutorialArrow.draw(arrowX, arrowY);
                }
                paintHud(graphics, offset);
            }
            // From introStage 2 on, the cutscene blacks out the field and shows only its popup.
            if (prevState == 10 && introStage >= 2) {
                painter.setColor(0);
                painter.fillRect(0, 0, screenWidth, screenHeight);
                paintDialog(graphics);
            }
            // The item icon at the top left shows frame 1 while the player holds the item.
            if (dialog == null) {
                if (player.hasItem) {
                    itemIcon.setFrame(1);
                } else {
                    itemIcon.setFrame(0);
                }
                itemIcon.draw(3, 3);
            }
        }
    }

    public void paintCoins(Graphics graphics) {
        if (coinsActive) {
            for (int i = 0; i < coinCount; i++) {
                if (coinTaken[i] == 0) {
                    coinSprites[i].draw(coinX[i], coinY[i]);
                }
            }
        }
    }

    public void paintBackground(Graphics graphics, int offset) {
        // The river gradient covers rows 3 to 9; bank and wave tiles repeat every 90 pixels across
        // the width.
        MathUtil.fillGradient(graphics, 0, cellY(3), screenWidth, cellSize[0] * 7, 554203, 1301742, 2);
        int tileWidth = 90;
        for (int x = 0; x < screenWidth; x += tileWidth) {
            graphics.setColor(3649495);
            graphics.fillRect(0, 0, screenWidth, 65);
            bankSprite.draw(x, offset + 0 + cellY(10));
            waveSprite.draw(x, cellY(3) + waveSprite.getHeight() + offset);
        }
        goalSprite.draw(goalX, goalY);
        int fenceWidth = fenceSprite.getWidth();
        if (hasEnemy && enemy.isPlayer) {
            for (int x = 0; x < screenWidth; x += fenceWidth) {
                fenceSprite.draw(x, offset + cellY(2) + (cellSize[0] >> 1));
            }
        }
    }

    public void paintHud(Graphics graphics, int offset) {
        // Mode 1 shows the goal count beside the HUD sprite; modes 0 and 2 show the lives frame,
        // frame 0 once lives are gone.
        if (GameData.mode != 0 && GameData.mode != 2) {
            hudSprite.draw(hudX, offset + hudY);
            GameData.defaultStyle.drawString(graphics, "" + goalsReached, hudTextX - 4, offset + hudTextY - (GameData.defaultStyle.getHeight() >> 2), Graphics.TOP | Graphics.LEFT);
        } else {
            hudSprite.draw(hudX, offset + hudY);
            if (lives < 1) {
                livesSprite.setFrame(0);
            } else {
                livesSprite.setFrame(lives);
            }
            if (prevState != 2) {
                livesSprite.draw(hudTextX, offset + hudTextY);
            }
        }
        if (prevState != 2) {
            paintTime(graphics);
        }
    }

    /**
     * Frees the level and resets its fields. It expects a loaded level: coinSprites, player and
     * vehicles are used without null checks, and the enemy is reset only when hasEnemy.
     */
    public void release() {
        dialog = null;
        dialogTimer = 0;
        dialogFrame = null;
        prevState = 0;
        state = 0;
        tickTime = 0;
        if (goalSprite != null) {
            goalSprite.release();
        }
        goalSprite = null;
        goalX = 0;
        goalY = 0;
        goalFrame = null;
        if (shadowSprite != null) {
            shadowSprite.release();
        }
        shadowSprite = null;
        if (bankSprite != null) {
            bankSprite.release();
        }
        bankSprite = null;
        if (fenceSprite != null) {
            fenceSprite.release();
        }
        fenceSprite = null;
        if (waveSprite != null) {
            waveSprite.release();
        }
        waveSprite = null;
        if (glowSprite != null) {
            glowSprite.release();
        }
        glowSprite = null;
        bonusX = 0;
        bonusY = 0;
        if (bonusSprite != null) {
            bonusSprite.release();
        }
        bonusSprite = null;
        goalHitX = 0;
        goalHitY = 0;
        if (goalEffect != null) {
            goalEffect.release();
        }
        goalEffect = null;
        goalEffectLength = 0;
        goalEffectTime = 0;
        bonusCollected = false;
        bonusActive = false;
        caughtHintShown = false;
        goalBlocked = false;
        touchingEnemy = false;
        coinsActive = false;
        for (int i = 0; i < coinSprites.length; i++) {
            if (coinSprites[i] != null) {
                coinSprites[i].release();
            }
        }
        goalTop = 0;
        coinSprites = null;
        coinTaken = null;
        coinX = null;
        coinY = null;
        coinWidth = 0;
        coinHeight = 0;
        coinOffsetX = 0;
        coinOffsetY = 0;
        coinsCollected = 0;
        coinRow = null;
        coinCount = 0;
        shakeOffset = 0;
        shaking = false;
        shakeTime = 0;
        lives = 0;
        if (itemSprites != null) {
            for (int i = 0; i < itemSprites.length; i++) {
                if (itemSprites[i] != null) {
                    itemSprites[i].release();
                }
            }
        }
        itemSprites = null;
        if (itemIcon != null) {
            itemIcon.release();
        }
        itemIcon = null;
        itemTaken = false;
        itemFlying = false;
        itemGrabbed = false;
        itemHidden = false;
        itemShown = false;
        itemFrame = null;
        itemWidth = 0;
        itemHeight = 0;
        itemX = 0;
        itemY = 0;
        itemPickups = 0;
        itemHolder = 0;
        level = 0;
        blockCount = 0;
        cellSize = null;
        moving = false;
        finished = false;
        score = 0;
        if (livesSprite != null) {
            livesSprite.release();
        }
        livesSprite = null;
        if (hudSprite != null) {
            hudSprite.release();
        }
        hudSprite = null;
        if (introAnim != null) {
            introAnim.release();
        }
        introAnim = null;
        if (failAnim != null) {
            failAnim.release();
        }
        failAnim = null;
        if (endingAnim != null) {
            endingAnim.release();
        }
        endingAnim = null;
        introTime = 0;
        failTime = 0;
        endingTime = 0;
        hudX = 0;
        hudY = 0;
        hudTextX = 0;
        hudTextY = 0;
        timeLabel = null;
        timeText = null;
        minutesText = null;
        secondsText = null;
        scoreLabel = null;
        bestLabel = null;
        elapsed = 0;
        goalsReached = 0;
        stars = 0;
        timeLeft = 0;
        minutes = 0;
        seconds = 0;
        padding = 0;
        endlessTime = 0;
        timeAttackGoals = 0;
        timesThrownBack = 0;
        levelComplete = false;
        if (hasEnemy) {
            enemy.reset();
            enemy = null;
        }
        player.clear();
        player = null;
        for (int i = 0; i < vehicles.length; i++) {
            vehicles[i].clear();
        }
        vehicles = null;
        if (iconSprite != null) {
            iconSprite.release();
        }
        iconSprite = null;
        if (badgeSprite != null) {
            badgeSprite.release();
        }
        badgeSprite = null;
        if (starSprite != null) {
            starSprite.release();
        }
        starSprite = null;
        if (cursorSprite != null) {
            cursorSprite.release();
        }
        cursorSprite = null;
        if (panelSprite != null) {
            panelSprite.release();
        }
        panelSprite = null;
        if (menuSprite != null) {
            menuSprite.release();
        }
        menuSprite = null;
        if (titleSprite != null) {
            titleSprite.release();
        }
        titleSprite = null;
        if (frameSprite != null) {
            frameSprite.release();
        }
        frameSprite = null;
        if (arrowSprite != null) {
            arrowSprite.release();
        }
        arrowSprite = null;
        if (flashSprite != null) {
            flashSprite.release();
        }
        introWait = 0;
        introStage = 0;
        layoutIndex = 0;
        cellPositions = (int[][]) null;
        layout = null;
        System.gc();
    }

    /**
     * Every key goes to an open popup first. Type 0 is a press and type 1 a release; type 3 stores
     * a soft key command in pendingKey; other types are ignored.
     */
    public void keyEvent(int keyCode, int type) {
        if (dialogKey(keyCode, type)) {
            return;
        }
        if (type != 0 && type != 1) {
            if (type == 3) {
                pendingKey = keyCode;
            }
        } else {
            int gameAction = Device.getGameAction(keyCode);
            int bit = 0;
            // Digits 2, 4, 5, 6 and 8 map to the same codes as the directions and fire, so they
            // act the same. Up and down also set player.direction, which picks hop animations and
            // the hazard push.
            switch (gameAction) {
                case 50:
                    player.facing = 0;
                    player.direction = -1;
                    bit = 4;
                    break;
                case 52:
                    player.facing = 2;
                    bit = 1;
                    break;
                case 53:
                    bit = 16;
                    break;
                case 54:
                    player.facing = 3;
                    bit = 2;
                    break;
                case 56:
                    player.facing = 1;
                    player.direction = 1;
                    bit = 8;
                    break;
                default:
                    break;
            }
            if (type == 0) {
                // A press adds its bit; moving starts only if the player is ready at that moment.
                keyState |= bit;
                if (player.isReady()) {
                    moving = true;
                }
                if (actionRequested) {}
            } else {
                // A release clears its bit but stops moving outright and marks the player ready,
                // so with left and right held, releasing one leaves the other bit set without
                // movement until the next press.
                keyState &= ~bit;
                moving = false;
                player.ready = true;
            }
        }
    }

    /**
     * Tells whether the player's box passes the other box's edge in the direction of the key; up
     * and down allow 6 pixels of slack.
     */
    private boolean isPastEdge(int key, int x, int y, int width, int height, int otherX, int otherY, int otherWidth, int otherHeight) {
        switch (key) {
            case 50:
                return y < otherY + 6;
            case 52:
                return x < otherX;
            case 54:
                return x + width > otherX + otherWidth;
            case 56:
                return y + height > otherY + otherHeight - 6;
            default:
                return false;
        }
    }

    /**
     * Starts a hop from the player's box: up and down look for a vehicle in the next lane, or the
     * bank, and set originY as the landing height; left and right hop one column along the vehicle
     * stood on.
     */
    public void tryMove(int direction, int dt) {
        if (direction == 4) {
            player.originY = 0;
            for (int i = 0; i < vehicles.length; i++) {
                if (player.isActive() && vehicles[i].isActive() && vehicles[i].lane == player.lane - 1 && intersects(player.posX + player.boundLeft, player.posY + player.boundTop - cellSize[0], player.boundRight,
                        player.boundBottom + cellSize[0], vehicles[i].posX + vehicles[i].boundLeft, vehicles[i].posY + vehicles[i].boundTop, vehicles[i].boundRight, vehicles[i].boundBottom)) {
                    // Landing height puts the player's frame bottom at the vehicle's y plus half
                    // its box height: y 116, box 20 and frame 30 give 96.
                    player.originY = vehicles[i].posY - player.frameHeight + (vehicles[i].boundBottom >> 1);
                    player.setAction(5);
                    player.moveDirection = 0;
                    break;
                }
            }
            // originY 0 means no vehicle was found; from the bank row the player then hops to the
            // first lane 6 vehicle in array order, whatever its x. Lane 6 sits on cell row 9, just
            // above the bank.
            if (player.originY == 0) {
                for (int i = 0; i < vehicles.length; i++) {
                    if (vehicles[i].lane == 6 && intersects(player.posX + player.boundLeft, player.posY + player.boundTop, player.boundRight, player.boundBottom, 0, cellY(10), screenWidth, cellSize[0])) {
                        player.originY = vehicles[i].posY - player.frameHeight + (vehicles[i].boundBottom >> 1);
                        player.setAction(5);
                        player.moveDirection = 0;
                        return;
                    }
                }
            }
            return;
        }
        if (direction == 8) {
            player.originY = 0;
            for (int i = 0; i < vehicles.length; i++) {
                if (player.isActive() && vehicles[i].isActive() && vehicles[i].lane == player.lane + 1 && intersects(player.posX + player.boundLeft, player.posY + player.boundTop + cellSize[0], player.boundRight,
                        player.boundBottom + cellSize[0], vehicles[i].posX + vehicles[i].boundLeft, vehicles[i].posY + vehicles[i].boundTop, vehicles[i].boundRight, vehicles[i].boundBottom)) {
                    player.originY = vehicles[i].posY - player.frameHeight + (vehicles[i].boundBottom >> 1);
                    player.setAction(4);
                    player.moveDirection = 1;
                    break;
                }
            }
            // Down from lane 6 onto the bank row, shifted by the shake; this runs after the loop
            // and overrides any vehicle match.
            if (player.lane == 6 && intersects(player.posX + player.boundLeft, player.posY + player.boundTop + cellSize[0], player.boundRight, player.boundBottom + cellSize[0], 0, (shakeOffset >> 7) + cellY(10), screenWidth, cellSize[0])) {
                player.originY = (shakeOffset >> 7) + cellY(10) - player.frameHeight + (cellSize[0] >> 1);
                player.setAction(4);
                player.moveDirection = 1;
            }
            return;
        }
        if (direction == 2) {
            // Any vehicle overlapping the right half of the player's box stops the hop; otherwise,
            // standing on a vehicle whose right edge the player's box passes, the player hops one
            // column right (12 pixels at 240 wide).
            blockCount = 0;
            for (int i = 0; i < vehicles.length; i++) {
                if (intersects(player.posX + (player.frameWidth >> 1), player.posY + player.boundTop, player.boundRight >> 1, player.boundBottom, vehicles[i].posX + vehicles[i].boundLeft, vehicles[i].posY + vehicles[i].boundTop,
                        vehicles[i].boundRight, vehicles[i].boundBottom)) {
                    blockCount++;
                    break;
                }
            }
            if (blockCount == 0) {
                for (int i = 0; i < vehicles.length; i++) {
                    if (player.isActive() && vehicles[i].isActive() && intersects(player.posX + player.boundLeft, player.posY + player.boundTop, player.boundRight, player.boundBottom, vehicles[i].posX + vehicles[i].boundLeft,
                            vehicles[i].posY + vehicles[i].boundTop, vehicles[i].boundRight, vehicles[i].boundBottom) && isPastEdge(54, player.posX + player.boundLeft, player.posY + player.boundTop, player.boundRight, player.boundBottom,
                            vehicles[i].posX + vehicles[i].boundLeft, vehicles[i].posY + vehicles[i].boundTop, vehicles[i].boundRight, vehicles[i].boundBottom)) {
                        player.originX = player.posX + cellSize[1];
                        if (player.direction == -1) {
                            player.setAction(5);
                        } else {
                            player.setAction(4);
                        }
                        player.moveDirection = 3;
                        return;
                    }
                }
            }
            return;
        }
        if (direction == 1) {
            // Mirror of the right hop, checking the left half of the box and moving one column
            // left with moveDirection 2.
            blockCount = 0;
            for (int i = 0; i < vehicles.length; i++) {
                if (intersects(player.posX, player.posY + player.boundTop, player.boundRight >> 1, player.boundBottom, vehicles[i].posX + vehicles[i].boundLeft, vehicles[i].posY + vehicles[i].boundTop, vehicles[i].boundRight, vehicles[i].boundBottom)) {
                    blockCount++;
                    break;
                }
            }
            if (blockCount == 0) {
                for (int i = 0; i < vehicles.length; i++) {
                    if (player.isActive() && vehicles[i].isActive() && intersects(player.posX + player.boundLeft, player.posY + player.boundTop, player.boundRight, player.boundBottom, vehicles[i].posX + vehicles[i].boundLeft,
                            vehicles[i].posY + vehicles[i].boundTop, vehicles[i].boundRight, vehicles[i].boundBottom) && isPastEdge(52, player.posX + player.boundLeft, player.posY + player.boundTop, player.boundRight, player.boundBottom,
                            vehicles[i].posX + vehicles[i].boundLeft, vehicles[i].posY + vehicles[i].boundTop, vehicles[i].boundRight, vehicles[i].boundBottom)) {
                        player.originX = player.posX - cellSize[1];
                        if (player.direction == -1) {
                            player.setAction(5);
                        } else {
                            player.setAction(4);
                        }
                        player.moveDirection = 2;
                        return;
                    }
                }
            }
        }
    }

    public void handleInput(int dt) {
        // No moves while hopping (state 4 or 5) or hurt.
        if (moving && player.state != 5 && player.state != 4 && !player.hurt) {
            // keyState is matched as a whole, so only one held key moves the player; up plus left
            // (5) matches no case.
            switch (keyState) {
                // Left tries a hop first, then sets the walk animation by the last vertical
                // direction and moves anyway.
                case 1:
                    if (player.isReady()) {
                        tryMove(1, dt);
                    }
                    if (player.state != 1 && player.state != 0) {
                        if (player.direction == -1) {
                            player.setAction(1);
                        } else {
                            player.setAction(0);
                        }
                    }
                    player.move(-1, 0, dt);
                    break;
                case 2:
                    if (player.isReady()) {
                        tryMove(2, dt);
                    }
                    if (player.state != 3 && player.state != 2) {
                        if (player.direction == -1) {
                            player.setAction(3);
                        } else {
                            player.setAction(2);
                        }
                    }
                    player.move(1, 0, dt);
                    break;
                // Up is refused at a goal that still needs the bonus; both up and down need
                // player.ready.
                case 4:
                    if (!goalBlocked && player.ready) {
                        if (player.isReady()) {
                            tryMove(4, dt);
                        }
                        player.move(0, -1, dt);
                    }
                    break;
                case 8:
                    if (player.ready) {
                        if (player.isReady()) {
                            tryMove(8, dt);
                        }
                        player.move(0, 1, dt);
                    }
                    break;
                // Fire uses the item once the player holds it and is ready.
                case 16:
                    if (player.hasItem && player.isReady()) {
                        player.setAction(7);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public void requestAction() {
        actionRequested = true;
    }

    public void onQuit() {
        // Clears keys and flags the soft keys, then sends the main Layer to screen 0.
        clearKeys();
        softKeysDirty = true;
        BaseCanvas.getInstance().returnToMenu();
    }

    public void onReplay() {
        softKeysDirty = true;
        // The next update shows the start popup again.
        setState(1);
    }

    public static void clearKeys() {
        pendingKey = -1;
        keyState = 0;
        moving = false;
    }

    private void updateSoftKeys() {
        // Clears both slots first so commands from the last state don't linger, then sets the
        // commands that update and the popups answer: 9 in play, 1 to close a popup after 300 ms,
        // 2 and 7 on a lost level's popup, 14 to skip.
        Device.clearSoftKeys();
        switch (prevState) {
            case 0:
                if (dialog != null) {
                    if (dialog.getState() == 2) {
                        Device.setSoftKey(1, 0);
                    }
                    break;
                }
                Device.setSoftKey(9, 0);
                break;
            case 1:
            case 3:
                if (dialogTimer == 300 && dialog != null) {
                    Device.setSoftKey(1, 0);
                    break;
                }
                Device.setSoftKey(9, 0);
                break;
            case 2:
                if (dialogTimer == 300 && dialog != null) {
                    if (lives <= 0 && GameData.mode != 2 && GameData.mode != 1) {
                        dialog.setCommand(2, 0);
                        dialog.setCommand(7, 1);
                        break;
                    }
                    Device.setSoftKey(1, 0);
                }
                break;
            case 4:
            case 5:
            case 6:
            case 10:
                Device.setSoftKey(14, 0);
                break;
            default:
                break;
        }
    }

    private void initLives() {
        // Score restarts at 0 on load and on restart; the lives sprite loads once.
        if (!GameData.restarting) {
            livesSprite = Resources.getSprite(131117);
        }
        score = 0;
    }

    /**
     * Turns elapsed or timeLeft into minutes and seconds for timeText: 125000 ms gives 2 minutes 5
     * seconds, shown as "2 : 05".
     */
    private void updateTimer(int dt) {
        elapsed += dt;
        if (GameData.mode == 1) {
            // In mode 1 elapsed buffers time and takes whole chunks of at least a second off
            // timeLeft, so the countdown moves once a second.
            if (elapsed >= 1000) {
                timeLeft -= elapsed;
                elapsed = 0;
            }
            seconds = timeLeft / 1000;
        } else {
            seconds = elapsed / 1000;
        }
        minutes = seconds / 60;
        seconds -= minutes * 60;
        // Past 99 minutes the text stays at "99 : 00".
        if (minutes <= 99) {
            minutesText = new StringBuffer().append(blankPad).append(minutes).toString();
            if (seconds / 10 == 0) {
                secondsText = new StringBuffer().append(zeroPad).append(seconds).toString();
            } else {
                secondsText = new StringBuffer().append(blankPad).append(seconds).toString();
            }
            timeText = new StringBuffer().append(minutesText).append(timeSeparator).append(secondsText).toString();
        } else {
            timeText = maxTimeText;
        }
    }

    /**
     * In mode 0 the score adds 200 for the bonus, a pickup bonus, 300 per star, 10 per enemy hit,
     * 200 per life and a time bonus, on top of score's current value.
     */
    private void computeScore() {
        if (GameData.mode == 0) {
            if (bonusCollected) {
                score += 200;
            }
            // 0 or 1 pickup gives 200, 2 give 150, 3 give 100, 4 give 50, 5 or more nothing.
            int pickupBonus = 200 - (Math.max(itemPickups, 1) - 1) * 50;
            if (pickupBonus > 0) {
                score += pickupBonus;
            }
            score += stars * 300;
            if (hasEnemy) {
                score += enemy.totalHits * 10;
            }
            score += lives * 200;
            // One point per second under twice the par time, negative when slower: par 30000 and
            // elapsed 45000 add 15.
            score += ((GameConfig.parTimes[level] << 1) - elapsed) / 1000 * 1;
            if (score > GameData.bestScore) {
                GameData.bestScore = score;
            }
        } else if (GameData.mode == 1) {
            // Modes 1 and 2 score 100 per goal and keep their own best score and goal count.
            score = goalsReached * 100;
            if (score > GameData.bestTimeAttackScore) {
                GameData.bestTimeAttackScore = score;
            }
            if (goalsReached > GameData.bestTimeAttackGoals) {
                GameData.bestTimeAttackGoals = goalsReached;
            }
        } else if (GameData.mode == 2) {
            score = goalsReached * 100;
            if (score > GameData.bestEndlessScore) {
                GameData.bestEndlessScore = score;
            }
            if (goalsReached > GameData.bestEndlessGoals) {
                GameData.bestEndlessGoals = goalsReached;
            }
        }
    }

    private void paintTime(Graphics graphics) {
        // Drawn at the bottom right, 5 pixels from the right edge and 10 from the bottom.
        GameData.defaultStyle.drawString(graphics, timeLabel + " " + timeText, screenWidth - 5, screenHeight - 10, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private void showDialog(int textId, String[] texts, int action) {
        // Every standard popup is kind 1 and sized from dialogFrame; action is the state the popup
        // belongs to.
        dialog = new ResultPopup(dialogFrame.getWidth(), dialogFrame.getHeight() + 0, 1, textId, -1, texts, action, -1);
    }

    private void paintDialog(Graphics graphics) {
        if (dialog != null) {
            dialog.paint(graphics);
        }
    }

    /**
     * Drops the popup once it reports state 0; the soft keys are rebuilt every step while it is
     * up.
     */
    private void updateDialog(int dt) {
        if (dialog != null) {
            dialog.update(dt);
            if (dialog.getState() == 0) {
                dialog = null;
            }
            updateSoftKeys();
        }
    }

    /**
     * While a popup exists it takes every key, and keyEvent changes nothing else.
     */
    private boolean dialogKey(int keyCode, int type) {
        if (dialog != null) {
            dialog.handleKey(keyCode, type);
            return true;
        }
        return false;
    }
}
