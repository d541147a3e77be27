import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * 对战界面
 */
public final class BattleScreen extends BaseCanvas implements GameListener, Runnable {
    byte state = 1;
    byte menuPage = 0;
    /** 系统按键*/
    public static int keyCode;
    /** 等级上限*/
    byte level = 20;
    short animTick;
    RecordStore recordStore;
    MapScene gameData2;
    /** 菜单焦点*/
    byte cursor2;
    byte quantity;
    /** 滚动的起点*/
    byte scroll;
    /** 金钱*/
    int gold;
    public static GameData gameData;
    public ItemMenu[] party = new ItemMenu[3];
    public ItemMenu[] units;
    public ItemMenu[] allies;
    public ItemMenu[] bagItems;
    public ItemMenu activeUnit;
    byte currentMap;
    ItemMenu currentCell;
    ItemMenu equippedArmor;
    boolean hasRevive = false;
    byte phase = 0;

    Image[] bgImages;
    Image[] digitImages;
    Image[] images;
    String[] menuItems;
    short[][] shopItems;
    byte[][] inventory;
    final short[][] positions = {{140, 70}, {140, 115}, {140, 160}};
    byte confirmChoice = -1;

    byte[][] shopData;
    boolean newWeapons = false;
    byte pageCount;
    byte bonusRate;

    static {
        BattleScreen.gameData = new GameData();
    }

    /**
     * 商店按键处理
     */
    private void shopInput() {
        if (menuPage == 0) {
            if (BattleScreen.keyCode == -6 || BattleScreen.keyCode == 53) {
                // Entering quantity mode needs room for one more item and enough gold for one, so
                // the starting quantity of 1 is always valid.
                if (getItemCount(cursor2) >= 99) {
                    this.showMessage("物品栏已满", 0);
                } else if (gold >= shopItems[cursor2][1]) {
                    menuPage = 11;
                    quantity = 1;
                    confirmChoice = 3;
                    refreshPanel();
                } else {
                    this.showMessage("你的现金不足", 0);
                }
            } else if (BattleScreen.keyCode == -7) {
                this.enterGameWorld();
            } else {
                this.resetPanelY();
                if (BattleScreen.keyCode == -1) {
                    if (cursor2 > 0) {
                        --cursor2;
                    }
                    // The list shows 4 rows. Scroll follows the cursor so the cursor stays within
                    // scroll to scroll + 3.
                    if (cursor2 < scroll) {
                        --scroll;
                    }
                } else if (BattleScreen.keyCode == -2) {
                    if (cursor2 < shopItems.length - 1) {
                        ++cursor2;
                    }
                    if (cursor2 - scroll >= 4) {
                        ++scroll;
                    }
                }
            }
        } else if (BattleScreen.keyCode == -4) {
            // Quantity only grows while the new total owned stays at or below 99 and the larger
            // quantity is still affordable at the unit price in column 1.
            if (quantity + this.getItemCount(cursor2) < 99 && (quantity + 1) * shopItems[cursor2][1] <= gold) {
                ++quantity;
                refreshPanel();
            }
        } else if (BattleScreen.keyCode == -3) {
            if (quantity > 1) {
                --quantity;
                refreshPanel();
            }
        } else if (BattleScreen.keyCode == -6 || BattleScreen.keyCode == 53) {
            // Gold was checked against quantity * price while choosing, so this subtraction cannot
            // take it below zero.
            gold = gold - quantity * shopItems[cursor2][1];
            addItemCount(shopItems[cursor2][0], quantity);
            this.showMessage("买入" + quantity + "个" + this.getItemName(shopItems[cursor2][0]), 0);
            quantity = 0;
            menuPage = 0;
            confirmChoice = -1;
        } else if (BattleScreen.keyCode == -7) {
            quantity = 0;
            menuPage = 0;
            confirmChoice = -1;
        }
    }

