/*
 * Keeps a static reference to the one MIDlet, creates the single BattleScreen on first start and
 * shows it on every start; on destroy it flags the screen to exit, saves, stops the music and
 * notifies the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: builds the one BattleScreen, whose constructor starts the game thread.
 */
public class GameMidlet extends MIDlet {
    private static GameMidlet instance;
    BattleScreen screen;
    private boolean destroyed;

    public GameMidlet() {
        // Set in the constructor, so getInstance works before startApp; GameHarness polls it.
        instance = this;
    }

    public static final GameMidlet getInstance() {
        return instance;
    }

    /**
     * Also called again after pauseApp, so the screen is made only once.
     */
    protected final void startApp() {
        if (screen == null) {
            screen = new BattleScreen(this);
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    /**
     * Pausing is handled by BattleScreen.hideNotify.
     */
    protected final void pauseApp() {
    }

    /**
     * BattleScreen.run calls this outside any try, also after notifyDestroyed, so it throws
     * nothing and runs once.
     */
    public final void destroyApp(boolean unconditional) {
        if (destroyed) {
            return;
        }
        // Set before the work below, so a second call returns at once.
        destroyed = true;
        if (screen != null) {
            screen.exitRequested = true;
            screen.trySave();
        }
        BattleScreen.gameData.stop();
        notifyDestroyed();
    }
}
