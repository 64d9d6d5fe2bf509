/*
 * Routes a host's screen callbacks to the game, scrollers, info, shop and options panels by
 * integer screen id, and keeps progress and settings saved between sessions. updateScreen advances
 * the current screen and returns a code, paintScreen and paintWithMenu draw it, onInputEvent
 * routes keys, and onScreenChange and onCommand react to navigation and menu commands. Progress
 * sits in public static fields shared with other classes and is written to the "gamedata" record,
 * while the language and an option flag go to "settings". Assets are loaded in numbered steps per
 * slot: getLoadSteps gives the count, loadSlotStep runs each step, and releaseResources frees
 * them. Background sound is chosen per screen by updateSound, and lastSound keeps a playing sound
 * from restarting.
 */
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameData implements GameListener
{
  private GameHost host;
  private Game game;
  private Scroller scroller;
  private Scroller overlay;
  private int idleLimit = 5000;
  /**
   * Set by onInputEvent on screens 20 and 21; updateScreen consumes it to end the scroller early
   * with -2.
   */
  private boolean keyHeld;
  private Menu menuList;
  /**
   * The screen id last passed as state to onScreenChange.
   */
  private int lastCommand;
  private boolean pendingReset;
  /**
   * Id of the sound updateSound last asked for; -1 means none, so the next non-silent screen
   * starts its sound again.
   */
  private int lastSound = -1;
  /**
   * Set when OptionsPanel.update returns 1; while set, updateSound does nothing on screen 24 or
   * just after leaving it.
   */
  private boolean suppressSound;
  /**
   * Toggled on by command 2 and kept in "settings"; when settingsOffered is true, it decides
   * whether screen 0 shows item 1 or item 7.
   */
  private boolean optionEnabled;
  private int previousScreen;
  /**
   * -1 until a language is known from the device, the settings record or a menu choice; feature 40
   * reports true while it is -1.
   */
  private int languageIndex = -1;
  /**
   * Seven key codes compared with the last seven key presses on screen 0; all are nonzero, so the
   * zeros in a fresh history never match.
   */
  private static final int[] CHEAT_CODE = new int[] { '7', '3', 54, 52, 56, 52, 54 };
  private boolean cheatEntered;
  /**
   * Ring buffer of the last CHEAT_CODE.length key codes, created on the first key press that is
   * checked.
   */
  private int[] keyHistory;
  /**
   * Count of presses stored so far; modulo the code length it gives the slot for the next press.
   */
  private int keyCount;
  /**
   * Pop-up built by buildDialog, painted over screen 0 by paintWithMenu and released when timer
   * runs out.
   */
  private Menu dialog;
  /**
   * Milliseconds left before the dialog is released; updateScreen subtracts the elapsed time each
   * call.
   */
  private int timer;
  private boolean ready;
  private boolean settingsOffered;
  /**
   * True when the shop panel's state is 4; it switches a label in getLabelText.
   */
  private boolean bonusUnlocked = false;
  private InfoPanel infoPanel;
  private ShopPanel shopPanel;
  /**
   * True only after entering screen 28; while false, updateScreen resets the inactivity counter on
   * every call.
   */
  private boolean awaitingInput;
  private boolean tutorialDone;
  private boolean extraAvailable;
  /**
   * Set by signalEnd; makes the next updateScreen return 0 once.
   */
  private boolean skipNext;
  private Label titleStyle;
  public static Label headerStyle;
  private Label highlightStyle;
  public static Label defaultStyle;
  /**
   * Guards loadHelpFont so the highlight label is built only once per slot 0 load.
   */
  private boolean fontLoaded;
  private boolean endingShown;
  public static int selectedIndex;
  public static int character;
  /**
   * Per level, 0 means unlocked and 2 means locked; the level menu and updateScreen treat only 0
   * as playable.
   */
  public static int[] levelLocked;
  public static int[] hintShown;
  public static int[] bonusTable;
  public static boolean soundOn;
  public static boolean restarting;
  public static boolean nextUnlocked;
  public static int totalCoins;
  public static int bestScore;
  public static int bestTimeAttackScore;
  public static int bestTimeAttackGoals;
  public static int bestEndlessScore;
  public static int bestEndlessGoals;
  /**
   * Three rows of per-level text, reset to "0 : 00", saved together with the matching saveValues
   * entry.
   */
  public static String[][] saveLabels;
  public static int[][] saveValues;
  public static int[] coinCounts;
  public static boolean endingPending;
  /**
   * Game mode, set to 0, 1 or 2 by commands 5, 6 and 7.
   */
  public static int mode;
  public static int achievements;
  public static boolean showIntro;
  public static boolean firstLevelStarred;
  public static boolean lastLevelPlayed;
  public static boolean finalHintReady;
  public static boolean extraHintReady;
  private int screenHeight;
  private int screenWidth;
  public static boolean gameCompleted;
  /**
   * Computed once when the class is initialised; for a 320 pixel high screen it is {160, 160,
   * 240}.
   */
  private static final int[] LAYOUT_SPACING = new int[] { Device.getScreenHeight() >> 1, Device.getScreenHeight() * 3 / 6, Device.getScreenHeight() * 3 >> 2 };
  private int frameCount;
  /**
   * Menu index kept by command 3 and restored when state 0 or 38 is entered; -1 means nothing is
   * pending.
   */
  private int pendingCommand;

  /**
   * Allocates the shared static arrays and sets their defaults before loadGame, which reads
   * straight into them, so the saved values overwrite the defaults.
   */
  public GameData(GameHost gameHost, Label headerLabel, Label bodyLabel, Label defaultLabel)
  {
    this.frameCount = 0;
    this.pendingCommand = -1;
    this.host = gameHost;
    this.screenWidth = Device.getScreenWidth();
    this.screenHeight = Device.getScreenHeight();
    this.game = new Game(headerLabel, bodyLabel, defaultLabel);
    defaultStyle = defaultLabel;
    headerStyle = headerLabel;
    levelLocked = new int[GameConfig.levelCount];
    coinCounts = new int[GameConfig.levelCount];
    hintShown = new int[17];
    bonusTable = new int[12];
    saveLabels = new String[3][GameConfig.levelCount];
    saveValues = new int[3][GameConfig.levelCount];
    for (int i = 0; i < GameConfig.levelCount; i++)
    {
      // Level 0 is always open; other levels start open only when GameConfig.unlockAllLevels is
      // set.
      if (i == 0)
        levelLocked[i] = 0;
      else if (GameConfig.unlockAllLevels)
        levelLocked[i] = 0;
      else
        levelLocked[i] = 2;
      coinCounts[i] = 0;
    }
    soundOn = true;
    showIntro = true;
    firstLevelStarred = false;
    lastLevelPlayed = false;
    finalHintReady = false;
    extraHintReady = false;
    for (int j = 0; j < saveLabels.length; j++)
    {
      for (int k = 0; k < saveLabels[j].length; k++)
      {
        saveLabels[j][k] = "0 : 00";
        saveValues[j][k] = 0;
      }
    }
    this.ready = false;
    // Decides, with optionEnabled, which of items 1 and 7 isActionAllowed offers on screen 0.
    this.settingsOffered = (Device.getProperty(5) != null);
    this.infoPanel = Device.getInfoPanel();
    this.extraAvailable = this.infoPanel.hasOption(2);
    this.shopPanel = Device.getShopPanel();
    this.bonusUnlocked = (this.shopPanel.getState() == 4);
    this.tutorialDone = this.shopPanel.hasOption(2);
    try
    {
      // If this throws, titleStyle stays null and buildSection passes null fonts to screens 7 and
      // 8.
      this.titleStyle = new Label(null, null, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
    }
    catch (IOException e)
    {
      // the title style stays unset
    }
    // Runs after the defaults are set; a truncated record makes loadGame call resetGame.
    // loadSettings runs after it because it may change the host language.
    loadGame();
    this.lastSound = -1;
    loadSettings();
  }

  /**
   * Releases the pop-up and clears the reference, so paintWithMenu stops drawing it.
   */
  private void releaseDialog()
  {
    if (this.dialog != null)
    {
      this.dialog.release();
      this.dialog = null;
    }
  }

  /**
   * Sizes the pop-up to three quarters of the width and of the height less the soft keys, then
   * centres it. On a 240x320 screen with 40 pixel soft keys that gives 180x200 at x=30, y=60.
   * timer keeps it up for 2000 ms.
   */
  private void buildDialog()
  {
    int i = this.screenWidth - (this.screenWidth >> 2);
    int j = this.screenHeight - (this.screenHeight >> 2) - Device.getSoftKeyHeight();
    int k = this.screenWidth - i >> 1;
    int l = this.screenHeight - j >> 1;
    this.timer = 2000;
    this.dialog = new Menu();
    this.dialog.setLayout(1, 1, 3);
    this.dialog.addItem(0, 1, Device.getText(29), null, -1);
    this.dialog.setCommand(1, 0);
    this.dialog.setType(4);
    this.dialog.setBounds(k, l, i, j);
  }

  /**
   * Makes the next updateScreen call on screen 28 return 8 without updating the game.
   */
  public void markReset()
  {
    this.pendingReset = true;
    // -1 never equals a sound id, so the next updateSound plays the sound again even if the screen
    // did not change.
    this.lastSound = -1;
  }

  /**
   * Returns -1 while a screen keeps running, 0 once after signalEnd, -2 or -3 when a panel or
   * scroller is done, and 8, 10 or 25 from game results. The sound update and inactivity reset run
   * before the skip check, so they happen on every call.
   */
  public int updateScreen(int screen, int elapsed)
  {
    updateSound(screen);
    if (!this.awaitingInput)
      BaseCanvas.resetInactivity();
    if (this.skipNext)
    {
      this.skipNext = false;
      return 0;
    }
    if (this.pendingReset)
    {
      this.pendingReset = false;
      // Returning to screen 28 right after markReset returns 8 without updating the game.
      if (screen == 28)
        return 8;
      updateSound(screen);
    }
    switch (screen)
    {
    case 15:
      // A selected unlocked level gets commands 0 and 5 in the two soft key slots; a locked one
      // gets -1 in slot 0, so it cannot be started.
      selectedIndex = this.menuList.getSelectedIndex();
      if (levelLocked[selectedIndex] == 0)
      {
        this.menuList.setCommand(0, 0);
        this.menuList.setCommand(5, 1);
        this.menuList.refresh();
        break;
      }
      this.menuList.setCommand(-1, 0);
      this.menuList.refresh();
      break;
    case 20:
    case 37:
    case 38:
      // The scroller screens end with -2 when a key was pressed or the scroll has finished;
      // keyHeld is cleared so the next scroller is not cut short.
      if ((!this.keyHeld) && (!this.scroller.isFinished()))
      {
        this.scroller.update(elapsed);
        break;
      }
      this.keyHeld = false;
      return -2;
    case 21:
      if (this.keyHeld)
      {
        this.keyHeld = false;
        return -2;
      }
      if (this.overlay.isFinished())
        return -2;
      this.overlay.update(elapsed);
      break;
    case 22:
      if (this.infoPanel.update(elapsed) != 0)
        return -3;
      break;
    case 23:
    case 24:
    {
      // Any nonzero result leaves the options screen with -3; result 1 also mutes sound changes
      // around screen 24.
      int k = OptionsPanel.update(elapsed);
      if (k != 0)
      {
        this.suppressSound = (k == 1);
        return -3;
      }
      break;
    }
    case 25:
    case 26:
    case 27:
    case 30:
    case 31:
    {
      int i = this.shopPanel.update(elapsed);
      if (i != 0)
      {
        // A shop result of 4 marks the bonus as unlocked; screen 27 returns -3 and the other shop
        // screens return -2.
        this.bonusUnlocked = (i == 4);
        if (screen == 27)
          return -3;
        return -2;
      }
      break;
    }
    case 28:
    {
      // Game results map as 1 to 8, 2 to -2, 5 to 10 and 6 to 25; any other value keeps the game
      // screen running.
      int j = this.game.update(elapsed);
      if (j == 1)
        return 8;
      if (j == 2)
      {
        if (this.cheatEntered)
        {
        }
        return -2;
      }
      if (j == 5)
        return 10;
      if (j == 6)
        return 25;
      break;
    }
    case 29:
    case 32:
      if (this.infoPanel.update(elapsed) != 0)
        return -2;
      break;
    default:
      break;
    }
    // With 50 ms frames a 2000 ms timer releases the dialog on the 40th call.
    if (this.timer > 0)
    {
      this.timer -= elapsed;
      if (this.timer <= 0)
        releaseDialog();
    }
    return -1;
  }

  /**
   * Always recomputes totalCoins from coinCounts, even when the fixed total is returned; coin
   * counts {3, 0, 5} give 8 unless GameConfig.useFixedTotal is set.
   */
  public static int computeTotal()
  {
    totalCoins = 0;
    for (int i = 0; i < coinCounts.length; ++i)
      totalCoins += coinCounts[i];
    if (GameConfig.useFixedTotal)
      return GameConfig.fixedTotal;
    return totalCoins;
  }

  /**
   * Builds one row per level; unlocked levels get icon 131101 and style 21, locked ones icon
   * 131095 and style -1. Each label is text 141 followed by the 1-based level number, so index 2
   * shows 3.
   */
  public void buildLevelMenu(Menu menuView)
  {
    if (GameConfig.unlockAllLevels)
      for (int i = 0; i < GameConfig.levelCount; ++i)
        levelLocked[i] = 0;
    menuView.setLayout(0, GameConfig.levelCount, 2);
    menuView.setTitle(Device.getText(140), null, 3);
    menuView.setFonts(defaultStyle, defaultStyle, defaultStyle);
    for (int i = 0; i < GameConfig.levelCount; ++i)
      if (levelLocked[i] == 0)
      {
        menuView.addItem(i, 0, Device.getText(141) + " " + (i + 1), Resources.getIcon(131101), 21);
      }
      else
      {
        menuView.addItem(i, 0, Device.getText(141) + " " + (i + 1), Resources.getIcon(131095), -1);
      }
    // The selection is set while the menu has three quarters of the width and half the height; the
    // full screen size is applied afterwards, before refresh.
    menuView.setSize(this.screenWidth - (this.screenWidth >> 2), this.screenHeight >> 1);
    menuView.setSelectedIndex(selectedIndex);
    menuView.setSize(this.screenWidth, this.screenHeight);
    menuView.refresh();
  }

  /**
   * Clears the screen, then draws the overlay scroller at the screen centre.
   */
  private void paintOverlay(Graphics g)
  {
    Painter painter = Device.getPainter();
    painter.setColor(16777215);
    painter.fillRect(0, 0, this.screenWidth, this.screenHeight);
    this.overlay.draw((this.screenWidth >> 1) + 0, (this.screenHeight >> 1) + 0);
  }

  /**
   * Clears with the Graphics first and binds the painter to it, so every case below draws onto g.
   */
  public void paintScreen(int screen, Graphics g)
  {
    g.setColor(272445);
    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
    Painter painter = Device.getPainter();
    painter.setGraphics(g);
    switch (screen)
    {
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
    case 8:
    case 9:
    case 14:
    case 16:
    case 17:
      // On screen 16, item 2 is removed on each paint while the coin total is below
      // GameConfig.requiredTotal.
      if ((screen == 16) && (computeTotal() < GameConfig.requiredTotal))
        this.menuList.removeItem(2);
      fillBackground(screen);
      break;
    case 20:
      painter.setColor(16777215);
      painter.fillRect(0, 0, this.screenWidth, this.screenHeight);
      this.scroller.draw(this.screenWidth >> 1, this.screenHeight >> 1);
      break;
    case 21:
      paintOverlay(g);
      break;
    case 22:
    case 29:
    case 32:
      fillBackground(screen);
      this.infoPanel.paint(g);
      break;
    case 23:
    case 24:
      fillBackground(screen);
      OptionsPanel.paint(g);
      break;
    case 25:
    case 26:
    case 27:
    case 30:
    case 31:
    case 37:
    case 38:
      fillBackground(screen);
      this.shopPanel.paint(g);
      break;
    case 28:
      this.game.paint(g);
      break;
    case 33:
    case 34:
    case 35:
    case 36:
      painter.setColor(0);
      painter.fillRect(0, 0, this.screenWidth, this.screenHeight);
      break;
    default:
      break;
    }
  }

  /**
   * state is the screen being entered, as updateSound and lastCommand get it, and screen is kept
   * as previousScreen. State 0 and state 38 save the game, as do states 15 and 39.
   */
  public void onScreenChange(int screen, int state, Menu menuView)
  {
    switch (state)
    {
    case 0:
    case 38:
      this.awaitingInput = false;
      // Coming back from screen 24 selects item 7; otherwise the index kept by command 3 is
      // restored once.
      if (screen == 24)
      {
        menuView.setSelectedIndex(7);
      }
      else if (this.pendingCommand != -1)
      {
        menuView.setSelectedIndex(this.pendingCommand);
        this.pendingCommand = -1;
      }
      saveGame();
      break;
    case 4:
    case 10:
      this.awaitingInput = false;
      break;
    case 15:
      saveGame();
      break;
    case 28:
      this.awaitingInput = true;
      this.endingShown = false;
      break;
    case 36:
      // Entering state 36 asks the canvas to close.
      BaseCanvas.getInstance().closeRequested = true;
      break;
    case 39:
      this.endingShown = true;
      saveGame();
      break;
    default:
      break;
    }
    // Settings are saved on every exit from screen 4.
    if (screen == 4)
      saveSettings();
    this.previousScreen = screen;
    // With sound suppressed, leaving screen 24 does not change the sound; any other change does.
    if ((!this.suppressSound) || (screen != 24))
      updateSound(state);
    this.menuList = menuView;
    this.lastCommand = state;
  }

  /**
   * Does anything only for slot 0 and only once until clearOverlay. If the bold font label cannot
   * be built, highlightStyle stays defaultStyle.
   */
  private void loadHelpFont(int slot)
  {
    if ((slot != 0) || (this.fontLoaded))
      return;
    this.highlightStyle = defaultStyle;
    try
    {
      Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
      this.highlightStyle = new Label(null, null, font, 16711680, 0);
    }
    catch (IOException e)
    {
      // keeps the default style
    }
    this.fontLoaded = true;
  }

  /**
   * Clearing fontLoaded lets the next slot 0 load build the highlight label again; until then
   * highlightStyle is null.
   */
  private void clearOverlay()
  {
    this.highlightStyle = null;
    this.fontLoaded = false;
  }

  /**
   * i is the device key code; j is 1 when key 53 is pressed (action 0) or when an action 3 event
   * has game action 0, and it ends the scroller on screens 20 and 21.
   */
  public void onInputEvent(int screen, int key, int action)
  {
    int i = Device.getKeyCode(key);
    int j = ((action == 0) && (i == 53)) || ((action == 3) && (Device.getGameAction(key) == 0)) ? 1 : 0;
    switch (screen)
    {
    case 0:
      if ((action == 0) && (Device.getProperty(16) != null))
      {
        // the last keys pressed are kept in a ring buffer and compared with the cheat code
        if (this.keyHistory == null)
          this.keyHistory = new int[CHEAT_CODE.length];
        // The new press goes to slot keyCount mod 7 and the compare starts one slot later, at the
        // oldest entry. After 9 presses keyCount is 8, press 9 lands in slot 1, and slots 2 to 6
        // then 0 and 1 hold presses 3 to 9 in order.
        this.keyHistory[(this.keyCount % CHEAT_CODE.length)] = i;
        int mismatch = 0;
        for (int k = 0; (k < CHEAT_CODE.length) && (mismatch == 0); k++)
        {
          if (this.keyHistory[((this.keyCount + k + 1) % CHEAT_CODE.length)] != CHEAT_CODE[k])
            mismatch = 1;
        }
        if (mismatch == 0)
        {
          // A match sets cheatEntered, which stops saveGame from writing, asks the game for its
          // action and shows the timed pop-up.
          this.cheatEntered = true;
          this.game.requestAction();
          buildDialog();
        }
        this.keyCount += 1;
        if ((action == 0) && (this.cheatEntered))
        {
        }
      }
      break;
    case 8:
      if ((action == 0) && ((i == 50) || (i == 56)))
      {
        int l = this.menuList.getSelectedIndex();
        // On the language screen keys 50 and 56 preview the language in column 1 of the selected
        // row, without storing it.
        Device.previewLanguage(0, Device.getLanguages()[l][1]);
      }
      break;
    case 20:
    case 21:
      if (j != 0)
        this.keyHeld = true;
      break;
    case 22:
    case 29:
    case 32:
      this.infoPanel.keyEvent(key, action);
      break;
    case 23:
    case 24:
      OptionsPanel.keyEvent(key, action);
      break;
    case 25:
    case 26:
    case 27:
    case 30:
    case 31:
      this.shopPanel.keyEvent(key, action);
      break;
    case 28:
    case 33:
    case 34:
    case 35:
      this.game.keyEvent(key, action);
      break;
    default:
      break;
    }
  }

  /**
   * Answers the host's feature queries by id; ids not listed return false, and 55 falls through to
   * the same mode test as 54.
   */
  public boolean isFeatureEnabled(int feature)
  {
    switch (feature)
    {
    default:
      return false;
    case 40:
      // This is true until a value has been chosen in languageIndex.
      return this.languageIndex == -1;
    case 41:
      return this.tutorialDone;
    case 42:
      return true;
    case 43:
      return this.extraAvailable;
    case 44:
      return this.shopPanel.hasOption(3);
    case 45:
      return this.shopPanel.hasOption(5);
    case 46:
      return false;
    case 47:
      return false;
    case 48:
      return true;
    case 49:
    case 50:
    case 51:
      return false;
    case 52:
      return false;
    case 53:
      return this.endingShown;
    case 54:
      return mode == 0;
    case 55:
    }
    return mode == 0;
  }

  /**
   * Menus of type 4 or 5 are drawn on a plain fill, others on the normal background; the cheat
   * pop-up is drawn on top only on screen 0.
   */
  public void paintWithMenu(int screen, Graphics g, Menu menuView)
  {
    if (isDialogMenu(menuView))
    {
      Painter painter = Device.getPainter();
      painter.setColor(16777215);
      painter.fillRect(0, 0, this.screenWidth, this.screenHeight);
    }
    else
    {
      fillBackground(screen);
    }
    menuView.paint(g);
    if ((screen == 0) && (this.dialog != null))
      this.dialog.paint(g);
  }

  private void fillBackground(int screen)
  {
    Painter painter = Device.getPainter();
    painter.setColor(272445);
    painter.fillRect(0, 0, this.screenWidth, this.screenHeight);
  }

  /**
   * Applies a menu command; commands not listed do nothing.
   */
  public void onCommand(int screen, int command)
  {
    switch (command)
    {
    case 2:
      this.optionEnabled = true;
      break;
    case 3:
      // Keeps the current menu index so onScreenChange can restore it when the menu is shown
      // again.
      this.pendingCommand = this.menuList.getSelectedIndex();
      this.game.onQuit();
      break;
    case 5:
      mode = 0;
      finalHintReady = false;
      extraHintReady = false;
      break;
    case 6:
      mode = 1;
      extraHintReady = true;
      break;
    case 7:
      mode = 2;
      finalHintReady = true;
      break;
    case 11:
    case 27:
    {
      // Command 27 reads column 0 and command 11 reads column 2. These are the columns
      // buildSection fills for screens 4 and 10.
      int column = command == 27 ? 0 : 2;
      applySoundSetting(this.menuList.getValue(column) != 0);
      Device.playSound(65538, 1);
      saveSettings();
      break;
    }
    case 12:
    case 13:
    case 14:
    case 28:
    case 29:
    case 30:
    case 32:
      resetGame();
      break;
    case 17:
      this.game.onReplay();
      break;
    case 25:
      this.game.restart();
      break;
    case 31:
      // Command 31 changes and saves the language only when it differs from the device's; command
      // 35 always does.
      this.languageIndex = this.menuList.getSelectedIndex();
      if (this.languageIndex != Device.getLanguageIndex())
      {
        this.host.setLanguage(this.languageIndex);
        saveSettings();
      }
      break;
    case 33:
      applySoundSetting(true);
      break;
    case 34:
      applySoundSetting(false);
      break;
    case 35:
      this.languageIndex = this.menuList.getSelectedIndex();
      this.host.setLanguage(this.languageIndex);
      saveSettings();
      break;
    default:
      break;
    }
  }

  /**
   * Section 3 item 0 swaps to text 27 once the bonus is unlocked; section 0 items 0 and 3 show the
   * shop and info panel titles. An empty text comes back as null.
   */
  public String getLabelText(int section, int textId, int item)
  {
    if (section == 3)
    {
      if ((item == 0) && (this.bonusUnlocked))
        textId = 27;
    }
    else if (section == 0)
    {
      if (item == 0)
        return this.shopPanel.getTitle();
      if ((item != 11) && (item == 3))
        return this.infoPanel.getTitle();
    }
    String str = Device.getText(textId);
    if ((str != null) && (str.length() == 0))
      return null;
    return str;
  }

  /**
   * Phase 0 does nothing, phase 1 applies titleStyle to screens 7 and 8, and phase 2 fills values:
   * any nonzero volume shows as 1 in the sound column, and screen 15 builds the level list.
   */
  public void buildSection(int screen, Menu menuView, int phase)
  {
    if (phase != 0)
    {
      if (phase == 1)
      {
        switch (screen)
        {
        case 7:
          menuView.setFonts(null, this.titleStyle, this.titleStyle);
          break;
        case 8:
          menuView.setFonts(null, this.titleStyle, this.titleStyle);
          break;
        default:
          break;
        }
      }
      else if (phase == 2)
      {
        int value;
        if (Device.getVolume() == 0)
          value = 0;
        else
          value = 1;
        switch (screen)
        {
        case 4:
          menuView.setValue(0, value);
          break;
        case 10:
          menuView.setValue(2, value);
          break;
        case 15:
          buildLevelMenu(menuView);
          break;
        default:
          break;
        }
      }
    }
  }

  /**
   * The language item 9 is hidden when only one language exists; all other items are shown.
   */
  public boolean isItemVisible(int item)
  {
    switch (item)
    {
    case 9:
      if (Device.getLanguages().length == 1)
        return false;
      break;
    default:
      break;
    }
    return true;
  }

  /**
   * True for direction 1 on any screen, and for every direction on screen 1.
   */
  public boolean isNavigable(int screen, int direction)
  {
    if ((direction == 1) || (screen == 1))
      return true;
    return false;
  }

  public int getLoadSteps(int slot)
  {
    switch (slot)
    {
    default:
      return 0;
    case 0:
      // Step 0 builds the highlight label and step 1 loads the first resource of group 1.
      return 2 + Resources.getCount(1);
    case 2:
      // Slot 2 steps first load the resources, then run the game's load steps. With 3 resources
      // and 6 game steps there are 9 steps, and step 5 runs game step 2.
      return this.game.getLoadStepCount() + Resources.getCount(2);
    case 3:
      return 3;
    case 4:
      // Steps 0, 1 and 2 create the scroller, load the first resource of group 0 and create the
      // overlay; any later step does nothing.
      return 3 + Resources.getCount(0);
    case 5:
    case 6:
    }
    return 0;
  }

  /**
   * Runs one load step; the step numbers follow the counts from getLoadSteps, and slots not listed
   * do nothing.
   */
  public void loadSlotStep(int slot, int step)
  {
    switch (slot)
    {
    case 0:
      if (step == 0)
      {
        if (!this.fontLoaded)
          loadHelpFont(step);
        break;
      }
      if (step == 1)
      {
        int i = step - 1;
        if (i < Resources.getCount(1))
        {
          Resources.load(1, i);
        }
      }
      break;
    case 2:
    case 5:
      // The first Resources.getCount(2) steps load group 2; the steps after that are handed to the
      // game, renumbered from 0.
      if (step < Resources.getCount(2))
      {
        Resources.load(2, step);
        break;
      }
      if (step < this.game.getLoadStepCount() + Resources.getCount(2))
      {
        int j = step - Resources.getCount(2);
        this.game.loadStep(j);
      }
      break;
    case 3:
      // The shop panel opens at step 0 only when tutorialDone is set, the info panel at step 1
      // only when extraAvailable is set.
      if ((step == 0) && (this.tutorialDone))
        this.shopPanel.open();
      if ((step == 1) && (this.extraAvailable))
        this.infoPanel.open();
      break;
    case 4:
      if (step == 0)
      {
        this.scroller = new Scroller(131074);
        break;
      }
      if (step == 1)
      {
        Resources.load(0, step - 1);
        break;
      }
      if (step == 2)
      {
        createOverlay();
        break;
      }
      emptyHook();
      break;
    default:
    }
  }

  /**
   * Undoes a slot's loading. Slot 0 clears the highlight label and unloads group 1, slot 2
   * releases the game and unloads group 2, slot 4 releases both scrollers, and slot 6 only runs
   * the garbage collector.
   */
  public void releaseResources(int slot, int step)
  {
    switch (slot)
    {
    default:
      return;
    case 0:
      clearOverlay();
      Resources.unload(1);
      return;
    case 2:
      this.game.release();
      Resources.unload(2);
      System.gc();
      return;
    case 4:
      // Slot 4 needs step 0 to have run, since the scroller is released without a null check; the
      // overlay is released only if it was created.
      this.scroller.release();
      this.scroller = null;
      if (this.overlay == null)
        return;
      this.overlay.release();
      this.overlay = null;
      return;
    case 6:
    }
    System.gc();
  }

  /**
   * Items 22, 23, 24, 27 and 35 cost 100, item 28 costs 1, and all others are free.
   */
  public int getPrice(int item)
  {
    switch (item)
    {
    case 22:
    case 23:
    case 24:
    case 27:
    case 35:
      return 100;
    case 28:
      return 1;
    default:
      return 0;
    }
  }

  public int getMenuHeight(int screen)
  {
    return 75;
  }

  /**
   * On a stop the sound is halted; otherwise the canvas is restored.
   */
  public void onFocusChange(int screen, boolean stopped)
  {
    if (stopped)
    {
      // Clearing lastSound makes the sound start again when updates resume.
      Device.stopSound();
      this.lastSound = -1;
      return;
    }
    BaseCanvas.getInstance().restore();
  }

  /**
   * Item 1 opens the info panel on screen 22 and the shop on screen 27; on the options screens
   * item 1 confirms the choices and item 2 saves the settings.
   */
  public void onItemChanged(int screen, int item)
  {
    switch (screen)
    {
    case 22:
      if (item == 1)
      {
        this.infoPanel.hasOption(0);
        this.infoPanel.open();
      }
      break;
    case 23:
    case 24:
      if (item == 1)
      {
        OptionsPanel.confirm();
        break;
      }
      if (item == 2)
        saveSettings();
      break;
    case 27:
      if (item == 1)
      {
        this.shopPanel.hasOption(4);
        this.shopPanel.open();
      }
      break;
    default:
      break;
    }
  }

  private void emptyHook()
  {
  }

  /**
   * The overlay is the scroller that screen 21 updates and draws.
   */
  private void createOverlay()
  {
    this.overlay = new Scroller(131075);
  }

  public void handleSpecial(int screen, int value)
  {
    switch (screen)
    {
    default:
      return;
    }
  }

  /**
   * Volume is either 3 or 0; buildSection shows any nonzero volume as on.
   */
  private void applySoundSetting(boolean enabled)
  {
    Device.getVolume();
    int i = enabled ? 3 : 0;
    Device.setVolume(i);
  }

  /**
   * Every screen listed below uses sound 65537 and all others stop the sound. A sound is started
   * only when its id differs from lastSound, so moving between listed screens keeps it playing,
   * while a silent screen sets lastSound to -1 and the next listed screen restarts it.
   */
  private void updateSound(int screen)
  {
    if ((this.suppressSound) && ((screen == 24) || (this.previousScreen == 24)))
      return;
    int i = -1;
    switch (screen)
    {
    case 0:
    case 1:
    case 2:
    case 3:
    case 5:
    case 14:
    case 15:
    case 16:
    case 17:
    case 21:
    case 22:
      i = 65537;
      break;
    case 28:
      if (mode == 0)
      {
        if (selectedIndex % 2 == 0)
        {
          i = 65537;
          break;
        }
        i = 65537;
        break;
      }
      i = 65537;
      break;
    default:
      break;
    }
    if (i == -1)
      Device.stopSound();
    else if (i != this.lastSound)
      Device.playSound(i, -1);
    this.lastSound = i;
  }

  /**
   * Writes the language index as a byte and then the option flag; loadSettings reads them back in
   * the same order.
   */
  private void saveSettings()
  {
    SaveRecord record = SaveRecord.create();
    record.writeByte(this.languageIndex);
    record.writeBoolean(this.optionEnabled);
    Device.saveRecord("settings", record, 1);
  }

  /**
   * A device language from property 7, or index 0 when only one language exists, is replaced by
   * the saved one. A saved index outside the language list becomes 0. If the record ends after the
   * language byte, that language is already applied and the option flag keeps its value.
   */
  private void loadSettings()
  {
    if (Device.getProperty(7) != null)
      this.languageIndex = Device.getLanguageIndex();
    else if (Device.getLanguages().length == 1)
      this.languageIndex = 0;
    SaveRecord record = Device.loadRecord("settings");
    if (record != null)
    {
      try
      {
        this.languageIndex = record.readByte();
        if ((this.languageIndex < 0) || (this.languageIndex >= Device.getLanguages().length))
          this.languageIndex = 0;
        this.host.setLanguage(this.languageIndex);
        this.optionEnabled = record.readBoolean();
      }
      catch (EOFException e)
      {
        // incomplete settings are ignored
      }
    }
  }

  /**
   * Level 0 stays open and all others are locked, whatever GameConfig.unlockAllLevels says;
   * buildLevelMenu opens them again when the level menu is built. Overwriting the "gamedata"
   * record with null removes the saved progress.
   */
  private void resetGame()
  {
    int j = 0;
    while (j < levelLocked.length)
    {
      if (j == 0)
        levelLocked[j] = 0;
      else
        levelLocked[j] = 2;
      j++;
    }

    int k = 0;
    while (k < coinCounts.length)
    {
      coinCounts[k] = 0;
      k++;
    }

    int l = 0;
    while (l < hintShown.length)
    {
      hintShown[l] = 0;
      l++;
    }

    int i1 = 0;
    while (i1 < bonusTable.length)
    {
      bonusTable[i1] = 0;
      i1++;
    }

    for (int i = 0; i < saveLabels.length; i++)
    {
      for (int j1 = 0; j1 < saveLabels[i].length; j1++)
      {
        saveLabels[i][j1] = "0 : 00";
        saveValues[i][j1] = 0;
      }
    }

    GameData.showIntro = true;
    GameData.firstLevelStarred = false;
    GameData.lastLevelPlayed = false;
    GameData.finalHintReady = false;
    GameData.extraHintReady = false;
    GameData.soundOn = true;

    GameData.character = 0;
    GameData.selectedIndex = 0;
    GameData.totalCoins = 0;
    GameData.bestScore = 0;
    GameData.bestTimeAttackScore = 0;
    GameData.bestTimeAttackGoals = 0;
    GameData.bestEndlessScore = 0;
    GameData.bestEndlessGoals = 0;
    GameData.achievements = 0;
    GameData.gameCompleted = false;
    Player.crashed = false;

    Device.saveRecord("gamedata", null, 1);
  }

  /**
   * Nothing is written while the shop panel state is 4 or after the cheat was entered.
   */
  private void saveGame()
  {
    if (Device.getShopPanel().getState() == 4)
      return;
    if (this.cheatEntered)
      return;
    // the field order has to match loadGame
    SaveRecord record = SaveRecord.create();
    for (int i = 0; i < levelLocked.length; i++)
      record.writeInt(levelLocked[i]);
    for (int i = 0; i < coinCounts.length; i++)
      record.writeInt(coinCounts[i]);
    for (int i = 0; i < hintShown.length; i++)
      record.writeInt(hintShown[i]);
    for (int i = 0; i < bonusTable.length; i++)
      record.writeInt(bonusTable[i]);
    record.writeBoolean(soundOn);
    for (int i = 0; i < saveLabels.length; i++)
    {
      for (int j = 0; j < saveLabels[i].length; j++)
      {
        record.writeString(saveLabels[i][j]);
        record.writeInt(saveValues[i][j]);
      }
    }
    record.writeBoolean(showIntro);
    record.writeBoolean(firstLevelStarred);
    record.writeBoolean(lastLevelPlayed);
    record.writeBoolean(finalHintReady);
    record.writeBoolean(extraHintReady);
    record.writeInt(selectedIndex);
    record.writeInt(totalCoins);
    record.writeInt(bestScore);
    record.writeInt(bestTimeAttackScore);
    record.writeInt(bestTimeAttackGoals);
    record.writeInt(bestEndlessScore);
    record.writeInt(bestEndlessGoals);
    record.writeInt(achievements);
    record.writeBoolean(gameCompleted);
    record.writeBoolean(Player.crashed);
    Device.saveRecord("gamedata", record, 0);
  }

  /**
   * No record leaves the constructor defaults. A record that ends early calls resetGame, so values
   * read before the end are not kept.
   */
  private void loadGame()
  {
    SaveRecord record = Device.loadRecord("gamedata");
    if (record == null)
      return;
    try
    {
      for (int i = 0; i < levelLocked.length; i++)
        levelLocked[i] = record.readInt();
      for (int i = 0; i < coinCounts.length; i++)
        coinCounts[i] = record.readInt();
      for (int i = 0; i < hintShown.length; i++)
        hintShown[i] = record.readInt();
      for (int i = 0; i < bonusTable.length; i++)
        bonusTable[i] = record.readInt();
      soundOn = record.readBoolean();
      for (int i = 0; i < saveLabels.length; i++)
      {
        for (int j = 0; j < saveLabels[i].length; j++)
        {
          saveLabels[i][j] = record.readString();
          saveValues[i][j] = record.readInt();
        }
      }
      showIntro = record.readBoolean();
      firstLevelStarred = record.readBoolean();
      lastLevelPlayed = record.readBoolean();
      finalHintReady = record.readBoolean();
      extraHintReady = record.readBoolean();
      selectedIndex = record.readInt();
      totalCoins = record.readInt();
      bestScore = record.readInt();
      bestTimeAttackScore = record.readInt();
      bestTimeAttackGoals = record.readInt();
      bestEndlessScore = record.readInt();
      bestEndlessGoals = record.readInt();
      achievements = record.readInt();
      gameCompleted = record.readBoolean();
      Player.crashed = record.readBoolean();
    }
    catch (EOFException e)
    {
      resetGame();
    }
  }

  public void signalEnd()
  {
    // The next updateScreen returns 0 once. Sound update and inactivity reset still run before
    // that.
    this.skipNext = true;
  }

  /**
   * Types 4 and 5 are drawn as pop-ups; buildDialog uses type 4.
   */
  private boolean isDialogMenu(Menu menuView)
  {
    return (menuView.getType() == 4) || (menuView.getType() == 5);
  }

  /**
   * Decides which items addLabeledItem and addDetailedItem add; any item not rejected below is
   * allowed. On screen 14 with a required total of 50, a total of 49 offers item 0 and 50 offers
   * item 1.
   */
  private boolean isActionAllowed(int screen, int item)
  {
    switch (screen)
    {
    case 0:
      if (item == 8)
        return false;
      if (item == 1)
        return (this.settingsOffered) && (!this.optionEnabled);
      if (item == 7)
        return (this.settingsOffered) && (this.optionEnabled);
      if (item == 3)
        return this.infoPanel.getTitle() != null;
      if (item == 0)
        return this.shopPanel.getTitle() != null;
      if (item == 11)
        return false;
      if (item == 5)
        return false;
      if (item == 4)
        return false;
      break;
    case 1:
      if (item == 0)
        return false;
      if (item == 1)
        return true;
      break;
    case 4:
      if (item == 0)
        return true;
      if (item == 1)
        return false;
      if (item == 2)
        return false;
      if (item == 4)
        return Device.getLanguages().length > 1;
      if (item == 3)
        return false;
      break;
    case 10:
      if (item == 2)
        return true;
      if (item == 3)
        return false;
      if (item == 4)
        return false;
      if (item == 5)
        return false;
      if (item == 7)
      {
        if (mode == 0)
        {
        }
        return false;
      }
      break;
    case 14:
      if (item == 0)
        return computeTotal() < GameConfig.requiredTotal;
      if (item == 1)
        return computeTotal() >= GameConfig.requiredTotal;
      break;
    case 16:
      if (item == 2)
        return computeTotal() >= GameConfig.requiredTotal;
      if (item == 1)
        return false;
      break;
    default:
      break;
    }
    return true;
  }

  public void setMenuLayout(int screen, Menu menuView, int columns, int rows, int style)
  {
    // Language screens get one row per language with command 35 on screen 8 and 31 on screen 9, so
    // only screen 9 skips saving when the choice matches the current language.
    if ((screen == 8) || (screen == 9))
    {
      String[][] languages = Device.getLanguages();
      menuView.setLayout(columns, languages.length, style);
      int i = screen == 8 ? 35 : 31;
      for (int j = 0; j < languages.length; ++j)
        menuView.addItem(j, 0, languages[j][0], null, i);
    } else if (screen == 17) {
      menuView.setLayout(3, 7, style);
    } else if (screen == 15) {
      menuView.setLayout(3, GameConfig.levelCount, style);
    } else {
      menuView.setLayout(columns, rows, style);
    }
  }

  /**
   * The text is shown only when there is no icon.
   */
  public void setTextTitle(int screen, Menu menuView, String text, Scroller icon, int style)
  {
    String str = null;
    if (icon == null)
      str = text;
    menuView.setTitle(str, icon, style);
  }

  public void setImageTitle(int screen, Menu menuView, String text, Image image, int style)
  {
    menuView.setTitle(image == null ? text : null, image, style);
  }

  public void setSoftKeyCommand(int screen, Menu menuView, int command, int slot)
  {
    menuView.setCommand(command, slot);
  }

  public void addLabeledItem(int screen, Menu menuView, int index, int column, String text, Scroller icon, Image[] images, int style)
  {
    if (!isActionAllowed(screen, index))
    {
      return;
    }
    // The sprite form is used when a Scroller icon is given, the image form otherwise.
    if (icon != null)
    {
      menuView.addSpriteItem(index, column, text, icon, style);
    }
    else
    {
      menuView.addItem(index, column, text, images, style);
    }

    if (screen == 0)
    {
      boolean blink = false;

      if (index == 1)
        blink = true;

      // Screen 0 item 1 blinks with these frame times and uses highlightStyle, which is null
      // unless slot 0 loading has built it.
      if (blink)
      {
        menuView.setAnimation(index, new int[] { 300, 300, 300, 300, 1000, 300 });
        menuView.setItemStyle(index, this.highlightStyle);
      }
    }
  }

  public void addDetailedItem(int screen, Menu menuView, int index, String text, Scroller icon, Image[] images, String[] details, Scroller detailIcon, Image[] detailImages, int style)
  {
    if (!isActionAllowed(screen, index))
    {
      return;
    }

    // The image form is used only when neither icon is given; otherwise the sprite form gets both
    // icons.
    if ((icon == null) && (detailIcon == null))
    {
      menuView.setDetailedItem(index, text, images, details, detailImages, style);
    }
    else
    {
      menuView.setDetailedItem(index, text, icon, details, detailIcon, style);
    }
  }

  public void setMenuType(int screen, Menu menuView, int type)
  {
    menuView.setType(type);
  }

  public void layoutMenu(int screen, Menu menuView)
  {
    int i = 0;
    int j = 0;
    int i1 = this.screenWidth;
    int i2 = this.screenHeight;
    if (isDialogMenu(menuView))
    {
      int k = this.screenWidth;
      int l = this.screenHeight - Device.getSoftKeyHeight();
      i1 = menuView.getPreferredWidth(k);
      i2 = menuView.getPreferredHeight(i1, l);
      // A type 4 or 5 menu gets its preferred size, centred; the display size stays as it is.
      // With a 240x280 area and a 200x150 menu, the bounds are x=20, y=65.
      i = k - i1 >> 1;
      j = l - i2 >> 1;
    }
    // Menus that are not type 4 or 5 fill the whole screen from 0,0.
    menuView.setBounds(i, j, i1, i2);
  }

  /**
   * Key repeat is off on screens 7, 8, 20 and 21 and on everywhere else.
   */
  public boolean allowsRepeat(int screen)
  {
    switch (screen)
    {
    case 7:
    case 8:
    case 20:
    case 21:
      return false;
    default:
      return true;
    }
  }

  /**
   * The bar is half the screen width and at least 5 pixels high, centred, with the fill inset 2
   * pixels inside the border. On 240x320 at 50 percent the bar is 120x5 at x=60, y=157 and the
   * fill is 58 pixels wide.
   */
  public void paintProgressBar(Graphics g, int percent)
  {
    Device.getPainter();
    g.setColor(3649495);
    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
    int barWidth = this.screenWidth >> 1;
    int barHeight = Math.max(this.screenHeight >> 6, 5);
    int x = this.screenWidth - barWidth >> 1;
    int y = this.screenHeight - barHeight >> 1;
    int fill = (barWidth - 4) * percent / 100;
    g.setColor(0);
    g.drawRect(x, y, barWidth - 1, barHeight - 1);
    g.setColor(13395456);
    g.fillRect(x + 2, y + 2, fill, barHeight - 4);
  }
}
