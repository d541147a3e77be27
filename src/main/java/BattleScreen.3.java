import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle state: builds the turn order from active party members and enemies, resolves skills,
 * attacks and items into pending hp and mp changes, and draws units, shop and inventory lists.
 */
public final class BattleScreen extends BaseCanvas implements GameListener, Runnable {
    byte state = 1;
    short animTick; //动画时间刻度
    int selected;
    MapScene gameData2;
    byte category;
    byte cursor2;
    byte scroll;
    byte canFlee;
    byte phaseFlag;
    public ItemMenu[] party = new ItemMenu[3];
    public ItemMenu[] units, allies, bagItems;
    public ItemMenu activeUnit; //当前操作的单位
    ItemMenu currentCell;
    byte[][] enemyTypes;
    boolean hasRevive = false;
    byte phase = 0;
    Image[] uiImages, digitImages;
    String[][] dialogLines;
    short[][] shopItems;
    short[][] enemyStats;
    byte[][] inventory;
    final short[][] leftPositions = {{30, 70}, {30, 115}, {30, 160}};
    byte confirmChoice = -1;
    String[][] cardData;
    short[][] expTable;
    byte[][] bonusTable;
    String[] attrNames = {"攻", "防", "速", "命", "心"};

    byte itemCount, pageIndex;
    boolean battleOver = false;
    byte[][] categoryTable;
    byte[][][][] animFrames, altFrameSprites;
    byte pageCount;


    private void updateUnitPositions() {
        drawScene();
        //当前单位向前移动，其余单位停在原位
        for (int i = 0; i < units.length; i++) {
            if (units[i].status != 3) {
                if (currentCell.unitIndex == i) {
                    // For ticks 0 and 1 the offset is 0 then -15 whatever the side; from tick 2 it
                    // stays at -30 times side.
                    if (animTick <= 1) {
                        placeUnit(units[i], 0, -15 * animTick);
                    } else {
                        placeUnit(units[i], 0, -30 * units[i].side);
                    }
                } else {
                    placeUnit(units[i], 0, 0);
                }
            }
        }
        drawUnits();
    }

    void positionUnit(ItemMenu lf) {
        //游戏时间大于2个刻度，攻击者攻击位移基本固定
        final int attack_step = Math.min(animTick, 2) * (-15 * lf.side);
        placeUnit(lf, lf.getLevel(animTick), attack_step);
    }

    void setSelected(int selected) {
        this.selected = selected;
    }

    void resetTurnIfAtLeast(int limit) {
        if (animTick >= limit) {
            // Below the limit nothing changes; at or past it the tick jumps to 49.
            animTick = 49;
        }
    }

    void setDirectionRight() {
        canFlee = 1;
    }

    void setDirectionLeft() {
        canFlee = -1;
    }

    /**
     * Call after collectPlayerUnits, since units is sized from allies and from the bagItems that
     * createEnemies fills here. Allies come first, so enemy unitIndex starts at allies.length,
     * while sideIndex counts from 0 within each side.
     */
    void buildUnitOrder() {
        gameData2.textLineIndex = -1;
        phase = 1;
        createEnemies();
        //初始化units
        units = new ItemMenu[bagItems.length + allies.length];
        int index = 0;
        int allyIndex = 0;
        while (index < allies.length) {
            units[index] = allies[allyIndex];
            ++index;
            ++allyIndex;
        }
        int enemyIndex = 0;
        while (index < units.length) {
            units[index] = bagItems[enemyIndex];
            ++index;
            ++enemyIndex;
        }
        //位置索引
        for (int i = 0; i < units.length; i++) {
            units[i].unitIndex = (byte) i;
        }
        for (int i = 0; i < bagItems.length; i++) {
            bagItems[i].sideIndex = (byte) i;
        }
    }

