import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main canvas for the game.
 * Loads the resources in several steps, then forwards updates, drawing and input to the current stage.
 */
public class DCiGloo extends BaseCanvas implements GameHost {
    // Current running stage
    private Layer currentStage;
    // Stage that becomes the current one on the next update
    private Layer nextStage;
    // Main stage of the app
    private Layer mainStage;
    // Used to check if the application finished loading (resources/menus) or not
    private boolean ready = false;
    // Used to know if the loading started or not
    private boolean initializing;
    // Total number of loading steps
    private int stepTotal;
    // Current loading step
    private int step;
    // Loading progress reported by the current stage, -1 once it is done
    private int loadProgress = 0;
    // Whether the object table has already been read
    private boolean objectsLoaded;
    private Label normalText;
    private Label smallText;
    private Label highlightText;

    // Progress bar control data
    private static int barY = 0;
    private static int barSize = 0;

    private Scroller overlay;

    /**
     * Advances the loading or updates the current stage.
     * @param interval Time interval elapsed since last time the function was called.
     */
    public void update(int interval) {
        // Until loading finishes, each update runs a single loading step so the progress bar can
        // be repainted between steps.
        if (!ready) {
            advanceLoad();
            return;
        }
        // The stage swap happens at the start of an update, so a stage chosen during this update
        // only starts running on the next one.
        if (nextStage != currentStage)
            currentStage = nextStage;
        if (currentStage != null) {
            currentStage.update(interval);
            // Polling stops for good once the stage has reported -1.
            if (loadProgress != -1)
                loadProgress = currentStage.getProgress();
        }
    }

    /**
     * Launches the application by loading external resources (in various steps).
     */
    private void advanceLoad() {
        // The first call only sets up the counters, so the first frame shows an empty bar before
        // any step runs.
        if (!initializing) {
            stepTotal = 6;
            step = 0;
            initializing = true;
            return;
        }
        if (step < stepTotal) {
            switch (step) {
                // The labels made in step 1 must exist before step 3 hands them to the controller.
                case 0:
                    loadAssets();
                    break;
                case 1:
                    createLabels();
                    break;
                case 2:
                    createMenus();
                    break;
                case 3:
                    mainStage = new Layer(65536, new GameData(this, highlightText, normalText, smallText));
                    break;
                case 4:
                    loadObjects();
                    break;
                // All remaining assets load in this one step, so the bar does not move while they
                // load.
                case 5: {
                  for( int i = 0; i < Assets.count(); i++ ) {
                    Assets.loadNext();
                  }
                    break;
                }
            }
            step++;
        } else {
            // The main stage is only queued here; it becomes current on the next update, and
            // nothing is drawn until then.
            ready = true;
            initializing = false;
            nextStage = mainStage;
            onLoadComplete();
        }
    }

    /**
     * Initializes the asset loader.
     */
    private void loadAssets() {
      Assets.init();
    }

    /**
     * Creates and assigns the styles to the labels, and determines the content of each label.
     */
    private void createLabels() {
        try {
            Bitmap _Icon_1 = null;
            Bitmap _Icon_2 = null;
            Bitmap _Icon_4 = null;
            Font _Font_1 = null;
            Font _Font_2 = null;
            Font _Font_3 = null;
            _Font_1 = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            _Font_2 = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
            _Font_3 = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            // The icons are always null here, so no resource is opened and each label carries only
            // a font and a color.
            normalText = new Label(_Icon_1, _Icon_1 != null ? Device.openResource(-1) : null, _Font_1, 0xffffff, -1);
            smallText = new Label(_Icon_2, _Icon_2 != null ? Device.openResource(-1) : null, _Font_2, 0xffffff, 0);
            highlightText = new Label(_Icon_4, _Icon_4 != null ? Device.openResource(-1) : null, _Font_3, 0xffff00, 0);
            Menu.setStyles(highlightText, normalText, smallText);
        } catch (IOException e) {
        }
    }

    /**
     * Assigns the sprites used by the menus.
     */
    private void createMenus() {
        Menu.setPrimarySprites(new Scroller(new int[]{131077, 131079, 131078}), new Scroller(new int[]{131080, 131082, 131081}));
        Menu.setSecondarySprites(new Scroller(new int[]{131083, 131084}), new Scroller(new int[]{131085, 131086}));
    }

