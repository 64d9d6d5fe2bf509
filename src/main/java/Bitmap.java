import javax.microedition.lcdui.Image;

/**
 * An image resource. There is no art: a small blank image stands in.
 */
public class Bitmap {
    private Image image;

    public Bitmap(int id) {
    }

    public Image getImage() {
        if (image == null)
            image = Image.createImage(8, 8);
        return image;
    }
}