    /**
     * Builds a copy of every frame entry with the second value negated; only the first three
     * values are kept, so each entry needs at least three. The byte counters limit every dimension
     * to 127 entries.
     */
    private void buildMoveTable() {
        altFrameSprites = new byte[animFrames.length][][][];
        int unused1 = 0;
        int unused2 = 0;
        int unused3 = 0;
        for (byte outer = 0; outer != animFrames.length; outer = (byte) (outer + 1)) {
            altFrameSprites[outer] = new byte[animFrames[outer].length][][];
            for (byte middle = 0; middle != animFrames[outer].length; middle = (byte) (middle + 1)) {
                altFrameSprites[outer][middle] = new byte[animFrames[outer][middle].length][];
                for (byte inner = 0; inner != animFrames[outer][middle].length; inner = (byte) (inner + 1)) {
                    altFrameSprites[outer][middle][inner] = new byte[3];
                    altFrameSprites[outer][middle][inner][0] = animFrames[outer][middle][inner][0];
                    altFrameSprites[outer][middle][inner][1] = (byte) (-animFrames[outer][middle][inner][1]);
                    altFrameSprites[outer][middle][inner][2] = animFrames[outer][middle][inner][2];
                }
            }
        }
    }

    /**
     * Two passes keep party order: count first, then fill an array of exact size. Every party slot
     * must be non-null.
     */
    void collectPlayerUnits() {//收集出战的己方单位
        byte count = 0;
        for (int i = 0; i < party.length; i++) {
            if (party[i].active) {
                count++;
            }
        }
        allies = null;
        allies = new ItemMenu[count];
        int j = 0;
        for (int i = 0; i < party.length; i++) {
            if (party[i].active) {
                allies[j] = party[i];
                j++;
            }
        }
        for (int i = 0; i < allies.length; i++) {
            allies[i].sideIndex = (byte) i;
        }
    }

    void createEnemies() {
        short[][] positions = new short[3][2];
        // arraycopy copies the row references, so these rows are shared with leftPositions and are
        // only read here. enemyTypes may hold at most three entries.
        System.arraycopy(leftPositions, 0, positions, 0, leftPositions.length);
        // A single enemy takes the middle slot, {30, 115}.
        if (enemyTypes.length == 1) {
            positions[0] = positions[1];
        }
        bagItems = new ItemMenu[enemyTypes.length];
        for (int i = 0; i < enemyTypes.length; i++) {
            final short[] ss1 = expTable[enemyTypes[i][0]];
            bagItems[i] = new ItemMenu();
            bagItems[i].side = -1;
            bagItems[i].posX = positions[i][0];
            bagItems[i].posY = positions[i][1];
            bagItems[i].cardId = (byte) ss1[0];
            // Enemies get two thirds of the table attack, truncated: 90 gives 60.
            bagItems[i].attack = (short) (ss1[1] * 2 / 3);
            bagItems[i].defense = ss1[2];
            bagItems[i].speed = ss1[3];
            bagItems[i].hp = (bagItems[i].maxHp = ss1[4]);
            bagItems[i].grade = (byte) ss1[5];
            bagItems[i].extraValue = ss1[6];
            bagItems[i].fill(ss1[7]);
            bagItems[i].flags[0] = (byte) ss1[8];
            bagItems[i].flags[1] = (byte) ss1[9];
            // Each expTable row needs at least 10 values; everything past index 9 goes to
            // extraData.
            bagItems[i].extraData = new short[ss1.length - 10];
            System.arraycopy(ss1, 10, bagItems[i].extraData, 0, bagItems[i].extraData.length);
            switch (enemyTypes[i][0]) {
                case 0: {
                    // Type 0 also turns on hasRevive, which makes applyPendingChanges refill
                    // bagItems[0].
                    hasRevive = true;
                    bagItems[i].ailment[1] = -1;
                    break;
                }
                case 4:
                case 7: {
                    bagItems[i].ailment[1] = -1;
                    break;
                }
            }
            // cardData holds one row per two cardIds, so ids 6 and 7 share a name.
            bagItems[i].name = cardData[(int) bagItems[i].cardId / 2][0];
        }
    }

