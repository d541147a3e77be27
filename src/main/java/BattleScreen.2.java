import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle and ending screen driven by the byte state: updateState advances logic and renderState
 * draws for the same state value. animTick counts ticks within a state, and most transitions reset
 * it to 0.
 */
public final class BattleScreen extends BaseCanvas implements GameListener, Runnable {

    public static GameData gameData = new GameData();
    public static Image backBuffer;
    public static Graphics backGraphics;
    public int gameState;
    byte state = 1;
    public static int keyCode;

    short animTick;
    byte pageOffset;
    int dialogX;
    int baseX;
    int cursorY;
    int baseY;
    int dialogH;
    boolean hidden = false;

    MapScene gameData2;

    byte actionMode = 0;
    byte category;
    byte canFlee;
    byte phaseFlag;
    byte mapLoaded;
    int gold;

    public ItemMenu[] units;
    public ItemMenu[] allies;
    public ItemMenu activeUnit;
    ItemMenu currentCell;
    ItemMenu equippedArmor;

    Image bgImage;
    Image[] rankImages;
    Image[] bgImages;
    Image[] uiImages;
    Image[] digitImages;
    Image[] images;

    String[] menuItems;
    String[] attributeNames = {"命", "心", "攻", "防", "速"};
    final byte[] itemOrder = {0, 1, 2, 3, 10, 11, 12, 4, 5, 6, 7, 8, 9};
    byte confirmChoice = -1;

    Cursor battleMenu = new Cursor(3, 2, true, true);
    Cursor cursorMenu = new Cursor(1, 8, true, true);
    Cursor charMenu   = new Cursor(1, 4, true, true);
    Cursor cursorSide = new Cursor(1, 3, true, true);

    String[][] cardData;
    Image[] bufferImages;
    String[] classNames;

    private byte fadeTicks = -1;

    int actionCount = 0;
    int frameCount = 1;
    short[][] eventTable;

