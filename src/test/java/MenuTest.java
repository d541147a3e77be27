/*
 * Drives the game through GameHarness with emulated key codes (53 is 5, 48 is 0, -1 to -4 the
 * arrows, -6 and -7 the soft keys) and checks its states, menus and record store. A daemon
 * sampler, started once in the static block, appends each new gameState and intro stage to two
 * synchronized lists. start() clears those lists and passed() reads them as an ordered
 * subsequence. Every test must call start() first: it ends any running game, boots a fresh one,
 * rebinds the shared s and midlet, and leaves the main menu ready for open() and waitMenu().
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;

/**
 * Issue 8: boot, the main menu and its seven entries, pause and resume, the error screen. Each
 * test starts the game afresh (the first through GameHarness, later ones like the emulator
 * launcher's Start command, which keeps the emulator's in-memory record store).
 */
public class MenuTest {
    /**
     * Compared by content in start() but by reference in the help test, which waits for menuItems
     * to become a different array; the double spaces belong to the labels.
     */
    static final String[] ENTRIES = {"更多游戏", "旧的回忆", "新的历程", "设  置", "帮  助", "关  于", "退  出"};
    static final long T = 20000;
    static BattleScreen s;
    static GameMidlet midlet;
    /** The gameStates the running game passed since its start, in order (sampled every 2 ms). */
    static final List<Integer> seen = Collections.synchronizedList(new ArrayList<>());
    /** The intro stages shown while gameState was 12, in order. */
    static final List<Integer> stages = Collections.synchronizedList(new ArrayList<>());

    static {
        // Looks the screen up anew on every pass, so it follows the game across restarts without
        // being told.
        Thread sampler = new Thread(() -> {
            while (true) {
                BattleScreen b = GameMidlet.getInstance() == null ? null : GameMidlet.getInstance().screen;
                // Only changes are kept, so a state held for many passes appears once; a state
                // lasting under one 2 ms pass can be missed.
                if (b != null && (seen.isEmpty() || seen.get(seen.size() - 1) != b.gameState)) {
                    seen.add(b.gameState);
                }
                if (b != null && b.gameState == 12 && (stages.isEmpty() || stages.get(stages.size() - 1) != b.introStage)) {
                    stages.add((int) b.introStage);
                }
                GameHarness.sleep(2);
            }
        });
        // Daemon, so the endless loop does not keep the JVM alive after the tests.
        sampler.setDaemon(true);
        sampler.start();
    }

    /**
     * Ends a game still running (as the phone's own end key would), starts a new one with the
     * statics a fresh VM would have, and waits until its main menu shows the entries.
     */
    static void start() {
        // Cleared before the restart, so passed() sees this game's states; an old-game sample
        // taken before it ends is harmless, since passed() skips entries that do not match.
        seen.clear();
        stages.clear();
        if (s == null) {
            s = GameHarness.start();
        } else {
            if (!ended()) {
                midlet.destroyApp(true);
            }
            GameHarness.waitFor(MenuTest::ended, T);
            // Without this reset the static gameData would carry the last test's volume into the
            // new game, hiding whether it was loaded from the record store.
            BattleScreen.gameData = new GameData();
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
            // The new instance is known by differing from midlet, which still holds the old one
            // here, and by having created its screen.
            GameHarness.waitFor(() -> GameMidlet.getInstance() != midlet && GameMidlet.getInstance().screen != null, T);
            s = GameMidlet.getInstance().screen;
        }
        midlet = GameMidlet.getInstance();
        waitMenu();
        assertArrayEquals(ENTRIES, s.menuItems);
    }

    /** Asserts that the game passed these gameStates in this order since its start. */
    static void passed(Integer... states) {
        // Greedy matching: i moves to the next expected state whenever a sample equals it, so
        // extra samples in between are allowed. With seen [11,13,10,12,60] and states 11,13,12,60,
        // i ends at 4 and the test passes; with [11,12,13,60] it stops at 2 and the failure
        // message lists seen.
        int i = 0;
        // Iterating a synchronized list needs its lock, or an add by the sampler could break the
        // iteration.
        synchronized (seen) {
            for (Integer g : seen) {
                i += i < states.length && g.equals(states[i]) ? 1 : 0;
            }
            assertEquals(seen.toString(), states.length, i);
        }
    }