    private void applySkill() {
        int i2 = 0;
        while (i2 < units.length) {
            // Only units with status -1 or 4 are targets of this action.
            if (units[i2].status == -1 || units[i2].status == 4) {
                if (activeUnit.skillId == 26) {
                    units[i2].pendingDamage = calculateAttack(i2);
                } else if (activeUnit.skillId >= 0 && activeUnit.skillId <= 25) {
                    int amount = 0;
                    final short base = activeUnit.skillLevels[activeUnit.skillId];
                    // The hit chance grows with skill level: base 100 gives 33 + 10 = 43.
                    final boolean canHit = rollChance(33 + base / 10);
                    // Enemies scale by the level of party[1], so that slot must be filled.
                    final byte level = activeUnit.side == 1 ? activeUnit.level : party[1].level;
                    switch (activeUnit.skillId) {
                        case 0: {
                            amount = 30 + level * 5;
                            break;
                        }
                        case 1: {
                            // Example: base 50 at level 10 gives 300 + 50 = 350.
                            amount = 300 + base * level / 10;
                            break;
                        }
                        case 2: {
                            units[i2].defenseBuff[0] = (short) ((level + 1) * base / 20 + 10);
                            units[i2].defenseBuff[1] = 3;
                            break;
                        }
                        case 3: {
                            amount = 200 + base * level / 10;
                            break;
                        }
                        case 4: {
                            amount = 200;
                            break;
                        }
                        case 5: {
                            amount = 100 + base * level / 10;
                            break;
                        }
                        case 6: {
                            units[i2].defenseBuff[0] = (short) (-((level + 1) * base / 20 + 10));
                            units[i2].defenseBuff[1] = 3;
                            break;
                        }
                        case 7: {
                            amount = 2 * base * level / 5;
                            break;
                        }
                        case 8: {
                            // Cases 8 and 9 yield negative amounts, which restore hp once applied.
                            amount = -(15 * level + 35) * base / 80;
                            break;
                        }
                        case 9: {
                            amount = -(6 * level + 14) * base / 60;
                            break;
                        }
                        case 10: {
                            amount = base * level / 10 + 100;
                            break;
                        }
                        case 11: {
                            amount = base * level / 30 + 60;
                            break;
                        }
                        case 12: {
                            amount = 300;
                            break;
                        }
                        case 13: {
                            units[i2].attackBuff[0] = (short) (units[i2].attack / 5);
                            units[i2].attackBuff[1] = 3;
                            break;
                        }
                        case 14: {
                            amount = 2 * base * level / 15 + 25;
                            break;
                        }
                        case 15: {
                            amount = base * level / 5 + 50;
                            break;
                        }
                        case 16: {
                            amount = 150;
                            break;
                        }
                        case 17: {
                            units[i2].attackBuff[0] = (short) (-((level + 1) * base / 20 + 5));
                            units[i2].attackBuff[1] = 3;
                            break;
                        }
                        case 18: {
                            amount = base * level / 30 + 50;
                            break;
                        }
                        case 19: {
                            amount = base * level / 15 + 50;
                            break;
                        }
                        case 20: {
                            if (canHit) {
                                setUnitAction(units[i2], 5, 3);
                                break;
                            }
                            units[i2].status = -2;
                            break;
                        }
                        case 21: {
                            setUnitAction(units[i2], 0, 0);
                            break;
                        }
                        case 22: {
                            if (canHit) {
                                setUnitAction(units[i2], 1, 3);
                                break;
                            }
                            units[i2].status = -2;
                            break;
                        }
                        case 23: {
                            if (canHit) {
                                setUnitAction(units[i2], 2, 3);
                                break;
                            }
                            units[i2].status = -2;
                            break;
                        }
                        case 24: {
                            if (canHit) {
                                setUnitAction(units[i2], 3, 3);
                                break;
                            }
                            units[i2].status = -2;
                            break;
                        }
                        case 25: {
                            if (canHit) {
                                setUnitAction(units[i2], 4, 3);
                                break;
                            }
                            units[i2].status = -2;
                            break;
                        }
                    }
                    // A zero amount means the case only set a buff or ailment, so no damage is
                    // queued.
                    if (amount != 0) {
                        if (activeUnit.side == -1) {
                            // Example: attack 50 and a roll of 2 give 50 * 12 / 10 = 60, and the
                            // sign of the table amount is kept, so a heal stays negative.
                            amount = (short) (activeUnit.attack * (randomInt(5) + 10) / 10 * (amount / Math.abs(amount)));
                        } //敌方按自身攻击力计算，保留正负号
                        // Buffs scale the amount after the enemy rescale: a raised attacker buff
                        // gives 3/2 and a lowered one 1/2, a target defense buff the reverse.
                        if (activeUnit.attackBuff[1] != 0) {
                            if (activeUnit.attackBuff[0] > 0) {
                                amount = 3 * amount / 2;
                            } else if (activeUnit.attackBuff[0] < 0) {
                                amount /= 2;
                            }
                        }
                        if (units[i2].defenseBuff[1] != 0) {
                            if (units[i2].defenseBuff[0] > 0) {
                                amount /= 2;
                            } else if (units[i2].defenseBuff[0] < 0) {
                                amount = 3 * amount / 2;
                            }
                        }
                        units[i2].pendingDamage = calculateBonusDamage(activeUnit.getValue(), units[i2].getValue(), amount);
                    }
                } else if (activeUnit.skillId == 28) {
                    setUnitAction(units[i2], randomInt(5) + 1, 3);
                    units[i2].pendingDamage = (short) (activeUnit.maxMp * 3);
                } else if (activeUnit.skillId == 29) {//item
                    applyItemEffect(activeUnit.itemId, units[activeUnit.targetIndex]);
                    activeUnit.itemId = -1;
                }
            }
            ++i2;
        }
        // Only allies pay mp and train the skill, capped at 100; skill 28 ends the battle and
        // empties mp.
        if (activeUnit.side == 1) {
            if (activeUnit.skillId >= 0 && activeUnit.skillId <= 25) {
                activeUnit.mp -= getUnitDamage(activeUnit.skillId, activeUnit.level);
                activeUnit.skillLevels[activeUnit.skillId] = (short) min(++activeUnit.skillLevels[activeUnit.skillId], 100);
            } else if (activeUnit.skillId == 28) {
                battleOver = true;
                activeUnit.mp = 0;
            }
        }
        // performTurn runs once, after all targets are resolved.
        performTurn(2);
    }

