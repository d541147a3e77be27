import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
    /**
     * The game starts in the emulator and its first paint moves gameState on from 0.
     */
    @Test
    public void startsAndPaintsFirstFrame() {
        BattleScreen screen = GameHarness.start();
        GameHarness.waitFor(() -> screen.gameState != 0, 20000);
        assertTrue(screen.isShown());
    }
}