    static boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    static int sub() {
        try {
            // subState is private, so it is read by reflection on every poll; the waits below
            // expect 0 for the main menu, 2 for settings, 3 for help and 4 for about.
            Field f = BattleScreen.class.getDeclaredField("subState");
            f.setAccessible(true);
            return f.getInt(s);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Moves the marker to entry n with the right key and opens it with 5. */
    static void open(int n) {
        // The category is checked before each press, so no press is sent once the marker is on n.
        // The bound of seven, the entry count, ends the loop if the marker never gets there, and
        // the waitFor then fails.
        for (int i = 0; i < 7 && s.category != n; i++) {
            GameHarness.key(-4);
        }
        GameHarness.waitFor(() -> s.category == n, T);
        GameHarness.key(53);
    }

    /** Waits for the main menu and skips its scrolling cover with 5. */
    static void waitMenu() {
        // Waits 60 s rather than T, since on the first start this wait spans the whole boot.
        GameHarness.waitFor(() -> s.gameState == 60 && sub() == 0, 60000);
        // Pressed only while the cover still scrolls, because on the finished menu 5 opens the
        // marked entry, as open() uses it.
        if (!s.animationDone) {
            GameHarness.key(53);
        }
        GameHarness.waitFor(() -> s.animationDone, T);
        GameHarness.sleep(200);
    }

    @Test
    public void bootPassesSplashAndLogoToMainMenu() {
        start();
        passed(11, 13, 12, 60); // 0 (the loading text) and 10 last a frame or two: not sampled reliably
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6), stages.subList(0, 7)); // 7 ends it
        assertNotNull(s.uiImages);
    }

    @Test
    public void moreGamesRequestsPageAndEnds() {
        start();
        List<String> messages = new ArrayList<>();
        // The listener collects every emulator Message as title plus text; the page request made
        // by the more-games entry must appear among them.
        Message.addListener((level, title, text, e) -> messages.add(title + text));
        open(0);
        GameHarness.waitFor(MenuTest::ended, T);
        assertTrue(messages.toString(), messages.toString().contains("wap.games.example/moreGame"));
    }

    @Test
    public void oldSaveLoadsWorld() {
        start();
        open(1);
        GameHarness.waitFor(() -> s.gameState == 30, T);
        passed(60, 40, 30);
    }

    /** "No" goes back; "yes" deletes the store (the volume in record 6 with it) and loads the world. */
    @Test
    public void newGameAsksThenDeletesSaveAndLoadsWorld() {
        start();
        open(3);
        GameHarness.key(-1); // volume up, saved on leaving: a mark in the store
        GameHarness.key(-7);
        waitMenu();
        // Record 6's first byte must equal the in-memory volume, which shows the record exists
        // before the new game deletes the store.
        assertEquals(BattleScreen.gameData.volume, s.recordStoreIO(6, null, 1)[0]);
        open(2);
        GameHarness.waitFor(() -> s.gameState == 20 && s.confirmChoice == 0, T);
        GameHarness.key(53); // on "否"
        waitMenu();
        open(2);
        GameHarness.waitFor(() -> s.gameState == 20, T);
        GameHarness.key(-3);
        GameHarness.waitFor(() -> s.confirmChoice == 1, T);
        GameHarness.key(53); // on "是"
        GameHarness.waitFor(() -> s.gameState == 30, T);
        passed(20, 40, 30);
        // With the store deleted, the read must give -1 where the volume was.
        assertEquals(-1, s.recordStoreIO(6, null, 1)[0]);
    }