    private void setUnitAction(ItemMenu lf, int action, int turns) {
        // Skill 23 blocks action 3 and skill 19 blocks action 4; the unit gets status -2, the same
        // mark as a missed roll.
        if (action == 3 && hasSkill(lf, 23)) {
            lf.status = -2;
            return;
        } else if (action == 4 && hasSkill(lf, 19)) {
            lf.status = -2;
            return;
        }
        // An ailment[1] of -1 marks a unit that never takes an ailment; createEnemies sets it for
        // enemy types 0, 4 and 7. Otherwise a new ailment replaces any current one.
        if (lf.ailment[1] != -1) {
            lf.ailment[0] = (byte) action;
            lf.ailment[1] = (byte) turns;
        }
    }

    private void applyPendingChanges() {
        for (int i = 0; i < units.length; i++) {
            if (units[i].status != 3) {
                // A negative pendingDamage heals; the maxHp clamp below catches overhealing.
                units[i].hp -= units[i].pendingDamage;
                units[i].pendingDamage = 0;
                units[i].mp -= units[i].pendingMpCost;
                units[i].pendingMpCost = 0;
                // A defeated unit keeps 1 hp and loses its mp, so hp never drops below 1 here.
                if (units[i].hp <= 0) {
                    units[i].status = 6;
                    units[i].hp = 1;
                    units[i].mp = 0;
                } else if (units[i].hp > units[i].maxHp) {
                    units[i].hp = units[i].maxHp;
                }
                if (units[i].mp > units[i].maxMp) {
                    units[i].mp = units[i].maxMp;
                }
            }
        }
        // With hasRevive set, bagItems[0] is refilled to full hp and status 0 after every pass,
        // even if it was defeated in this same pass.
        if (hasRevive) {
            bagItems[0].hp = bagItems[0].maxHp;
            bagItems[0].status = 0;
        }
    }

