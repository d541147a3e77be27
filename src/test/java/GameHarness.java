/*
 * Boots the MIDlet in MicroEmulator's headless mode at 208x208, then plays it by injecting key
 * press and release events and polling the screen's fields. start() must come first, since key()
 * goes through the emulator's MIDlet access; newGame expects the main menu, gameState 60.
 */
import java.util.function.BooleanSupplier;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless emulator inside the test JVM (one game per JVM:
 * surefire forks a fresh one per test class). Keys go in through the emulator, state is read
 * from the BattleScreen's own fields.
 */
public class GameHarness {
    /**
     * Starts the game at its own size and returns its screen once the intro has led to the main menu.
     */
    public static BattleScreen start() {
        Headless.main(new String[] {"--resizableDevice", "208", "208", "--appclassloader", "system", "GameMidlet"});
        // First the MIDlet and its screen, then gameState 60, with a minute allowed for the intro.
        waitFor(() -> GameMidlet.getInstance() != null && GameMidlet.getInstance().screen != null, 20000);
        waitFor(() -> GameMidlet.getInstance().screen.gameState == 60, 60000);
        return GameMidlet.getInstance().screen;
    }

    /**
     * From the main menu: "新的历程", then "是" on the confirm panel; waits for the opening text.
     */
    public static void newGame(BattleScreen s, long timeoutMs) {
        waitFor(() -> s.gameState == 60, timeoutMs);
        key(53);
        waitFor(() -> s.animationDone, timeoutMs);
        // Right until category 2 is selected; left then 5 answer the confirm panel shown at
        // gameState 20.
        while (s.category != 2) {
            key(-4);
        }
        key(53);
        waitFor(() -> s.gameState == 20, timeoutMs);
        key(-3);
        key(53);
        waitFor(() -> s.gameState == 30 && s.state == -10 && s.mapScene != null && s.mapScene.textLineIndex == 0, timeoutMs);
    }

    /**
     * Polls until the condition holds; fails after timeoutMs.
     */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            // The condition is tested before the clock, so even a zero timeout checks it once.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            sleep(20);
        }
    }

    /**
     * Presses and releases a key (-6/-7 soft keys, -1..-4 arrows, -5 centre, 48..57 digits),
     * then gives the game a few frames.
     */
    public static void key(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        // 100 ms held and 200 ms after release give the frame loop time to see the press and
        // react.
        sleep(100);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        sleep(200);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

}
