/*
 * Drives menus, shop, save and load and purchase pages by injected keys and checks BattleScreen
 * fields. One game started in newGame() is shared; tests run in name order a to g, each ending on
 * the free map (onMap) for the next. Its own key() holds a press shorter than GameHarness.key so a
 * walk key gives one step; until, pressUntil, walk, ask and gameMenuRow build on it, each bounded
 * by T.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Issue 11: the character menu, the shop, the game menu with save and load, and the purchase
 * screens, driven by keys on stage 22 of a new game (shop keeper at (1,5), start at (2,3)).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuShopSaveTest {
    static final long T = 20000;
    static BattleScreen s;

    /** A new game from the main menu: 新的历程, 是, then the opening text closed. */
    @BeforeClass
    public static void newGame() throws Exception {
        s = GameHarness.start();
        // menuItems of length 7 is taken as the main menu being fully built before the first key.
        until(() -> s.gameState == 60 && s.menuItems != null && s.menuItems.length == 7);
        key(53);
        until(() -> s.animationDone);
        // Two rights and the left soft key pick the main menu entry; at gameState 20, right and
        // the left soft key answer the confirm panel.
        key(-4);
        key(-4);
        key(-6);
        until(() -> s.gameState == 20);
        key(-4);
        key(-6);
        until(() -> s.gameState == 30 && s.mapScene != null && s.mapScene.mode == 1); // the opening line
        pressUntil(53, MenuShopSaveTest::onMap);
    }

    @Test
    public void a_equipSwapsWithBagAndChangesStats() throws Exception {
        ItemMenu hero = s.allies[0];
        s.inventory[0][1] = 1; // a second weapon in the bag
        int old = hero.equipment[0];
        int attack = hero.attack;
        int oldCount = s.inventory[0][old];
        // The right soft key opens state 98; 5 goes to 19, 5 to 20, and 5 there swaps in the bag
        // item and returns to 19.
        key(-7);
        until(() -> s.state == 98);
        key(53);
        until(() -> s.state == 19);
        key(53);
        until(() -> s.state == 20);
        key(53);
        until(() -> s.state == 19);
        assertEquals(1, hero.equipment[0]);
        // levelTable column 0 is each weapon's attack: attack 20 with an old weapon of 5 and a new
        // one of 8 becomes 20 - 5 + 8 = 23.
        assertEquals(attack - s.levelTable[old][0] + s.levelTable[1][0], hero.attack);
        assertEquals(0, s.inventory[0][1]);
        assertEquals(oldCount + 1, s.inventory[0][old]);
        key(-7);
        until(() -> s.state == 98);
        key(-2);
        key(-2);
        key(53); // magic: the skills by page, view only
        until(() -> s.state == -80);
        key(-4);
        key(53);
        assertEquals(-80, s.state);
        key(-7);
        until(() -> s.state == 98);
        key(-7);
        until(MenuShopSaveTest::onMap);
    }

    @Test
    public void b_itemFromMenuHealsAndIsSpent() throws Exception {
        ItemMenu hero = s.allies[0];
        s.inventory[1][0] = 2; // two of item 25 (+50 HP)
        hero.hp = (short) (hero.maxHp - 60);
        key(-7);
        until(() -> s.state == 98);
        key(-2);
        key(53);
        until(() -> s.state == -25);
        key(53);
        until(() -> s.confirmChoice == 1);
        key(53);
        until(() -> hero.hp == hero.maxHp - 10);
        assertEquals(1, s.inventory[1][0]);
        hero.hp = hero.maxHp; // at full HP the item takes no effect and stays
        key(53);
        GameHarness.sleep(500);
        assertEquals(1, s.inventory[1][0]);
        hero.hp = (short) (hero.maxHp - 60); // the last one is used; the picker stays open on none
        key(53);
        until(() -> s.inventory[1][0] == 0);
        key(53);
        GameHarness.sleep(500);
        assertEquals(0, s.inventory[1][0]);
        assertEquals(hero.maxHp - 10, hero.hp);
        key(-7);
        key(-7);
        until(() -> s.state == 98);
        key(-7);
        until(MenuShopSaveTest::onMap);
    }

    @Test
    public void c_buyLowersGoldAddsItemRefusedWithoutGoldOrRoom() throws Exception {
        // Keeper menu row 1 gives the buy page, state 18; row 3 the sell page, 17.
        openShop(1);
        assertEquals(18, s.state);
        // Each shopItems row is an item id and its price; bag row 1 keeps item id at slot id - 25,
        // so item 25 is slot 0 and 42 is slot 17.
        assertEquals(25, s.shopItems[0][0]);
        int price = s.shopItems[0][1];
        s.gold = 1000;
        s.inventory[1][0] = 99; // row 0 holds item 25: its count is full
        key(53);
        // Each refusal only sets the caption and keeps menuPage 0; the toast is waited out so the
        // next 5 is not spent closing it.
        assertEquals("物品栏已满", s.captionText);
        assertEquals(0, s.menuPage);
        until(() -> s.messageTimer == 0);
        s.inventory[1][0] = 3;
        s.gold = price - 1;
        key(53);
        assertEquals("你的现金不足", s.captionText);
        assertEquals(0, s.menuPage);
        until(() -> s.messageTimer == 0);
        s.gold = 1000;
        key(53);
        until(() -> s.menuPage == 11);
        // menuPage 11 is the amount page; one right raises it to 2, so 5 takes 2*price and 3
        // becomes 5.
        key(-4);
        key(53);
        until(() -> s.menuPage == 0);
        assertEquals(1000 - 2 * price, s.gold);
        assertEquals(5, s.inventory[1][0]);
        leaveShop();
    }

    @Test
    public void d_sellAddsGoldRefusesQuestItem() throws Exception {
        s.inventory[1][0] = 3; // item 25, sells for itemPrices[25][1]
        s.inventory[1][42 - 25] = 1; // item 42, a quest item
        openShop(3);
        assertEquals(17, s.state);
        int gold = s.gold;
        key(53);
        until(() -> s.menuPage == 11);
        // 5 on the amount page as opened sells one for itemPrices[25][1], leaving 2.
        key(53);
        until(() -> s.menuPage == 0);
        assertEquals(gold + s.itemPrices[25][1], s.gold);
        assertEquals(2, s.inventory[1][0]);
        // listCursor counts bag row 1 slots, so 17 is item 42; the refusal leaves its count at 1.
        pressUntil(-2, () -> s.listCursor == 42 - 25);
        key(53);
        assertEquals("任务物品，无法卖出", s.captionText);
        assertEquals(0, s.menuPage);
        assertEquals(1, s.inventory[1][42 - 25]);
        leaveShop();
    }

    @Test
    public void e_gameMenuHelpSettingsReturnContinue() throws Exception {
        // Rows 3 and 4 each leave for gameState 60 and the right soft key comes back to the game
        // menu, state 99; row 2 closes it to the map.
        gameMenuRow(3);
        key(53);
        until(() -> s.gameState == 60);
        key(-7);
        until(() -> s.gameState == 30 && s.state == 99);
        gameMenuRow(4);
        key(53);
        until(() -> s.gameState == 60);
        key(-7);
        until(() -> s.gameState == 30 && s.state == 99);
        gameMenuRow(2);
        key(53);
        until(MenuShopSaveTest::onMap);
    }

    @Test
    public void f_saveAndLoadBringBackPlaceGoldPartyBag() throws Exception {
        gameMenuRow(6);
        // The press is split by hand so the key stays down until state 100 has been seen.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(53);
        GameHarness.waitFor(() -> s.state == 100, T); // "存储完毕" shows for one frame
        GameHarness.sleep(20);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(53);
        until(MenuShopSaveTest::onMap);
        MapScene m = s.mapScene;
        int[] place = {m.stageId, m.playerPx, m.playerPy};
        int gold = s.gold;
        short[] hero = stats(s.party[1]);
        // clone() keeps the snapshot apart from the live arrays changed below.
        byte[][] bag = {s.inventory[0].clone(), s.inventory[1].clone()};
        // Gold, a bag count and attack change and the party steps right, so the load must undo all
        // of it.
        s.gold += 777;
        s.inventory[1][3] += 5;
        s.party[1].attack += 9;
        walk(-4, 1);
        gameMenuRow(7);
        key(53);
        until(() -> s.confirmChoice == 1);
        key(-3);
        key(53);
        until(() -> s.mapScene != m && onMap());
        MapScene n = s.mapScene;
        assertArrayEquals(place, new int[] {n.stageId, n.playerPx, n.playerPy});
        assertEquals(gold, s.gold);
        assertArrayEquals(hero, stats(s.party[1]));
        assertArrayEquals(bag[0], s.inventory[0]);
        assertArrayEquals(bag[1], s.inventory[1]);
    }

    @Test
    public void g_everyPurchasePageFailsAndGrantsNothing() throws Exception {
        int gold = s.gold;
        byte bonus = s.bonusRate;
        byte cap = s.level;
        byte keeper = s.mapScene.sceneObjects[2][4];
        short[] hero = stats(s.party[1]);
        byte[][] bag = {s.inventory[0].clone(), s.inventory[1].clone()};
        // Row 1 opens gameState 888; i downs and the left soft key reach page 0, 2 or 4 as
        // gridSize, and the left then right soft keys back out to state 99.
        int[] pages = {0, 2, 4};
        for (int i = 0; i < 3; i++) {
            gameMenuRow(1);
            key(53);
            until(() -> s.gameState == 888 && s.gridSize == -1);
            for (int k = 0; k < i; k++) {
                key(-2);
            }
            key(-6);
            int page = pages[i];
            until(() -> s.gridSize == page);
            key(-6);
            until(() -> s.cursorStyle == 2);
            key(-7);
            until(() -> s.gameState == 30 && s.state == 99);
        }
        key(-7);
        until(MenuShopSaveTest::onMap);
        // the opened-maps page (script 0x2b) is the gate's second answer, at (11,11)
        MapScene m = s.mapScene;
        // Down to row 11 and right to column 10 from wherever the shop left the party, then right
        // again to face the gate at (11,11).
        walk(-2, 11 - m.playerPy / 16);
        walk(-4, 10 - m.playerPx / 16);
        key(-4);
        until(() -> m.facing == 4 && m.stepCount >= m.stepLimit);
        ask(1);
        until(() -> s.gameState == 888 && s.gridSize == 3);
        key(-6);
        until(() -> s.cursorStyle == 2);
        key(-7);
        until(MenuShopSaveTest::onMap);
        assertEquals(gold, s.gold);
        assertEquals(bonus, s.bonusRate);
        assertEquals(cap, s.level);
        assertEquals(keeper, s.mapScene.sceneObjects[2][4]);
        assertArrayEquals(hero, stats(s.party[1]));
        assertArrayEquals(bag[0], s.inventory[0]);
        assertArrayEquals(bag[1], s.inventory[1]);
    }

    static short[] stats(ItemMenu u) {
        return new short[] {u.level, u.hp, u.maxHp, u.mp, u.maxMp, u.attack, u.defense, u.speed,
            u.equipment[0], u.equipment[1], u.equipment[2], u.equipment[3], (short) (u.active ? 1 : 0)};
    }

    /** From the map: left soft key, then down to the row (5 is left to the caller). */
    static void gameMenuRow(int row) {
        if (s.state != 99) {
            key(-6);
            until(() -> s.state == 99);
        }
        pressUntil(s.cursorMenu.row < row ? -2 : -1, () -> s.cursorMenu.row == row);
    }

    /** Walks to (2,5) beside the shop keeper, faces him, talks, and picks the menu row. */
    static void openShop(int row) {
        MapScene m = s.mapScene;
        // Down to row 5, then left to column 2; a count of zero or less makes no step.
        walk(-2, 5 - m.playerPy / 16);
        walk(-3, m.playerPx / 16 - 2);
        key(-3); // faces the keeper at (1,5)
        until(() -> m.facing == 3 && m.stepCount >= m.stepLimit);
        ask(row);
        until(() -> s.state == 17 || s.state == 18);
    }

    /** Talks to the object faced, presses 5 through its line, and picks the menu row. */
    static void ask(int row) {
        MapScene m = s.mapScene;
        key(53);
        long end = System.currentTimeMillis() + T;
        // Until confirmChoice is 0, 5 is pressed whenever a line shows (mode 1); this loop ends
        // silently at T, leaving pressUntil below to fail after its own T.
        while (s.confirmChoice != 0 && System.currentTimeMillis() < end) {
            if (m.mode == 1) {
                key(53); // its line
            }
            GameHarness.sleep(50);
        }
        pressUntil(-2, () -> s.confirmChoice == row);
        key(53);
    }

    static void leaveShop() {
        until(() -> s.messageTimer == 0);
        key(-7);
        until(MenuShopSaveTest::onMap);
    }

    /** n single steps in direction dir (-1 up, -2 down, -3 left, -4 right), each waited out. */
    static void walk(int dir, int n) {
        MapScene m = s.mapScene;
        int[][] d = {{0, -16}, {0, 16}, {-16, 0}, {16, 0}};
        for (int i = 0; i < n; i++) {
            int x = m.playerPx + d[-dir - 1][0], y = m.playerPy + d[-dir - 1][1];
            // A press may only turn the party or be missed, so it is repeated until the step has
            // finished on the next tile.
            pressUntil(dir, () -> {
                until(() -> m.stepCount >= m.stepLimit);
                return m.playerPx == x && m.playerPy == y;
            });
        }
    }

    static boolean onMap() {
        return s.gameState == 30 && s.state == -10 && s.mapScene != null && s.mapScene.mode == 0;
    }

    /** A short press: one frame sees it, so a walk key gives one step. */
    static void key(int code) {
        // Held 40 ms against GameHarness.key's 100 ms, with 260 ms after release, so each call
        // still takes about 300 ms.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        GameHarness.sleep(40);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        GameHarness.sleep(260);
    }

    /** Presses the key until the condition holds; fails after T. */
    static void pressUntil(int code, BooleanSupplier c) {
        long end = System.currentTimeMillis() + T;
        while (!c.getAsBoolean()) {
            // The deadline is checked only after c fails, so a condition already true presses
            // nothing.
            assertTrue("timed out pressing " + code, System.currentTimeMillis() < end);
            key(code);
        }
    }

    static void until(BooleanSupplier c) {
        GameHarness.waitFor(c, T);
    }
}