    short calculateBonusDamage(int attacker, int defender, int damage) {
        // Only the first matching row counts; 100 becomes 120 when favoured or 80 when resisted,
        // before the random spread.
        for (int i = 0; i < bonusTable.length; i++) {
            if (attacker == bonusTable[i][0] && defender == bonusTable[i][1]) {
                if (bonusTable[i][2] == 1) { //克制
                    damage = 12 * damage / 10;
                } else if (bonusTable[i][2] == -1) { //被克
                    damage = 8 * damage / 10;
                }
                break;
            }
        }
        return randomVariance(damage);
    }

    //普攻计算
    short calculateAttack(int target) {
        // Damage is floored at 1 before the random spread, and again on return because 1 * 95 /
        // 100 truncates to 0.
        int damage = randomVariance(max(activeUnit.attack + activeUnit.attackBuff[0] - (units[target].defense + units[target].defenseBuff[0]), 1));
        if (activeUnit.side == 1) {
            if (rollChance(activeUnit.level)) {
                damage *= 2;
            }
            if (hasSkill(activeUnit, 24)) {
                // The drain is stored as negative pending damage on the attacker, so it heals 5
                // percent of the hit when applyPendingChanges runs; 40 damage gives 2.
                activeUnit.pendingDamage = (short) -(damage * 5 / 100);
            }
        } else if (hasSkill(units[activeUnit.targetIndex], 24)) {
            damage = damage * 95 / 100;
        }
        return (short) max(damage, 1);
    }

    short randomVariance(int value) {
        // With randomInt(11) giving 0 to 10 the factor spans 95 to 105 percent; integer math
        // truncates, so 7 at 103 percent is still 7.
        return (short) (value * (100 + randomInt(11) - 5) / 100);
    }

    byte getCategory(int index) {
        return categoryTable[index][0];
    }

    void drawImageStack(Image image, int x, int y) {
        // The image is cut into four strips of a quarter height each, clipped to slice - phaseFlag
        // / 2 rows, so the stack thins as phaseFlag rises and is skipped once it passes the slice
        // height. Height 40 and phaseFlag 4 show 8 rows per strip.
        final int slice = image.getHeight() >> 2;
        if ((int) phaseFlag <= slice) {
            for (byte step = 1; step <= 4; step = (byte) (step + 1)) {
                super.graphics.setClip(0, y - step * slice, 208, slice - phaseFlag / 2);
                super.graphics.drawImage(image, x, y, Graphics.HCENTER | Graphics.BOTTOM);
            }
            // The clip must be restored or later drawing stays cut to the last strip.
            resetClip();
        }
    }

    private void drawUnits() {
        for (int i = 0; i < units.length; i++) {
            if (units[i].status == 3 && units[i].side == 1) {
                // Indexing allies with the units index works only because buildUnitOrder puts
                // every ally first, so units[i] and allies[i] are the same unit for any ally.
                super.graphics.drawImage(units[i].frames[units[i].frames.length - 1], allies[i].posX, allies[i].posY, Graphics.HCENTER | Graphics.BOTTOM);
            }
            if (units[i].ailment[0] != 0 && (units[i].status == 0 || units[i].status == 5)) {
                // In states -70 and -83 the sliding unit is currentCell instead of activeUnit.
                if (state != -70 && state != -83) {
                    if (activeUnit != null && units[i].unitIndex == activeUnit.unitIndex) {
                        final int offset = -min(15 * animTick, 30);
                        // The icon follows the same slide as the acting unit, capped at 30 pixels.
                        super.graphics.drawImage(digitImages[10 + units[i].ailment[0]], units[i].posX + (offset + 9) * units[i].side, units[i].posY - (units[i].height << 1), Graphics.HCENTER | Graphics.BOTTOM);
                    } else {
                        super.graphics.drawImage(digitImages[10 + units[i].ailment[0]], units[i].posX + 9 * units[i].side, units[i].posY - (units[i].height << 1), Graphics.HCENTER | Graphics.BOTTOM);
                    }
                } else if (units[i].unitIndex == currentCell.unitIndex) {
                    final int offset = -min(15 * animTick, 30);
                    super.graphics.drawImage(digitImages[10 + units[i].ailment[0]], units[i].posX + (offset + 9) * units[i].side, units[i].posY - (units[i].height << 1), Graphics.HCENTER | Graphics.BOTTOM);
                } else {
                    super.graphics.drawImage(digitImages[10 + units[i].ailment[0]], units[i].posX + 9 * units[i].side, units[i].posY - (units[i].height << 1), Graphics.HCENTER | Graphics.BOTTOM);
                }
            }
        }
    }

