/*
 * Plays battles by keys against the live emulator and asserts on BattleScreen fields. One screen,
 * started in boot(), is shared as static state; tests run in name order, t2 to t5 inside the fight
 * t1 opens, t7 losing the scripted fight t6 opens, t8 on a new game. Helpers layer the waits: k,
 * walk, randomBattle, command and round.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

/**
 * Issue 10, battles, played by keys on the stage-22 map of a new game (the README's placeholder data):
 * random fights with 小鬼 (monster type 8) on the grass, the scripted fight with 恶灵 (type 2) at
 * (4,10), the old man's in the house (type 0). The tests run in name order and each goes on from
 * where the previous one left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    static final long T = 20000;
    static BattleScreen s;
    static ItemMenu hero;
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    static MapScene m() {
        return s.mapScene;
    }

    /** Presses a key once no toast is open (a key pressed over a toast only closes it). */
    static void k(int code) {
        GameHarness.waitFor(() -> s.messageTimer == 0, T);
        GameHarness.key(code);
    }

    static void newGame() {
        GameHarness.newGame(s, T);
        closeText();
        hero = s.party[1];
    }

    static void closeText() {
        // Loops until textLineIndex is -1, taken as no open text; each 5 moves the text on.
        while (m().textLineIndex != -1) {
            k(53);
        }
    }

    /** Steps (or only turns, if blocked) with arrow key code dir until the party stands at x,y. */
    static void walk(int dir, int x, int y) {
        // The first press is always made, so a call on the target tile turns the party toward dir,
        // or steps off it if the way is open.
        for (int i = 0; i < 30; i++) {
            GameHarness.waitFor(() -> m().stepCount == 100 && m().mode == 0 && s.messageTimer == 0, T);
            if (i > 0 && m().playerPx == x * 16 && m().playerPy == y * 16) {
                break;
            }
            GameHarness.key(dir);
        }
        // x*100+y puts both coordinates in the failure message, e.g. 409 for tile (4,9).
        assertEquals(x * 100 + y, m().playerPx / 16 * 100 + m().playerPy / 16);
    }

    /**
     * Walks to and fro on the grass until the gauge starts a battle (after the first fight the gauge
     * is set full first, to save the walk), then waits for the stripes.
     */
    static void randomBattle() {
        // A hero past level 1 means a fight has been won, so later calls skip the walk by filling
        // the gauge.
        if (hero.level > 1) {
            m().gauge = m().gaugeMax;
        }
        // Off row 9, down to it first and then right to column 8; tiles are 16 pixels, so row 9 is
        // playerPy 144.
        if (m().playerPy != 9 * 16) {
            walk(-2, m().playerPx / 16, 9);
            walk(-4, 8, 9);
        }
        // i%4 of 0 and 1 press right, 2 and 3 left, so the party paces on the grass while state
        // stays -10, for at most 80 presses.
        for (int i = 0; i < 80 && s.state == -10; i++) {
            GameHarness.waitFor(() -> m().stepCount == 100 && s.messageTimer == 0, T);
            GameHarness.key(i % 4 < 2 ? -4 : -3);
        }
        GameHarness.waitFor(() -> s.state == -30 && s.animTick > 8 || s.state == -70, T);
    }

    /** Moves the command cursor to col,row and picks it. */
    static void command(int col, int row) {
        GameHarness.waitFor(() -> s.state == -70 && s.animTick > 18, T);
        while (!s.battleMenu.isAt(col, row)) {
            k(s.battleMenu.col != col ? -4 : s.battleMenu.row < row ? -2 : -1);
        }
        k(53);
    }

    /** Waits until the round has been resolved and the next command round is open. */
    static void round() {
        // Leaving -83 and -70 first keeps the second wait from accepting the -70 of the round just
        // picked; the second also accepts state -15, a gameState other than 30 or no enemies, the
        // ends of a fight these tests reach.
        GameHarness.waitFor(() -> s.state != -83 && s.state != -70, T);
        GameHarness.waitFor(() -> s.state == -70 && s.animTick > 18 || s.state == -15 || s.gameState != 30 || s.enemies == null, T);
    }

    /** Picks answer k of the open question menu, once the text before it is closed. */
    static void answer(int k) {
        GameHarness.waitFor(() -> m().textLineIndex == 0, T);
        closeText();
        GameHarness.waitFor(() -> s.confirmChoice == 0 && m().mode == 11, T);
        for (int i = 0; i < k; i++) {
            k(-2);
        }
        k(53);
    }

    /** A new game, then the scholar (4,2) answered right, which sets the story flag for 招. */
    @BeforeClass
    public static void boot() {
        s = GameHarness.start();
        newGame();
        // Right to (5,3), up to (5,2), left to face the scholar at (4,2), 5 to talk; answer 1 is
        // the right one.
        walk(-4, 5, 3);
        walk(-1, 5, 2);
        k(-3);
        k(53);
        answer(1);
        GameHarness.waitFor(() -> m().textLineIndex == 0, T);
        closeText();
    }

    /** Grass steps fill the gauge; the stripes close, the thread loads the fight, the commands open. */
    @Test
    public void t1_randomBattleReachesCommandRound() throws Exception {
        randomBattle();
        GameHarness.waitFor(() -> s.state == -70 && s.animTick > 18, T);
        // 1 here, against -1 in the scripted fight of t6.
        assertEquals(1, s.canFlee);
        assertTrue(s.enemies.length >= 1 && s.enemies.length <= 3);
        for (ItemMenu e : s.enemies) {
            // Each foe matches the first encounter row of stage 22: its name is cardData at
            // row[0]/2, its hp row[4].
            short[] row = s.expTable[s.encounterTable[22][0]];
            assertEquals(s.cardData[row[0] / 2][0], e.name);
            assertEquals(row[4], e.hp);
        }
        assertEquals(hero, s.currentMember);
    }

    /** 攻: 5 opens the target choice, down moves it; the hit takes max(atk-def,1) within 95..105% (x2 on a critical). */
    @Test
    public void t2_attackLowersTargetHpByDamageRule() throws Exception {
        command(0, 0);
        assertEquals(-83, s.state);
        ItemMenu e = s.enemies[s.enemies.length - 1];
        k(-2);
        k(-2);
        assertEquals(e.unitIndex, hero.target);
        // enough hp that the hit cannot knock it out (hp stops at 1); given back after the round
        short hp = e.maxHp;
        e.hp = e.maxHp = 500;
        int before = e.hp;
        // For attack 20 and defense 12 the base is 8: a hit loses 760/100=7 to 840/100=8, a
        // critical 14 to 16; defense at or above attack still gives 1.
        int base = Math.max(hero.attack - e.defense, 1);
        k(53);
        GameHarness.waitFor(() -> s.state == -87, T);
        GameHarness.waitFor(() -> s.state == 2, T);
        round();
        int lost = before - e.hp;
        boolean missed = lost == 0;
        boolean hit = lost >= base * 95 / 100 && lost <= base * 105 / 100;
        boolean critical = lost >= 2 * (base * 95 / 100) && lost <= 2 * (base * 105 / 100);
        assertTrue("lost " + lost + " of base " + base, missed || hit || critical);
        // Both fields get the original maxHp back, so the foe is whole again for the rounds that
        // follow.
        e.hp = e.maxHp = hp;
    }

    /** 心 with too little MP: "心法不够" and the menu stays; with MP the target choice opens; -7 steps back. */
    @Test
    public void t3_skillRefusedWhenMpShort() throws Exception {
        hero.mp = 0;
        command(2, 0);
        assertEquals(-80, s.state);
        k(53);
        assertEquals("心法不够", s.captionText);
        assertEquals(-80, s.state);
        // With full mp the same 5 opens target choice -83; the right soft key backs out to -70.
        hero.mp = hero.maxMp;
        k(53);
        assertEquals(-83, s.state);
        k(-7);
        assertEquals(-70, s.state);
    }

    /** 物: a potion (item 25) heals 50 and one is spent; item 43 opens the card book, which pages and returns. */
    @Test
    public void t4_itemHealsAndIsSpent() throws Exception {
        s.addItemCount(25, 2);
        s.addItemCount(43, 1);
        hero.hp = 30;
        command(0, 1);
        assertEquals(-25, s.state);
        k(53);
        assertEquals(1, s.getItemCount(25));
        assertEquals(hero.unitIndex, hero.target);
        k(53);
        GameHarness.waitFor(() -> s.state == 2, T);
        // hpDelta is read once state 2 is reached; -50 there is the heal of 50.
        int healed = -hero.hpDelta;
        round();
        assertEquals(50, healed);
        // The hero may be hit in the same round, so only more than 70 is asserted, 10 short of 80.
        assertTrue(hero.hp > 30 + 50 - 10);
        assertEquals(1, s.getItemCount(25));
        // the card book
        command(0, 1);
        while (s.toItemIndex(1, s.listCursor) != 43) {
            k(-2);
        }
        k(53);
        assertEquals(-16, s.state);
        // Left gives category 12 and two rights give 1, so the pages wrap around; the right soft
        // key returns to -70.
        k(-3);
        assertEquals(12, s.category);
        k(-4);
        k(-4);
        assertEquals(1, s.category);
        k(-7);
        assertEquals(-70, s.state);
    }

    /** 招 (story flag, full MP) hits every foe; the win pays gold and exp, levels up and teaches a skill. */
    @Test
    public void t5_wonBattleRaisesGoldAndExpAndLevelsUp() throws Exception {
        hero.mp = hero.maxMp;
        // the right soft key steps back to the (only) member, whose commands are looked at again
        k(-7);
        assertTrue(s.enabledOptions[1][1]);
        int gold = s.gold, exp = 0;
        for (ItemMenu e : s.enemies) {
            // Expected rewards: gold gains maxHp/10 per foe, exp gains exp times bonusRate; two
            // foes of maxHp 45 give 4+4=8 gold.
            gold += e.maxHp / 10;
            exp += e.exp * s.bonusRate;
        }
        int maxHp = hero.maxHp, maxMp = hero.maxMp;
        // the level rule: level 1 costs 100, level n (n+1)*150-50, up to the cap
        int lv = hero.level, pts = hero.exp + exp;
        // Steps the cost rule up to the cap s.level: 250 exp at level 1 pays 100 for level 2,
        // leaving 150, short of the (2+1)*150-50=400 that level 2 needs.
        for (int c; lv < s.level && pts >= (c = lv == 1 ? 100 : (lv + 1) * 150 - 50); lv++) {
            pts -= c;
        }
        assertTrue(lv > hero.level);
        command(1, 1);
        GameHarness.waitFor(() -> s.state == -15 && s.animTick > 1, T);
        assertEquals(gold, s.gold);
        assertEquals(lv, hero.level);
        assertEquals(pts, hero.exp);
        // lv - 1 is the gain from level 1, where the hero still is in this first fight; each level
        // adds 30 maxHp and 10 maxMp.
        assertEquals(maxHp + 30 * (lv - 1), hero.maxHp);
        assertEquals(maxMp + 10 * (lv - 1), hero.maxMp);
        assertEquals("宁彩臣升为2级", s.menuItems[1]);
        // the learning rule {skill 0 at 50 or more -> skill 1}
        assertEquals(50, hero.skillLevels[s.skillUnlocks[0][1]]);
        assertEquals("宁彩臣学会 " + s.skillNames[s.skillUnlocks[0][1]][0], s.menuItems[lv]);
        k(53);
        GameHarness.waitFor(() -> s.state == -10, T);
        // at the level cap the next win gives exp but no level
        s.level = hero.level;
        randomBattle();
        int points = hero.exp;
        command(1, 1);
        GameHarness.waitFor(() -> s.state == -15 && s.animTick > 1, T);
        assertEquals(s.level, hero.level);
        assertTrue(hero.exp > points);
        assertEquals("宁彩臣等级已达到上限", s.menuItems[0]);
        k(53);
        GameHarness.waitFor(() -> s.state == -10, T);
    }

    /** 逃 leaves a random fight for the map; in the scripted fight it says "无法逃跑". */
    @Test
    public void t6_fleeWhereAllowedRefusedWhereNot() throws Exception {
        randomBattle();
        command(2, 1);
        GameHarness.waitFor(() -> s.state == -10, T);
        assertEquals(null, s.enemies);
        // the scripted fight with 恶灵 at (4,10)
        walk(-3, 4, 9);
        walk(-2, 4, 9);
        k(53);
        answer(0);
        GameHarness.waitFor(() -> s.state == -70 && s.animTick > 18, T);
        assertEquals(-1, s.canFlee);
        command(2, 1);
        assertEquals("无法逃跑", s.captionText);
        assertEquals(-70, s.state);
    }

    /** Lost: the revive page answers unpaid; its right soft key gives game over (51), then the main menu. */
    @Test
    public void t7_lostBattleReachesGameOverWithoutReward() throws Exception {
        int gold = s.gold, points = hero.exp, level = hero.level;
        // 恶灵 is faster and hits far harder than the party's hp (it may miss a round)
        for (int i = 0; i < 5 && s.gameState == 30; i++) {
            command(0, 0);
            k(53);
            round();
        }
        GameHarness.waitFor(() -> s.gameState == 888, T);
        // On the 888 page the left soft key leads to cursorStyle 2, where the right soft key gives
        // state 51.
        k(-6);
        GameHarness.waitFor(() -> s.cursorStyle == 2, T);
        k(-7);
        assertEquals(51, s.state);
        GameHarness.waitFor(() -> s.animTick > 22, T);
        assertEquals(gold, s.gold);
        assertEquals(points, hero.exp);
        assertEquals(level, hero.level);
        k(53);
        assertEquals(60, s.gameState);
    }

    /** The old man's sparring fight in the house (monster type 0) is lost: the map, the party healed, no revive page. */
    @Test
    public void t8_tutorialFightLostReturnsToMapHealed() {
        newGame();
        // Right to (6,3), up to (6,1), one more up through to stage 1, waited until mode 0 with
        // fadeFrames at -1.
        walk(-4, 6, 3);
        walk(-1, 6, 1);
        GameHarness.key(-1);
        GameHarness.waitFor(() -> m().stageId == 1 && m().mode == 0 && m().fadeFrames == -1, T);
        walk(-1, 3, 3);
        k(53);
        answer(0);
        GameHarness.waitFor(() -> s.state == -70 && s.animTick > 18, T);
        assertEquals(0, s.enemyTypes[0][0]);
        // Attacks until enemies is null, whatever each round's outcome.
        while (s.enemies != null) {
            command(0, 0);
            k(53);
            round();
        }
        GameHarness.waitFor(() -> s.state == -10 && m().mode == 0, T);
        assertEquals(30, s.gameState);
        assertEquals(1, m().stageId);
        assertEquals(hero.maxHp, hero.hp);
    }
}
