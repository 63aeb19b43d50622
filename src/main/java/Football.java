/**
 * Tracks a falling ball inside the panel. update moves it on a fixed-delay tick, adding one to
 * fallSpeed each tick as gravity, and separately steps an explosion frame counter on its own
 * timer. load must run after the GameScreen layout is set, since it copies the panel edges. reset
 * puts the ball back at its start, while kick, checkBounds and hasReachedBottom let the caller
 * push it and test where it is.
 */
public final class Football {
    /**
     * Tuning values read once at construction from MainGame's variables.
     */
    private int maxFallRate = MainGame.getIntVariable("FOOTBALL_MAX_FALL_RATE");
    private int slomoMaxFallRate = MainGame.getIntVariable("FOOTBALL_MAX_FALL_RATE_SLOMO");
    private int updateDelay = MainGame.getIntVariable("FOOTBALL_UPDATE_DELAY");
    private int explosionAnimSpeed = MainGame.getIntVariable("EXPLOSION_ANIM_SPEED");
    private int updateTimer;
    private int animTimer;
    public boolean active;
    public int x;
    public int y;
    public int fallSpeed;
    public int sideSpeed;
    private int fieldBottom;
    private int fieldRight;
    private int fieldLeft;
    private int startX;
    private int width;
    private int height;
    public int bounces = 0;
    public boolean slowMotion;
    /**
     * Minus one means no explosion is showing; once set to zero it runs through 0 to 3 and then
     * returns to minus one.
     */
    public int explosionFrame = -1;

    Football() {
    }

    public final boolean load(ImageCache imageCache) {
        fieldBottom = GameScreen.getBottomEdge();
        fieldRight = GameScreen.getRightEdge();
        fieldLeft = GameScreen.getOffsetX();
        startX = GameScreen.getCenterX();
        width = imageCache.get("football_bg_white0").getWidth();
        height = imageCache.get("football_bg_white0").getHeight();
        updateTimer = updateDelay;
        animTimer = explosionAnimSpeed;
        return true;
    }

    public final boolean reset() {
        active = true;
        fallSpeed = 0;
        sideSpeed = 0;
        x = startX;
        y = -20;
        bounces = 0;
        explosionFrame = -1;
        updateTimer = updateDelay;
        animTimer = explosionAnimSpeed;
        return true;
    }

    public final boolean update(long elapsed) {
        animTimer = (int) (animTimer - elapsed);
        // The loop runs once per full period consumed, so a long elapsed time can advance several
        // explosion frames at once; the physics loop below works the same way.
        while (animTimer <= 0) {
            animTimer += explosionAnimSpeed;
            if (explosionFrame > -1) {
                explosionFrame++;
                if (explosionFrame > 3) {
                    explosionFrame = -1;
                }
            }
        }

        updateTimer = (int) (updateTimer - elapsed);
        while (updateTimer <= 0) {
            updateTimer += updateDelay;
            if (active) {
                // Position moves before the speed grows: from rest the first tick moves 0 px, the
                // next 1 px, then 2 px, until the cap.
                y += fallSpeed;
                x += sideSpeed;

                fallSpeed++;
                if (slowMotion) {
                    if (fallSpeed > slomoMaxFallRate) fallSpeed = slomoMaxFallRate;
                    if (sideSpeed > 1) sideSpeed = 1;
                } else if (fallSpeed > maxFallRate) {
                    fallSpeed = maxFallRate;
                }
            }
        }
        return true;
    }

    public final void kick(int speed) {
        fallSpeed = speed;
        // bounces only grows while it is below 3, so it tops out at 3.
        if (bounces + 1 < 4) {
            bounces++;
        }
    }

    public final boolean checkBounds() {
        if (x >= fieldRight) {
            active = false;
            return true;
        }
        // Counts as out on the left only once the whole width has passed the left edge.
        if (x <= fieldLeft - width) {
            active = false;
            return true;
        }
        return false;
    }

    public final boolean hasReachedBottom() {
        if (y >= fieldBottom - height) {
            return true;
        }
        return false;
    }
}