    void drawItemDetail(int index, int x, int y) {
        if (index > -1) {
            if (index == 46) {
                // The text is changed in place, so later calls find nothing to replace.
                dialogLines[46][1] = dialogLines[46][1].replace('收', '受');
            }
            final StringBuffer buffer = new StringBuffer();
            // Items 0 to 24 get their nonzero stat changes in front, for example "攻+5 防-2 ";
            // negatives carry their own minus sign.
            if (index <= 24) {
                for (int k = 0; k < 5; k++) {
                    if (getStatValue(index, k) != 0) {
                        buffer.append(attrNames[k]);
                        buffer.append((getStatValue(index, k) > 0) ? "+" : "");
                        buffer.append(getStatValue(index, k));
                        buffer.append(" ");
                    }
                }
            }
            buffer.append(dialogLines[index][1]);
            drawScrollingText(buffer.toString(), x, y);
        }
    }

    void loadCategory(int type) {
        category = (byte) type;
        state = 18;
        cursor2 = 0;
        scroll = 0;

        // Type 0 lists entries 0 to 24, type 1 entries 25 to 43; any other type is out of range.
        byte[][] ranges = {{0, 24}, {25, 43}};
        int count = 0;

        for (byte idx = ranges[type][0]; idx <= ranges[type][1]; idx++) {
            // An entry is listed only with a nonzero price and enemyStats[idx][2] no greater than
            // pageCount; the same test sizes and fills the array.
            if (enemyStats[idx][0] != 0 && (enemyStats[idx][2] <= pageCount)) {
                count++;
            }
        }

        shopItems = null;
        shopItems = new short[count][2];

        int k = 0;
        for (byte idx = ranges[type][0]; idx <= ranges[type][1]; idx++) {
            if (enemyStats[idx][0] != 0 && (enemyStats[idx][2] <= pageCount)) {
                shopItems[k][0] = idx; //index
                shopItems[k][1] = enemyStats[idx][0]; //价格
                k++;
            }
        }

        byte[][] unused = null;
    }

    void drawItemList2() {
        drawDoublePanel(104, 12, 165, 150);
        super.graphics.drawImage(uiImages[6], 104, 42, Graphics.TOP | Graphics.HCENTER);
        super.graphics.drawImage(uiImages[6], 104, 133, Graphics.TOP | Graphics.HCENTER);
        drawTitle(32 + 48, 185, 0xFFFFFF);
        final int rowHeight = 22;
        byte y = 47;
        int nameX = 35;
        int priceX = 134;
        int shown = 0;

        super.graphics.setColor(3745824); //0x392820
        super.graphics.drawString("名称", nameX + 4, 24, Graphics.TOP | Graphics.LEFT);
        super.graphics.drawString("金钱", priceX, 24, Graphics.TOP | Graphics.LEFT);
        super.graphics.setColor(3745824); //0x392820
        // Up to four rows start at scroll; cursor2 indexes shopItems directly and must stay below
        // its length, so the list needs at least one entry.
        int start = this.scroll;
        while (start < shopItems.length) {
            drawItem(shopItems[start][0], nameX, y, 4, cursor2 == start);
            super.graphics.drawString(String.valueOf(shopItems[start][1]), priceX, y + 2, Graphics.TOP | Graphics.LEFT);
            if (++shown >= 4) {
                break;
            }
            ++start;
            y += rowHeight;
        }

        drawProgressBar(167, 50, 3, 80, cursor2, shopItems.length - 1);
        super.graphics.setColor(3745824); //0x392820
        drawItemDetail(shopItems[cursor2][0], 156, 42);
        if (confirmChoice != -1) {
            drawQuantityPanel(50, 90, 75);
        }
        drawHeaderFrame(0, 208, 208);
    }

