/**
 * A box relative to a sprite's position: a frame's box or one of its anchor boxes.
 * As the game code reads them, left/top are the box's offset and right/bottom its extent from
 * there (its width and height), not the far edges.
 */
public class Anchor {
    private int x;
    private int y;
    private int width;
    private int height;

    public Anchor(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getLeft() {
        return x;
    }

    public int getTop() {
        return y;
    }

    public int getRight() {
        return width;
    }

    public int getBottom() {
        return height;
    }
}
