import com.nokia.mid.ui.DirectUtils;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class BattleScreen extends BaseCanvas implements GameListener, Runnable {
    int splashStep = 0;
    Image logoTop = null;
    Image logoBottom = null;
    public static GameData gameData = new GameData();
    public static Image backBuffer;
    public static Graphics backGraphics;
    GameMidlet midlet;
    public int gameState;
    private int subState;
    byte state = 1;
    byte menuPage = 0;
    boolean exitRequested = false;
    public static boolean inputHandled;
    public static boolean inputPending;
    public static int keyCode;
    byte level = 20;
    short animTick;
    boolean animationDone;
    byte pageOffset;
    int selected;
    int dialogX;
    int baseX;
    int cursorX;
    int cursorY;
    int baseY;
    int frameHeight;
    int dialogW;
    int dialogH;
    int posX;
    int posY;
    int targetX;
    int targetY;
    StringBuffer messageBuffer;
    long frameStartTime = 0;
    long frameDuration = 0;
    String errorMessage = "";
    int freeMemoryKb;
    byte stateBeforeHide = -1;
    boolean hidden = false;
    byte menuCursor;
    byte musicVolume;
    RecordStore recordStore;
    MapScene mapScene;
    byte actionMode = 0;
    byte category;
    byte cursor2;
    byte quantity;
    byte scroll;
    byte canFlee;
    int elapsedMs;
    byte phaseFlag;
    byte mapLoaded;
    int gold;
    public ItemMenu[] party = new ItemMenu[3];
    public ItemMenu[] units;
    public ItemMenu[] allies;
    public ItemMenu[] bagItems;
    public ItemMenu activeUnit;
    byte[] drawOrder;
    byte currentMap;
    ItemMenu currentCell;
    ItemMenu equippedArmor;
    byte[][] enemyTypes;
    boolean hasRevive = false;
    byte phase = 0;
    Image[] loadingImages;
    Image bgImage;
    Image[] rankImages;
    Image[] bgImages;
    Image[] uiImages;
    Image[] digitImages;
    Image[] images;
    Image frameImage;
    Image[] soundIcons;
    String[] menuItems;
    String[] attributeNames = {"命", "心", "攻", "防", "速"};
    String[][] dialogLines;
    short[][] shopItems;
    short[][] enemyStats;
    short[][] levelTable;
    byte[][] inventory;
    byte[] effectIds;
    final short[][] leftPositions = {{30, 70}, {30, 115}, {30, 160}};
    final short[][] positions = {{140, 70}, {140, 115}, {140, 160}};
    final byte[] itemOrder = {0, 1, 2, 3, 10, 11, 12, 4, 5, 6, 7, 8, 9};
    int stepIndex;
    byte confirmChoice = -1;
    Hud battle;
    Cursor battleMenu = new Cursor(3, 2, true, true);
    Cursor cursorMenu = new Cursor(1, 8, true, true);
    Cursor charMenu = new Cursor(1, 4, true, true);
    Cursor iconBox = new Cursor(1, 1, true, true);
    Cursor buttonBox = new Cursor(1, 4, true, true);
    Cursor cursorSide = new Cursor(1, 3, true, true);
    Cursor listBox = new Cursor(1, 10, false, true);
    byte cursor = 0;
    byte weather;
    String[][] cardData;
    Image[] bufferImages;
    short[][] expTable;
    byte[][] bonusTable;
    String[] statLabels = {"攻", "防", "速", "命", "心"};
    byte statSelection;
    byte statOffset;
    int statTotal;
    int statBonus;
    String[] equipSlotNames = {"剑", "衣", "鞋", "饰"};
    byte equipCursor = 0;
    short[][] tileFlags;
    byte[][] tileAnim;
    byte hasSpecial = 0;
    boolean battleOver = false;
    boolean[][] enabledOptions;
    int[][] barColors = {{14498863, 12397601}, {3133405, 1741226}};
    int cameraX = 0;
    int cameraY = 0;
    short[][] objectTable;
    byte currentMusic;
    String[] bannerTexts;
    byte idleTimer;
    String nameText;
    String captionText;
    String noticeText;
    byte[][] itemData;
    String[][] skillNames;
    byte[][] categoryTable;
    String[] classNames;
    byte[][] shopData;
    private byte previousChoice = -1;
    private byte previousTarget = -1;
    static Random random = new Random();
    int pickIndex = -1;
    int pickOffset = 0;
    int pickStep = 1;
    byte pickState = -1;
    byte[][][][] mapLayers;
    byte[][][][] objectLayers;
    byte[][][] collisionMap;
    byte[][] startPoints = {{0, 0, 8}};
    short[][] npcTable;
    byte transitionStep = 0;
    Image[][] headImages = new Image[3][3];
    int[][] markerPositions;
    short[][] pathTable;
    byte shakeStep = 0;
    byte blinkPeriod = 15;
    short progressValue = 0;
    byte[][] particleOffsets = new byte[25][2];
    short[][] titleSprites;
    short[][] doorTable;
    short[][] chestTable;
    /**
     * Must stay equal to the case 888 labels in run, paint and handleInput, and to the 888 checked
     * in hideNotify.
     */
    public static final int PURCHASE_STATE = 888;
    byte hintStep = 0;
    byte hintCount = 0;
    byte hintType;
    boolean hintShown = false;
    byte speakerLeft;
    byte speakerRight;

    /**
     * The worker thread starts inside the constructor, so every field initialiser above has
     * already run. gameState is still 0 at that point, and the first paint moves it on to 10.
     */
    public BattleScreen(GameMidlet midlet) {
        this.midlet = midlet;
        startThread();
    }

    private final void resetScreen() {
        renderState();
        resetView(0);
    }

    public final void startThread() {
        new Thread(this).start();
    }

    public final void trySave() {
        if (recordStore != null) {
            recordStoreIO(0, null, 4);
        }
    }

    /**
     * Game loop, one pass per frame: the state step, then input, then a blocking repaint, then
     * sleep. Any exception ends it on the error screen and then destroys the app.
     */
    public final void run() {
        try {
            while (!this.exitRequested) {
                this.frameStartTime = System.currentTimeMillis();
                if (gameData != null) {
                    gameData.update();
                }
                switch (this.gameState) {
                    case 10:
                        // Loading order: the level, then digit images, then the stat table. After
                        // that, state 11 runs the splash and the main menu.
                        this.loadingImages = null;
                        loadLevel();
                        loadDigitImages();
                        loadStatTable();
                        this.animTick = 0;
                        this.gameState = 11;
                        break;
                    case 11:
                        // These tables are dropped before the main menu opens, so a game left
                        // earlier holds no memory there.
                        this.markerPositions = (int[][]) null;
                        this.battle = null;
                        this.titleSprites = (short[][]) null;
                        this.doorTable = (short[][]) null;
                        this.chestTable = (short[][]) null;
                        resetScreen();
                        showMainMenu();
                        break;
                    case 30:
                        updateState();
                        break;
                    case 40:
                        setProgress(1);
                        // Stored data is read before the old scene is released. Creating the new
                        // MapScene only comes after that.
                        recordStoreIO(1, null, 5);
                        this.loadingImages = null;
                        // The old scene is released before the new one is built, so both are never
                        // referenced at once.
                        this.mapScene = null;
                        setProgress(30);
                        this.mapScene = new MapScene(this);
                        setProgress(60);
                        loadGameData();
                        setProgress(80);
                        this.currentMusic = 3;
                        // Event flags start as ten zeros on every entry to the world. They are
                        // only set after loadGameData.
                        this.mapScene.eventFlags = new byte[10];
                        loadTables();
                        // The back buffer is 224x224, which is 16 pixels larger than the 208x208
                        // drawing area.
                        backBuffer = Image.createImage(224, 224);
                        backGraphics = backBuffer.getGraphics();
                        setProgress(100);
                        enterGameWorld();
                        this.mapScene.setPendingFade(0);
                        break;
                    case 888:
                        checkPurchase();
                }

                // inputHandled is not reset in this loop, so handleInput keeps running while it
                // stays set. inputPending makes sure a press that is released within one frame is
                // still handled once.
                if ((inputHandled || inputPending)) {
                    handleInput();
                }
                inputPending = false;

                // In state -10 the flag is cleared only for the two soft keys and 5. Any other key
                // leaves it set.
                if ((this.state != -10) || ((this.state == -10) && ((keyCode == -6)
                        || (keyCode == -7) || (keyCode == 53)))) {
                    clearRefreshFlag();
                }
                repaint();
                serviceRepaints();
                this.animTick = ((short) (this.animTick + 1));
                // animTick is a short, so it is wrapped at 10000, well below 32767. Effects that
                // use animTick modulo a period jump once at the wrap.
                if (this.animTick > 10000) {
                    this.animTick = 0;
                }

                frameDuration = (System.currentTimeMillis() - this.frameStartTime);
                // Free memory is sampled every fifth frame, in kilobytes.
                if (this.animTick % 5 == 0) {
                    this.freeMemoryKb = ((int) (Runtime.getRuntime().freeMemory() / 1024L));
                }
                // a pending delay replaces the normal frame pacing of about 80 ms
                if (this.selected > 0) {
                    Thread.sleep(this.selected);
                    this.selected = 0;
                } else if (frameDuration < 80L) {
                    Thread.sleep(80L - frameDuration);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // The state number is put in front of the exception text so the error screen shows
            // where the failure happened.
            this.errorMessage = (this.gameState + " " + ex.toString());
            this.gameState = 9999;
            repaint();
            serviceRepaints();
            // Waits until key 0 (code 48) is pressed before the app is destroyed.
            while (keyCode != 48) {
            }
        }
        this.midlet.destroyApp(true);
    }

    protected final void paint(Graphics gfx) {
        try {
            super.graphics = gfx;
            super.directGraphics = DirectUtils.getDirectGraphics(gfx);
            resetClip();
            gfx.setFont(super.font);
            switch (this.gameState) {
                case 0:
                    fillScreen(0);
                    gfx.setColor(16777215);
                    // Anchor 1|0x10 is HCENTER|TOP. 104 is the middle of the 208-pixel screen.
                    gfx.drawString("载入中...", 104, 104, 1 | 0x10);

                    // The first paint only shows the loading text. The run thread does the actual
                    // loading in state 10.
                    this.gameState = 10;
                    break;
                case 11:
                    gfx.setColor(16777215);
                    gfx.fillRect(0, 0, 208, 208);
                    // Splash steps: step 0 loads the images, steps 1-11 reveal the slogan, steps
                    // 12-19 show both images, and step 20 switches to state 13 with the step
                    // reset.
                    if (this.splashStep == 0) {
                        gfx.setColor(16777215);
                        gfx.fillRect(0, 0, 208, 208);
                        this.logoTop = loadImageByName("/monternet.png");
                        this.logoBottom = loadImageByName("/slogan.png");
                    } else if (this.splashStep >= 20) {
                        this.gameState = 13;
                        this.logoTop = null;
                        this.logoBottom = null;
                        this.splashStep = 0;
                    } else if (this.splashStep >= 12) {
                        // Anchor 1|0x20 is HCENTER|BOTTOM. The two images meet at y 102/105 around
                        // the middle.
                        gfx.drawImage(this.logoTop, 104, 102, 1 | 0x20);
                        gfx.drawImage(this.logoBottom, 104, 105, 1 | 0x10);
                    } else {
                        // reveal the slogan from left to right
                        gfx.setClip(208 - this.logoBottom.getWidth() >> 1, 105, this.splashStep * 10, 20);
                        // Because minus binds before the shift, 208 - w >> 1 is (208 - w) / 2, the
                        // centred x position. The clip width grows by 10 pixels per step, reaching
                        // 110 at step 11.
                        gfx.drawImage(this.logoBottom, 208 - this.logoBottom.getWidth() >> 1, 105, 20);
                    }
                    this.splashStep += 1;
                    // The full clip is restored so later drawing in this frame is not cut off.
                    gfx.setClip(0, 0, 208, 208);
                    break;
                case 12:
                    updateScene();
                    break;
                case 13:
                    gfx.setColor(16777215);
                    gfx.fillRect(0, 0, 208, 208);
                    // State 13 arrives with splashStep 0, which draws only white. Images are
                    // loaded at step 1 and shown until step 9. From step 10 they are dropped and
                    // the loading bar is drawn.
                    if (this.splashStep == 1) {
                        this.logoTop = loadImageByName("/2.png");
                        this.logoBottom = loadImageByName("/3.png");
                        this.animTick = 0;
                    } else if (this.splashStep < 10) {
                        gfx.drawImage(this.logoTop, 104, 54, 1 | 0x10);
                        gfx.drawImage(this.logoBottom, 104, 154, 1 | 0x20);
                    } else {
                        this.logoTop = null;
                        this.logoBottom = null;
                        drawLoading(gfx, 25, 0);
                    }
                    this.splashStep += 1;
                    break;
                case 20:
                    int x = 6;
                    int y = 140;
                    drawPanel(x, y, 184, 55, 0);
                    gfx.drawString("这将清空以前的记录", x + 8, y + 8, 20);
                    int btnY = y + 30;
                    drawCenteredLabel("是", x + 110, btnY, 1, this.confirmChoice == 1);
                    drawCenteredLabel("否", x + 140, btnY, 1, this.confirmChoice == 0);

                    break;
                case 30:
                    drawGame();
                    break;
                case 40:
                    fillScreen(0);
                    drawBar(39, 120, this.animTick, 100, 0, 130);
                    break;
                case 60:
                    switch (this.subState) {
                        case 0:
                            // The cover scrolls 6 pixels per tick. It counts as finished once
                            // animTick passes 69, because 70 * 6 = 420 > 416.
                            if (this.animTick * 6 > 416) {
                                this.animationDone = true;
                            }

                            if (this.loadingImages != null) {
                                gfx.drawImage(this.loadingImages[0], 0, 0, 20);

                                gfx.setClip(0, 11, 208, 182);
                                // Two copies 50 pixels apart are drawn inside the clipped band
                                // from y 11 to 193.
                                gfx.drawImage(this.loadingImages[1], 19, this.animTick * 6 + 50, 20);
                                gfx.drawImage(this.loadingImages[1], 19, this.animTick * 6, 20);
                            }
                            resetClip();

                            if (this.animationDone) {
                                // The icon cycles through frames 30-33, changing every second
                                // tick.
                                drawIcon(149, 190, 30 + this.animTick / 2 % 4);
                                gfx.setColor(529466);
                                // The label is drawn twice, one pixel apart and in two colours, to
                                // give it a drop shadow.
                                gfx.drawString(this.menuItems[this.category], 150, 179, 0x10 | 1);
                                gfx.setColor(8754112);
                                gfx.drawString(this.menuItems[this.category], 149, 180, 0x10 | 1);
                            }

                            break;
                        case 2:
                            drawBackground();
                            byte[][] bounds = {{65, 70}, {60, 64}, {55, 58}, {52, 52}, {46, 45}, {41, 41}};
                            byte[] bobOffsets = {-4, -2, 0, 1, 3, 5, 7, 6, 5, 4, 3, 2, 1, 0, -1, -2, -3};
                            // The bob table has 17 entries, so the icon repeats its swing every 17
                            // ticks.
                            byte bob = bobOffsets[(this.animTick % bobOffsets.length)];
                            gfx.drawImage(this.soundIcons[0], 73, 27, 20);
                            if (gameData.volume == 0) {
                                bob = 0;
                            }
                            // bounds has six rows, so gameData.volume must stay within 0..5. At
                            // volume 0 the icon does not bob.
                            gfx.drawImage(this.soundIcons[1], bounds[gameData.volume][0] + bob + 16, bounds[gameData.volume][1] - bob, 20);
                            drawFooter(0, 208, 208);

                            break;
                        case 3:
                            // The page-turn keys null menuItems, which makes this branch split the
                            // text for the new page again.
                            if (null == this.menuItems) {

                                if (this.category == 0) {
                                    splitText("聊斋—聂小倩唯美伤感的爱情故事+奇幻恐怖的鬼魂世界+新写实派的中国画风，晨星在小说原著基础上的发挥和想象，给你从未经历过的新聊斋。 ", 9);
                                } else if (this.category == 1) {
                                    splitText("左软键确定和选择，右软键返回，数字键5进行对话，   2/上：向上移动，4/左：向左移动，6/右：向右移动，8/下：向下移动。手机左侧调节键可调声音大小", 9);
                                }
                            }
                            drawBackground();
                            gfx.setColor(3745824);
                            for (int i = 0; i < this.menuItems.length; i++) {
                                gfx.drawString(this.menuItems[i], 30, 10 + i * 22, 20);
                            }
                            // Shows the page as "n/2". category only toggles between 0 and 1.
                            gfx.drawString(new StringBuffer().append(this.category + 1).append("/2").toString(), 104, 202, 0x20 | 1);
                            drawFooter(0, 208, 208);

                            break;
                        case 4:
                            showCredits();
                    }

                    break;
                case 100:
                    fillScreen(0);
                    gfx.setColor(16777215);

                    gfx.drawString("游戏暂停", 104, 0, 1 | 0x10);
                    for (int i = 0; i < this.menuItems.length; i++) {
                        gfx.drawString(this.menuItems[i], 30, 20 + i * 22, 20);
                    }
                    gfx.drawString("返回", 206, 206, 0x20 | 8);
                    break;
                case 888:
                    drawPurchaseScreen();
                    break;
                case 9999:
                    // the error text is drawn shifted on several lines so that long messages stay readable
                    gfx.setColor(16711680);
                    gfx.drawString(this.errorMessage, 0, 20, 20);
                    // Each line starts 208 pixels further left, so it shows the next screen-width
                    // slice of the same text.
                    gfx.drawString(this.errorMessage, -208, 50, 20);
                    gfx.drawString(this.errorMessage, -416, 80, 20);
                    gfx.drawString(this.errorMessage, -624, 110, 20);
            }

            updateMessage();
        } catch (Exception ex) {
            resetClip();
            gfx.setColor(3745824);
            ex.printStackTrace();
            gfx.drawString(ex.toString() + "game" + this.gameState, 20, 20, 20);
            // Setting exitRequested ends the run loop, which then destroys the app.
            this.exitRequested = true;
        }
    }

    private void showCredits() {
        drawBackground();
        super.graphics.setColor(3745824);
        String[] lines = {"游戏名：聊斋-聂小倩", "开发商：晨星互动", "发行商:", "远帆发行", "客服电话：", "010-55550100", "客服邮箱：", "service@studio.", "example"};
        for (int i = 0; i < lines.length; i++) {
            // Lines are 20 pixels apart and centred as a block. With 9 lines the top is (208 -
            // 180) / 2 = 14.
            super.graphics.drawString(lines[i], 104, 20 * i + (208 - 20 * lines.length >> 1), super.graphics.HCENTER | super.graphics.TOP);
        }
        drawFooter(0, 208, 208);
    }

    protected void hideNotify() {
        clearRefreshFlag();

        // The splash (11) and purchase (888) screens are not turned into the pause screen.
        if ((this.gameState != 11) && (this.gameState != 888)) {
            // If already paused, the saved state is kept. Otherwise a second hide would overwrite
            // it with 100 and resuming would not leave the pause screen.
            if (this.gameState != 100) {
                this.stateBeforeHide = ((byte) this.gameState);
            }
            this.gameState = 100;
            gameData.stop();
            gameData.enabled = false;
        }

        this.hidden = true;
    }

    protected void showNotify() {
        gameData.stop();
        // After returning from a call, a notice text is prepared about using the side volume key
        // when there is no sound.
        splitText("在来电返回游戏后，如果没有声音，您可以通过调节手机左边的调节健来解决此问题。", 9);
    }

    private void resumeFromPause() {
        // -1 means nothing was saved. stateBeforeHide is not reset here, so a later resume returns
        // to the same state again.
        if (this.stateBeforeHide != -1) {
            this.gameState = this.stateBeforeHide;
            this.animTick = 0;
            gameData.enabled = true;
            gameData.update();
        }
    }

    protected final void keyPressed(int key) {
        // the centre key acts as 5, the digit keys 2/4/6/8 as the arrow keys
        if (key == -5) {
            key = 53;
        } else if (key == 50) {
            key = -1;
        } else if (key == 52) {
            key = -3;
        } else if (key == 54) {
            key = -4;
        } else if (key == 56) {
            key = -2;
        }
        // Only the last key pressed before the next frame is kept in keyCode.
        inputHandled = true;
        inputPending = true;
        keyCode = key;
    }

    private final void handleInput() {
        // Once idleTimer reaches 6, the next key is swallowed and the timer restarts.
        if (this.idleTimer >= 6) {
            this.idleTimer = 0;
            clearRefreshFlag();
            return;
        }

        switch (this.gameState) {
            case 20:
                // confirmChoice 1 is yes and 0 is no. The right soft key (-7) always cancels.
                if (((this.confirmChoice == 0) && ((keyCode == -6) || (keyCode == 53)))
                        || (keyCode == -7)) {
                    this.confirmChoice = -1;

                    showMainMenu();
                } else if (((this.confirmChoice == 1) && ((keyCode == -6) || (keyCode == 53)))) {
                    this.confirmChoice = -1;
                    reset();
                } else if ((keyCode == -3) || (keyCode == -4)) {
                    // Left and right flip the choice between 0 and 1 with the XOR.
                    this.confirmChoice = ((byte) (this.confirmChoice ^ 0x1));
                }
                break;
            case 30:
                handleState();
                break;
            case 60:
                switch (this.subState) {
                    case 0:
                        if (this.animationDone) {
                            if ((keyCode == -6) || (keyCode == 53)) {
                                // The cases follow the order of the seven main menu entries.
                                switch (this.category) {
                                    case 0:
                                        openMoreGames();
                                        break;
                                    case 1:
                                        resetCounters();
                                        break;
                                    case 2:
                                        this.gameState = 20;
                                        this.menuItems = new String[]{"否", "是"};

                                        this.confirmChoice = 0;
                                        break;
                                    case 3:
                                        showSoundMenu(0);
                                        break;
                                    case 4:
                                        showSlotMenu(0);
                                        break;
                                    case 5:
                                        showHelp();
                                        break;
                                    case 6:
                                        this.exitRequested = true;
                                }

                            } else {
                                moveGridCursor(7, 0, 16, 1, 0);
                            }
                        } else if ((keyCode == -6) || (keyCode == 53))
                            this.animationDone = true;
                        break;
                    case 2:
                        if (keyCode == -7) {
                            this.soundIcons = null;
                            if (this.actionMode == 1) {
                                // The map is repainted behind the game menu when this screen was
                                // opened from inside the game (actionMode 1).
                                this.mapScene.render(super.graphics);
                                showGameMenu();
                            } else {
                                showMainMenu();
                            }
                            // saveLevel is called on every exit from the sound screen.
                            saveLevel();
                        } else if ((keyCode == -3) || (keyCode == -1)) {
                            gameData.changeVolume(1);
                        } else if ((keyCode == -4) || (keyCode == -2)) {
                            gameData.changeVolume(-1);
                        }
                        break;
                    case 3:
                        if (keyCode == -7) {
                            if (this.actionMode == 1) {
                                this.mapScene.render(super.graphics);
                                showGameMenu();
                            } else {
                                showMainMenu();
                            }
                        } else if ((keyCode == -3) || (keyCode == -1) || (keyCode == -4) || (keyCode == -2)) {
                            this.menuItems = null;
                            // Any direction key flips between the two pages.
                            this.category = ((byte) (this.category ^ 0x1));
                        }
                        break;
                    case 4:
                        if (keyCode == -7) {
                            showMainMenu();
                        }
                        break;
                }
                break;
            case 100:
                if (keyCode == -7) {
                    resumeFromPause();
                }
                break;
            case 888:

                handlePurchaseInput();
        }
    }

    protected final void keyReleased(int key) {
        clearRefreshFlag();
    }

    void showMainMenu() {
        this.gameState = 60;
        this.subState = 0;
        this.animationDone = false;
        this.animTick = 0;
        this.category = 0;
        this.cursor2 = 0;
        this.menuItems = null;
        this.menuItems = new String[]{"更多游戏", "旧的回忆", "新的历程",
                "设  置", "帮  助", "关  于", "退  出"};
        // Game-world objects are released before the cover images are loaded.
        releaseGameData();
        this.mapScene = null;
        this.allies = null;
        this.bufferImages = null;
        this.loadingImages = null;
        this.loadingImages = new Image[2];
        this.loadingImages[1] = loadImageByName("/pic/fengmian1.png");
        this.loadingImages[0] = loadImageByName("/pic/fengmian0.png");
        gameData.play(1);
    }

    void showSlotMenu(int mode) {
        this.uiImages[0] = loadImageByName("/pic/interface1/12.png");
        this.actionMode = (byte) mode;
        this.gameState = 60;
        this.subState = 3;
        this.category = 0;
        this.menuItems = null;
    }

    void showSoundMenu(int mode) {
        this.uiImages[0] = loadImageByName("/pic/interface1/12.png");
        this.soundIcons = new Image[2];
        for (int i = 0; i < 2; i++) {
            this.soundIcons[i] = loadImageByName(new StringBuffer().append("/pic/sound/").append(i).append(".png").toString());
        }
        this.actionMode = (byte) mode;
        this.gameState = 60;
        this.subState = 2;
        gameData.play(1);
    }

    void showHelp() {
        this.uiImages[0] = loadImageByName("/pic/interface1/12.png");
        // The return key of this screen always goes to the main menu, whatever actionMode holds.
        this.actionMode = (byte) this.gameState;
        this.gameState = 60;
        this.subState = 4;
    }

    void showCardInfo(int mode) {
        this.actionMode = (byte) mode;
        this.state = -16;
        this.category = 0;
        // category is reset before it indexes cardData.
        this.uiImages[0] = loadImageByName("/pic/interface1/12.png");
        splitText(this.cardData[this.category][1], 9);
    }

    void showGameMenu() {
        gameData.play(0);
        this.idleTimer = 0;
        this.cursor2 = 0;
        this.category = 0;
        this.actionMode = 0;
        this.menuPage = 0;
        this.menuItems = new String[]{"更多游戏", "购买道具", "继续游戏",
                "帮    助", "设    置", "回主菜单", "保    存",
                "读    取"};
        this.state = 99;
        this.gameState = 30;
    }

    void showCharacterMenu() {
        this.uiImages[0] = loadImageByName("/pic/interface1/0.png");
        this.idleTimer = 0;
        this.menuItems = new String[]{"装备", "道具", "魔法"};
        // On entry from state -10, or when nothing is selected, the first ally is selected, so
        // allies must be non-empty here.
        if (this.state == -10 || this.currentCell == null) {
            this.currentCell = this.allies[0];
        }
        this.state = 98;
    }

    void enterGameWorld() {
        this.menuItems = null;
        this.cursor2 = 0;
        this.category = 0;
        this.scroll = 0;
        this.menuPage = 0;
        this.actionMode = 0;
        this.gameState = 30;
        this.state = -10;
        // Head images are dropped on world entry. switchScene loads them again with
        // loadBigHeadImages.
        this.headImages = (Image[][]) null;
        this.mapLoaded = 0;
        this.cursorMenu.reset();
        gameData.play(4);
    }

    void resetPending() {
        this.animTick = 0;
        this.confirmChoice = -1;
        this.state = -11;
    }

    void switchScene(int mode, int slot) {
        this.actionMode = ((byte) slot);
        selectCategory(mode);

        this.state = -25;
        this.confirmChoice = -1;
        loadBigHeadImages();
    }

    void enterScene(int mode) {
        this.menuPage = 0;
        selectCategory(mode);

        this.state = 17;
        this.confirmChoice = -1;
    }
}
