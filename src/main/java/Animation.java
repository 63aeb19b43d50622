/*
 * Plays a sequence of frame images looked up in an ImageCache, stepping through them by elapsed
 * time. load must run before any other call. start begins playback, update advances the frame
 * index, and draw paints the current frame at the position given to setPosition. reset rewinds to
 * frame 0 and stops; release drops the frame array.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation {
    private int x;
    private int y;
    private Image[] frames;
    private int frameCount;
    private int frameIndex;
    private int elapsed;
    /**
     * Milliseconds each frame stays on screen; load sets it to 250.
     */
    private int frameDelay;
    private boolean looping;
    private boolean playing;

    Animation() {}

    public final boolean load(ImageCache cache, int count, String prefix, boolean looping) {
        if (count < 1) {
            return false;
        }
        this.looping = looping;
        playing = false;
        frameDelay = 250;
        elapsed = 0;
        frameCount = 0;
        frameIndex = 0;
        y = 0;
        x = 0;
        frameCount = count;
        frames = new Image[count];
        for (int i = 0; i < count; i++) {
            // Frame names are the prefix plus the index, so prefix "walk" with count 3 asks the
            // cache for "walk0", "walk1" and "walk2". A name the cache lacks leaves a null frame,
            // which draw skips.
            String name = new StringBuffer().append(prefix).append(Integer.toString(i)).toString();
            frames[i] = cache.get(name);
        }
        return true;
    }

    public final void release() {
        for (int i = 0; i < frames.length; i++) {
            frames[i] = null;
        }
        frames = null;
        frameCount = 0;
        frameIndex = 0;
    }

    public final boolean update(long elapsedMs) {
        if (playing) {
            elapsed = (int) (elapsed + elapsedMs);
            // At most one frame is advanced per call and the surplus is carried, so with a 250 ms
            // delay an update of 300 ms moves one frame and leaves 50.
            if (elapsed >= frameDelay) {
                elapsed -= frameDelay;
                frameIndex++;
                if (frameIndex >= frameCount) {
                    frameIndex = 0;
                    if (!looping) {
                        playing = false;
                    }
                }
            }
        }
        return true;
    }

    public final int getFrameWidth() {
        return frames[frameIndex].getWidth();
    }

    public final boolean draw(Graphics graphics) {
        Image image;
        if (frameCount > 0 && (image = frames[frameIndex]) != null) {
            graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
        return true;
    }

    public final void start() {
        playing = true;
    }

    public final void reset() {
        elapsed = 0;
        frameIndex = 0;
        playing = false;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void setFrameDelay(int delay) {
        if (delay < 0) {
            delay = 0;
        }
        this.frameDelay = delay;
    }

    public final void setFrame(int frame) {
        if (frame < 0) {
            frame = 0;
        }
        if (frame > frameCount - 1) {
            frame = frameCount - 1;
        }
        this.frameIndex = frame;
    }
}