    /**
     * 存读档
     * @param slot
     * @param data
     * @param mode 0打开 1读取 2写入 3删除 4关闭
     * @return
     */
    byte[] recordStoreIO(final int slot, byte[] data, final int mode) {
        try {
            if (mode == 4) {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                    recordStore = null;
                }
                return null;
            }
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore("a", true);
            }
            if (recordStore.getNumRecords() == 0) {
                data = new byte[200];
                data[0] = -1;
                for (int i = 0; i < 32; ++i) {
                    recordStore.addRecord(data, 0, data.length);
                }
            }
            if (mode == 0) {
                return null;
            }
            if (mode == 1) {
                return recordStore.getRecord(slot);
            }
            if (mode == 2) {
                recordStore.setRecord(slot, data, 0, data.length);
                return null;
            }
            if (mode == 3) {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                    recordStore = null;
                }
                // Deleting the store needs it closed first, which is why the handle is released
                // above.
                RecordStore.deleteRecordStore("a");
            }
            return null;
        } catch (Exception ex) {
            this.recordStoreIO(0, null, 4);
            return null;
        }
    }

    /**
     * Writes each party member as 26 fixed bytes plus one byte per skill, in the exact order
     * loadGameData2 reads them back. With 26 skills that is 52 bytes per member and 156 for three,
     * which fits the 200-byte record. Any field added here must be added at the same position in
     * the reader.
     */
    public void saveParty() {
        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final DataOutputStream dn = new DataOutputStream(bos);
            for (int i = 0; i < party.length; ++i) {
                dn.writeByte(party[i].level);
                dn.writeShort(party[i].hp);
                dn.writeShort(party[i].exp);
                dn.writeShort(party[i].mp);
                dn.writeShort(party[i].attack);
                dn.writeShort(party[i].defense);
                dn.writeShort(party[i].speed);
                // Rank is stored as a single byte, so it round-trips only within -128 to 127.
                dn.writeByte(party[i].rank);
                dn.writeInt(party[i].totalExp);
                dn.writeShort(party[i].points);
                dn.writeByte(party[i].status);
                dn.writeBoolean(party[i].special);
                dn.writeByte(party[i].equipSlots[0]);
                dn.writeByte(party[i].equipSlots[1]);
                dn.writeByte(party[i].equipSlots[2]);
                dn.writeByte(party[i].equipSlots[3]);
                for (int j = 0; j < party[i].skills.length; ++j) {
                    // Skills are narrowed to one byte here and widened back on load, so only
                    // values from -128 to 127 survive a save and reload.
                    dn.writeByte((byte) party[i].skills[j]);
                }
            }
            final byte[] data = bos.toByteArray();
            final ByteArrayOutputStream byteArrayOutputStream = null;
            final DataOutputStream dataOutputStream = null;
            this.recordStoreIO(5, data, 2);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * State 0 loads only sprite 0. Other states load the listed poses, and the third member has no
     * poses 3 or 4. halfHeight always comes from sprite 0, so that image must load.
     */
    void loadBattleImages(final int state) {
        final byte[][] bs = {
                {0, 1, 2, 3, 4, 5},
                {0, 1, 2, 3, 4, 5},
                {0, 1, 2, 5}};
        for (int i = 0; i < party.length; ++i) {
            if (party[i] == null) {
                party[i] = new ItemMenu();
            }
            party[i].sprites = new Image[6];
            if (state == 0) {
                party[i].sprites[0] = this.loadImageByName("/pic/battle/" + i + 0 + ".png");
            } else {
                for (int j = 0; j < bs[i].length; ++j) {
                    party[i].sprites[bs[i][j]] = this.loadImageByName("/pic/battle/" + i + bs[i][j] + ".png");
                }
            }
            party[i].halfHeight = (byte) (party[i].sprites[0].getHeight() / 2);
        }
    }

    void unloadBattleImages() {
        for (int i = 0; i < party.length; ++i) {
            // Sprite 0 is kept because halfHeight and the overworld drawing still rely on it.
            for (int j = 1; j < party[i].sprites.length; ++j) {
                party[i].sprites[j] = null;
            }
        }
    }

    void loadGameData2() {
        final byte[][] mapData = {
                {0, 1, 2, 0, 1, 2, 0, 3, 4},
                {0, 1, 2, 3, 4},
                {0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 0, 2}};
        final short[][] mapImages = {{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 50, 50, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, {50, -1, 50, -1, -1, -1, -1, -1, 50, 50, -1, -1, -1, -1, -1, -1, -1, 50, 50, -1, -1, 50, 50, -1, -1, -1}, {-1, -1, -1, -1, 60, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}};
        final String[] names = {"小倩", "宁彩臣", "小青"};
        final short[][] array3 = {
                {21, 0, 41, 49, 30, 675, 480, 3},
                {1, 0, 12, 13, 10, 100, 50, 0},
                {30, 0, 54, 69, 40, 970, 600, 1}};
        for (int i = 0; i < party.length; ++i) {
            party[i].x = this.positions[i][0];
            party[i].y = this.positions[i][1];
            party[i].kind = 1;
            // The row of the local table is assigned, not copied, and the saved skills below are
            // written into that same row.
            party[i].skills = mapImages[i];
            party[i].name = names[i];
            party[i].initDefaults();
            party[i].index = (byte) i;
            party[i].level = (byte) array3[i][0];
            party[i].points = array3[i][1];
            party[i].defense = array3[i][2];
            party[i].speed = array3[i][3];
            party[i].rank = array3[i][4];
            party[i].exp = array3[i][5];
            party[i].attack = array3[i][6];
            party[i].element = (byte) array3[i][7];
            party[i].actions = mapData[i];
        }
        // This must run after loadBattleImages has created all three party entries. A record still
        // holding -1 in byte 0 means nothing was saved, so the defaults below are used.
        final byte[] data = this.recordStoreIO(5, null, 1);
        if (data[0] == -1) {
            // These default equipment ids 0, 7 and 13 match the entries loadFormation marks with
            // -1 for a fresh inventory.
            party[1].equipSlots[0] = 0;
            party[1].equipSlots[1] = 7;
            party[1].equipSlots[2] = 13;
            this.updateCharacters();
        } else {
            try {
                final ByteArrayInputStream bis = new ByteArrayInputStream(data);
                final DataInputStream dn = new DataInputStream(bis);
                for (int j = 0; j < party.length; ++j) {
                    party[j].level = dn.readByte();
                    party[j].hp = dn.readShort();
                    party[j].exp = dn.readShort();
                    party[j].mp = dn.readShort();
                    party[j].attack = dn.readShort();
                    party[j].defense = dn.readShort();
                    party[j].speed = dn.readShort();
                    party[j].rank = (short) dn.readByte();
                    party[j].totalExp = dn.readInt();
                    party[j].points = dn.readShort();
                    party[j].status = dn.readByte();
                    party[j].special = dn.readBoolean();
                    party[j].equipSlots[0] = dn.readByte();
                    party[j].equipSlots[1] = dn.readByte();
                    party[j].equipSlots[2] = dn.readByte();
                    party[j].equipSlots[3] = dn.readByte();
                    for (int k = 0; k < party[j].skills.length; ++k) {
                        party[j].skills[k] = (short) dn.readByte();
                    }
                }
                final ByteArrayInputStream byteArrayInputStream = null;
                final DataInputStream dataInputStream = null;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.updateParty();
        collectPlayerUnits();
        equippedArmor = party[1];
    }

    public void saveFormation() {
        // The two inventory rows are flattened in order, 25 + 22 = 47 bytes, and loadFormation
        // splits them back at the same boundary.
        final byte[] data = new byte[inventory[0].length + inventory[1].length];
        int n = 0;
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < inventory[i].length; ++j) {
                data[n++] = inventory[i][j];
            }
        }
        this.recordStoreIO(4, data, 2);
    }

    private void saveLevel() {
        this.recordStoreIO(6, new byte[]{(byte) BattleScreen.gameData.setting,}, 2);
    }

    private void loadLevel() {
        final byte[] data = this.recordStoreIO(6, null, 1);
        // An unwritten slot falls back to a setting of 2.
        if (data[0] == -1) {
            data[0] = 2;
        }
        BattleScreen.gameData.setting = data[0];
    }

    /**
     * 读取物品栏
     */
    void loadFormation() {
        inventory = new byte[2][];
        inventory[0] = new byte[25];
        inventory[1] = new byte[22];
        final byte[] data = this.recordStoreIO(4, null, 1);
        if (data[0] == -1) {
            inventory[0][0] = -1;
            inventory[0][7] = -1;
            inventory[0][13] = -1;
        } else {
            int n = 0;
            for (int i = 0; i < 2; ++i) {
                for (int j = 0; j < inventory[i].length; ++j) {
                    inventory[i][j] = data[n++];
                }
            }
        }
    }

    boolean hasSkill(final ItemMenu unit, final int id) {
        return unit.kind == 1 && unit.equipSlots[getLevelGroup(id)] == id;
    }

    /**
     * 绘制背景
     */
    void drawBackground2() {
        // Seven 32 px tiles, x = 0 to 192, cover the 208 px width. Anchor 20 is TOP|LEFT.
        for (int i = 0; i < 208; i += 32) {
            super.graphics.drawImage(this.bgImages[1], i, 64, 20);
        }
        super.graphics.drawImage(this.bgImages[0], 0, 0, 20);
        // The same image is drawn again at x 176 with the horizontal-flip flag 8192, mirroring the
        // left edge on the right.
        super.directGraphics.drawImage(bgImages[0], 176, 0, 0, 8192);
    }

    String readUtf16(final byte[] array, final int offset, final int len) {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; ++i) {
            // Each char is two bytes, high byte first, at offset + 2*i. The low byte is masked so
            // its sign does not spill into the high bits; for example, 0x12, 0x34 gives 0x1234.
            sb.append((char) (array[offset + (i << 1)] << 8 | (0xFF & array[offset + (i << 1) + 1])));
        }
        return sb.toString();
    }

    /**
     * 主要绘制方法
     */
    void drawScene() {
        drawBackground2();
        drawActionQueue();
    }

    /**
     * 绘制正在选中的人
     */
    void drawTurnMarker() {
        switch (this.getUnitType(currentCell.actionType)) {
            case 0: {
                // animTick % 3 nudges the marker 0 to 2 px each frame. Anchor 4|0x20 is
                // LEFT|BOTTOM, and 8|0x20 is RIGHT|BOTTOM.
                super.graphics.drawImage(this.digitImages[10], this.units[currentCell.unitIndex].x + 30 + (this.animTick % 3), this.units[currentCell.unitIndex].getOffset(), 4 | 0x20);
                break;
            }
            case 1: {
                // When the target is the acting unit itself, the marker is pushed 30 px further
                // left.
                if (currentCell.target == currentCell.unitIndex) {
                    super.directGraphics.drawImage(this.digitImages[10], this.units[currentCell.unitIndex].x - 60 - (this.animTick % 3), this.units[currentCell.unitIndex].getOffset(), 8 | 0x20, 8192);
                } else {
                    super.directGraphics.drawImage(this.digitImages[10], this.units[currentCell.unitIndex].x - 30 - (this.animTick % 3), this.units[currentCell.unitIndex].getOffset(), 8 | 0x20, 8192);
                }
                break;
            }
            case -1: {
                // In this case every entry not in status 3 gets a marker.
                for (int i = 0; i < this.bagItems.length; ++i) {
                    if (this.bagItems[i].status != 3) {
                        super.graphics.drawImage(this.digitImages[10], this.bagItems[i].x + 30 + (this.animTick % 3), this.bagItems[i].getOffset(), 4 | 0x20);
                    }
                }
                break;
            }
            case -2: {
                for (int i = 0; i < this.allies.length; ++i) {
                    if (this.allies[i].status != 3) {
                        if (currentCell == this.allies[i]) {
                            super.directGraphics.drawImage(this.digitImages[10], this.allies[i].x - 60 - (this.animTick % 3), this.allies[i].getOffset(), 4 | 0x20, 8192);
                        } else {
                            super.directGraphics.drawImage(this.digitImages[10], this.allies[i].x - 30 - (this.animTick % 3), this.allies[i].getOffset(), 4 | 0x20, 8192);
                        }
                    }
                }
                break;
            }
        }
    }

    void drawQuantityPanel(final int topY, final int width, final int height) {
        // 104 is half the 208 px screen, so the panel is centered horizontally.
        final int startX = 104 - (width >> 1);
        this.drawDoublePanel(104, topY, width, height);
        super.graphics.setColor(3745824);
        int x = startX + 10;
        int y = topY + 9;
        for (int i = 0; i < this.menuItems.length; ++i, y += 16) {
            super.graphics.drawString(this.menuItems[i], x, y, 20);
        }
        // The arrows swing 11 to 13 px on either side of the number.
        final int offset = this.animTick % 3 + 11;
        x += 45;
        // After the loop, y is already one row past the last menu line, so the counter sits below
        // the list.
        y -= 1;
        super.graphics.drawString("<", x - offset, y, 1 | 0x40);
        super.graphics.drawString(">", x + offset, y, 1 | 0x40);
        super.graphics.drawString(String.valueOf(this.quantity), x, y, 1 | 0x40);
    }

    void drawMenu(final int left, final int top, final int n) {
        final int interval = 20;
        // Width is 16 px per unit of n plus 16, and height is 20 px per item plus 10.
        this.drawPanel(left, top, n * 16 + 16, this.menuItems.length * interval + 10, 0);
        for (int i = 0; i < this.menuItems.length; ++i) {
            // A confirmChoice of -1 highlights no row.
            if (i == this.confirmChoice) {
                this.drawBox(left + 4, top + interval * i + 4, n * 16 + 7, 21);
            }
            super.graphics.drawString(this.menuItems[i], left + 8, top + interval * i + 7, 20);
        }
    }

    void drawBox(final int x, final int y, final int w, final int h) {
        super.graphics.setColor(11363633);
        super.graphics.drawRoundRect(x, y, w, h, 3, 3);
        super.graphics.setColor(5382144);
        super.graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
    }

    void drawMenuItems() {
        // The rewards are computed only on the first frame, while animTick is 0. Later frames just
        // redraw. cursor2 becomes the scroll start and quantity holds the message count.
        if (this.animTick == 0) {
            this.newWeapons = false;
            this.cursor2 = 0;
            this.menuItems = new String[20];
            int n = 0;
            int n2 = 0;
            for (int i = 0; i < this.bagItems.length; ++i) {
                // Gold is the sum of exp / 10 with integer division, so an exp of 675 adds 67.
                n2 += this.bagItems[i].exp / 10;
                for (int j = 0; j < this.allies.length; ++j) {
                    if (this.allies[j].status == 0) {
                        final ItemMenu itemMenu = this.allies[j];
                        // Only allies with status 0 gain points, each getting points * bonusRate
                        // per entry.
                        itemMenu.points += this.bagItems[i].points * this.bonusRate;
                    }
                }
                if (i < this.allies.length && this.allies[i].level == this.level && this.level < 60) {
                    this.menuItems[n++] = this.allies[i].name + "等级已达到上限";
                }
            }
            this.menuItems[n++] = "获得 金钱 " + n2;
            this.gold += n2;
            for (int i = 0; i < this.allies.length; ++i) {
                // Each level-up moves the current cost from points into totalExp. It repeats while
                // points still cover the cost, and stops at the level cap.
                while (this.allies[i].level < this.level && this.allies[i].points >= getInitiative(this.allies[i])) {
                    final ItemMenu itemMenu2 = this.allies[i];
                    itemMenu2.totalExp += getInitiative(this.allies[i]);
                    final ItemMenu itemMenu3 = this.allies[i];
                    itemMenu3.points -= getInitiative(this.allies[i]);
                    final ItemMenu itemMenu4 = this.allies[i];
                    ++itemMenu4.level;
                    this.allies[i].level = (byte) min(this.allies[i].level, 60);
                    final ItemMenu itemMenu5 = this.allies[i];
                    // The stat gain depends on the new level. Reaching an even level adds 2
                    // defense and reaching an odd one adds 1, so 20 to 21 gives +1.
                    itemMenu5.defense += (this.allies[i].level % 2 == 0) ? 2 : 1;
                    final ItemMenu itemMenu6 = this.allies[i];
                    itemMenu6.speed += 2;
                    final ItemMenu itemMenu7 = this.allies[i];
                    itemMenu7.exp += 30;
                    if (this.allies[i].name.equals("宁彩臣")) {
                        final ItemMenu itemMenu8 = this.allies[i];
                        itemMenu8.attack += 10;
                        this.newWeapons = true;
                    } else {
                        final ItemMenu itemMenu9 = this.allies[i];
                        itemMenu9.attack += 20;
                    }
                    final ItemMenu itemMenu10 = this.allies[i];
                    ++itemMenu10.rank;
                    this.allies[i].rewind();
                    this.menuItems[n++] = this.allies[i].name + "升为" + this.allies[i].level + "级";
                }
            }
            for (int i = 0; i < this.allies.length; ++i) {
                for (int j = 0; j < this.shopData.length; ++j) {
                    // Each shopData row is {source skill index, learned skill index, threshold}.
                    // The learned skill unlocks at 50 once the source reaches the threshold and
                    // the target is still -1.
                    if ((this.allies[i].skills[this.shopData[j][0]] >= this.shopData[j][2]) && this.allies[i].skills[this.shopData[j][1]] == -1) {
                        this.allies[i].skills[this.shopData[j][1]] = 50;
                        this.menuItems[n++] = this.allies[i].name + "学会 " + this.getSkillName(this.shopData[j][1]);
                    }
                }
            }
            this.quantity = (byte) n;
        }
        // At most 5 messages are shown, 20 px apart, starting at cursor2.
        int n3 = min(this.quantity, this.cursor2 + 5);
        final int topY = 10;
        this.drawPanel(topY, 10, 208 - topY * 2, 31, 0);
        this.drawPanel(topY, 42, 208 - topY * 2, 120, 0);
        super.graphics.setColor(3745824);
        super.graphics.drawString("战 斗 胜 利", 104, 16, 1 | 0x10);
        int n4 = 0;
        for (int i = this.cursor2; i < n3; ++i, ++n4) {
            if (this.menuItems[i] != null) {
                super.graphics.drawString(this.menuItems[i], topY + 4, 48 + n4 * 20, 20);
            }
        }
    }

    private void onBattleEnd() {
        clearBattleState();
        System.gc();
        this.gameData2.loadLayers();
        this.gameData2.loadTileImages();
        this.resetPending();
        if (this.newWeapons) {
            int n = 0;
            this.newWeapons = false;
            final byte[][] array = {
                    {10, 1},
                    {15, 2},
                    {20, 3},
                    {25, 4},
                    {30, 5}};
            // The table is in ascending order, so the last matching row wins; level 22 gives 3.
            // pageCount only ever grows, so the message appears once per new page.
            for (int i = 0; i < array.length; ++i) {
                if (this.party[1].level >= array[i][0]) {
                    n = array[i][1];
                }
            }
            if (n > this.pageCount) {
                this.pageCount = (byte) n;
                this.showMessage("有新的武器、防具可以购买了", 0);
            }
        }
    }

    void setEnemyAggression(final int probability) {
        // One roll is shared by every unit with status 5, so all of them get the same outcome this
        // turn.
        final byte b = (byte) BattleScreen.randomInt(100);
        for (int i = 0; i < this.units.length; ++i) {
            if (this.units[i].status == 5) {
                if (b < probability) {
                    this.units[i].status = -2;
                } else {
                    this.units[i].status = -1;
                }
            }
        }
    }
    public void resetClip() {
        // 208 x 208 is the full drawing area used throughout this class.
        super.graphics.setClip(0, 0, 208, 208);
    }

    private void endTurn() {
        ++this.phase;
        this.setEnemyState(0);
        this.animTick = 0;
        int n = 0;
        for (int i = 0; i < this.bagItems.length; ++i) {
            if (this.bagItems[i].status == 3) {
                ++n;
            }
        }
        // Entries with status 3 are counted. The bagItems side is checked first, so if both sides
        // reach status 3 in the same turn, this branch decides the outcome.
        if (n >= this.bagItems.length) {
            this.state = -15;
            this.animTick = 0;
            BattleScreen.gameData.play(5);
            return;
        }
        int n2 = 0;
        for (int i = 0; i < this.allies.length; ++i) {
            if (this.allies[i].status == 3) {
                ++n2;
            }
        }
        if (n2 >= this.allies.length) {
            // hasRevive is used up the first time it is taken, so a second full loss goes to page
            // 1.
            if (this.hasRevive) {
                this.hasRevive = false;
                this.onBattleEnd();
                this.updateCharacters();
            } else {
                this.openPage(1);
            }
            return;
        }
        this.selectNextUnit(currentMap);
    }

    private void updateEnemyAi() {
        if (this.activeUnit.actionType == 26) {
            final int n = 0;
            int n2;
            if (this.activeUnit.kind == 1) {
                // The chance is lower when the acting unit's rank is at least its target's. kind 1
                // uses 3 or 8, and other kinds use 7 or 13.
                if (this.activeUnit.rank >= this.units[this.activeUnit.unitIndex].rank) {
                    n2 = 3;
                } else {
                    n2 = 8;
                }
            } else if (this.activeUnit.rank >= this.units[this.activeUnit.unitIndex].rank) {
                n2 = 7;
            } else {
                n2 = 13;
            }
            // flags[0] == 5 overrides the rank-based chance with 100.
            if (this.activeUnit.flags[0] == 5) {
                n2 = 100;
            }
            this.setEnemyAggression(n2);
        } else {
            this.setEnemyAggression(0);
        }
    }
}