    void drawInventory() {
        drawDoublePanel(104, 12, 160, 150);
        super.graphics.drawImage(uiImages[6], 104, 42, Graphics.TOP | Graphics.HCENTER);
        super.graphics.drawImage(uiImages[6], 104, 133, Graphics.TOP | Graphics.HCENTER);
        final int rowHeight = 23;
        int startY = 46;
        int nameX = 38;
        byte row = 0;

        // Empty slots are skipped, so scroll and cursor2 are slot indexes in inventory[category],
        // not row numbers; at most four rows are drawn.
        for (int idx = this.scroll; idx < inventory[category].length; idx++) {
            if (inventory[category][idx] > 0) {
                setTextColor(idx == cursor2);
                drawItem(toItemIndex(category, idx), nameX, row * rowHeight + startY, 5, idx == cursor2);
                super.graphics.drawString(new StringBuffer().append("").append(inventory[category][idx]).toString(), nameX + 100, row * rowHeight + startY, Graphics.TOP | Graphics.LEFT);

                row++;
                if (row >= 4) {
                    break;
                }
            }
        }

        drawProgressBar(155, 50, 3, 80, pageIndex, itemCount);
        super.graphics.setColor(3745824); //0x392820
        // Details appear only while the slot under the cursor still holds items.
        if (getItemCount(toItemIndex(category, cursor2)) > 0) {
            drawItemDetail(toItemIndex(category, cursor2), 155, 34);
        }
        if (confirmChoice != -1) {
            drawPartyList();
        }
    }

    void drawShopList() {
        drawDoublePanel(104, 12, 170, 150);
        super.graphics.drawImage(uiImages[6], 104, 42, Graphics.TOP | Graphics.HCENTER);
        super.graphics.drawImage(uiImages[6], 104, 133, Graphics.TOP | Graphics.HCENTER);
        drawTitle(18 + 32, 185, 0xFFFFFF);
        final int rowHeight = 22;
        short y = 45;
        int headerY = 23;
        byte shown = 0;

        int nameX = 12;
        int priceX = 102;
        int countX = 133;

        super.graphics.setColor(3745824); //0x392820
        super.graphics.drawString("名称", nameX + 28, headerY, Graphics.TOP | Graphics.LEFT);
        super.graphics.drawString("价格", priceX - 7, headerY, Graphics.TOP | Graphics.LEFT);
        super.graphics.drawString("数量", countX - 3, headerY, Graphics.TOP | Graphics.LEFT);

        // Same slot rules as drawInventory; price and count are bottom-aligned 18 pixels below
        // each row top.
        for (int idx = this.scroll; idx < inventory[category].length; idx++) {
            if (inventory[category][idx] > 0) {
                final int itemIndex = toItemIndex(category, idx);
                drawItem(itemIndex, nameX, y, 7, cursor2 == idx);
                super.graphics.drawString(String.valueOf(getSkillCost(itemIndex)), priceX, y + 22 - 4, Graphics.LEFT | Graphics.BOTTOM);
                super.graphics.drawString(String.valueOf(inventory[category][idx]), countX, y + 22 - 4, Graphics.LEFT | Graphics.BOTTOM);

                shown++;
                y += rowHeight;
                if (shown >= 4) {
                    break;
                }
            }
        }
        drawProgressBar(155, 50, 3, 80, pageIndex, itemCount);
        super.graphics.setColor(3745824);
        if (getItemCount(toItemIndex(category, cursor2)) > 0) {
            drawItemDetail(toItemIndex(category, cursor2), 156, 16);
        }
        if (confirmChoice != -1) {
            drawQuantityPanel(40, 80, 75);
        }
        drawHeaderFrame(0, 208, 208);
    }
}
