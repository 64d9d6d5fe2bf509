import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The application's screen and main loop. It owns a full screen lcdui Canvas: the two soft keys
 * become keyPressed(1) (left) and keyPressed(5) (right), every other key press (0), release (1)
 * and repeat (2) is queued for pollInput. The loop calls update(dt), then render(g) through the
 * canvas, about 30 times a second.
 */
public abstract class BaseCanvas implements GameHost {
    private static final int FRAME_MS = 33;
    private static final int QUEUE_SIZE = 64;
    private static BaseCanvas instance;
    // queued keys for pollInput: {keyCode, action}
    private static int[][] input = new int[QUEUE_SIZE][];
    private static int inputHead;
    private static int inputCount;
    // soft keys and pointer presses, handed over to the loop thread: {kind, a, b}
    private int[][] calls = new int[QUEUE_SIZE][];
    private int callHead;
    private int callCount;

    public boolean closeRequested;
    private Screen canvas;
    // no frames while the canvas is hidden (a call, another application)
    private boolean hidden;

    public BaseCanvas() {
        instance = this;
        canvas = new Screen();
    }

    public abstract void update(int dt);

    public abstract void render(Graphics g);

    public abstract void keyPressed(int key);

    public abstract void pointerPressed(int x, int y);

    public abstract void onShow(int id);

    public static BaseCanvas getInstance() {
        return instance;
    }

    public Canvas getCanvas() {
        return canvas;
    }

    /**
     * The loop: until closeRequested, update(dt) then render.
     */
    public void run() {
        long last = System.currentTimeMillis();
        while (!closeRequested) {
            long now = System.currentTimeMillis();
            int dt = (int) (now - last);
            last = now;
            // a long stall (pause, debugger) counts as a few frames only
            if (dt > 200)
                dt = 200;
            step(dt);
            long spent = System.currentTimeMillis() - now;
            try {
                Thread.sleep(Math.max(5, FRAME_MS - spent));
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * One frame: the soft keys and pointer presses that came in, update, then the repaint.
     */
    public void step(int dt) {
        if (hidden)
            return;
        int[] c;
        while ((c = nextCall()) != null) {
            if (c[0] == 0)
                keyPressed(c[1]);
            else
                pointerPressed(c[1], c[2]);
        }
        update(dt);
        canvas.repaint();
        canvas.serviceRepaints();
    }

    private synchronized void addCall(int kind, int a, int b) {
        if (callCount == QUEUE_SIZE)
            return;
        calls[(callHead + callCount) % QUEUE_SIZE] = new int[]{kind, a, b};
        callCount++;
    }

    private synchronized int[] nextCall() {
        if (callCount == 0)
            return null;
        int[] c = calls[callHead];
        callHead = (callHead + 1) % QUEUE_SIZE;
        callCount--;
        return c;
    }

    /**
     * Queues a key event: action 0 press, 1 release, 2 repeat.
     */
    public static synchronized void queueInput(int keyCode, int action) {
        if (inputCount == QUEUE_SIZE)
            return;
        input[(inputHead + inputCount) % QUEUE_SIZE] = new int[]{keyCode, action};
        inputCount++;
    }

    /**
     * The oldest queued key event {keyCode, action}, or null.
     */
    public static synchronized int[] pollInput() {
        if (inputCount == 0)
            return null;
        int[] e = input[inputHead];
        input[inputHead] = null;
        inputHead = (inputHead + 1) % QUEUE_SIZE;
        inputCount--;
        return e;
    }

    /**
     * Shows the canvas again (after a resume) and repaints it.
     */
    public void restore() {
        if (Device.getMIDlet() != null) {
            Display d = Display.getDisplay(Device.getMIDlet());
            // setting it again while shown would notify showNotify once more
            if (d.getCurrent() != canvas)
                d.setCurrent(canvas);
        }
        canvas.repaint();
    }

    /**
     * A key or the game counts as activity; nothing here times out, so there is nothing to reset.
     */
    public static void resetInactivity() {
    }

    /**
     * Called once the loading steps are done.
     */
    public void onLoadComplete() {
        canvas.repaint();
    }

    /**
     * Sends the main Layer back to screen 0 (the main menu).
     */
    public void returnToMenu() {
        if (Layer.active != null)
            Layer.active.goTo(0);
    }

    public void setLanguage(int i) {
        Device.setLanguage(i);
        onShow(i);
    }

    private static boolean isLeftSoftKey(int keyCode) {
        return keyCode == -6 || keyCode == 21;
    }

    private static boolean isRightSoftKey(int keyCode) {
        return keyCode == -7 || keyCode == 22;
    }

    /**
     * The lcdui canvas the game draws on.
     */
    class Screen extends Canvas {
        Screen() {
            setFullScreenMode(true);
        }

        protected void paint(Graphics g) {
            render(g);
        }

        protected void keyPressed(int keyCode) {
            if (isLeftSoftKey(keyCode))
                addCall(0, 1, 0);
            else if (isRightSoftKey(keyCode))
                addCall(0, 5, 0);
            else
                queueInput(keyCode, 0);
        }

        protected void keyReleased(int keyCode) {
            if (!isLeftSoftKey(keyCode) && !isRightSoftKey(keyCode))
                queueInput(keyCode, 1);
        }

        protected void keyRepeated(int keyCode) {
            if (!isLeftSoftKey(keyCode) && !isRightSoftKey(keyCode))
                queueInput(keyCode, 2);
        }

        protected void pointerPressed(int x, int y) {
            addCall(1, x, y);
        }

        protected void hideNotify() {
            hidden = true;
            if (Layer.active != null)
                Layer.active.onFocusChange(true);
        }

        protected void showNotify() {
            hidden = false;
            if (Layer.active != null)
                Layer.active.onFocusChange(false);
        }
    }
}
