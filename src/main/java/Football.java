public final class Football {
    private int maxFallRate = MainGame.getIntVariable("FOOTBALL_MAX_FALL_RATE");
    private int slomoMaxFallRate = MainGame.getIntVariable("FOOTBALL_MAX_FALL_RATE_SLOMO");
    private int updateDelay = MainGame.getIntVariable("FOOTBALL_UPDATE_DELAY");
    private int explosionAnimSpeed = MainGame.getIntVariable("EXPLOSION_ANIM_SPEED");
    private int updateTimer;
    private int animTimer;
    public boolean active;
    public int y;
    public int x;
    public int fallSpeed;
    public int accel;
    private int fieldBottom;
    private int fieldRight;
    private int fieldLeft;
    private int startY;
    private int width;
    private int height;
    public int bounces = 0;
    public boolean landed;
    public int stateTimer = -1;

    Football() {
    }

    public final boolean load(ImageCache imageCache) {
        fieldBottom = GameScreen.getBottomEdge();
        fieldRight = GameScreen.getRightEdge();
        fieldLeft = GameScreen.getOffsetX();
        startY = GameScreen.getCenterX();
        width = imageCache.get("football_bg_white0").getWidth();
        height = imageCache.get("football_bg_white0").getHeight();
        updateTimer = updateDelay;
        animTimer = explosionAnimSpeed;
        return true;
    }

    public final boolean reset() {
        active = true;
        fallSpeed = 0;
        accel = 0;
        y = startY;
        x = -20;
        bounces = 0;
        stateTimer = -1;
        updateTimer = updateDelay;
        animTimer = explosionAnimSpeed;
        return true;
    }

    public final boolean update(long elapsed) {
        animTimer = (int) (animTimer - elapsed);
        while (animTimer <= 0) {
            animTimer += explosionAnimSpeed;
            if (stateTimer > -1) {
                stateTimer++;
                if (stateTimer > 3) {
                    stateTimer = -1;
                }
            }
        }

        updateTimer = (int) (updateTimer - elapsed);
        while (updateTimer <= 0) {
            updateTimer += updateDelay;
            if (active) {
                if (landed) {
                    x += fallSpeed;
                    y += accel;
                } else {
                    x += fallSpeed;
                    y += accel;
                }

                fallSpeed++;
                if (landed) {
                    if (fallSpeed > slomoMaxFallRate) fallSpeed = slomoMaxFallRate;
                    if (accel > 1) accel = 1;
                } else if (fallSpeed > maxFallRate) {
                    fallSpeed = maxFallRate;
                }
            }
        }
        return true;
    }

    public final void kick(int speed) {
        fallSpeed = speed;
        if (bounces + 1 < 4) {
            bounces++;
        }
    }

    public final boolean checkBounds() {
        if (y >= fieldRight) {
            active = false;
            return true;
        }
        if (y <= fieldLeft - width) {
            active = false;
            return true;
        }
        return false;
    }

    public final boolean hasReachedBottom() {
        if (x >= fieldBottom - height) {
            return true;
        }
        return false;
    }
}
