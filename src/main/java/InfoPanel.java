/*
 * Shows a modal panel that grows open, presents a Menu and shrinks closed, driven by a state
 * field: 1 while opening (progress climbs to 300), 2 while shown, 3 while closing (progress falls
 * to 0), then 0. The constructor picks the panel's vertical position from align and fills the Menu
 * by type: type 8 builds three mode rows gated by the collected count, type 9 lists the next
 * collection target, and other types build a text row from text ids and format arguments. update
 * advances the animation and, for type 2, unlocks five result entries one at a time, which paint
 * then draws at offsets taken from sprite anchors. handleKey forwards keys to the menus, copies
 * accepted keys into Game or Controls and calls close, which also resumes the game for some types.
 * The static overlayOpen, subMenu, lastFocus and drawingSub are shared by every panel, so a newer
 * panel can see or replace state left by an older one.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class InfoPanel
{
    /**
     * Selects content, layout and key handling; the code branches on the values 2, 5, 7, 8, 9 and
     * 10.
     */
    public int type;
    /**
     * Vertical position of the panel, fixed in the constructor from the align argument.
     */
    private int top;
    /**
     * Horizontal position of the scaled background, rewritten by drawBackground on each frame.
     * Result entries are placed relative to it, so for non-animated panels it stays at its
     * default.
     */
    private int left;
    private int width;
    private int height;
    /**
     * Menu height measured when the caller passed height -1.
     */
    private int autoHeight;
    /**
     * Set by a type 2 panel in the constructor's fallback branch and cleared when a panel is
     * constructed or finishes closing. While set, paint lifts the menu 40 pixels and
     * drawBackground fills the whole screen.
     */
    public static boolean overlayOpen;
    private int screenWidth;
    private int screenHeight;
    /**
     * Anchor points of one sprite, used as layout offsets for the result entries (indices 1 to 13
     * are read).
     */
    private Anchor[] anchors;
    private Menu menu;
    /**
     * Open/close animation amount in the range 0..300, where 300 means fully open.
     */
    private int progress;
    /**
     * 0 closed, 1 opening, 2 shown and accepting input, 3 closing.
     */
    private int state;
    private int scrollOffset;
    /**
     * When false, paint skips drawBackground, so left is not updated.
     */
    private boolean animated;
    /**
     * One flag per type 2 result entry; paint draws entry i only when unlocked[i] is 1.
     */
    private int[] unlocked;
    /**
     * Time accumulated toward the next unlock; starting at 300 makes the first update in state 2
     * unlock entry 0 at once.
     */
    private int tickCounter;
    private int unlockCount;
    private Sprite[] sprites;
    private int titleWidth;
    private int labelX;
    private int labelY;
    /**
     * Row number for the next item added to menu, advanced after each add.
     */
    private int rowIndex;
    /**
     * Text built from formatId (and args, if any), appended to the panel's text row.
     */
    private String subtitle;
    /**
     * textWidth, digitX, digit and numText are scratch values reused by the digit-drawing methods
     * on every paint.
     */
    private int textWidth;
    private int digitX = 0;
    private int digit;
    private String numText;
    /**
     * Selection of subMenu, copied on each update of a shown type 7 panel.
     */
    public static int lastFocus = -1;
    private int selectedIndex;
    /**
     * Created by a type 7 constructor and shared across panels: while non-null, paint draws it for
     * type 7 and handleKey forwards every press to it whatever the type.
     */
    public static Menu subMenu;
    public static final int[] scratch = new int[1];
    /**
     * True only during subMenu.paint, so code called from there can tell it is drawing the sub
     * menu.
     */
    public static boolean drawingSub = false;
    private int menuY;

    /**
     * width and height size the menu (height -1 measures it instead); align -1..2 picks the
     * vertical position; textId and formatId are text ids or -1 for none; args, when non-null,
     * fill the format text; animate non-zero turns on the background box.
     */
    InfoPanel(final int width, final int height, final int align, final int textId, final int formatId, final String[] args, final int type, final int animate) {
        this.width = width;
        this.height = height;
        this.type = type;
        overlayOpen = false;
        // Suffix added to the text row; it is cleared for type 7 and when neither id is given.
        String suffix = GameUtil.getText(159);
        if (animate == 0) {
            animated = false;
        }
        else {
            animated = true;
        }
        progress = 0;
        state = 1;
        menu = null;
        tickCounter = 300;
        screenWidth = GameUtil.getScreenWidth();
        screenHeight = GameUtil.getScreenHeight();
        anchors = SpriteLoader.getSprite(393241).getAnchors();
        unlocked = new int[5];
        unlockCount = 0;
        // Only type 2 loads these sprites, and the result-drawing methods index into them, so
        // those methods depend on the panel being type 2.
        if (this.type == 2) {
            (sprites = new Sprite[9])[0] = SpriteLoader.getSprite(327733);
            sprites[1] = SpriteLoader.getSprite(327730);
            sprites[2] = SpriteLoader.getSprite(327734);
            sprites[3] = SpriteLoader.getSprite(327731);
            sprites[4] = SpriteLoader.getSprite(327732);
            sprites[5] = SpriteLoader.getSprite(327705);
            sprites[6] = SpriteLoader.getSprite(393240);
            sprites[7] = SpriteLoader.getSprite(393239);
            sprites[8] = SpriteLoader.getSprite(393242);
            // The three icons share a sprite set, so fixed frames 0, 1 and 2 tell them apart.
            sprites[6].setFrame(0);
            sprites[7].setFrame(1);
            sprites[8].setFrame(2);
        }
        // With screen height 320 and panel height 101: align 0 gives (320>>5)-3 = 7; align 1 gives
        // (320-101)>>1 = 109; align -1 gives 160-50 = 110, differing from align 1 only by rounding
        // on odd sizes. Other align values leave top at 0.
        if (align != -1) {
            if (align == 0) {
                top = (GameUtil.getScreenHeight() >> 5) - 3 + 0;
            }
            else if (align == 1) {
                top = (GameUtil.getScreenHeight() - this.height >> 1) + 0;
            }
            else if (align == 2) {
                // Places the panel's bottom edge just above the screen's bottom margin.
                top = GameUtil.getScreenHeight() - this.height - GameUtil.getBottomMargin() + 0;
            }
        }
        else {
            top = (GameUtil.getScreenHeight() >> 1) - (this.height >> 1) + 0;
        }
        (menu = new Menu()).setMode(2);
        rowIndex = 0;
        subtitle = "";
        // Mode rows 1 and 2 need 45 and 60 collected; below that they show text 147 with a
        // lock-style sprite. An available row shows the stored name when that mode's record for
        // the profile is positive, else text 149.
        if (this.type == 8) {
            menu.setLayout(0, 3, 2);
            menu.setTitle(GameUtil.getText(108), null, 1);
            if (PlayerData.modeRecords[0][PlayerData.profile] > 0) {
                menu.addItem(0, 0, PlayerData.modeNames[0][PlayerData.profile], SpriteLoader.getSprite(393236), -1);
            }
            else {
                menu.addItem(0, 0, GameUtil.getText(149), SpriteLoader.getSprite(393236), -1);
            }
            if (PlayerData.getCollected() >= 45) {
                if (PlayerData.modeRecords[1][PlayerData.profile] > 0) {
                    menu.addItem(1, 0, PlayerData.modeNames[1][PlayerData.profile], SpriteLoader.getSprite(-1), -1);
                }
                else {
                    menu.addItem(1, 0, GameUtil.getText(149), SpriteLoader.getSprite(-1), -1);
                }
            }
            else {
                menu.addItem(1, 0, GameUtil.getText(147), SpriteLoader.getSprite(393246), -1);
            }
            if (PlayerData.getCollected() >= 60) {
                if (PlayerData.modeRecords[2][PlayerData.profile] > 0) {
                    menu.addItem(2, 0, PlayerData.modeNames[2][PlayerData.profile], SpriteLoader.getSprite(-1), -1);
                }
                else {
                    menu.addItem(2, 0, GameUtil.getText(149), SpriteLoader.getSprite(-1), -1);
                }
            }
            else {
                menu.addItem(2, 0, GameUtil.getText(147), SpriteLoader.getSprite(393245), -1);
            }
            // Selection starts on the first row and is mirrored into selectedIndex.
            int firstItem = 0;
            menu.setSelected(firstItem);
            selectedIndex = firstItem;
            menu.layout();
        }
        else if (this.type == 9) {
            menu.setLayout(1, 9, 3);
            menu.setTitle(GameUtil.getText(59) + " " + PlayerData.getCollected(), null, 3);
            menu.setFonts(PlayerData.titleFont, PlayerData.textFont, PlayerData.textFont);
            // Each branch adds four rows in the same order: text 157, the target count with its
            // sprite, text 88, then a branch-specific text.
            if (PlayerData.getCollected() < Levels.thresholds[0]) {
                menu.addTextItem(rowIndex, 1, GameUtil.getText(157), (Image[]) null, -1);
                ++rowIndex;
                menu.addItem(rowIndex, 1, "x " + Levels.thresholds[0], SpriteLoader.getSprite(327716), -1);
                ++rowIndex;
                menu.addTextItem(rowIndex, 1, GameUtil.getText(88), (Image[]) null, -1);
                ++rowIndex;
                menu.addTextItem(rowIndex, 1, GameUtil.getText(89), (Image[]) null, -1);
                ++rowIndex;
            }
            else if (PlayerData.getCollected() < Levels.thresholds[1]) {
                menu.addTextItem(rowIndex, 1, GameUtil.getText(157), (Image[]) null, -1);
                ++rowIndex;
                menu.addItem(rowIndex, 1, "x " + Levels.thresholds[1], SpriteLoader.getSprite(327716), -1);
                ++rowIndex;
                menu.addTextItem(rowIndex, 1, GameUtil.getText(88), (Image[]) null, -1);
                ++rowIndex;
                menu.addTextItem(rowIndex, 1, GameUtil.getText(89), (Image[]) null, -1);
                ++rowIndex;
            }
            else if (PlayerData.getCollected() < Levels.thresholds[2]) {
                menu.addTextItem(rowIndex, 1, GameUtil.getText(157), (Image[]) null, -1);
                ++rowIndex;
                menu.addItem(rowIndex, 1, "x " + Levels.thresholds[2], SpriteLoader.getSprite(327716), -1);
                ++rowIndex;
                menu.addTextItem(rowIndex, 1, GameUtil.getText(88), (Image[]) null, -1);
                ++rowIndex;
                menu.addTextItem(rowIndex, 1, GameUtil.getText(89), (Image[]) null, -1);
                ++rowIndex;
            }
            else if (PlayerData.getCollected() < 45) {
                menu.addTextItem(rowIndex, 1, GameUtil.getText(157), (Image[]) null, -1);
                ++rowIndex;
                menu.addItem(rowIndex, 1, "x 45", SpriteLoader.getSprite(327716), -1);
                ++rowIndex;
                menu.addTextItem(rowIndex, 1, GameUtil.getText(88), (Image[]) null, -1);
                ++rowIndex;
                menu.addTextItem(rowIndex, 1, GameUtil.getText(110), (Image[]) null, -1);
                ++rowIndex;
            }
            else if (PlayerData.getCollected() < 60) {
                menu.addTextItem(rowIndex, 1, GameUtil.getText(157), (Image[]) null, -1);
                ++rowIndex;
                menu.addItem(rowIndex, 1, "x 60", SpriteLoader.getSprite(327716), -1);
                ++rowIndex;
                menu.addTextItem(rowIndex, 1, GameUtil.getText(88), (Image[]) null, -1);
                ++rowIndex;
                menu.addTextItem(rowIndex, 1, GameUtil.getText(111), (Image[]) null, -1);
                ++rowIndex;
            }
            else if (PlayerData.getCollected() < Levels.finalThreshold) {
                menu.addTextItem(rowIndex, 1, GameUtil.getText(157), (Image[]) null, -1);
                ++rowIndex;
                menu.addItem(rowIndex, 1, "x " + Levels.finalThreshold, SpriteLoader.getSprite(327716), -1);
                ++rowIndex;
                menu.addTextItem(rowIndex, 1, GameUtil.getText(88), (Image[]) null, -1);
                ++rowIndex;
                menu.addTextItem(rowIndex, 1, GameUtil.getText(35), (Image[]) null, -1);
                ++rowIndex;
            }
        }
        else {
            // Generic text panel: subtitle is the format text filled from args, or the raw text
            // when args is null.
            menu.setLayout(1, 4, 3);
            if (formatId != -1) {
                if (args != null) {
                    subtitle = GameUtil.format(GameUtil.getText(formatId), args);
                }
                else {
                    subtitle = GameUtil.getText(formatId);
                }
            }
            if (textId != -1) {
                // Type 7 drops the suffix and builds the shared two-row subMenu, sized to the
                // screen width and a third of its height plus 50.
                if (type == 7) {
                    suffix = "";
                    subMenu = new Menu();
                    subMenu.setLayout(0, 2, 3);
                    subMenu.setTitle(null, null, 1);
                    subMenu.addTextItem(0, 0, GameUtil.getText(16), (Image[]) null, 0);
                    subMenu.addTextItem(1, 0, GameUtil.getText(17), (Image[]) null, -3);
                    subMenu.setSize(GameUtil.getScreenWidth(), GameUtil.getScreenHeight() / 3 + 50);
                }
                // subtitle is included only when formatId was given, so the row is text(textId),
                // then subtitle, then suffix.
                if (formatId != -1) {
                    menu.addTextItem(rowIndex, 1, GameUtil.getText(textId) + subtitle + suffix, (Image[]) null, -1);
                }
                else {
                    menu.addTextItem(rowIndex, 1, GameUtil.getText(textId) + suffix, (Image[]) null, -1);
                }
            }
            else if (Game.showIntro && PlayerData.flags[2] == 0 && PlayerData.gameMode == 0) {
                this.addTextEntry(menu);
            }
            else if (Game.showNotice && PlayerData.gameMode == 0) {
                this.addTextEntry(menu);
                if (Game.showNotice) {
                    Game.showNotice = false;
                }
            }
            else {
                // Fallback row: a type 2 panel marks the overlay open, and the suffix is dropped
                // when neither id was given.
                if (type == 2) {
                    InfoPanel.overlayOpen = true;
                }
                else if (textId == -1 && formatId == -1) {
                    suffix = "";
                }
                menu.addTextItem(rowIndex, 1, subtitle + suffix, (Image[]) null, -1);
            }
        }
        // Height -1 measures the menu with a cap of 90% of the screen height and stores the result
        // in height, which drawBackground later scales.
        if (height == -1) {
            autoHeight = menu.measureHeight(width, GameUtil.getScreenHeight() * 90 / 100);
            menu.setSize(width, autoHeight);
            this.height = autoHeight;
        }
        else {
            menu.setSize(width, height + 0);
        }
        // Layout runs after setSize so items are placed within the final size.
        menu.layout();
    }

    /**
     * Turns menu into a container holding one child menu with a blank row and a subtitle row, then
     * selects that child. The suffix here is text 159 regardless of what the constructor chose.
     */
    private void addTextEntry(final Menu menu) {
        final String suffix = GameUtil.getText(159);
        final String s = "";
        menu.setLayout(3, 1, 3);
        final Menu[] array = new Menu[1];
        int row = 0;
        (array[0] = new Menu()).setLayout(1, 4, 3);
        array[0].addTextItem(row, 1, s, (Image[]) null, -1);
        ++row;
        array[0].addTextItem(row, 1, subtitle + suffix, (Image[]) null, -1);
        menu.setSubMenu(0, array[0]);
        menu.setSelected(0);
    }

    /**
     * Nothing is drawn until progress reaches 75, a quarter of the way open. The type 7 subMenu is
     * drawn during opening and closing too, but the main menu appears only in state 2.
     */
    public void paint(final Graphics graphics) {
        if (this.progress < 75) {
            return;
        }
        // drawBackground also records left, which the result entries below use.
        if (this.animated) {
            this.drawBackground(graphics);
        }
        this.menuY = 0;

        if (this.type == 7 && subMenu != null) {
            InfoPanel.drawingSub = true;
            subMenu.paint(graphics, 1, this.screenHeight / 3);
            InfoPanel.drawingSub = false;
        }

        if (this.menu == null || this.getState() != 2) {
            return;
        }

        this.menuY = this.top - 0;
        // Full-screen panels raise the menu by 40 pixels to make room.
        if (this.type == 7 || overlayOpen) {
            this.menuY -= 40;
        }

        this.menu.paint(graphics, this.screenWidth / 2 - this.width / 2, this.menuY);

        if (this.type == 2) {
            // the result entries appear one after another as they get unlocked
            if (this.unlocked[0] == 1) {
                this.drawStatus(graphics);
            }

            // The score entry also needs a positive record for the level, and mode 1 never shows
            // the time entry.
            if (this.unlocked[1] == 1 && Levels.records[Game.levelIndex] > 0) {
                this.drawScore(graphics, Game.result, Levels.records[Game.levelIndex]);
            }

            if (this.unlocked[2] == 1 && PlayerData.gameMode != 1) {
                this.drawTotals(graphics, Game.minutes, Game.seconds);
            }

            if (this.unlocked[3] == 1) {
                this.drawBestScore(graphics, Game.score);
            }

            // In mode 1 the last entry is a hint text instead of the icons.
            if (this.unlocked[4] == 1) {
                if (PlayerData.gameMode == 1) {
                    this.drawHint(graphics);
                }
                else {
                    this.drawIcons(graphics, Game.starCount);
                }
            }
        }
    }

    private void drawHint(final Graphics graphics) {
        // The text is horizontally centred; its y adds top scaled by 4/3 to anchor 1 and then
        // lifts it by 60.
        PlayerData.titleFont.drawString(graphics, GameUtil.getText(156), GameUtil.getScreenWidth() >> 1, this.anchors[1].getY() + top * 4 / 3 - 60, 17);
    }

    private void drawIcons(final Graphics graphics, final int count) {
        // Places as many icons as count, at anchors 1 to 3 lifted by 60; modes 1 and 2 place all
        // three. A count of 0 or above 3 in mode 0 places none.
        if (count == 3 || PlayerData.gameMode == 1 || PlayerData.gameMode == 2) {
            this.sprites[6].setPosition(this.left + this.anchors[1].getX(), this.anchors[1].getY() + this.top - 60);
            this.sprites[7].setPosition(this.left + this.anchors[2].getX(), this.anchors[2].getY() + this.top - 60);
            this.sprites[8].setPosition(this.left + this.anchors[3].getX(), this.anchors[3].getY() + this.top - 60);
        }
        else if (count == 2) {
            this.sprites[6].setPosition(this.left + this.anchors[1].getX(), this.anchors[1].getY() + this.top - 60);
            this.sprites[7].setPosition(this.left + this.anchors[2].getX(), this.anchors[2].getY() + this.top - 60);
        }
        else if (count == 1) {
            this.sprites[6].setPosition(this.left + this.anchors[1].getX(), this.anchors[1].getY() + this.top - 60);
        }
    }

    private void drawStatus(final Graphics graphics) {
        // Label point is anchor 4 plus the badge frame's own anchor 0, lifted by 70; it positions
        // the badge or the count text below.
        this.labelX = this.left + this.anchors[4].getX() + Game.badgeFrame.getAnchor(0).getX();
        this.labelY = this.top + this.anchors[4].getY() + Game.badgeFrame.getAnchor(0).getY() - 70;

        // With a record the frame sits at anchor 4; without one it is centred horizontally, and
        // labelX is recomputed to match.
        if (PlayerData.gameMode == 0) {
            if (Levels.records[Game.levelIndex] > 0) {
                Game.badgeFrame.setPosition(this.left + this.anchors[4].getX(), this.anchors[4].getY() + this.top - 70);
            }
            else {
                Game.badgeFrame.setPosition(GameUtil.getScreenWidth() / 2 - Game.badgeFrame.getWidth() / 2, this.anchors[4].getY() + this.top - 70);
            }

            // Badge levels below 1 show frame 0; for example, level -1 shows frame 0 and level 2
            // shows frame 2.
            if (Game.badgeLevel < 1) {
                Game.badge.setFrame(0);
            }
            else {
                Game.badge.setFrame(Game.badgeLevel);
            }

            if (Levels.records[Game.levelIndex] > 0) {
                Game.badge.setPosition(this.labelX, this.labelY);
            }
            else {
                this.labelX = (GameUtil.getScreenWidth() >> 1) - (Game.badgeFrame.getWidth() >> 1) + Game.badgeFrame.getAnchor(0).getX();
                Game.badge.setPosition(this.labelX, this.labelY + 3);
            }
        }
        else if (PlayerData.gameMode == 1) {
            if (Levels.records[Game.levelIndex] > 0) {
                Game.badgeFrame.setPosition(this.left + this.anchors[4].getX(), this.anchors[4].getY() + this.top - 70);
                PlayerData.textFont.drawString(graphics, "" + Game.badgeCount, this.labelX - 10, this.labelY - (PlayerData.textFont.getHeight() >> 2) + 3, 20);
            }
            else {
                Game.badgeFrame.setPosition(GameUtil.getScreenWidth() / 2 - Game.badgeFrame.getWidth() / 2, this.anchors[4].getY() + this.top - 70);
                this.labelX = (GameUtil.getScreenWidth() >> 1) - (Game.badgeFrame.getWidth() >> 1) + Game.badgeFrame.getAnchor(0).getX();
                PlayerData.textFont.drawString(graphics, "" + Game.badgeCount, this.labelX - 10, this.labelY - (PlayerData.textFont.getHeight() >> 2) + 3, 20);
            }
        }
    }

    private void drawScore(final Graphics graphics, final int current, final int record) {
        // Both halves use sprite 5, so after this method its frame and position are those of
        // record at anchor 8.
        this.sprites[0].setPosition(this.left + this.anchors[5].getX(), this.anchors[5].getY() + this.top - 70);
        this.sprites[4].setPosition(this.left + this.anchors[7].getX(), this.anchors[7].getY() + this.top - 70);
        this.sprites[5].setFrame(current);
        this.sprites[5].setPosition(this.left + this.anchors[6].getX(), this.anchors[6].getY() + this.top - 70);
        this.sprites[5].setFrame(record);
        this.sprites[5].setPosition(this.left + this.anchors[8].getX(), this.anchors[8].getY() + this.top - 70);
    }

    /**
     * Draws minutes as digit frames from anchor 11, then a colon, then seconds padded to two
     * digits, then text 146. textWidth sums the digit width, the label and the colon to centre the
     * label.
     */
    private void drawTotals(final Graphics graphics, final int minutes, final int seconds) {
        this.textWidth = this.sprites[5].getFrameWidth(0) * Game.timeLabel.length() + PlayerData.textFont.stringWidth(GameUtil.getText(146)) + PlayerData.textFont.stringWidth(":");
        this.numText = "" + minutes;
        this.digitX = this.left + this.anchors[11].getX();
        // For minutes 125, numText is "125": i=0 divides twice giving 1, i=1 divides once giving
        // 12 so frame 2, i=2 gives 5.
        for (int i = 0; i != this.numText.length(); ++i) {
            // pick the i-th decimal digit from the left
            this.digit = minutes;
            for (int j = 0; j != this.numText.length() - i - 1; ++j) {
                this.digit /= 10;
            }
            this.sprites[5].setFrame(this.digit % 10);
            this.sprites[5].draw(graphics, this.digitX + 5 + 2, this.top + this.anchors[11].getY() + 15 - 70 - 3);
            this.digitX += this.sprites[5].getFrameWidth(this.digit % 10);
        }
        PlayerData.textFont.drawString(graphics, "  : ", this.digitX, this.anchors[9].getY() + this.top - (this.sprites[5].getHeight() >> 2) - 4 + 15 - 70 - 8, 20);
        this.digitX += PlayerData.textFont.stringWidth(" : ");
        this.digit = seconds;
        // leading zero for single-digit seconds
        if (seconds / 10 == 0) {
            this.sprites[5].setFrame(0);
            this.sprites[5].draw(graphics, this.digitX, this.top + this.anchors[11].getY() + 15 - 70 - 3);
            this.digitX += this.sprites[5].getFrameWidth(this.digit % 10);
        }
        this.numText = "" + seconds;
        for (int i = 0; i != this.numText.length(); ++i) {
            this.digit = seconds;
            for (int j = 0; j != this.numText.length() - i - 1; ++j) {
                this.digit /= 10;
            }
            this.sprites[5].setFrame(this.digit % 10);
            this.sprites[5].draw(graphics, this.digitX + 2, this.top + this.anchors[11].getY() + 15 - 70 - 3);
            this.digitX += this.sprites[5].getFrameWidth(this.digit % 10);
        }
        // Subtraction binds before the shift: with screen 240 and textWidth 100 the label starts
        // at (240-40-100)>>1 = 50.
        PlayerData.textFont.drawString(graphics, GameUtil.getText(146), GameUtil.getScreenWidth() - 40 - this.textWidth >> 1, this.anchors[9].getY() + this.top - 70, 20);
    }

    private void drawBestScore(final Graphics graphics, final int score) {
        // The title is centred across the screen; the shift applies after the subtraction.
        this.titleWidth = PlayerData.textFont.stringWidth(Game.scoreTitle);
        PlayerData.textFont.drawString(graphics, Game.scoreTitle, GameUtil.getScreenWidth() - this.titleWidth >> 1, this.anchors[12].getY() + this.top + 10 - 70, 20);
        this.numText = "" + score;
        // Centring assumes every digit is as wide as frame 0: with width 200 and four 12-pixel
        // digits, textWidth is 48 and digits start at left + 76.
        this.textWidth = this.sprites[2].getFrameWidth(0) * this.numText.length();
        this.digitX = this.left + (this.width - this.textWidth >> 1);
        for (int i = 0; i != this.numText.length(); ++i) {
            // pick the i-th decimal digit from the left
            this.digit = score;
            for (int j = 0; j != this.numText.length() - i - 1; ++j) {
                this.digit /= 10;
            }
            this.sprites[2].setFrame(this.digit % 10);
            this.sprites[2].draw(graphics, this.digitX, this.top + this.anchors[13].getY() + 20 - 70);
            this.digitX += this.sprites[2].getFrameWidth(this.digit % 10);
        }
    }

    public final void drawBackground(final Graphics graphics) {
        // The box scales with progress out of 300 and is capped at full size: at progress 150 a
        // 200-wide panel is 100 wide, centred at screenWidth/2 - 50.
        final int scaledWidth = Math.min(this.width, this.width * Math.abs(this.progress) / 300);
        final int scaledHeight = Math.min(this.height, this.height * Math.abs(this.progress) / 300);
        final int left = (this.screenWidth >> 1) - (scaledWidth >> 1);
        final int top = this.top;
        final int x = scaledWidth;
        final int y = scaledHeight;
        // Stored so result entries follow the box while it grows.
        this.left = left;
        // A normal panel gets a padded box (20 left, 10 above, 30 wider, 50 taller) with a
        // one-pixel outline outside it; type 7 or overlay panels cover the whole screen instead.
        if (this.type != 7 && !overlayOpen) {
            graphics.setColor(3649495);
            graphics.fillRect(left - 20, top - 10, x + 30, y + 50);
            graphics.setColor(0);
            graphics.drawRect(left - 1 - 20, top - 1 - 10, x + 1 + 30, y + 1 + 50);
        }
        else {
            graphics.setColor(3649495);
            graphics.fillRect(0, 1, this.screenWidth + 2, this.screenHeight);
            graphics.setColor(0);
            graphics.drawRect(0, 0, this.screenWidth + 2, this.screenHeight);
        }
    }

    /**
     * Must be called each tick with the elapsed time. State 0 does nothing, so a closed panel
     * stays inert.
     */
    public void update(final int delta) {
        switch (this.getState()) {
            case 2: {
                if (this.type == 7) {
                    if (InfoPanel.subMenu != null) {
                        InfoPanel.lastFocus = InfoPanel.subMenu.getSelected();
                        InfoPanel.subMenu.update(delta);
                    }
                }
                // Copying the selection each tick keeps PlayerData.selectedMode current for the
                // lock checks in handleKey.
                if (this.type == 8) {
                    PlayerData.selectedMode = this.menu.getSelected();
                    Controls.refresh();
                }
                else if (this.type == 2) {
                    // unlock the next result entry every 300 time units
                    this.tickCounter += delta;
                    // The counter is reset rather than reduced, so at most one entry unlocks per
                    // call and leftover time is dropped; with delta 100, entry 0 unlocks on the
                    // first call and the next one every third call.
                    if (this.tickCounter >= 300 && this.unlockCount < 5) {
                        this.tickCounter = 0;
                        this.unlocked[this.unlockCount] = 1;
                        this.unlockCount++;
                    }
                    // Only the icons that drawIcons places for the star count are animated.
                    if (Game.starCount == 3) {
                        this.sprites[6].animate(delta);
                        this.sprites[7].animate(delta);
                        this.sprites[8].animate(delta);
                    }
                    else if (Game.starCount == 2) {
                        this.sprites[6].animate(delta);
                        this.sprites[7].animate(delta);
                    }
                    else if (Game.starCount == 1) {
                        this.sprites[6].animate(delta);
                    }
                }
                this.scrollOffset += delta;
                if (this.menu != null) {
                    this.menu.update(delta);
                    break;
                }
                break;
            }
            case 3: {
                // Closing clamps at 0, then clears the overlay flag and moves to state 0.
                this.progress = Math.max(this.progress - delta, 0);
                if (this.progress == 0) {
                    InfoPanel.overlayOpen = false;
                    this.setState(0);
                    break;
                }
                break;
            }
            case 1: {
                // With delta 120 progress goes 120, 240, 300, so the panel is shown on the third
                // update.
                this.progress = Math.min(this.progress + delta, 300);
                if (this.progress == 300) {
                    this.setState(2);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Ignored unless shown. Action 0 or 1 is handled first; action 3 goes to the release handling
     * below.
     */
    public void handleKey(final int key, final int action) {
        if (this.getState() != 2) {
            return;
        }
        if (action == 0 || action == 1) {
            final int mapped = GameUtil.mapKey(key);
            // The shared subMenu sees every such key, even when this panel is not type 7.
            if (InfoPanel.subMenu != null) {
                InfoPanel.subMenu.handleKey(key, action);
            }
            switch (mapped) {
                default: {
                    if (this.menu != null) {
                        this.menu.handleKey(key, action);
                        break;
                    }
                    break;
                }
                // Mapped code 53 acts only on action 0; other codes go to the menu.
                case 53: {
                    if (action != 0) {
                        break;
                    }
                    // On a type 2 panel with a badge, the first press reveals all five entries and
                    // a press after entry 4 is visible closes it; without a badge it falls through
                    // to close.
                    if (this.type == 2 && Game.badgeLevel > 0) {
                        if (this.unlocked[4] == 1) {
                            this.close();
                            break;
                        }
                        for (int i = 0; i < this.unlocked.length; ++i) {
                            this.unlocked[i] = 1;
                        }
                        break;
                    }
                    if (this.type == 8 || this.type == 9) {
                        if (this.type == 9) {}
                        if (this.type == 8) {}
                        // Types 8 and 9 pass the key to Controls only when the selected mode is
                        // unlocked (45 for mode 1, 60 for mode 2).
                        if ((PlayerData.getCollected() >= 45 || PlayerData.selectedMode != 1) && (PlayerData.getCollected() >= 60 || PlayerData.selectedMode != 2)) {
                            Controls.pressedKey = key;
                        }
                    }
                    if (this.type == 7) {
                        Game.pressedKey = key;
                    }
                    if (this.type == 10) {
                        Game.pressedKey = key;
                    }
                    if (this.type == 5) {
                        Game.pressedKey = key;
                    }
                    // A locked mode selection keeps the panel open for any type.
                    if ((PlayerData.getCollected() < 45 && PlayerData.selectedMode == 1) || (PlayerData.getCollected() < 60 && PlayerData.selectedMode == 2)) {
                        break;
                    }
                    this.close();
                    break;
                }
            }
            return;
        }
        if (action != 3) {
            return;
        }
        // Release handling reacts only to keys 0, 1, 2, 7 and 14.
        if (key != 1 && key != 2 && key != 7 && key != 0 && key != 14) {
            return;
        }
        if (this.type == 8) {
            // Type 8 closes only on key 0 with an unlocked selection, recording the key in
            // Controls.
            if (action != 3 || key != 0 || ((PlayerData.getCollected() < 45 && PlayerData.selectedMode == 1) || (PlayerData.getCollected() < 60 && PlayerData.selectedMode == 2))) {
                return;
            }
            Controls.releasedKey = key;
            this.close();
            return;
        }
        else if (this.type == 9) {
            Controls.releasedKey = key;
            this.close();
            return;
        }
        else if (this.type == 7) {
            // Type 7 closes on key 2 or 7; types 10 and 5 close on key 14.
            if ((action != 3 || (key != 2 && key != 7)) && (action != 3 || (key != 2 && key != 7))) {
                return;
            }
            Game.releasedKey = key;
            this.close();
            return;
        }
        else if (this.type == 10) {
            if (action != 3 || key != 14) {
                return;
            }
            Game.releasedKey = key;
            this.close();
            return;
        }
        else if (this.type == 5) {
            if (action != 3 || key != 14) {
                return;
            }
            Game.releasedKey = key;
            this.close();
            return;
        }
        else if ((PlayerData.getCollected() < 45 && PlayerData.selectedMode == 1) || (PlayerData.getCollected() < 60 && PlayerData.selectedMode == 2)) {
            return;
        }
        else {
            this.close();
            return;
        }
    }

    /**
     * Starts the closing animation; for types other than 10, 5, 7, 8 and 9 the game resumes at
     * once rather than after the panel has shrunk.
     */
    public void close() {
        this.setState(3);
        if (this.type != 10 && this.type != 5 && this.type != 7 && this.type != 8 && this.type != 9) {
            Game.resumeGame();
        }
    }

    public void setState(final int state) {
        // Jumping straight to state 2 skips the opening animation by forcing full progress. Other
        // states keep the current progress, so state 3 shrinks from wherever it is.
        if (state == 2) {
            this.progress = 300;
        }
        this.state = state;
    }

    public int getState() {
        return this.state;
    }

    /**
     * Layout is rerun so a changed item's size is reflected; menu is created in the constructor,
     * so it is non-null here.
     */
    public void updateMenuItem(final int item, final int value) {
        this.menu.updateItem(item, value);
        this.menu.layout();
    }
}
