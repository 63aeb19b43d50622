/*
 * Red text that drifts upward by riseSpeed pixels on each update and is drawn only while its
 * lifetime, counted in update calls, stays above zero.
 */
import javax.microedition.lcdui.Graphics;

public final class FloatingText {
    int riseSpeed;
    int lifetime;
    String text;
    int x;
    int y;

    FloatingText() {
        riseSpeed = 1;
        lifetime = 0;
    }

    public final boolean init(String text, int lifetime, int riseSpeed, int x, int y) {
        this.text = text;
        this.lifetime = lifetime;
        this.riseSpeed = riseSpeed;
        this.x = x;
        this.y = y;
        int minX = GameScreen.getOffsetX() + 15;
        // Clamps x to 15 pixels inside the panel: with offset 32 and right edge 208, x 10 becomes
        // 47 and x 250 becomes 193.
        this.x = Math.max(Math.min(GameScreen.getRightEdge() - 15, this.x), minX);
        return true;
    }

    public final boolean update() {
        if (lifetime > 0) {
            lifetime--;
            y -= riseSpeed;
        }
        return true;
    }

    public final boolean draw(Graphics graphics) {
        if (lifetime > 0) {
            graphics.setColor(255, 0, 0);
            graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        }
        return true;
    }

    public final void expire() {
        lifetime = 0;
    }
}
