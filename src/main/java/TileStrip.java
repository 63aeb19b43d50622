/*
 * Draws one frame from an image whose frames sit side by side, each frameWidth wide. load counts
 * whole frames only, so a 96 pixel strip with width 16 holds 6, and any leftover pixels are never
 * shown.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileStrip {
    private Image image;
    private int frameWidth;
    private int frameCount;
    private int imageWidth = 0;
    private int imageHeight = 0;

    TileStrip() {}

    public final boolean load(String path, int frameWidth) {
        if (frameWidth < 1) {
            return false;
        }
        try {
            image = Image.createImage(path);
        } catch (Exception e) {
            image = null;
            return false;
        }
        imageWidth = image.getWidth();
        imageHeight = image.getHeight();
        this.frameWidth = frameWidth;
        frameCount = imageWidth / frameWidth;
        return true;
    }

    public final void unload() {
        image = null;
        frameCount = 0;
        frameWidth = 0;
        imageWidth = 0;
        imageHeight = 0;
    }

    public final int getImageHeight() {
        return imageHeight;
    }

    public final boolean draw(Graphics graphics, int frame, int x, int y, boolean resetClip) {
        if (frame < 0) {
            frame = 0;
        }
        if (frame >= frameCount) {
            frame = frameCount - 1;
        }
        if (image != null) {
            // Clips to one cell and shifts the image left by whole frame widths, so frame 2 at x
            // 50 with width 16 draws the strip at 18 and only its third frame shows. Without
            // resetClip the clip stays on that cell.
            graphics.setClip(x, y, frameWidth, imageHeight);
            graphics.drawImage(image, x - frame * frameWidth, y, Graphics.TOP | Graphics.LEFT);
            if (resetClip) {
                graphics.setClip(GameScreen.getOffsetX(), GameScreen.getOffsetY(),
                        GameScreen.getPanelWidth(), GameScreen.getPanelHeight());
            }
        }
        return true;
    }
}
