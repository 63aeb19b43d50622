/*
 * MIDlet entry point. The first startApp creates the display and the GameScreen, which starts the
 * game thread, and every startApp and pauseApp pauses MainGame once it exists. destroyApp asks the
 * loop to stop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class midpbase extends MIDlet {
    private static GameScreen gameScreen;
    private static Display display;

    public midpbase() {
        gameScreen = null;
        display = null;
    }

    protected final void startApp() throws MIDletStateChangeException {
        System.out.println("startApp: memory=" + Runtime.getRuntime().freeMemory() + "/" + Runtime.getRuntime().totalMemory());
        try {
            if (display == null) {
                display = Display.getDisplay(this);
                gameScreen = new GameScreen(display, this);
                display.setCurrent(gameScreen);
            }

            // Also runs on resume, so returning from the background leaves the game paused.
            if (gameScreen != null && gameScreen.getGameState() != null) {
                gameScreen.getGameState().setPaused(true);
            }
        } catch (Exception e) {
            // Startup failures are reported to the platform as a state change exception.
            throw new MIDletStateChangeException(e.toString());
        }
    }

    protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (gameScreen != null) {
            gameScreen.stop();
            gameScreen = null;
        }
        notifyDestroyed();
    }

    protected final void pauseApp() {
        if (gameScreen != null && gameScreen.getGameState() != null) {
            gameScreen.getGameState().setPaused(true);
        }
    }
}