    /**
     * Reads the object table resource and registers each entry with the device.
     * Does nothing once the table has been read, until the flag is cleared.
     */
    private void loadObjects() {
        if (objectsLoaded) {
            return;
        }
        DataReader dis = Device.openResource(0x4005A);
        int id = 0;
        int i = 0;
        i = dis.size();

        try {
            // each record takes 11 bytes
            while (id < i) {
                int x = dis.readByte();
                int y = dis.readInt();
                int type = (dis.readByte() == 1 ? 1 : 0);
                int layer = dis.readInt();
                int value = dis.readByte();
                id += 11;
                Bitmap b = null;
                // A layer of -1 means the object has no image; type 1 reuses a cached asset
                // bitmap, any other type builds a new one.
                if (layer != -1) {
                    if (type != 0)
                        b = Assets.getBitmap(layer);
                    else b = new Bitmap(layer);
                }
                Image img = null;
                if (b != null)
                    img = b.getImage();
                Device.registerObject( x, y, img, value );
            }
        } catch (EOFException e) {
        }
        // The flag is set even when the table ended early, so the table is not read again until
        // onShow clears it.
        objectsLoaded = true;
    }

    /**
     * Draws the current stage.
     * @param g Graphics object on which the stage should be drawn.
     */
    public void paint(Graphics g) {
        if (currentStage != null)
            currentStage.paint(g);
    }

    /**
     * Composes the frame: a progress bar while loading, the current stage afterwards.
     * @param g Graphics object on which the frame should be composed.
     */
    public void render(Graphics g) {
        Device.getPainter().setGraphics(g);
        if (initializing) {
            // Loading steps fill the first half of the bar, e.g. step 3 of 6 gives 3 * 50 / 6 = 25
            // percent.
            drawProgressBar(step * 50 / stepTotal);
        } else if (currentStage != null) {
            if (loadProgress != -1)
                drawProgressBar(50 + (loadProgress >> 1));
            else {
                // The overlay is released the first time the stage is drawn after its progress
                // reached -1.
                if (overlay != null) {
                    overlay.release();
                    overlay = null;
                }
                currentStage.render(g);
            }
        }
    }

    /**
     * Sends a pointer press to the current running layer.
     * @param x X coordinate of the pointer event.
     * @param y Y coordinate of the pointer event.
     */
    public void pointerPressed(int x, int y) {
        // Input is ignored while the loading steps run.
        if (initializing)
            return;
        if (currentStage != null)
            currentStage.pointerPressed(x, y);
    }

    /**
     * Sends the press of key 1 or key 5 to the current running layer.
     * @param key Key code of the key being pressed.
     */
    public void keyPressed(int key) {
        if (initializing)
            return;
        if (currentStage != null) {
            if (key == 1)
                currentStage.onLeftSoftKey();
            else if (key == 5)
                currentStage.onRightSoftKey();
        }
    }

    public String[][] getLabels() {
        return new String[][]{
                {Device.getText(33)},
                {Device.getText(34)},
                {Device.getText(35)}
        };
    }

    /**
     * Refreshes the main stage if loading is done, applies the given option and reloads the object table.
     * @param id Option to apply.
     */
    public void onShow(int id) {
        // mainStage is refreshed only after loading has finished.
        if (ready)
            mainStage.refresh();
        Device.applyOption(id);
        // Clearing the flag forces the object table to be read again under the new option.
        objectsLoaded = false;
        loadObjects();
    }

    /**
     * Draws a progress bar.
     * @param p Percentage of progress.
     */
    public static void drawProgressBar(int p) {
        Painter painter = Device.getPainter();
        painter.setClip(0, 0, Device.getScreenWidth(), Device.getScreenHeight());
        painter.setColor(0xffffff);
        painter.fillRect(0, 0, Device.getScreenWidth(), Device.getScreenHeight());
        if (barSize == 0) {
            // The bar height scales with the screen at 8 pixels per 208 of height, e.g. 320 high
            // gives 12, never below 5. It is computed once and kept in static fields, so a later
            // size change does not resize it.
            barSize = (Device.getScreenHeight() << 3) / 208;
            if (barSize < 5)
                barSize = 5;
            barY = (Device.getScreenHeight() - barSize) >> 1;
        }
        // The bar spans half the screen width, e.g. 240 wide gives 120, starting at x 60.
        int progressW = Device.getScreenWidth() * 88 / 176;
        int barX = (Device.getScreenWidth() - progressW) >> 1;
        int barH = barSize;
        int progress_y = barY;
        // The fill sits 2 pixels inside the border, e.g. width 120 at 50 percent gives 116 * 50 /
        // 100 = 58.
        int progress_w = ((progressW - 4) * p) / 100;
        painter.setColor(0x000000);
        // drawRect covers width + 1 pixels, hence the - 1 to match the fill area.
        painter.drawRect(barX, progress_y, progressW - 1, barH - 1);
        painter.fillRect(barX + 2, progress_y + 2, progress_w, barH - 4);
    }
}
