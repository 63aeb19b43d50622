/*
 * Holds one image loaded from a resource path; load returns false and keeps no image when creation
 * fails.
 */
import javax.microedition.lcdui.Image;

public final class ImageHolder {
    private Image image = null;

    ImageHolder() {}

    public final boolean load(String path) {
        try {
            image = Image.createImage(path);
            return true;
        } catch (Exception e) {
            image = null;
            return false;
        }
    }

    public final void unload() {
        image = null;
    }

    public final Image getImage() {
        return image;
    }
}
