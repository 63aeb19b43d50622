/*
 * Full-screen canvas that owns the game thread and drives MainGame. The constructor centres a 176
 * by 176 panel, makes an offscreen buffer when the platform does not double-buffer, and starts
 * run. run creates MainGame and then loops: measure elapsed time, tune the frame rate, sleep, feed
 * the elapsed time to MainGame.update in bounded steps, repaint, and wait for the display thread
 * through LoopTask. paint renders MainGame and counts frames for the rate tuning. Key events go to
 * MainGame, and static getters share the panel offsets with the other classes.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {
    private LoopTask loopTask;
    public Display display;
    public MIDlet midlet;
    private int fps = 15;
    Thread thread;
    private long frameStart = 0;
    private long lastFrameTime = 0;
    private long accumulatedMs = 0;
    private int frameCounter = 0;
    int measuredFps = 0;
    private Graphics offscreenGraphics;
    private Image offscreenImage;
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    static int offsetX;
    /**
     * Top-left corner of the panel on screen, set by updateLayout.
     */
    static int offsetY;
    private boolean running = true;
    private MainGame gameState;
    /**
     * Row of menuLayout currently in force, so it must stay between 0 and 3.
     */
    private int menuState = 0;

    // [menuState][buttonIndex] - whether button is active in this state
    private static final boolean[][] menuLayout = {
        {false, false, false, false},
        {true,  true,  false, false},
        {false, false, true,  false},
        {false, false, false, true}
    };

    /**
     * These two arrays follow the columns of menuLayout; menuOnLeft picks which side setHint
     * writes each label on.
     */
    private static final String[] menuLabels = {"Pause", "Beenden", "OK", "Fertig"};
    private static final boolean[] menuOnLeft = {true, false, true, true};

    public GameScreen(Display display, MIDlet midlet) {
        super(false);
        setFullScreenMode(true);
        this.display = display;
        this.midlet = midlet;
        lastFrameTime = 0;
        frameStart = 0;
        accumulatedMs = 0;
        frameCounter = 0;
        measuredFps = 0;
        try {
            createBuffers();
            startThread();
        } catch (Exception e) {
        }
    }

    public final void sizeChanged(int width, int height) {
        updateLayout(width, height);
    }

    public final void setMenuState(int newState) {
        System.out.println(new StringBuffer().append("Changing menuState from ").append(menuState).append(" to ").append(newState).toString());
        if (newState != menuState) {
            boolean[] oldFlags = menuLayout[menuState];
            boolean[] newFlags = menuLayout[newState];

            // Clearing comes before setting because two buttons can share a side. Going from state
            // 1 to 2 clears the left hint of button 0 and then writes OK there; the reverse order
            // would wipe OK.
            for (int i = 0; i < 4; i++) {
                if (oldFlags[i] && !newFlags[i]) {
                    gameState.setHint("", menuOnLeft[i]);
                }
            }

            for (int i = 0; i < 4; i++) {
                if (!oldFlags[i] && newFlags[i]) {
                    gameState.setHint(menuLabels[i], menuOnLeft[i]);
                }
            }

            menuState = newState;
        }
    }

    private final void updateLayout(int width, int height) {
        screenHeight = height;
        screenWidth = width;
        // Centres the panel, so a 240 pixel wide screen gives offset 32. offsetX is not clamped,
        // so a screen narrower than 176 gives a negative offset.
        offsetX = (screenWidth - getPanelWidth()) / 2;
        int availableHeight = screenHeight;
        if (gameState != null) {
            availableHeight -= gameState.getTitleHeight();
        }
        // Title height is known only once gameState exists, which is why run calls this again
        // after init. A 320 pixel high screen with a 20 pixel title gives (300 - 176) / 2 = 62.
        offsetY = Math.max(0, (availableHeight - getPanelHeight()) / 2);
    }

    public final void createBuffers() {
        updateLayout(getWidth(), getHeight());
        try {
            if (!isDoubleBuffered()) {
                offscreenImage = Image.createImage(screenWidth, screenHeight);
                offscreenGraphics = offscreenImage.getGraphics();
                offscreenGraphics.setClip(0, 0, screenWidth, screenHeight);
            }
        } catch (Exception e) {
        }
    }

    final void startThread() {
        thread = new Thread(this);
        thread.start();
    }

    public final void run() {
        try {
            gameState = new MainGame();
            gameState.init(this);
            updateLayout(screenWidth, screenHeight);
            loopTask = new LoopTask();
            frameStart = System.currentTimeMillis();

            while (running) {
                lastFrameTime = frameStart;
                frameStart = System.currentTimeMillis();
                long elapsed = frameStart - lastFrameTime;

                // Once the accumulated time passes a second, the frames painted in that span
                // become measuredFps and the overflow is kept: 950 plus 80 leaves 30.
                if (accumulatedMs + elapsed < 1000) {
                    accumulatedMs += elapsed;
                } else {
                    measuredFps = frameCounter;
                    frameCounter = 0;
                    accumulatedMs += elapsed - 1000;
                    // Nudges the target one step toward 15 each second, and resets it to 15 if no
                    // frame was painted.
                    if (measuredFps < 15) fps++;
                    if (measuredFps > 15) fps--;
                    if (measuredFps == 0) fps = 15;
                }

                int sleepMs = 1000 / fps;
                try {
                    Thread.sleep(sleepMs);
                } catch (Exception e) {}

                // Elapsed time is capped at 500 ms and fed in steps of at most 66 ms, so 200 ms
                // becomes updates of 66, 66, 66 and 2.
                long remaining = Math.min(elapsed, 500);
                while (remaining > 0) {
                    long step = Math.min(remaining, 66);
                    gameState.update(step);
                    remaining -= step;
                }

                repaint();
                Thread.yield();
                // LoopTask runs on the display's event thread once the queued repaint is serviced,
                // and waitTick blocks here until then, or for one second at most.
                display.callSerially(loopTask);
                loopTask.waitTick();
            }
            finish();
        } catch (Exception e) {
            midlet.notifyDestroyed();
        }
    }

    final void finish() {
        gameState.release();
        gameState = null;
        running = true;
        offscreenGraphics = null;
        offscreenImage = null;
        thread = null;
        loopTask = null;
        midlet.notifyDestroyed();
    }

    public final void paint(Graphics graphics) {
        try {
            Graphics screenGraphics = graphics;
            if (!isDoubleBuffered()) {
                // Without platform double buffering the game draws into offscreenImage, which is
                // then copied to the screen in one call.
                graphics = offscreenGraphics;
            }

            if (gameState != null) {
                gameState.render(graphics);
            }

            if (!isDoubleBuffered()) {
                screenGraphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            // Counted only after a paint completes; run reads this once per second.
            frameCounter++;
        } catch (Exception e) {
        }
    }

    protected final void keyPressed(int keyCode) {
        try {
            int gameAction = 0;
            try {
                // Codes with no game action throw IllegalArgumentException, which leaves
                // gameAction at 0.
                gameAction = getGameAction(keyCode);
            } catch (IllegalArgumentException e) {}

            // Folds the listed raw codes onto negative codes before MainGame sees them, so each
            // group arrives as a single value.
            if (keyCode == 21) {
                keyCode = -6;
            } else if (keyCode == 22) {
                keyCode = -7;
            } else if (keyCode == 20 || keyCode == 23) {
                keyCode = -5;
            }

            if (gameState != null) {
                gameState.keyDown(keyCode, gameAction);
            }
        } catch (Exception e) {}
    }

    protected final void keyReleased(int keyCode) {
        try {
            int gameAction = 0;
            try {
                gameAction = getGameAction(keyCode);
            } catch (IllegalArgumentException e) {}

            if (keyCode == 21) {
                keyCode = -6;
            } else if (keyCode == 22) {
                keyCode = -7;
            } else if (keyCode == 20 || keyCode == 23) {
                keyCode = -5;
            }

            if (gameState != null) {
                gameState.keyUp(keyCode, gameAction);
            }
        } catch (Exception e) {}
    }

    protected final void keyRepeated(int keyCode) {
    }

    public final void stop() {
        // The loop finishes its current pass, and then run calls finish.
        running = false;
    }

    static final int getScreenHeight() {
        return screenHeight;
    }

    static final int getScreenWidth() {
        return screenWidth;
    }

    static final int getPanelWidth() {
        return 176;
    }

    static final int getPanelHeight() {
        return 176;
    }

    static final int getCenterY() {
        return offsetY + 88;
    }

    static final int getCenterX() {
        return offsetX + 88;
    }

    static final int getOffsetY() {
        return offsetY;
    }

    static final int getOffsetX() {
        return offsetX;
    }

    static final int getRightEdge() {
        return offsetX + getPanelWidth();
    }

    static final int getBottomEdge() {
        return offsetY + getPanelHeight();
    }

    final MainGame getGameState() {
        return gameState;
    }

    protected final void hideNotify() {
        if (gameState != null) {
            gameState.setPaused(true);
        }
    }

    /**
     * Lets the game thread wait for the display thread. woken records a wake that arrives before
     * waitTick, so that call returns at once instead of blocking.
     */
    private static final class LoopTask implements Runnable {
        private boolean woken;

        public final void run() {
            wake();
        }

        final synchronized void waitTick() {
            try {
                if (!woken) wait(1000L);
            } catch (InterruptedException e) {}
            // Cleared after each wait so the next tick needs a fresh wake.
            woken = false;
        }

        final synchronized void wake() {
            woken = true;
            notifyAll();
        }
    }
}
