/*
 * Walks the party over one stage map by emulated keys, one scene per test, and each test starts
 * where the last left the player, gold and bag. Chest gold pays the inn, and the save stone stores
 * the place and gold that t9 reloads. Helpers turn pixel positions into 16 px tiles and wait for
 * an idle walk before and after each key, so no key is swallowed. Moves (go, to) and dialog
 * handling (closeText, choose) are built on top of them, and the game boots once for the class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Issue 9, the world: a new game is started by keys from the main menu and the player walks on the
 * stage-22 map (the placeholder data the README names) to each thing in turn, so the tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
    static final long T = 20000;
    /**
     * Each value is the negated arrow key code, since go() sends key(-dir), and is also the value
     * mapScene.facing takes.
     */
    static final int UP = 1, DOWN = 2, LEFT = 3, RIGHT = 4;
    static BattleScreen s;

    static MapScene m() {
        return s.mapScene;
    }

    static int x() {
        // Converts pixels to tiles by dividing by 16: playerPx 32 is x 2, as t2 checks.
        return m().playerPx / 16;
    }

    static int y() {
        return m().playerPy / 16;
    }

    /** From the main menu: "新的历程", then "是" on the confirm panel; waits for the walking state. */
    static void newGame() {
        GameHarness.newGame(s, T);
    }

    /** Presses 5 until the open dialog box has closed. */
    static void closeText() {
        // Each 5 pages the box until textLineIndex is -1, meaning no box is open.
        while (m().textLineIndex != -1) {
            GameHarness.key(53);
        }
        GameHarness.waitFor(() -> m().mode == 0 || m().mode == 11, T);
    }

    /** Waits until the walk is idle (no step, fade, dialog or toast, which swallows a key). */
    static void idle() {
        // All four conditions must hold together, because a key sent while any of them is busy is
        // swallowed.
        GameHarness.waitFor(() -> m().stepCount == 100 && m().mode == 0 && m().fadeFrames == -1 && s.messageTimer == 0, T);
    }

    /** Turns to dir if needed, then presses dir until the party stands n tiles further on. */
    static void go(int dir, int n) {
        int tx = x() + n * (dir == LEFT ? -1 : dir == RIGHT ? 1 : 0);
        int ty = y() + n * (dir == UP ? -1 : dir == DOWN ? 1 : 0);
        // A press may only turn or may be lost, so up to 2n+3 presses are tried. For n 0 the loop
        // stops as soon as the party faces dir; for n 1 it allows at most five presses.
        for (int i = 0; i < 2 * n + 3 && (m().facing != dir || x() != tx || y() != ty); i++) {
            idle();
            GameHarness.key(-dir);
            idle();
        }
        // Packed as x*100+y so a failure shows both in one number; tile (2,8) is 208.
        assertEquals(tx * 100 + ty, x() * 100 + y());
        assertEquals(dir, m().facing);
    }

    /** Walks to (tx,ty): first along the row, then along the column. */
    static void to(int tx, int ty) {
        // Goes along the row first, so the row at the starting y must be free up to tx; callers
        // pick their first target with that in mind (see t6).
        if (tx != x()) {
            go(tx < x() ? LEFT : RIGHT, Math.abs(tx - x()));
        }
        if (ty != y()) {
            go(ty < y() ? UP : DOWN, Math.abs(ty - y()));
        }
    }

    /** Picks option k of the open question menu. */
    static void choose(int k) {
        GameHarness.waitFor(() -> s.confirmChoice != -1 && m().mode == 11, T);
        GameHarness.sleep(200);
        for (int i = 0; i < k; i++) {
            GameHarness.key(-2);
        }
        assertEquals(k, s.confirmChoice);
        GameHarness.key(53);
    }

    @BeforeClass
    public static void boot() {
        s = GameHarness.start();
    }

    /** New game: stage 22 with its map-name banner, the opening dialog, the hero (party[1]) joined. */
    @Test
    public void t1_newGameReachesMapWithHero() throws Exception {
        newGame();
        assertEquals(22, m().stageId);
        assertEquals("试炼村", s.bannerTexts[m().stageId]);
        closeText();
        assertTrue(s.party[1].active);
        // The hero is party[1] and, once joined, the first of the allies; the start tile is (2,3).
        assertEquals(s.party[1], s.allies[0]);
        assertEquals(2, x());
        assertEquals(3, y());
    }

    /** The first press turns, the next steps 16 px; the wall at x=0 stops it; holding walks on. */
    @Test
    public void t2_stepMovesAndWallStops() {
        go(LEFT, 0);
        assertEquals(2, x());
        go(LEFT, 1);
        // At x 1 a further left press would enter the wall at x 0, so x stays 1.
        GameHarness.key(-3);
        idle();
        assertEquals(1, x());
        go(RIGHT, 0);
        GameHarness.key(-4);
        idle();
        assertEquals(32, m().playerPx);
        // holding the key keeps walking
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-4);
        GameHarness.sleep(900);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(-4);
        idle();
        assertTrue(x() >= 4 && x() <= 7);
    }

    /** 5 facing the villager (7,6) shows its text in the box, page by page; he also blocks the way. */
    @Test
    public void t3_talkOpensText() {
        // (7,5) is above the villager at (7,6), so the down press after turning must not move the
        // party.
        to(7, 5);
        go(DOWN, 0);
        GameHarness.key(-2);
        idle();
        assertEquals(5, y());
        GameHarness.key(53);
        GameHarness.waitFor(() -> m().textLineIndex == 0, T);
        // A box line holds 16 characters, so the first line is the text's first 16.
        assertEquals("村北有座小屋，村南草丛里常有小鬼出没。".substring(0, 16), m().textLines[0]);
        GameHarness.key(53);
        GameHarness.key(53);
        assertEquals(1, m().textLineIndex);
        closeText();
    }

    /**
     * The chest (10,2) gives 500 gold, 3 potions and the monster book once, then plays its cut-scene
     * (effect 1 at its tile, track 5, value 5, the floating image /pic/mon/0.png) and is empty.
     */
    @Test
    public void t4_chestGivesOnce() throws Exception {
        // Stands left of the chest at (10,2) and turns to face it; gold is 0 before.
        to(9, 2);
        go(RIGHT, 0);
        assertEquals(0, s.gold);
        GameHarness.key(53);
        // The chest's script slot, index 2 of scriptBytes, becomes null once its script has run.
        GameHarness.waitFor(() -> m().scriptBytes[2] == null, T);
        assertEquals(500, s.gold);
        assertEquals(3, s.getItemCount(25));
        assertEquals(1, s.getItemCount(43));
        assertEquals(-1, s.effectFrame);
        // The effect instance keeps effect 1 at index 4 and, at index 1, the frame count taken
        // from animFrames[1].
        assertEquals(1, s.effectInstances[0][4]);
        assertEquals(s.animFrames[1].length, s.effectInstances[0][1]);
        Field track = GameData.class.getDeclaredField("track");
        track.setAccessible(true);
        assertEquals(5, track.getInt(BattleScreen.gameData));
        assertEquals(5, s.party[1].baseElement);
        assertEquals(32, m().effectImage.getWidth());
        assertEquals(-1, m().effectStep);
        idle();
        // A second talk at the chest must give the empty-box text and leave gold and potions
        // unchanged.
        GameHarness.key(53);
        GameHarness.waitFor(() -> m().textLineIndex == 0, T);
        assertEquals("空箱子。", m().textLines[0]);
        closeText();
        assertEquals(500, s.gold);
        assertEquals(3, s.getItemCount(25));
    }

    /** The scholar (4,2) asks; the second answer takes its branch. */
    @Test
    public void t5_choiceTakesBranch() {
        to(5, 2);
        go(LEFT, 0);
        GameHarness.key(53);
        GameHarness.waitFor(() -> m().textLineIndex == 0, T);
        assertEquals("书生，考你一问：何物最贵？", m().textLines[0]);
        closeText();
        choose(1);
        GameHarness.waitFor(() -> m().textLineIndex == 0, T);
        assertEquals("答得好！", m().textLines[0]);
        closeText();
    }

    /** The inn (11,5): 30 gold refills HP; with no gold it refuses and nothing changes. */
    @Test
    public void t6_innHealsForThirtyGold() {
        // Steps down first because to() goes along the row first, and on row 2 the chest at (10,2)
        // would block the way.
        go(DOWN, 1);
        to(10, 5);
        go(RIGHT, 0);
        ItemMenu hero = s.party[1];
        hero.hp = 1;
        GameHarness.key(53);
        GameHarness.waitFor(() -> m().textLineIndex == 0, T);
        closeText();
        choose(0);
        GameHarness.waitFor(() -> m().textLineIndex == 0, T);
        assertEquals(470, s.gold);
        assertEquals(hero.maxHp, hero.hp);
        closeText();
        // refused without the money
        s.gold = 0;
        hero.hp = 1;
        idle();
        GameHarness.key(53);
        GameHarness.waitFor(() -> m().textLineIndex == 0, T);
        closeText();
        choose(0);
        GameHarness.waitFor(() -> "客官你的钱不够啊".equals(s.captionText), T);
        assertEquals(0, s.gold);
        assertEquals(1, hero.hp);
        // Restored because t6b saves the gold and t9 expects 470 after loading.
        s.gold = 470;
    }

    /** The save stone (1,8) heals (0x13) and its prompt (0x2a) saves place and gold when "是" is taken. */
    @Test
    public void t6b_saveStoneHealsAndSaves() {
        to(2, 8);
        go(LEFT, 0);
        s.party[1].hp = 1;
        GameHarness.key(53);
        GameHarness.waitFor(() -> m().textLineIndex == 0, T);
        closeText();
        GameHarness.waitFor(() -> m().saveChoice == 1, T);
        GameHarness.key(53);
        GameHarness.waitFor(() -> m().saveChoice == -1 && s.state == -10, T);
        GameHarness.sleep(500);
        assertEquals(s.party[1].maxHp, s.party[1].hp);
        byte[] header = s.recordStoreIO(2, null, 1);
        // Record 2 starts with the stage, x and y of the tile the party stood on: 22, 2, 8.
        assertEquals(22, header[0]);
        assertEquals(2, header[1]);
        assertEquals(8, header[2]);
    }

    /** The north door (6,0) leads to stage 1 (its one script in place of the old stage's), its door back to 22. */
    @Test
    public void t7_doorChangesPlace() throws Exception {
        to(6, 1);
        GameHarness.key(-1);
        GameHarness.waitFor(() -> m().stageId == 1 && m().mode == 0 && m().fadeFrames == -1, T);
        assertEquals(1, m().scriptBytes.length);
        // The arrival tile on stage 1 is (3,4); stepping down leads back to (6,1) on stage 22.
        assertEquals(3, x());
        assertEquals(4, y());
        go(DOWN, 0);
        GameHarness.key(-2);
        GameHarness.waitFor(() -> m().stageId == 22 && m().mode == 0 && m().fadeFrames == -1, T);
        assertNotNull(m().scriptBytes);
        idle();
        assertEquals(6, x());
        assertEquals(1, y());
    }

    /** The gate (11,11): "离开" plays the ending, which rises and returns to the main menu. */
    @Test
    public void t8_endingReturnsToMainMenu() throws Exception {
        // Walks from (6,1) to (6,11), then to (10,11), facing the gate at (11,11).
        go(DOWN, 10);
        go(RIGHT, 4);
        GameHarness.key(53);
        GameHarness.waitFor(() -> m().textLineIndex == 0, T);
        closeText();
        choose(0);
        GameHarness.waitFor(() -> s.state == 50, T);
        // Waits for the rising ending to run past tick 120, then gives the main menu up to 60 s to
        // appear.
        GameHarness.waitFor(() -> s.animTick > 120, T);
        GameHarness.waitFor(() -> s.gameState == 60, 60000);
        assertNull(s.mapScene);
    }

    /**
     * The old save (旧的回忆) loads the stone's place, gold, party and bag; steps on the grass fill
     * the gauge and start a battle that may be fled.
     */
    @Test
    public void t9_oldSaveThenGrassStartsBattle() {
        // Opens the old save by keys here, without MenuTest's helpers; the game is still the one
        // started in boot().
        GameHarness.waitFor(() -> s.gameState == 60, T);
        GameHarness.key(53);
        GameHarness.waitFor(() -> s.animationDone, T);
        while (s.category != 1) {
            GameHarness.key(-4);
        }
        GameHarness.key(53);
        GameHarness.waitFor(() -> s.gameState == 30 && s.state == -10 && m() != null, T);
        idle();
        assertEquals(22, m().stageId);
        // 208 is tile (2,8), where t6b saved.
        assertEquals(208, x() * 100 + y());
        assertEquals(470, s.gold);
        assertEquals(3, s.getItemCount(25));
        assertTrue(s.party[1].active);
        // From here the walk stays on row 9 between x 7 and 11.
        to(6, 9);
        go(RIGHT, 1);
        GameHarness.waitFor(() -> {
            if (s.state == -10 && m().stepCount == 100 && m().mode == 0) {
                // Each idle pass sends one key: right at x 7 and while facing right below 11, left
                // at 11 and while facing left. The party thus paces 7..11 until a battle replaces
                // state -10.
                GameHarness.key(x() < 11 && m().facing == RIGHT || x() == 7 ? -RIGHT : -LEFT);
            }
            return s.state != -10;
        }, 60000);
        assertEquals(1, s.canFlee);
        assertEquals(8, s.enemyTypes[0][0]);
        // Once state leaves -30, the game must be back in the world, gameState 30.
        GameHarness.waitFor(() -> s.state != -30, T);
        assertEquals(30, s.gameState);
    }
}
