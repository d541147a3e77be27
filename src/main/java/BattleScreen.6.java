import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen extends BaseCanvas implements GameListener, Runnable {

    byte state = 1;
    short animTick;
    int baseX;
    int cursorX;
    StringBuffer messageBuffer;
    MapScene gameData2;
    byte actionMode = 0;
    byte mapLoaded;
    int gold;
    public Fighter[] party = new Fighter[3];
    public Fighter[] units;
    public Fighter[] allies;
    public Fighter[] bagItems;
    public Fighter activeUnit;
    Fighter currentCell;
    Fighter equippedArmor;
    byte[][] enemyTypes;
    byte phase = 0;
    Image bgImage;
    Image[] rankImages;
    Image[] bgImages;
    Image[] uiImages;
    Image[] digitImages;
    Image[] images;
    Image frameImage;
    String[] menuItems;
    String[][] dialogLines;
    short[][] enemyStats;
    short[][] levelTable;
    byte[][] inventory;
    Cursor battleMenu = new Cursor(3, 2, true, true);
    boolean battleOver = false;
    boolean[][] enabledOptions;
    int[][] barColors = {{14498863, 12397601}, {3133405, 1741226}};
    int cameraX = 0;
    int cameraY = 0;
    short[][] objectTable;
    byte currentMusic;
    String[] bannerTexts;
    String[][] skillNames;
    String[] classNames;
    int actionCount = 0;
    Image[][] bigHeadImages = new Image[3][3];

    /**
     * Numbers rise 2 px per offset step. The active unit's numbers shift 30 px per team value. MP
     * is only shown when restored (negative mpDelta), 16 px above the HP number.
     */
    private void drawDamageNumbers(int offset) {
        for (int unit = 0; unit < this.units.length; unit++) {
            StringBuffer buffer = new StringBuffer();
            // A zero hpDelta leaves the buffer empty, so the drawString below draws nothing.
            if (this.units[unit].hpDelta > 0) {
                buffer.append("-");
                buffer.append(abs(this.units[unit].hpDelta));
                super.gfx.setColor(16711680);
            } else if (this.units[unit].hpDelta < 0) {
                buffer.append("+");
                buffer.append(abs(this.units[unit].hpDelta));
                super.gfx.setColor(3407616);
            }

            if (this.activeUnit.index == unit) {
                this.gfx
                        .drawString(
                                buffer.toString(),
                                this.units[unit].posX
                                        - 30 * this.activeUnit.team,
                                this.units[unit].posY
                                        - this.units[unit].height - offset * 2,
                                1 | 32);
            } else {
                this.gfx
                        .drawString(
                                buffer.toString(),
                                this.units[unit].posX,
                                this.units[unit].posY
                                        - this.units[unit].height - offset * 2,
                                1 | 32);
            }

            if (this.units[unit].mpDelta < 0) {
                super.gfx.setColor(255);
                if (this.activeUnit.index == unit) {
                    this.gfx
                            .drawString(
                                    "+" + -this.units[unit].mpDelta,
                                    this.units[unit].posX
                                            - 30
                                            * this.activeUnit.team,
                                    this.units[unit].posY
                                            - this.units[unit].height
                                            - 16 - offset * 2,
                                    1 | 32);
                } else {
                    this.gfx
                            .drawString(
                                    "+" + -this.units[unit].mpDelta,
                                    this.units[unit].posX,
                                    this.units[unit].posY
                                            - this.units[unit].height
                                            - 16 - offset * 2,
                                    1 | 32);
                }
            }
        }
    }

    private byte findFirstAliveIndex() {
        for (byte i = 0; i < this.bagItems.length; i++) {
            // Status 3 counts as down. If every entry is down, index 0 is returned anyway.
            if (this.bagItems[i].status != 3) {
                return this.bagItems[i].index;
            }
        }
        return 0;
    }

    /**
     * Draws right-aligned digits 5 px apart, with the last digit ending at x. For 123 at x = 100,
     * the digits go at 90, 95 and 100. The number must be non-negative, because a '-' sign makes
     * Integer.parseInt throw.
     */
    private void drawNumber(int number, int x, int y) {
        String s = String.valueOf(number);
        int pad = 0;
        int pos = s.length() - 1;
        int idx = 0;
        while (pos >= 0) {
            int digit = Integer.parseInt(String.valueOf(s.charAt(idx)));
            this.gfx.drawImage(this.digitImages[digit], x - pos * 5, y,
                    8 | 16);
            pos--;
            idx++;
        }
    }

    void loadMonsterImages() {
        for (int i = 0; i < this.bagItems.length; i++) {
            if (this.bagItems[i].spriteId != -1) {
                this.bagItems[i].sprites[0] = loadMonsterImage(this.bagItems[i].spriteId);
                this.bagItems[i].sprites[1] = loadMonsterImage(this.bagItems[i].spriteId + 1);
                this.bagItems[i].height = (byte) (this.bagItems[i].sprites[0].getHeight() / 2);
            }
        }
    }

    Image loadMonImage(int monId) {
        return this.loadImageByName("/pic/mon/" + monId + ".png");
    }

    private void reloadBattleAssets() {
        this.bgImage = null;
        this.loadMonsterImages();
        this.loadBackground();
        this.loadBattleImages(1);
        this.loadBigHeadImages();
    }

    void loadBigHeadImages() {
        if (this.bigHeadImages == null) {
            this.bigHeadImages = new Image[3][3];
        }

        for (int half = 0; half < this.bigHeadImages.length; half++) {
            for (int i = 0; i < this.bigHeadImages[half].length; i++) {
                // String concatenation, not addition: i = 2, half = 0 loads "/pic/bighead/20.png".
                this.bigHeadImages[half][i] = this.loadImageByName("/pic/bighead/"
                        + i + half + ".png");
            }
        }
    }

    public void restartBattle() {
        // References are dropped and the map state is stored before System.gc(), so the collection
        // runs before the battle assets reload.
        this.uiImages[0] = null;
        this.gameData2.storeEncodedState();
        this.gameData2.releaseLayers();
        System.gc();

        this.buildUnitOrder();
        this.reloadBattleAssets();
    }

    private void loadBackground() {
        byte[][] choices = {{1, 2, 3, 4, 5}, {1}, {1}, {1}, {2, 3}, {1},
                {1}, {2, 3}, {2, 3}, {4}, {2, 3, 4}, {4}, {2, 3},
                {2, 3, 5}, {3, 5}, {2, 5}, {2, 3}, {4}, {2, 3, 5}, {1}, {1},
                {1}, {1}};
        // Each row lists the background ids allowed on one map. mapIndex must be below 23, and one
        // id is picked at random.
        byte bgId = choices[this.gameData2.mapIndex][randomInt(choices[this.gameData2.mapIndex].length)];

        this.bgImages = new Image[4];
        this.bgImages[0] = this.loadImageByName("/pic/bg/" + bgId + ".png");
        // The second layer repeats the id, so id 3 loads "33.png".
        this.bgImages[1] = this.loadImageByName("/pic/bg/" + bgId + bgId + ".png");

        byte[][] spare = (byte[][]) null;
    }

    private Image loadMonsterImage(int monsterId) {
        return this.loadImageByName("/pic/monster/" + monsterId + ".png");
    }

    private void loadLevelTable() {
        this.rankImages = null;
        this.rankImages = this.loadImages(
                11,
                new short[]{0, 153, 424, 690, 948, 1305, 1607, 1834, 2002,
                        2312, 2619, 2781, 2942, 3367, 3674, 4000, 4281, 4545,
                        4746, 4952, 5162, 5393, 5587, 6066, 6506, 6937, 7298,
                        7740, 8109, 8380, 8750, 9092, 9470, 9767, 9934, 10131,
                        10358, 10883, 11344, 11864, 12317, 12673, 13003, 14063,
                        15131});
    }

    private void loadStatTable() {
        this.images = null;
        this.images = this.loadImages(
                13,
                new short[]{0, 230, 469, 758, 991, 1225, 1495, 1747, 2057,
                        2336, 2633, 2956, 3258, 3581, 3996, 4289, 4557, 5068,
                        5360, 5651, 5972, 6297, 6588, 6876, 7200, 7672, 7949,
                        8229, 8514, 8794, 9047, 9308, 9579, 9866, 10171, 10429,
                        10723, 11037, 11365, 11677, 12002, 12318, 12639, 12905,
                        13191, 13466, 13722, 13992, 14277});
    }

    void loadInterfaceImages() {
        this.uiImages = new Image[17];
        for (int i = 1; i < 12; i++) {
            this.uiImages[i] = this.loadImageByName("/pic/interface1/" + i
                    + ".png");
        }
        this.frameImage = this.loadImageByName("/pic/interface1/16.png");
    }

    void loadDigitImages() {
        this.digitImages = new Image[19];
        this.digitImages = this.loadImages(
                12,
                new short[]{0, 153, 300, 456, 609, 761, 917, 1071, 1224,
                        1377, 1533, 1656, 1832, 2038, 2226, 2428, 2641, 2896,
                        3073, 3254});
    }

    void drawBar(int x, int y, int val, int max, int colorIndex, int width) {
        // Fill length is val * width / max, so hp 30 of 120 on a 40 px bar fills 10 px. max must
        // not be 0.
        int filled = val * width / max;
        super.gfx.setColor(5650199);
        // The backing rectangle is 3 px wider and one row larger on each side than the two fill
        // lines. drawThinBar uses a 2 px high backing instead.
        super.gfx.fillRect(x - 1, y - 1, width + 3, 4);
        super.gfx.setColor(this.barColors[colorIndex][0]);
        super.gfx.drawLine(x, y, x + filled, y);
        super.gfx.setColor(this.barColors[colorIndex][1]);
        super.gfx.drawLine(x, y + 1, x + filled, y + 1);
    }

    void drawThinBar(int x, int y, int val, int max, int colorIndex, int width) {
        int filled = val * width / max;
        super.gfx.setColor(5650199);
        super.gfx.fillRect(x - 1, y, width + 3, 2);
        super.gfx.setColor(this.barColors[colorIndex][0]);
        super.gfx.drawLine(x, y, x + filled, y);
        super.gfx.setColor(this.barColors[colorIndex][1]);
        super.gfx.drawLine(x, y + 1, x + filled, y + 1);
    }

    private void drawOptionMenu(int row, int col) {
        this.drawDoublePanel(104, 40, 110, 80);
        super.gfx.setColor(3745824);
        this.gfx.drawString(this.currentCell.title, 104, 48, 1 | 16);

        int itemX = 80;
        this.cursorX = 70;

        for (byte r = 0; r < 3; r++) {
            for (byte c = 0; c < 2; c++) {
                // enabledOptions is indexed [column][row], while menuItems is row-major with 3 per
                // column: r + c * 3.
                if (!this.enabledOptions[c][r]) {
                    super.gfx.setColor(6513507);
                } else {
                    super.gfx.setColor(0);
                }
                this.drawCenteredLabel(this.menuItems[r + c * 3], itemX + r * 21, this.cursorX + 2 + c * 22, 1,
                        col == c && row == r);
            }
        }
        // The same image is drawn twice, first clipped to the left half and left-anchored, then
        // clipped to the right half and right-anchored at 150, so each half shows on its own side.
        super.gfx.setClip(0, 0, 104, 208);
        super.gfx.drawImage(this.uiImages[6], 58, 65, 20);
        super.gfx.setClip(104, 0, 104, 208);
        this.gfx.drawImage(this.uiImages[6], 150, 65, 8 | 16);

        this.resetClip();
    }

    private void drawCharPanel(int charIndex, int offsetY, boolean isActive) {
        byte[] offsets = {55, 58, 55};

        int panelX = offsetY + 3 + 20;
        int panelY = 166;
        this.gfx.drawImage(this.bigHeadImages[charIndex][0], offsetY + 20, 208, 4 | 32);
        super.gfx.drawImage(this.bigHeadImages[charIndex][1], panelX + 2, panelY + 2, 20);

        if (isActive) {
            super.gfx.drawImage(this.bigHeadImages[charIndex][2], panelX, panelY, 20);
        }

        int labelX = panelX + offsets[charIndex];
        int valueX = labelX + 24;
        int barX = labelX - 18;

        int hpY = 173;
        int mpY = 187;
        // Panels other than member 1 sit 2 px lower for their HP and MP rows.
        if (charIndex != 1) {
            hpY += 2;
            mpY += 2;
        }

        this.drawNumber(this.party[charIndex].hp, labelX - 2, hpY);
        this.drawNumber(this.party[charIndex].maxHp, valueX, hpY);
        this.drawNumber(this.party[charIndex].mp, labelX - 2, mpY);
        this.drawNumber(this.party[charIndex].maxMp, valueX, mpY);

        this.drawBar(barX, hpY + 9, this.party[charIndex].hp, this.party[charIndex].maxHp, 0, 40);
        this.drawBar(barX, mpY + 9, this.party[charIndex].mp, this.party[charIndex].maxMp, 1, 40);
    }

    private int getPartyMonsterId(int monsterIndex, int offset) {
        // Adding allies.length keeps the modulo non-negative when offset is -1. For example,
        // startIndex 0 with 3 allies gives (0 - 1 + 3) % 3 = 2.
        int index = (this.party[monsterIndex].startIndex + offset + this.allies.length) % this.allies.length;
        return this.allies[index].spriteId;
    }

    private void drawActionQueue() {
        this.resetShake();
        if (this.allies.length == 1) {
            super.gfx.setColor(11040832);
            super.gfx.fillRect(0, 165, 208, 43);
            super.gfx.setColor(14203040);
            super.gfx.drawRect(1, 166, 206, 41);
            super.gfx.drawRect(62, 166, 92, 41);

            // The single-member panel blinks every 2 ticks during state -70 and stays highlighted
            // from tick 14 on.
            if (this.state == -70 && this.animTick >= 0
                    && this.animTick % 4 < 2
                    || this.animTick >= 14) {
                drawCharPanel(1, 43, true);
            } else {
                drawCharPanel(1, 43, false);
            }
        } else {
            // In the first 10 ticks the strip slides 9 px per tick toward the new member, up to 81
            // px. Differences of ±2 wrap around the ring, so their step sign is flipped compared
            // to ±1. After that, cameraY snaps to the new member.
            if (this.animTick < 10) {
                if (this.equippedArmor == null) {
                    this.equippedArmor = this.party[1];
                }
                int diff = this.equippedArmor.spriteId - this.cameraY;

                int step = 0;
                switch (diff) {
                    case -2:
                        step = -1;
                        break;
                    case -1:
                        step = 1;
                        break;
                    case 1:
                        step = -1;
                        break;
                    case 2:
                        step = 1;
                }
                this.cameraX = step * this.animTick * 9;
            } else {
                this.cameraX = 0;
                this.cameraY = this.equippedArmor.spriteId;
            }
            byte[] offsets = {85, 91, 85};
            int member = this.getPartyMonsterId(this.cameraY, -1);
            int y = -offsets[member] + this.cameraX;
            // Panels are laid out left to right using each member's width from offsets until the
            // strip passes the 208 px screen edge.
            do {
                if (this.state == -70 && member == this.equippedArmor.spriteId && (this.animTick >= 10 && this.animTick % 2 < 1 || this.animTick >= 14)) {
                    drawCharPanel(member, y, true);
                } else {
                    drawCharPanel(member, y, false);
                }

                y += offsets[member];
                member = this.getPartyMonsterId(member, 1);
            } while (y < 208);
        }
    }

    void selectAction(int i) {
        this.actionMode = (byte) i;
        this.state = -80;
        this.currentCell.selectFirst();
    }

    void resolveTargetChoice() {
        this.state = -83;
        // Unit type 0 aims at the first bagItems entry that is not down, and type 1 aims at the
        // acting cell itself. Negative types store the type as the target.
        switch (this.getUnitType(this.currentCell.command)) {
            case -2:
                this.currentCell.target = -2;
                break;
            case -1:
                this.currentCell.target = -1;
                break;
            case 0:
                this.currentCell.target = this.findFirstAliveIndex();
                break;
            case 1:
                this.currentCell.target = this.currentCell.index;
        }
    }

    public void drawSkillMenu() {
        this.drawDoublePanel(104, 12, 150, 150);
        this.gfx.drawImage(this.uiImages[6], 104, 42, 16 | 1);
        this.gfx.drawImage(this.uiImages[6], 104, 133, 16 | 1);

        int spacing = 22;

        for (byte col = 0; col < 6; col++) {
            this.drawRoundBox(40 + col * spacing, 22, 17, col == this.currentCell.category);
            this.setTextColor(col == this.currentCell.category);
            this.gfx.drawString(this.classNames[col], 41 + col * spacing, 22, 20);
        }

        short y = 48;
        // Shows at most 4 skills starting at start. Costs the cell cannot pay are drawn with the
        // other text color.
        byte last = (byte) minValue(this.currentCell.skills[this.currentCell.category].length,
                this.currentCell.start + 4);
        this.baseX = 35;

        for (byte row = this.currentCell.start; row < last; row++) {
            int cost = this.getUnitDamage(this.currentCell.skills[this.currentCell.category][row],
                    this.currentCell.level);
            this.setTextColor(this.currentCell.mp >= cost);
            this.drawLabel(this.skillNames[this.currentCell.skills[this.currentCell.category][row]][0],
                    this.baseX + 6, y + 1, 5,
                    row == this.currentCell.cursor);
            this.gfx.drawString(String.valueOf(cost), this.baseX + 80, y + 1, 20);
            y += 22;
        }

        this.drawProgressBar(152, 50, 3, 80, this.currentCell.cursor,
                this.currentCell.skills[this.currentCell.category].length - 1);

        // 显示技能熟练度
        this.messageBuffer = new StringBuffer();
        this.messageBuffer
                .append(this.skillNames[this.currentCell.currentItem()][1]);
        this.messageBuffer.append(" 熟练").append(
                this.currentCell.levels[this.currentCell.currentItem()]);
        this.gfx.drawString(this.messageBuffer.toString(), 104, 155,
                1 | 32);
    }

    void clearBattleState() {
        for (int i = 0; i < this.allies.length; i++) {
            this.allies[i].reset();
            // A held item goes back into the inventory before heldItem is cleared. Reversing the
            // order would lose it.
            if (this.allies[i].heldItem != -1) {
                this.addItemCount(this.allies[i].heldItem, 1);
            }
            this.allies[i].
                    heldItem = -1;
            this.allies[i].
                    clearSelection();
        }

        this.battleOver = false;
        this.objectTable = (short[][]) null;
        this.bagItems = null;
        this.activeUnit = null;
        this.equippedArmor = null;
        this.currentCell = null;
        this.units = null;
        this.bgImages = null;
        this.bigHeadImages = (Image[][]) null;
        this.unloadBattleImages();
        this.updateParty();
    }

    public void loadTables() {
        this.loadGameData2();
        this.loadFormation();
        if (this.rankImages == null) {
            this.loadLevelTable();
        }
    }

    void updateCharacters() {
        for (int i = 0; i < this.party.length; i++) {
            this.party[i].rewind();
        }
    }

    short getSkillCost(int itemIdx) {
        return this.enemyStats[itemIdx][1];
    }

    byte addReward(int itemIdx, int count) {
        // Item 47 is paid out as money at 100 per unit, so a count of 3 adds 300. It never touches
        // the inventory.
        if (itemIdx == 47) {
            this.gold += count * 100;
            this.showMessage("获得铜钱 " + count * 100 + "文", 0);
            return 1;
        }

        byte result = this.addItemCount(itemIdx, count);
        if (result == 1) {
            if (count == 1) {
                this.showMessage("获得" + this.getItemName(itemIdx), 0);
            } else if (count > 1) {
                this.showMessage("获得" + this.getItemName(itemIdx) + count
                        + "个", 0);
            }
        }
        return result;
    }

    String getItemName(int idx) {
        if (idx < 0) {
            return "";
        } else {
            return this.dialogLines[idx][0];
        }
    }

    int getItemCount(int idx) {
        return idx < 25 ? this.inventory[0][idx] : this.inventory[1][idx - 25];
    }

    /**
     * Inverse of the split used by getItemCount: type 0 keeps the index, and any other type is
     * offset by 25.
     */
    int toItemIndex(int type, int idx) {
        return type == 0 ? idx : 25 + idx;
    }

    int getStatValue(int row, int col) {
        return row < 0 ? 0 : this.levelTable[row][col];
    }

    /**
     * Levels 0–24 fall into groups 0–3. Negative levels and levels above 24 both return 10.
     */
    int getLevelGroup(int level) {
        if (level >= 0 && level <= 6) {
            return 0;
        } else if (level >= 7 && level <= 12) {
            return 1;
        } else if (level >= 13 && level <= 17) {
            return 2;
        } else if (level >= 18 && level <= 24) {
            return 3;
        } else {
            return 10;
        }
    }

    /**
     * Item indices below 25 live in inventory[0]. The rest live in inventory[1] at idx - 25, so 30
     * maps to inventory[1][5].
     */
    byte addItemCount(int idx, int count) {
        int row = 0;
        int col = 0;
        if (idx < 25) {
            row = 0;
            col = idx;
        } else {
            row = 1;
            col = idx - 25;
        }
        this.inventory[row][col] += count;
        // The count is capped at 99 after adding, so any excess is lost. The -1 result tells
        // addReward to skip its "obtained" message.
        if (this.inventory[row][col] > 99) {
            this.inventory[row][col] = 99;
            this.showMessage("道具已满", 0);
            return -1;
        } else {
            return 1;
        }
    }

    boolean applyItemEffect(int itemIdx, Fighter unit) {
        boolean flag = true;
        switch (itemIdx) {
            case 25:
                flag = this.applyPhysicalEffect(50, 0, unit);
                break;
            case 26:
                flag = this.applyPhysicalEffect(250, 0, unit);
                break;
            case 27:
                flag = this.applyPhysicalEffect(500, 0, unit);
                break;
            case 28:
                flag = this.applyPhysicalEffect(20, 2, unit);
                break;
            case 29:
                flag = this.applyPhysicalEffect(100, 1, unit);
                break;
            case 30:

                // Both effects are evaluated into variables before the ||, so MP is restored even
                // when HP is also restored. The item counts as used if either one applied.
                boolean phys =

                        this.applyPhysicalEffect(250, 0, unit);
                boolean mag =

                        this.applyMagicEffect(100, 0, unit);
                flag = phys || mag;
                break;
            case 31:
                flag = this.applyMagicEffect(200, 0, unit);
                break;
            case 32:
                flag = this.applyMagicEffect(500, 0, unit);
                break;
            case 33:
                flag = this.applyMagicEffect(20, 2, unit);
                break;
            case 34:
                flag = this.applyMagicEffect(100, 1, unit);
                break;
            case 35:
                // Item 35 clears the status only when flags[0] is 4. Item 36 clears it
                // unconditionally.
                if (unit.flags[0] == 4) {
                    unit.flags[1] = 0;
                    unit.flags[0] = 0;
                }
                break;
            case 36:
                unit.flags[0] = 0;
                unit.flags[1] = 0;
                break;
            case 37:
                this.setEffectFlags(4, 4, unit);
                break;
            case 38:
                this.setEffectFlags(2, 4, unit);
                break;
            case 39:
                this.setEffectFlags(0, 4, unit);
                break;
            case 40:
                this.setEffectFlags(1, 4, unit);
                break;
            case 41:
                this.setEffectFlags(3,

                        4, unit);
                break;
            // Items without a battle effect return false without resetting animTick.
            default:
                this.showMessage("任务用品", 0);

                return false;
        }

        // animTick restarts for the heal animation except in action mode 1.
        if (this.actionMode != 1) {
            this.animTick = 0;
        }
        return flag;
    }

    /**
     * Mirrors applyPhysicalEffect for MP. The restore is recorded as a negative mpDelta, and mp is
     * clamped to maxMp.
     */
    private boolean applyMagicEffect(int value, int mode, Fighter unit) {
        if ((mode == 0 || mode == 1) && unit.mp >= unit.maxMp) {
            return false;
        } else {

            if (mode == 0) {
                unit.mpDelta = (short) (-value);
            } else if (mode == 1) {
                unit.mpDelta = (short) (-(unit.maxMp * value / 100));
            } else if (mode == 2) {
                unit.maxMp += value;
            }

            unit.mp = (short) minValue(unit.mp, unit.maxMp);
            return true;
        }
    }

    /**
     * A negative hpDelta is a heal; drawDamageNumbers prints it with '+'. Mode 0 heals a flat
     * value and mode 1 heals a percentage of maxHp, so 100 on a 400 max gives -400. Mode 2 raises
     * maxHp. hp itself is only clamped here.
     */
    private boolean applyPhysicalEffect(int value, int mode, Fighter unit) {
        // Flat and percentage heals are refused at full HP, so the caller can report that the item
        // had no effect.
        if ((mode == 0 || mode == 1) && unit.hp >= unit.maxHp) {
            return false;
        } else {

            if (mode == 0) {
                unit.hpDelta = (short) (-value);
            } else if (mode == 1) {
                unit.hpDelta = (short) (-(unit.maxHp * value / 100));
            } else if (mode == 2) {
                unit.maxHp += value;
            }

            // Any unit with hp above 0 gets status 0, even if it was previously marked with
            // another status.
            if (unit.hp > 0) {
                unit.status = 0;
            }
            unit.hp = (short) minValue(unit.hp, unit.maxHp);
            return true;
        }
    }

    /**
     * effects[0] holds the effect id and effects[1] its remaining turns. Every item here passes 4
     * turns.
     */
    private void setEffectFlags(int effectId, int turns, Fighter unit) {
        unit.
                effects[0] = (byte) effectId;
        unit.
                effects[1] = (byte) turns;
    }

    void startBattle2() {
        this.gameData2.mode = 15;
        this.state = -30;
        this.mapLoaded = 1;
        this.animTick = 0;

        this.battleMenu.resetPosition();
    }

    void processTurn() {

        this.setEnemyState(0);
        if (this.activeUnit.team == 1) {
            this.activeUnit.status = 1;

            switch (this.getUnitType(this.activeUnit.command)) {
                case -2:
                    this.setAllyState(4);
                    break;
                case -1:
                    this.setSupporterState(5);
                    break;
                case 0:
                    // If the chosen target already has status 3, the attack moves to the first
                    // unit on the other team whose status is not 3. If none exists, no status is
                    // set.
                    if (this.units[this.activeUnit.target].status != 3) {
                        this.units[this.activeUnit.target].status = 5;
                    } else {
                        for (int i = 0; i < this.units.length; i++) {
                            if (this.units[i].status != 3
                                    && this.activeUnit.team !=

                                    this.units[i].team) {
                                this.units[i].status = 5;
                                break;
                            }

                        }
                    }
                    break;
                case 1:
                    this.units[this.activeUnit.target].status = 4;
            }
        } else {
            this.performTurn(1);
        }

        // The sprite queue is built before the AI and the skill run. actionCount and animTick
        // restart at 0 so state 7 animates from its first frame.
        this.buildSpriteQueue();
        this.updateEnemyAi();
        this.applySkill();
        this.actionCount = 0;
        this.animTick = 0;
        this.state = 7;
    }

    int getCurrentState() {
        return this.enemyTypes[0][0];
    }

    boolean isState(int value) {
        return this.phase == value;
    }

    public void tickFlash() {
        // A positive currentMusic is a frame counter that runs from 1 to 24. A value of 0 or below
        // draws no banner and leaves the counter alone.
        if (this.currentMusic > 0) {
            if (this.currentMusic < 20) {
                this.drawBanner(0, 0);
            } else {
                // The shift binds after the subtraction, so frames 20 to 24 give y = (20 - n) * 4:
                // frame 21 draws at -4 and frame 24 at -16, sliding the banner up before the
                // counter returns to 0.
                this.drawBanner(0, 20 - this.currentMusic << 2);
            }
            this.currentMusic += 1;
            if (this.currentMusic >= 25) {
                this.currentMusic = 0;
            }
        }
    }

    void drawBanner(int x, int y) {
        this.drawPanel(x, y,
                14 + this.font.stringWidth(this.bannerTexts[this.gameData2.mapIndex]),
                24, 1);

        super.gfx.setColor(3745824);

        if (this.bannerTexts != null) {
            super.gfx.drawString(this.bannerTexts[this.gameData2.mapIndex],
                    x + 7, y + 4, 20);
        }
    }
}