    public void loadStage(int stage) {
        try {
            gameData.switchTo(1);
            state = 50;
            // Earlier screen images are dropped before the new ones load, and System.gc() runs
            // afterwards.
            rankImages = null;
            backBuffer = null;
            backGraphics = null;
            gameData2.release();
            clearTables();

            bufferImages = new Image[3];

            Image[] images = new Image[3];
            for (int i = 0; i < 3; ++i) {
                images[i] = loadImageByName("/pic/gamewin/" + i + ".png");
            }

            // Each row holds the background file suffix, then the width and height of the image
            // composed below.
            short[][] map1 = {
                    {2, 22, 40},
                    {1, 48, 40},
                    {1, 58, 44}
            };

            // Each entry is {piece index into images, x, y}, drawn in order, so later pieces cover
            // earlier ones.
            byte[][][] backbuffer = {
                    {{0, 0, 0}},
                    {{0, 0, 1}, {1, 20, 1}},
                    {{2, 19, 0}, {0, 0, 2}, {1, 40, 2}, {2, 19, 0}}
            };

            // stage must be 1 to 3, since it picks a row of map1 and of backbuffer. Example: stage
            // 2 loads "/pic/gamewin/01.png" and builds a 48 x 40 image from two pieces.
            int stageIdx = stage - 1;
            bufferImages[0] = loadImageByName("/pic/gamewin/0" + map1[stageIdx][0] + ".png");
            // ARGB 0 makes the composed image start fully transparent, so only the drawn pieces
            // show.
            bufferImages[1] = DirectUtils.createImage(map1[stageIdx][1], map1[stageIdx][2], 0x00);
            Graphics g = bufferImages[1].getGraphics();
            // The clip is larger than any composed image, so no piece is cut off.
            g.setClip(0, 0, 300, 300);

            for (int i = 0; i < backbuffer[stageIdx].length; ++i) {
                g.drawImage(images[backbuffer[stageIdx][i][0]], backbuffer[stageIdx][i][1], backbuffer[stageIdx][i][2], 20);
            }

            if (stage == 3) {
                gameData2.splitText("宁采臣自此放弃了仕途之梦，和二位女子隐居山林，过着清幽的生活。", 9);
            } else if (stage == 2) {
                gameData2.splitText("怀着对小倩的无限思念，宁采臣携小青游荡世间，执着地寻找着转世投胎的小倩。没有人知道他们凭借什么在找寻，又有没有找到..", 9);
            } else if (stage == 1) {
                gameData2.splitText("孑然一身的宁采臣继续踏上了他的上京之路，等待他的是无尽的思念，还是不可逆转的遗忘。", 9);
            }

            animTick = 0;
            // Starting values for the rise in state 50: cursorY climbs from 180, and dialogX
            // starts at full size (100).
            dialogX = 100;
            cursorY = 180;
            baseX = 0;
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void clearStage() {
        if (gameData2 != null) {
            gameData2.release();
        }
        bgImages = null;
        System.gc();
    }

    void reset() {
        recordStoreIO(0, null, 3);

        resetCounters();
    }

    void resetCounters() {
        gameState = 40;
        animTick  = 0;
    }

    void endBattle() {
        gameData2.saveState();
        saveParty();
        saveFormation();
    }

    public void updateState() {
        switch (state) {
            case -30:
                if (mapLoaded == 1) {
                    mapLoaded = 2;
                    // canFlee -1 selects data set 2, and any other value selects 3.
                    if (canFlee == -1) {
                        gameData.switchTo(2);
                    } else {
                        gameData.switchTo(3);
                    }
                    new GameThread(this, 1);
                }
                break;

            case -11:
                if (animTick >= 4) {
                    enterGameWorld();
                }
                break;

            case -10:
                gameData2.update();
                break;

            case 5:
                if (animTick == 2) {
                    endTurn();
                }
                break;

            case 50:
                // On every other tick the picture rises one pixel and stops at 97. From 180 that
                // takes 166 ticks.
                if (animTick % 2 == 0) {
                    cursorY--;
                    cursorY = max(cursorY, 97);
                    // Clearing the old scaled copy first lets it be collected before the next one
                    // is allocated. Each copy is scaled from bufferImages[1], never from a
                    // previous result.
                    bufferImages[2] = null;
                    bufferImages[2] = scaleImage(bufferImages[1], dialogX);
                }

                // After the text has scrolled past, the ending leaves on its own by faking key -6.
                if (animTick > 228) {
                    keyPressed(-6);
                }
                break;

            case 100:
                if (animTick == 1) {
                    endBattle();
                    animTick = 0;
                    enterGameWorld();
                }
                break;
        }
    }

    void fillScreen(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 208, 208);
    }

    void drawReadPrompt() {
        int panelX = 104;
        int panelY = 24;
        int panelW = 120;
        int panelH = 160;

        dialogH = 17;
        drawDoublePanel(panelX, panelY, panelW, panelH);

        graphics.setColor(0x392820);

        for (int i = 0; i < menuItems.length; i++) {
            int labelX   = panelX;
            int y2       = panelY + 10 + i * dialogH;
            boolean flag = i == cursorMenu.row;
            drawCenteredLabel(menuItems[i], labelX, y2, 4, flag);
        }

        resetClip();

        // -1 hides the confirm box; 0 highlights yes and 1 highlights no.
        if (confirmChoice != -1) {
            int dlgX = 32;
            int dlgY = 120;
            int dlgW = 124;
            int dlgH = 55;
            int int3 = dlgY + 30;
            drawPanel(dlgX, dlgY, dlgW, dlgH, 0);
            graphics.drawString("要读取吗？", dlgX + 8, dlgY + 8, 20);
            drawCenteredLabel("是", dlgX + 60, int3, 1, confirmChoice == 0);
            drawCenteredLabel("否", dlgX + 90, int3, 1, confirmChoice == 1);
        }
    }

    /**
     * 根据 dark 设置文字颜色：为 true 时为黑色，否则为 #442211。
     */
    private void setTextColor(boolean dark) {
        if (dark) {
            graphics.setColor(0);
        } else {
            graphics.setColor(0x442211);
        }
    }

    void drawGold(int iconX, int iconY, int textColor) {
        graphics.drawImage(digitImages[16], iconX, iconY, 20);
        graphics.setColor(textColor);
        graphics.drawString(String.valueOf(gold), iconX + 22, iconY - 1, 20);
    }

    void drawStats(int baseX) {
        int labelX = baseX + 90;
        int valueX = baseX + 110;
        int baseY  = 6;
        int lineH  = 18;

        graphics.setColor(0x392820);

        for (int i = 0; i < 5; i++) {
            graphics.drawString(attributeNames[i], labelX, baseY + lineH * i, 4 | 16);
        }

        graphics.drawString(String.valueOf(currentCell.hp), valueX, baseY, 4 | 16);
        graphics.drawString(String.valueOf(currentCell.mp), valueX, baseY + lineH, 4 | 16);
        graphics.drawString(String.valueOf(currentCell.attack), valueX, baseY + lineH * 2, 4 | 16);
        graphics.drawString(String.valueOf(currentCell.defense), valueX, baseY + lineH * 3, 4 | 16);
        graphics.drawString(String.valueOf(currentCell.speed), valueX, baseY + lineH * 4, 4 | 16);

        // The HP and MP bars sit 17 px below their value rows and are 40 px long.
        drawBar(valueX, baseY + 17, currentCell.hp, currentCell.maxHp, 0, 40);
        drawBar(valueX, baseY + lineH + 17, currentCell.mp, currentCell.maxMp, 1, 40);
    }

    void drawPanels() {
        drawBackground();
        drawCard(16);
        drawStats(16);
        drawMenuItems(16);

        for (int i = 0; i < 3; i++) {
            drawCenteredLabel(menuItems[i], 43, 103 + i * 29, 2, cursorSide.row == i);
        }

        drawHeaderFrame(0, 208, 208);
    }

    private void drawCard(int x0) {
        // Arrows are shown only when there is another ally to page to.
        if (allies.length > 1) {
            drawArrows(44 + x0, 30, 20);
        }

        graphics.setColor(0xAD8B62);
        // The class name is drawn twice, light and then dark one pixel down-right, for a raised
        // look.
        graphics.drawString(classNames[currentCell.classIndex], 73 + x0, 22, 32 | 1);

        graphics.setColor(0x392820);
        graphics.drawImage(currentCell.frames[0], 44 + x0, 58, 32 | 1);
        graphics.drawString(currentCell.title, 6 + x0, 75, 32 | 4);
        graphics.drawString(classNames[currentCell.classIndex], 74 + x0, 23, 32 | 1);
        graphics.drawString(currentCell.level + "级", 82 + x0, 75, 8 | 32);

        drawGold(8 + x0, 78, 0x392820);
        drawThinBar(10 + x0, 93, currentCell.exp, getInitiative(currentCell), 1, 70);
    }

    private void drawArrows(int centerX, int y, int gap) {
        graphics.drawImage(uiImages[11], centerX - gap, y, 8 | 2);
        // The right arrow is the left arrow's image flipped horizontally.
        directGraphics.drawImage(uiImages[11], centerX + gap, y, 4 | 2, DirectGraphics.FLIP_HORIZONTAL);
    }

    private void drawMenuItems(int offsetX) {
        graphics.setColor(0x392820);

        dialogH = 20;
        baseX = 51;
        baseY = 100;

        for (int i = 0; i < 4; i++) {
            int itemId = currentCell.items[i];
            int y2 = baseY + i * dialogH + 1;
            boolean selected = state == 19 && charMenu.row == i;
            drawItem(itemId, baseX + 20 + offsetX, y2, 4, selected);
        }
        drawHeaderFrame(0, 208, 208);
    }

    private void drawItem(int itemId, int x, int y, int anchor, boolean selected) {
        graphics.setColor(0x392820);
        drawLabel(getItemName(itemId), x + 22, y + 2, anchor, selected);

        // A negative itemId draws the name without an icon.
        if (itemId >= 0) {
            graphics.drawImage(images[itemId], x, y, 20);
        }
    }

    void handleInput2() {
        // 53 (the 5 key) or -6 opens the chosen entry, -7 closes, and any other key moves the
        // cursor.
        if (keyCode == 53 || keyCode == -6) {
            loadFilteredItems(charMenu.row);
        } else if (keyCode == -7) {
            closeMenu();
        } else {
            resetPanelY();
            moveParty(keyCode, 0);
            charMenu.move(keyCode);
        }
    }

    private void drawUnitImage(ItemMenu unit, int frameIndex, int offsetX) {
        int imgX = unit.x + offsetX;
        int imgY = unit.y;
        int imgW = unit.frames[frameIndex].getWidth() - 6;
        // The shadow ellipse is 6 px narrower than the frame and centred under the sprite's
        // bottom-centre anchor. Example: a 40 px frame gives a 34 px ellipse starting 17 px left
        // of x.
        int shadowW = imgW >> 1;

        graphics.setColor(0x401129);
        graphics.fillArc(imgX - shadowW, imgY - 3, imgW, 5, 0, 360);
        graphics.drawImage(unit.frames[frameIndex], imgX, imgY, 1 | 32);
    }

    public void renderState() {
        updateFade();
        updateShake();

        switch (state) {
            case -87:
                drawBackground2();
                drawSkillLayer();

                for (int i = 0; i < units.length; i++) {
                    if (units[i].status != 3) {
                        if (activeUnit.slot == i) {
                            int frame = units[i].getMaxLevel();
                            // The acting unit is drawn 30 px against its facing, using the frame
                            // getMaxLevel returns.
                            int offsetX = -30 * units[i].facing;
                            drawUnitImage(units[i], frame, offsetX);
                        } else {
                            drawUnitImage(units[i], 0, 0);
                        }
                    }
                }

                drawUnits();
                drawSpriteList(eventTable);
                actionCount++;

                // The effect layer runs until actionCount passes frameCount, then hands over to
                // the hit state 4.
                if (actionCount > frameCount) {
                    state = 4;
                    fadeTicks = -1;
                    animTick = 0;
                }

                updateFade();
                drawActionQueue();
                break;

            case -83:
                drawScene();
                drawTurnMarker();

                for (int i = 0; i < units.length; i++) {
                    if (units[i].status != 3) {
                        if (currentCell.slot == i) {
                            drawUnitImage(units[i], 0, -30);
                        } else {
                            drawUnitImage(units[i], 0, 0);
                        }
                    }
                }

                drawUnits();

                if (getUnitType(currentCell.itemId) == 1) {
                    equippedArmor = units[currentCell.charIndex];
                }
                break;

            case -80:
                drawSkillMenu();
                break;

            case -70:
                updateUnitPositions();
                equippedArmor = currentCell;

                if (animTick > 14) {
                    drawOptionMenu(battleMenu.col, battleMenu.row);
                }
                break;

            case -30: {
                // 黑色横条从两侧交错滑入的转场
                int bw = 8;
                dialogH = 6;
                graphics.setColor(0);

                int speed = 25;
                int stripIdx = 0;
                // Strips are 6 px tall on a 12 px pitch. Even strips grow from the left and odd
                // strips from the right, each strip 8 px further along than the one above. The
                // left strip starts at x -208 and first shows at tick 9, when strip 0 is 225 wide.
                for (int y2 = 0; y2 < 208; y2 += 2 * dialogH) {
                    graphics.fillRect(-208, y2, animTick * speed + stripIdx * bw, dialogH);
                    graphics.fillRect(208 + stripIdx * bw - animTick * speed, y2 + dialogH, 208, dialogH);
                    stripIdx++;
                }

                // Once mapLoaded is 3, the battle starts after tick 26, when 208 - animTick * 8
                // turns negative and the strips already cover the screen. Setting mapLoaded to 1
                // makes updateState switch game data once and move it to 2.
                if (mapLoaded == 3 && 208 - animTick * bw < 0) {
                    startBattle();
                    mapLoaded = 1;
                    animTick = 0;
                }
                break;
            }

            case -25:
                // The panels are redrawn once after being hidden, except in action mode 1.
                if (hidden && actionMode != 1) {
                    drawPanels();
                    hidden = false;
                }
                drawInventory();
                break;

            case -16: {
                // itemOrder maps the page position to a cardData row, so page 5 shows row 10.
                byte index = itemOrder[category];
                drawBackground();

                // The picture is loaded once per page and reused until bgImage is cleared.
                // loadMonsterImage receives index * 2.
                if (bgImage == null) {
                    bgImage = loadMonsterImage(index << 1);
                }

                int iw = bgImage.getWidth() + 6;
                int ih = bgImage.getHeight() + 6;

                if (iw > 60) {
                }

                if (ih > 60) {
                }

                // The arrows sit just outside the title: half its width at 16 px per character
                // plus 3, with animTick % 4 adding a 0 to 3 px wobble. Example: a four-character
                // name gives 35 to 38.
                int arrowW = cardData[index][0].length() * 16 / 2 + 3 + animTick % 4;
                drawArrows(104, 97, arrowW);
                graphics.drawImage(bgImage, 104, 70, 1 | 32);
                graphics.setColor(0x392820);

                int cx = 104;
                graphics.drawString(cardData[index][0], cx, 82, 1 | 16);
                graphics.drawString(cardData[index][2] + "属性", cx, 100, 1 | 16);

                if (menuItems != null) {
                    for (int i = 0; i < menuItems.length; i++) {
                        graphics.drawString(menuItems[i], 24, 130 + i * 18, 20);
                    }
                }

                // Page counter, 1-based, out of the number of cardData rows.
                graphics.drawString((category + 1) + "/" + cardData.length, cx, 177, 1 | 16);
                drawFooter(0, 208, 208);
                break;
            }

            case -15:
                pageOffset++;

                // After 60 ticks the result screen confirms itself by faking key 53.
                if (animTick > 60) {
                    keyPressed(53);
                }

                showBattleResult();
                break;

            case -11:
                // A translucent grey overlay is drawn while updateState waits 4 ticks before
                // entering the world.
                directGraphics.setARGBColor(0x50333333);
                graphics.fillRect(0, 0, 208, 208);
                break;

            case -10:
                gameData2.render(graphics);
                break;

            case 2:
                drawScene();

                for (int i = 0; i < units.length; i++) {
                    if (units[i].status != 3) {
                        if (activeUnit.slot == i) {
                            int frame = units[i].getMaxLevel();
                            int offsetX = -30 * units[i].facing;
                            drawUnitImage(units[i], frame, offsetX);
                        } else {
                            drawUnitImage(units[i], 0, 0);
                        }
                    }
                }

                drawUnits();
                drawDamageNumbers(animTick);

                if (animTick > 5) {
                    applyPendingChanges();

                    int deadCount = 0;
                    for (int i = 0; i < units.length; i++) {
                        if (units[i].status == 6) {
                            deadCount++;
                        }
                    }

                    // The turn sequence is 7 to -87 to 4 to 2, then 3 if any unit has status 6,
                    // otherwise 5. State 5 ends the turn in updateState at tick 2.
                    state = deadCount > 0 ? (byte) 3 : (byte) 5;
                    animTick = 0;
                    phaseFlag = 0;
                }
                break;

            case 3:
                drawScene();

                for (int i = 0; i < units.length; i++) {
                    if (units[i].status != 3) {
                        if (activeUnit.slot == i) {
                            int frame = units[i].getMaxLevel();
                            int offsetX = -30 * units[i].facing;
                            drawUnitImage(units[i], frame, offsetX);
                        } else {
                            // Units with status 6 blink by drawing only on even ticks. After tick
                            // 6 they become status 3, which no state draws.
                            if (units[i].status == 6) {
                                if (animTick % 2 == 0) {
                                    drawUnitImage(units[i], 0, 0);
                                }
                            } else {
                                drawUnitImage(units[i], 0, 0);
                            }
                        }
                    }
                }

                drawUnits();

                if (animTick > 6) {
                    for (int i = 0; i < units.length; i++) {
                        if (units[i].status == 6) {
                            units[i].status = 3;
                        }
                    }
                    animTick = 0;
                    state = 5;
                }
                break;

            case 4:
                drawScene();
                graphics.setColor(0xFF0000);

                for (int i = 0; i < units.length; i++) {
                    if (units[i].status != 3) {
                        // A unit with status -1 is pushed 4 px along its facing for ticks 0 and 1
                        // as a hit jolt.
                        if (units[i].status == -1) {
                            if (animTick <= 1) {
                                drawUnitImage(units[i], 0, 4 * units[i].facing);
                            } else {
                                drawUnitImage(units[i], 0, 0);
                            }
                        } else if (activeUnit.slot == i) {
                            int frame = units[i].getMaxLevel();
                            int offsetX = -30 * units[i].facing;
                            drawUnitImage(units[i], frame, offsetX);
                        } else {
                            drawUnitImage(units[i], 0, 0);
                        }

                        if (units[i].status == -2) {
                            graphics.setColor(0xFFFFFF);
                            // The miss text rises 2 px per tick above the unit's head.
                            graphics.drawString("未击中", units[i].x, units[i].y - units[i].height - (animTick << 1), 1 | 32);
                        }
                    }
                }

                drawUnits();

                if (animTick > 3) {
                    animTick = 0;
                    state = 2;
                }
                break;

            case 5:
                drawScene();

                for (int i = 0; i < units.length; i++) {
                    if (units[i].status != 3) {
                        drawUnitImage(units[i], 0, 0);
                    }
                }

                drawUnits();
                break;

            case 7:
                drawScene();

                for (int i = 0; i < units.length; i++) {
                    if (units[i].status != 3) {
                        if (activeUnit.slot == i) {
                            positionUnit(units[i]);
                        } else {
                            drawUnitImage(units[i], 0, 0);
                        }
                    }
                }

                drawUnits();

                // Once the acting unit has walked its whole path, the action is announced (except
                // item 29) and the effect state begins.
                if (animTick >= activeUnit.path.length) {
                    if (activeUnit.itemId != 29) {
                        showMessage(activeUnit.title + " 使用 " + getActionName(activeUnit.itemId), 2);
                    }
                    state = -87;
                }
                break;

            case 17:
                fillScreen(0);
                drawMenuScreen();
                break;

            case 18:
                fillScreen(0);
                drawShopList();
                break;

            case 19:
                drawPanels();
                drawMenuItems(16);
                break;

            case 20:
                drawItemList();
                break;

            case 50: {
                // Nothing is drawn until a Graphics is available.
                if (graphics == null) {
                    return;
                }

                int yMin = 97;
                // Maps cursorY from 180 down to 97 onto 100 down to 0, with a floor of 10.
                // Example: cursorY 138 gives 41 * 100 / 83 = 49. At 97 it gives 0, which is raised
                // to 10.
                dialogX = (cursorY - yMin) * 100 / (180 - yMin);
                dialogX = max(dialogX, 10);
                graphics.drawImage(bufferImages[0], 0, 0, 20);

                if (bufferImages[2] != null) {
                    graphics.drawImage(bufferImages[2], 98, cursorY, 32 | 1);
                }

                if (animTick < 208) {
                    // Lines start at the bottom edge and rise one pixel per tick, 20 px apart.
                    // They are drawn only while inside 20 to 178, so they never overlap the top
                    // and bottom bands.
                    int startY = 208 - animTick;
                    String[] text = gameData2.textLines;

                    for (int i = 0; i < text.length; i++) {
                        if (startY + i * 20 > 20 && startY + i * 20 < 178) {
                            // A magenta copy one pixel up and left of the white text gives it an
                            // outline.
                            graphics.setColor(0xFF00FF);
                            graphics.drawString(text[i], 31, startY + i * 20 - 1, 20);
                            graphics.setColor(0xFFFFFF);
                            graphics.drawString(text[i], 32, startY + i * 20, 20);
                        }
                    }
                }
                break;
            }

            case 51:
                // Each frame adds a faint black layer, so the screen darkens gradually.
                directGraphics.setARGBColor(0x05000000);
                graphics.fillRect(0, 0, 208, 208);

                if (animTick > 20) {
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString("大侠，重新来过吧!", 104, 104, 1 | 32);
                }
                break;

            case 98:
                gameData2.render(graphics);
                drawPanels();
                break;

            case 99:
                drawReadPrompt();
                break;

            case 100:
                gameData2.render(graphics);
                animTick = 0;
                drawMessageBubble("存储完毕");
                break;
        }
    }
}