    /** The arrows move the volume within 0..5; record 6 brings it back after exit and a new start. */
    @Test
    public void settingsVolumeSurvivesExitAndRestart() {
        start();
        open(3);
        GameHarness.waitFor(() -> s.gameState == 60 && sub() == 2 && s.soundIcons != null, T);
        // Six down presses reach 0 from any volume in 0..5, and the extra presses show that the
        // floor holds.
        for (int i = 0; i < 6; i++) {
            GameHarness.key(-2);
        }
        assertEquals(0, BattleScreen.gameData.volume);
        for (int i = 0; i < 3; i++) {
            GameHarness.key(-1);
        }
        assertEquals(3, BattleScreen.gameData.volume);
        GameHarness.key(-7);
        waitMenu();
        GameHarness.key(-3); // the left key wraps to entry 6, exit
        GameHarness.waitFor(() -> s.category == 6, T);
        GameHarness.key(53);
        GameHarness.waitFor(MenuTest::ended, T);
        // start() replaces gameData with a new one, so the 3 below can only come from record 6.
        start();
        assertEquals(3, BattleScreen.gameData.volume);
    }

    @Test
    public void helpTwoPagesAndAboutReturn() {
        start();
        open(4);
        GameHarness.waitFor(() -> sub() == 3 && s.menuItems != null && s.menuItems != ENTRIES, T);
        String page1 = s.menuItems[0];
        GameHarness.key(-2);
        GameHarness.waitFor(() -> s.category == 1 && s.menuItems != null && !s.menuItems[0].equals(page1), T);
        GameHarness.key(-7);
        waitMenu();
        open(5);
        GameHarness.waitFor(() -> s.gameState == 60 && sub() == 4, T);
        GameHarness.sleep(300);
        GameHarness.key(-7);
        waitMenu();
    }

    /**
     * A call (another screen made current) pauses; the right soft key resumes the state left with
     * its entries: the main menu on entry 6, then the game menu in the world.
     */
    @Test
    public void pauseAndResumeKeepState() {
        start();
        GameHarness.key(-3);
        GameHarness.waitFor(() -> s.category == 6, T);
        // Showing another Displayable hides the canvas; the game must react by pausing into
        // gameState 100.
        Display.getDisplay(midlet).setCurrent(new Form("call"));
        GameHarness.waitFor(() -> s.gameState == 100, T);
        Display.getDisplay(midlet).setCurrent(s);
        GameHarness.waitFor(() -> s.menuItems != null && s.menuItems[0].startsWith("在来电返回"), T);
        GameHarness.sleep(300);
        GameHarness.key(-7);
        waitMenu();
        GameHarness.sleep(500);
        // The marker stays on exit, and resuming must not trigger it: the MIDlet has not ended and
        // exitRequested is unset.
        assertEquals(6, s.category);
        assertArrayEquals(ENTRIES, s.menuItems);
        assertTrue(!ended() && !s.exitRequested);
        open(1);
        GameHarness.waitFor(() -> s.gameState == 30, T);
        // At most 40 presses. While mapScene.mode is not 0 a talk is open and 5 pages it;
        // otherwise -6 opens the game menu, which is state 99.
        for (int i = 0; i < 40 && s.state != 99; i++) {
            GameHarness.key(s.mapScene.mode != 0 ? 53 : -6); // 5 through the opening talk, then the menu key
        }
        assertEquals(99, s.state);
        String[] gameMenu = s.menuItems;
        Display.getDisplay(midlet).setCurrent(new Form("call"));
        GameHarness.waitFor(() -> s.gameState == 100, T);
        Display.getDisplay(midlet).setCurrent(s);
        GameHarness.waitFor(() -> s.menuItems != gameMenu, T);
        GameHarness.key(-7);
        GameHarness.waitFor(() -> s.gameState == 30, T);
        GameHarness.sleep(500);
        assertEquals(99, s.state);
        assertArrayEquals(gameMenu, s.menuItems);
        assertTrue(!ended() && !s.exitRequested);
    }

    /** The sound screen left as if opened from the game menu while no world exists: NPE in run. */
    @Test
    public void exceptionShowsErrorScreenAndKey0Ends() {
        start();
        open(3);
        GameHarness.waitFor(() -> sub() == 2, T);
        s.actionMode = 1;
        GameHarness.key(-7);
        GameHarness.waitFor(() -> s.gameState == 9999, T);
        assertTrue(s.errorMessage, s.errorMessage.startsWith("60 java.lang.NullPointerException"));
        GameHarness.sleep(300);
        // 48 is the 0 key, which ends the game from the error screen.
        GameHarness.key(48);
        GameHarness.waitFor(MenuTest::ended, T);
    }
}
