/*
 * A bonus item of type 1 to 4 that falls from a drop point and can be caught near the bottom of
 * the panel. Once caught it waits in the inventory, then runs for a set number of update calls
 * after activation. setup must run before drop. update counts down the fall time in milliseconds,
 * checkPickup marks the item collected, and activate starts the countdown. reset returns it to
 * idle when either the fall time or the active time runs out.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Pickup {
    private int type = 0;
    private int remainingTime = 0;
    private int screenBottom;
    private int fallLimit;
    private int baseY;
    private Image activeImage;
    private Image inventoryImage;
    private int imageHeight = 0;
    private int imageWidth = 0;
    private int x = 0;
    private int y = 0;
    /**
     * Update calls left while active: drop sets minus one, activate sets activeDuration, and reset
     * sets zero.
     */
    private int activeCountdown = 0;
    private int activeDuration = 0;
    private boolean collected = false;
    private boolean activated = false;
    private int fallSpeed = 1;

    Pickup() {}

    public final boolean setup(ImageCache cache, int type) {
        fallSpeed = MainGame.getIntVariable("PICKUP_FALL_SPEED");
        switch (type) {
            case 1:
                activeImage = cache.get("gui_pickup_nuke");
                inventoryImage = cache.get("gui_pickup_nuke_invent");
                activeDuration = MainGame.getIntVariable("BOMB_PICKUP_LASTTIME");
                break;
            case 2:
                activeImage = cache.get("gui_pickup_heart");
                inventoryImage = null;
                // Type 2 has no inventory image and lasts one update once activated.
                activeDuration = 1;
                break;
            case 3:
                activeImage = cache.get("gui_pickup_boot");
                inventoryImage = cache.get("gui_pickup_boot_invent");
                activeDuration = MainGame.getIntVariable("BOOT_PICKUP_LASTTIME");
                break;
            case 4:
                activeImage = cache.get("gui_pickup_time");
                inventoryImage = cache.get("gui_pickup_time_invent");
                activeDuration = MainGame.getIntVariable("SLOMO_PICKUP_LASTTIME");
                break;
            default:
                return false;
        }
        imageHeight = activeImage.getHeight();
        imageWidth = activeImage.getWidth();
        this.type = type;
        screenBottom = GameScreen.getBottomEdge();
        // y is the image centre, since draw offsets by half the height, so a bottom edge of 200
        // and a height of 20 stop it at 185.
        fallLimit = screenBottom - imageHeight / 2 - 5;
        baseY = GameScreen.getOffsetY();
        return true;
    }

    public final boolean drop(int dropX, int dropY, int time) {
        // A collected pickup is never replaced by a new drop.
        if (!collected) {
            remainingTime = time;
            x = dropX - imageWidth / 4;
            y = dropY;
            activated = false;
            activeCountdown = -1;
        }
        return true;
    }

    public final void release() {
        type = 0;
        activeImage = null;
        inventoryImage = null;
    }

    public final boolean update(long elapsed) {
        if (remainingTime > 0) {
            remainingTime = (int) (remainingTime - elapsed);
            if (y < fallLimit) {
                y += fallSpeed;
            }
        } else if (collected) {
            // Collected but not yet activated, it waits unchanged in the inventory.
            if (activated) {
                if (activeCountdown > 0) {
                    activeCountdown--;
                } else {
                    reset();
                }
            }
        } else {
            reset();
        }
        return true;
    }

    public final boolean draw(Graphics graphics) {
        if (activeImage != null) {
            if (collected) {
                // While held, the inventory icon is centred near the top of the panel.
                if (!activated && type != 2) {
                    int centerX = GameScreen.getCenterX();
                    graphics.drawImage(inventoryImage, centerX, baseY + 10, Graphics.TOP | Graphics.HCENTER);
                }
            } else if (remainingTime > 0) {
                graphics.drawImage(activeImage, x - imageWidth / 2, y - imageHeight / 2, Graphics.TOP | Graphics.LEFT);
            }
        }
        return true;
    }

    public final boolean checkPickup(int playerCenterX, int margin) {
        int centerX;
        // A catch needs the item within margin of fallLimit, with playerCenterX + imageWidth / 2
        // strictly between x and x + imageWidth. With width 16 and x 100, that means playerCenterX
        // from 93 to 107.
        if (remainingTime > 0 && !collected && y >= fallLimit - margin
                && (centerX = playerCenterX + imageWidth / 2) > x && centerX < x + imageWidth) {
            remainingTime = 0;
            collected = true;
        }
        return collected;
    }

    public final void activate() {
        if (collected) {
            activated = true;
            activeCountdown = activeDuration;
        }
    }

    public final boolean isCollected() {
        return collected;
    }

    public final int getActiveTime() {
        return activeCountdown;
    }

    public final void reset() {
        collected = false;
        activated = false;
        remainingTime = 0;
        activeCountdown = 0;
    }
}
