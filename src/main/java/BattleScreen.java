/*
 * Runs the whole game on one canvas. A thread loop in run advances the logic for gameState,
 * handles queued keys, repaints synchronously and sleeps to about 80 ms per frame, while paint
 * draws the screen for the same gameState. Key events only store keyCode and two static flags,
 * which run passes to handleInput on the next frame. gameState selects the outer screen (loading,
 * splash, intro, menu pages, pause, purchase, error), and in gameState 30 the byte state chooses
 * map, party menus, shop lists or a battle phase through updateState, renderState and handleState.
 * Data tables come from packed .dat resources read through the shared readPos cursor, and party,
 * inventory and volume persist in fixed 200-byte records of one record store.
 */
import com.nokia.mid.ui.DirectUtils;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import com.nokia.mid.ui.DirectGraphics;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏主画面：消息框绘制、资源加载与战斗回合逻辑。
 * 对战界面
 * Battle and ending screen driven by the byte state: updateState advances logic and renderState
 * draws for the same state value. animTick counts ticks within a state, and most transitions reset
 * it to 0.
 * Battle state: builds the turn order from active party members and enemies, resolves skills,
 * attacks and items into pending hp and mp changes, and draws units, shop and inventory lists.
 * Battle, shop and menu screen driven by the state byte. Throughout, 53 (Canvas.KEY_NUM5) or -6
 * confirms, -7 backs out, and other keys move the cursor.
 */
public final class BattleScreen extends BaseCanvas implements GameListener, Runnable {
    int splashStep = 0;
    /**
     * Holds the two splash images between the paint step that loads them and the step that sets
     * them back to null.
     */
    Image logoTop = null;
    Image logoBottom = null;
    public static GameData gameData = new GameData();
    /**
     * Off-screen 224 x 224 image created when the world finishes loading and dropped by
     * startEnding; its Graphics is kept beside it in backGraphics.
     */
    public static Image backBuffer;
    public static Graphics backGraphics;
    GameMidlet midlet;
    /**
     * Outer screen selector read by both run and paint: 0 first paint, 10 loading, 11 and 13
     * splash, 12 intro, 20 new-game confirm, 30 in-game (state takes over), 40 world loading, 60
     * menu pages, 100 pause, 888 purchase, 9999 error.
     */
    public int gameState;
    /**
     * Page shown while gameState is 60: 0 the cover menu, 2 sound, 3 help, 4 credits.
     */
    private int subState;
    /**
     * Starts at 1, which no case of updateState, renderState or handleState handles, so the
     * in-game branch does nothing until enterGameWorld or another opener sets a real state.
     */
    byte state = 1;
    byte menuPage = 0;
    /**
     * Ends the run loop; run then calls destroyApp on the MIDlet.
     */
    boolean exitRequested = false;
    /**
     * Set by keyPressed and cleared by releaseHeldKey. While it stays set, run calls handleInput
     * again on the next frame with the same keyCode, which is how held keys repeat.
     */
    public static boolean inputHandled;
    /**
     * Set by keyPressed and cleared by run after the frame's input step, so a press is handled
     * once even if keyReleased clears inputHandled before the loop reaches it.
     */
    public static boolean inputPending;
    /** 系统按键*/
    public static int keyCode;
    /** 等级上限*/
    byte level = 20;
    // 动画时间刻度
    short animTick;
    /**
     * False while the main menu's cover picture is still scrolling. Before it turns true a confirm
     * key only sets it; paint sets it once animTick * 6 passes 416.
     */
    boolean animationDone;
    byte pageOffset;
    /**
     * One-shot pause in milliseconds. run sleeps for it after the next frame in place of the usual
     * pacing, then clears it.
     */
    int frameDelayMs;
    // 对话框X坐标
    int dialogX;
    /**
     * Scratch coordinate set by the draw method that uses it (drawMenuItems, drawStatCompare,
     * drawEquipList, drawSkillMenu) right before drawing.
     */
    int baseX;
    int cursorX;
    // 对话框Y坐标
    int dialogY;
    int baseY;
    int frameHeight;
    // 对话框宽度
    int dialogW;
    // 对话框高度
    int dialogH;
    int posX;
    int posY;
    int targetX;
    int targetY;
    /**
     * Builder reused for the skill proficiency line drawn under drawSkillMenu.
     */
    StringBuffer messageBuffer;
    /**
     * Start time and length of the current run iteration; pacing sleeps for whatever remains of 80
     * ms.
     */
    long frameStartTime = 0;
    long frameDuration = 0;
    /**
     * Text of the error screen 9999: the gameState at the failure followed by the exception text.
     */
    String errorMessage = "";
    /**
     * Free heap in kilobytes, sampled on every fifth tick in run.
     */
    int freeMemoryKb;
    /**
     * gameState saved by hideNotify; -1 means resumeFromPause has nothing to return to and the
     * pause screen stays.
     */
    byte stateBeforeHide = -1;
    // The entries of the state left by hideNotify; the pause notice takes menuItems meanwhile.
    String[] itemsBeforeHide;
    /**
     * Set by hideNotify; state -25 uses it to repaint the party panels behind the item list once,
     * then clears it.
     */
    boolean hidden = false;
    byte menuCursor;
    byte musicVolume;
    /**
     * Open record store handle or null. recordStoreIO opens it lazily and drops it on mode 3, mode
     * 4 or any failure.
     */
    RecordStore recordStore;
    MapScene mapScene;
    /**
     * Where a sub-screen was entered from, so its back key returns there: 1 means battle or the
     * in-game menu, 0 the main or party menu. showAbout stores the current gameState instead.
     */
    byte actionMode = 0;
    /**
     * Overloaded selector: highlighted main-menu entry, help page 0 or 1, inventory row (0
     * equipment, 1 consumables), buy list type, or card page 0 to 12 in the browser state -16.
     */
    byte category;
    /** 菜单焦点*/
    byte listCursor;
    /**
     * Count chosen in the buy and sell panels, kept from 1 up to the limits their handlers check;
     * the battle result screen reuses it as the number of message lines.
     */
    byte quantity;
    /** 滚动的起点*/
    byte scroll;
    /**
     * 1 lets the party flee; -1 forbids it and also makes updateState pass 2 instead of 3 to
     * gameData.switchTo when the battle transition starts.
     */
    byte canFlee;
    // 滚动文字当前的横坐标
    int scrollTextX;
    /**
     * Reset to 0 when the damage state 2 ends; drawImageStack reads it to shrink its slices.
     */
    byte phaseFlag;
    /**
     * Battle load handshake: enterBattle sets 1, updateState moves 1 to 2 as it starts the loader
     * thread, and renderState -30 begins the first turn once it reads 3, storing 1 again.
     */
    byte battleLoadStage;
    /** 金钱*/
    int gold;
    // 玩家队伍（3名角色）
    public ItemMenu[] party = new ItemMenu[3];
    // 参战的全部单位
    public ItemMenu[] units;
    /**
     * Party members whose active flag is set, in party order; collectPlayerUnits rebuilds it and
     * gives each member its position as sideIndex.
     */
    public ItemMenu[] allies;
    /**
     * Built by createEnemies with one entry per rolled enemy type, all with side -1.
     */
    public ItemMenu[] enemies;
    // 当前操作的单位
    public ItemMenu activeUnit;
    byte[] drawOrder;
    /**
     * Position in turnOrder of the unit now acting; endTurn hands it to selectNextUnit so the
     * round continues after that position.
     */
    byte turnIndex;
    /**
     * Ally whose command is being chosen in battle, or whose sheet the party menus show; moveParty
     * and moveSelection change it.
     */
    ItemMenu currentMember;
    /**
     * Member the party strip slides to; renderState -70 points it at the chooser and -83 at a
     * chosen ally target.
     */
    ItemMenu focusedMember;
    // 本场遭遇选出的敌人类型
    byte[][] enemyTypes;
    /**
     * Set by createEnemies when enemy type 0 appears. It refills enemies[0] after each damage
     * pass, and a wiped party then leaves the battle healed instead of losing.
     */
    boolean hasRevive = false;
    /**
     * Counter for the enemy scripts: buildUnitOrder sets 1 and endTurn adds one after each unit's
     * action; isTurn compares against it.
     */
    byte turnNumber = 0;
    /**
     * Two loading-screen images; the main menu reuses the array with image 0 as the fixed frame
     * and image 1 as the scrolling picture.
     */
    Image[] loadingImages;
    /**
     * Card picture for the monster browser, loaded on first draw and set to null whenever the page
     * changes so the next one loads.
     */
    Image bgImage;
    /**
     * Effect sprite slices, indexed by the image number stored in each part of animFrames.
     */
    Image[] effectImages;
    Image[] bgImages;
    Image[] uiImages;
    Image[] digitImages;
    /**
     * 48 item icons from resource 13, indexed by item id; drawIcon also uses ids 30 to 33 as the
     * main-menu pointer frames.
     */
    Image[] itemIcons;
    Image frameImage;
    Image[] soundIcons;
    /**
     * Lines or entries of the current screen: menu entries, split help or card text, shop panel
     * rows or battle result lines. Screens replace it on entry, so it holds nothing across
     * screens.
     */
    String[] menuItems;
    /**
     * Order matches the rows drawStats fills: hp, mp, attack, defense, speed.
     */
    String[] attributeNames = {"命", "心", "攻", "防", "速"};
    /**
     * Item rows {name, description}; getItemName reads column 0 and drawItemDetail column 1.
     */
    String[][] itemTexts;
    /**
     * Rows {item id, buy price} of the open buy list, rebuilt by openBuyList for each visit.
     */
    short[][] shopItems;
    /**
     * Rows {buy price, sell price, shop tier} per item id; loadGameData replaces the table read
     * from the resource with a literal one.
     */
    short[][] itemPrices;
    /**
     * Stat bonuses per item id in columns attack, defense, speed, max hp, max mp, the order
     * equipItem applies them.
     */
    short[][] levelTable;
    /**
     * Owned counts: row 0 holds 25 equipment ids 0 to 24, row 1 holds 22 consumables for ids 25 to
     * 46, matching toItemIndex and getItemCount.
     */
    byte[][] inventory;
    /**
     * Owned equipment ids that fit the slot chosen in state 19, built by loadFilteredItems.
     */
    byte[] equipCandidates;
    /**
     * Enemy standing points {x, y} on the left of the battle field; effects facing -1 also use the
     * first x.
     */
    final short[][] leftPositions = {{30, 70}, {30, 115}, {30, 160}};
    /**
     * Party standing points, one per party slot, on the right of the battle field.
     */
    final short[][] rightPositions = {{140, 70}, {140, 115}, {140, 160}};
    /**
     * Card order for the browser in state -16: page n shows cardData row itemOrder[n]; its 13
     * entries are why pages wrap between 0 and 12.
     */
    final byte[] itemOrder = {0, 1, 2, 3, 10, 11, 12, 4, 5, 6, 7, 8, 9};
    int stepIndex;
    byte confirmChoice = -1;
    /**
     * Battle command grid, 3 columns by 2 lines, matching the six entries drawOptionMenu lays out.
     */
    Cursor battleMenu = new Cursor(3, 2, true, true);
    /**
     * Cursor over the 8 entries of the in-game menu shown in state 99.
     */
    Cursor cursorMenu = new Cursor(1, 8, true, true);
    Cursor equipSlotCursor = new Cursor(1, 4, true, true);
    Cursor equipListCursor = new Cursor(1, 1, true, true);
    Cursor buttonBox = new Cursor(1, 4, true, true);
    Cursor cursorSide = new Cursor(1, 3, true, true);
    Cursor listBox = new Cursor(1, 10, false, true);
    /**
     * Position in allies of the member choosing a command; moveSelection steps it over downed
     * members.
     */
    byte allyCursor = 0;
    byte weather;
    /**
     * Monster cards {name, description, element label}; enemies take their name from row spriteId
     * / 2.
     */
    String[][] cardData;
    Image[] bufferImages;
    /**
     * Per enemy type: sprite, attack, defense, speed, hp, element, exp, a value passed to fill,
     * ailment id and turns, then skill ids from column 10 on.
     */
    short[][] expTable;
    /**
     * Rows {attacker element, defender element, +1 or -1}; calculateBonusDamage stops at the first
     * matching pair.
     */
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
    /**
     * 1 lets the special command 招 appear for 宁彩臣 when updateOptions' other tests pass; enemy type
     * 5's script checks for 0.
     */
    byte hasSpecial = 0;
    /**
     * Set once the special action 28 has been used; updateOptions keeps 招 disabled until
     * clearBattleState resets it.
     */
    boolean battleOver = false;
    /**
     * Command availability: first index is the line (0 for 攻 防 心, 1 for 物 招 逃), second the column.
     * updateOptions rebuilds it for each chooser.
     */
    boolean[][] enabledOptions;
    /**
     * {upper line, lower line} colour pairs: index 0 for hp bars, 1 for mp bars.
     */
    int[][] barColors = {{14498863, 12397601}, {3133405, 1741226}};
    /**
     * Horizontal offset of the party strip while it slides toward focusedMember.
     */
    int stripSlideX = 0;
    /**
     * spriteId of the member centred in the party strip after the last slide finished.
     */
    int stripMember = 0;
    short[][] objectTable;
    /**
     * Frame counter of the stage-name banner; world loading sets 3 so tickStageBanner plays it on
     * entry.
     */
    byte bannerFrame;
    /**
     * Stage names indexed by mapScene.stageId, sized into the banner by drawBanner.
     */
    String[] bannerTexts;
    // 消息已显示的帧数，0 表示不显示
    byte messageTimer;
    // 底部对话框文本
    String bottomText;
    // 屏幕中部气泡文本
    String captionText;
    // 屏幕顶部提示文本
    String noticeText;
    byte[][] itemData;
    /**
     * Skill rows {name, label}, indexed by action id; the label precedes the proficiency in
     * drawSkillMenu.
     */
    String[][] skillNames;
    byte[][] categoryTable;
    /**
     * Labels indexed both by a unit's baseElement and by the skill group tab 0 to 5.
     */
    String[] classNames;
    byte[][] skillUnlocks;
    private byte previousChoice = -1;
    private byte previousTarget = -1;
    /**
     * Shared generator behind randomInt, and so behind hit, crit, miss and encounter rolls.
     */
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
    /**
     * Per member three images: 0 the strip portrait, 1 the panel, 2 the highlight overlay.
     */
    Image[][] bigHeadImages = new Image[3][3];
    /**
     * Decoded ARGB pixels of the 19 intro images, released once the intro ends.
     */
    int[][] introPixels;
    short[][] pathTable;
    byte shakeStep = 0;
    byte blinkPeriod = 15;
    short progressValue = 0;
    byte[][] particleOffsets = new byte[25][2];
    /**
     * Intro frame tables read from resource 5; each row is {sprite index, x, y} for one frame.
     */
    short[][] introStageZeroFrames;
    short[][] introStageOneFrames;
    short[][] floatingSprites;
    /**
     * Same value as the purchase gameState handled in run, paint and handleInput.
     */
    public static final int PURCHASE_STATE = 888;
    byte hintStep = 0;
    byte hintCount = 0;
    byte hintType;
    boolean hintShown = false;
    byte speakerLeft;
    byte speakerRight;

    public BattleScreen(GameMidlet midlet) {
        this.midlet = midlet;
        // gameState is 0 here, which run skips; the first paint draws the loading text and moves
        // it to 10, so loading starts after the canvas has been painted once.
        startThread();
    }

    private final void resetScreen() {
        renderState();
        loadInterfaceImages();
        loadBattleImages(0);
    }

    public final void startThread() {
        new Thread(this).start();
    }

    public final void trySave() {
        if (recordStore != null) {
            // recordStoreIO mode 4 closes the store and drops the handle; nothing is written by
            // this call.
            recordStoreIO(0, null, 4);
        }
    }

    public final void run() {
        try {
            // One pass per frame: logic for the current gameState, queued input, a repaint that
            // serviceRepaints waits for, then the counter and pacing.
            while (!this.exitRequested) {
                this.frameStartTime = System.currentTimeMillis();
                if (gameData != null) {
                    gameData.update();
                }
                switch (this.gameState) {
                    case 10:
                        // Loading order: the volume, then digit images, then the item icons. After
                        // that, state 11 runs the splash, then 13 the logos and the main menu.
                        this.loadingImages = null;
                        loadVolume();
                        loadDigitImages();
                        loadItemIcons();
                        this.animTick = 0;
                        this.gameState = 11;
                        break;
                    case 13:
                        // Runs once the logo screen's loading bar (paint case 13, total 25) is full.
                        if (this.splashStep < 10 || this.animTick < 25) break;
                        // The intro (state 12) plays next, from the images of /10.dat and the
                        // three frame tables of /5.dat.
                        this.introPixels = new int[19][];
                        // decodeImage fills these sizes as loadIntroImage decodes each image.
                        this.imageSizes = new short[19][2];
                        for (int index = 0; index < 19; index++) {
                            loadIntroImage(index);
                        }
                        // Table reads start at readPos 1, skipping the leading byte of the
                        // resource the same way loadGameData does.
                        byte[] introData = readResource(5, 1000);
                        readPos = 1;
                        this.introStageZeroFrames = readShortTable(introData);
                        this.introStageOneFrames = readShortTable(introData);
                        this.floatingSprites = readShortTable(introData);
                        // Image 15 becomes the backdrop drawn during intro stage 1.
                        this.backdrop = new Backdrop(this.introPixels[15], this.imageSizes[15]);
                        this.gameState = 12;
                        break;
                    case 12:
                        // drawIntro counts introFrame. Stage 0 ends when its table (from frame
                        // 25) has played, stage 1 when its table has played and frame 105 is past,
                        // stage 5 when the slide is at 95; the others hold 10 frames.
                        if (introStage == 0 ? introFrame >= 25 + introStageZeroFrames.length
                                : introStage == 1 ? introFrame > 105 && introFrame >= introStageOneFrames.length
                                : introStage == 5 ? slideOffset >= 95 : introFrame >= 10) {
                            introStage++;
                            introFrame = 0;
                        }
                        // Stages above 6 end the intro; its pixel data and frame tables are
                        // dropped before the interface images and the main menu load.
                        if (introStage <= 6) break;
                        this.introPixels = null;
                        this.backdrop = null;
                        this.introStageZeroFrames = null;
                        this.introStageOneFrames = null;
                        this.floatingSprites = null;
                        resetScreen();
                        showMainMenu();
                        break;
                    case 30:
                        updateState();
                        break;
                    case 40:
                        // setProgress stores the value in animTick and repaints at once, so paint
                        // case 40 shows the bar filling while this thread does the loading.
                        setProgress(1);
                        // Mode 5 matches none of recordStoreIO's branches, so this only opens the
                        // store and seeds the blank records when it is empty.
                        recordStoreIO(1, null, 5);
                        this.loadingImages = null;
                        this.mapScene = null;
                        setProgress(30);
                        this.mapScene = new MapScene(this);
                        setProgress(60);
                        loadGameData();
                        setProgress(80);
                        this.bannerFrame = 3;
                        this.mapScene.varTable = new byte[10];
                        loadTables();
                        backBuffer = Image.createImage(224, 224);
                        backGraphics = backBuffer.getGraphics();
                        setProgress(100);
                        // enterGameWorld switches gameState to 30, so this loading case runs once
                        // per call of startWorldLoading.
                        enterGameWorld();
                        this.mapScene.setPendingFade(0);
                        break;
                    case 888:
                        checkPurchase();
                }

                if ((inputHandled || inputPending)) {
                    handleInput();
                }
                inputPending = false;

                // On the map (state -10) a held direction keeps inputHandled set, so handleInput
                // repeats it each frame until keyReleased; elsewhere, and for the confirm and back
                // keys, the flag is dropped so a press acts once.
                if ((this.state != -10) || ((this.state == -10) && ((keyCode == -6)
                        || (keyCode == -7) || (keyCode == Canvas.KEY_NUM5)))) {
                    releaseHeldKey();
                }
                // serviceRepaints returns after paint has run, so the drawing and the next frame's
                // logic never overlap.
                repaint();
                serviceRepaints();
                this.animTick = ((short) (this.animTick + 1));
                // Wrapping at 10000 keeps the short counter from overflowing in states that run
                // for a long time.
                if (this.animTick > 10000) {
                    this.animTick = 0;
                }

                frameDuration = (System.currentTimeMillis() - this.frameStartTime);
                if (this.animTick % 5 == 0) {
                    this.freeMemoryKb = ((int) (Runtime.getRuntime().freeMemory() / 1024L));
                }
                // a pending delay replaces the normal frame pacing of about 80 ms
                if (this.frameDelayMs > 0) {
                    Thread.sleep(this.frameDelayMs);
                    this.frameDelayMs = 0;
                } else if (frameDuration < 80L) {
                    Thread.sleep(80L - frameDuration);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // The error screen 9999 shows this text; the loop below holds until key 0 is pressed,
            // and then the MIDlet is destroyed.
            this.errorMessage = (this.gameState + " " + ex.toString());
            this.gameState = 9999;
            repaint();
            serviceRepaints();
            while (keyCode != Canvas.KEY_NUM0) {
                // The call makes each pass read keyCode again (a JIT hoists it from an empty loop).
                Thread.yield();
            }
        }
        this.midlet.destroyApp(true);
    }

    protected final void paint(Graphics gfx) {
        try {
            // Draw helpers read these base class fields, so they point at the Graphics of the
            // latest paint call.
            super.graphics = gfx;
            super.directGraphics = DirectUtils.getDirectGraphics(gfx);
            resetClip();
            gfx.setFont(super.font);
            switch (this.gameState) {
                case 0:
                    fillScreen(0);
                    gfx.setColor(16777215);
                    // 104 is the middle of the 208-pixel screen.
                    gfx.drawString("载入中...", 104, 104, Graphics.HCENTER | Graphics.TOP);

                    // Moving to 10 from paint lets run start loading only after this text is on
                    // screen.
                    this.gameState = 10;
                    break;
                case 11:
                    gfx.setColor(16777215);
                    gfx.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    // Step 0 loads the images, steps 1 to 11 reveal the slogan, 12 to 19 show both
                    // images, and 20 hands over to the logo screen 13.
                    if (this.splashStep == 0) {
                        gfx.setColor(16777215);
                        gfx.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                        this.logoTop = loadImageByName("/monternet.png");
                        this.logoBottom = loadImageByName("/slogan.png");
                    } else if (this.splashStep >= 20) {
                        this.gameState = 13;
                        this.logoTop = null;
                        this.logoBottom = null;
                        this.splashStep = 0;
                    } else if (this.splashStep >= 12) {
                        // The two images meet at y 102/105 around the middle.
                        gfx.drawImage(this.logoTop, 104, 102, Graphics.HCENTER | Graphics.BOTTOM);
                        gfx.drawImage(this.logoBottom, 104, 105, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        // reveal the slogan from left to right
                        gfx.setClip(SCREEN_WIDTH - this.logoBottom.getWidth() >> 1, 105, this.splashStep * 10, 20);
                        // Because minus binds before the shift, SCREEN_WIDTH - w >> 1 is
                        // (SCREEN_WIDTH - w) / 2, the centred x position. The clip width grows by
                        // 10 pixels per step, reaching 110 at step 11.
                        gfx.drawImage(this.logoBottom, SCREEN_WIDTH - this.logoBottom.getWidth() >> 1, 105, Graphics.TOP | Graphics.LEFT);
                    }
                    this.splashStep += 1;
                    gfx.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    break;
                case 12:
                    drawIntro();
                    break;
                case 13:
                    gfx.setColor(16777215);
                    gfx.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    // Step 0, left by the splash, draws white only; step 1 loads the logos and
                    // restarts animTick, which from step 10 fills the 25-tick loading bar that
                    // run's case 13 waits for.
                    if (this.splashStep == 1) {
                        this.logoTop = loadImageByName("/2.png");
                        this.logoBottom = loadImageByName("/3.png");
                        this.animTick = 0;
                    } else if (this.splashStep < 10) {
                        gfx.drawImage(this.logoTop, 104, 54, Graphics.HCENTER | Graphics.TOP);
                        gfx.drawImage(this.logoBottom, 104, 154, Graphics.HCENTER | Graphics.BOTTOM);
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
                    gfx.drawString("这将清空以前的记录", x + 8, y + 8, Graphics.TOP | Graphics.LEFT);
                    int btnY = y + 30;
                    drawCenteredLabel("是", x + 110, btnY, 1, this.confirmChoice == 1);
                    drawCenteredLabel("否", x + 140, btnY, 1, this.confirmChoice == 0);

                    break;
                case 30:
                    renderState();
                    break;
                case 40:
                    fillScreen(0);
                    // The fill is animTick * 130 / 100 px, so run's progress values 1, 30, 60, 80
                    // and 100 give 1, 39, 78, 104 and 130 px.
                    drawBar(39, 120, this.animTick, 100, 0, 130);
                    break;
                case 60:
                    switch (this.subState) {
                        case 0:
                            // At 6 px per tick the scroll passes 416 on tick 70, which ends the
                            // cover animation and enables the menu.
                            if (this.animTick * 6 > 416) {
                                this.animationDone = true;
                            }

                            if (this.loadingImages != null) {
                                gfx.drawImage(this.loadingImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);

                                gfx.setClip(0, 11, SCREEN_WIDTH, 182);
                                // Two copies 50 px apart slide down 6 px per tick inside the band
                                // from y 11 to 193.
                                gfx.drawImage(this.loadingImages[1], 19, this.animTick * 6 + 50, Graphics.TOP | Graphics.LEFT);
                                gfx.drawImage(this.loadingImages[1], 19, this.animTick * 6, Graphics.TOP | Graphics.LEFT);
                            }
                            resetClip();

                            if (this.animationDone) {
                                // The pointer cycles icons 30 to 33, changing every 2 ticks; the
                                // highlighted entry is drawn twice 1 px apart in two colours as a
                                // shadow.
                                drawIcon(149, 190, 30 + this.animTick / 2 % 4);
                                gfx.setColor(529466);
                                gfx.drawString(this.menuItems[this.category], 150, 179, Graphics.TOP | Graphics.HCENTER);
                                gfx.setColor(8754112);
                                gfx.drawString(this.menuItems[this.category], 149, 180, Graphics.TOP | Graphics.HCENTER);
                            }

                            break;
                        case 2:
                            drawBackground();
                            // bounds rows are the second icon's {x, y} for volume levels 0 to 5;
                            // bobOffsets adds a 17-tick wobble that is turned off at volume 0.
                            byte[][] bounds = {{65, 70}, {60, 64}, {55, 58}, {52, 52}, {46, 45}, {41, 41}};
                            byte[] bobOffsets = {-4, -2, 0, 1, 3, 5, 7, 6, 5, 4, 3, 2, 1, 0, -1, -2, -3};
                            byte bob = bobOffsets[(this.animTick % bobOffsets.length)];
                            gfx.drawImage(this.soundIcons[0], 73, 27, Graphics.TOP | Graphics.LEFT);
                            if (gameData.volume == 0) {
                                bob = 0;
                            }
                            gfx.drawImage(this.soundIcons[1], bounds[gameData.volume][0] + bob + 16, bounds[gameData.volume][1] - bob, Graphics.TOP | Graphics.LEFT);
                            drawFooter(0, SCREEN_HEIGHT, SCREEN_WIDTH);

                            break;
                        case 3:
                            // A null menuItems, set on entry or page flip, makes this paint split
                            // the page text into 9-character lines.
                            if (null == this.menuItems) {

                                if (this.category == 0) {
                                    splitText("聊斋—聂小倩唯美伤感的爱情故事+奇幻恐怖的鬼魂世界+新写实派的中国画风，晨星在小说原著基础上的发挥和想象，给你从未经历过的新聊斋。 ", 9);
                                } else if (this.category == 1) {
                                    splitText("左软键确定和选择，右软键返回，数字键5进行对话，   2/上：向上移动，4/左：向左移动，6/右：向右移动，8/下：向下移动。手机左侧调节键可调声音大小", 9);
                                }
                            }
                            drawBackground();
                            gfx.setColor(COLOR_SIDE_PANEL);
                            for (int i = 0; i < this.menuItems.length; i++) {
                                gfx.drawString(this.menuItems[i], 30, 10 + i * 22, Graphics.TOP | Graphics.LEFT);
                            }
                            // Page number out of 2, from category 0 or 1.
                            gfx.drawString(new StringBuffer().append(this.category + 1).append("/2").toString(), 104, 202, Graphics.BOTTOM | Graphics.HCENTER);
                            drawFooter(0, SCREEN_HEIGHT, SCREEN_WIDTH);

                            break;
                        case 4:
                            showCredits();
                    }

                    break;
                case 100:
                    fillScreen(0);
                    gfx.setColor(16777215);

                    gfx.drawString("游戏暂停", 104, 0, Graphics.HCENTER | Graphics.TOP);
                    for (int i = 0; i < this.menuItems.length; i++) {
                        gfx.drawString(this.menuItems[i], 30, 20 + i * 22, Graphics.TOP | Graphics.LEFT);
                    }
                    gfx.drawString("返回", 206, 206, Graphics.BOTTOM | Graphics.RIGHT);
                    break;
                case 888:
                    drawPurchaseScreen();
                    break;
                case 9999:
                    // the error text is drawn shifted on several lines so that long messages stay readable
                    gfx.setColor(16711680);
                    gfx.drawString(this.errorMessage, 0, 20, Graphics.TOP | Graphics.LEFT);
                    gfx.drawString(this.errorMessage, -208, 50, Graphics.TOP | Graphics.LEFT);
                    gfx.drawString(this.errorMessage, -416, 80, Graphics.TOP | Graphics.LEFT);
                    gfx.drawString(this.errorMessage, -624, 110, Graphics.TOP | Graphics.LEFT);
            }

            // Messages are drawn after the screen so they sit on top of it.
            updateMessage();
        } catch (Exception ex) {
            resetClip();
            gfx.setColor(COLOR_SIDE_PANEL);
            ex.printStackTrace();
            gfx.drawString(ex.toString() + "game" + this.gameState, 20, 20, Graphics.TOP | Graphics.LEFT);
            // Stops the run loop, which then destroys the MIDlet.
            this.exitRequested = true;
        }
    }

    private void showCredits() {
        drawBackground();
        super.graphics.setColor(COLOR_SIDE_PANEL);
        String[] lines = {"游戏名：聊斋-聂小倩", "开发商：晨星互动", "发行商:", "远帆发行", "客服电话：", "010-55550100", "客服邮箱：", "service@studio.", "example"};
        for (int i = 0; i < lines.length; i++) {
            // Lines are 20 px apart and centred as a block: with 9 lines the first starts at (208
            // - 180) / 2 = 14.
            super.graphics.drawString(lines[i], 104, 20 * i + (SCREEN_HEIGHT - 20 * lines.length >> 1), Graphics.HCENTER | Graphics.TOP);
        }
        drawFooter(0, SCREEN_HEIGHT, SCREEN_WIDTH);
    }

    protected void hideNotify() {
        releaseHeldKey();

        // Splash and purchase screens are left as they are; any other screen pauses into 100 and
        // gameData is stopped and disabled.
        if ((this.gameState != 11) && (this.gameState != 888)) {
            // A second hide while paused keeps the first saved screen instead of saving the pause
            // screen itself.
            if (this.gameState != 100) {
                this.stateBeforeHide = ((byte) this.gameState);
                this.itemsBeforeHide = this.menuItems;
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
        // Only the pause screen shows it, so no other screen's entries are overwritten.
        if (this.gameState == 100) {
            splitText("在来电返回游戏后，如果没有声音，您可以通过调节手机左边的调节健来解决此问题。", 9);
        }
    }

    private void resumeFromPause() {
        // With nothing saved, the back key leaves the pause screen up.
        if (this.stateBeforeHide != -1) {
            this.gameState = this.stateBeforeHide;
            this.menuItems = this.itemsBeforeHide;
            // Menus over the map draw only themselves, so the map goes back behind them first.
            if (this.gameState == 30) {
                this.mapScene.render(super.graphics);
            }
            this.animTick = 0;
            gameData.enabled = true;
            gameData.update();
        }
    }

    protected final void keyPressed(int key) {
        // the centre key acts as 5, the digit keys 2/4/6/8 as the arrow keys
        if (key == -5) {
            key = Canvas.KEY_NUM5;
        } else if (key == Canvas.KEY_NUM2) {
            key = -1;
        } else if (key == Canvas.KEY_NUM4) {
            key = -3;
        } else if (key == Canvas.KEY_NUM6) {
            key = -4;
        } else if (key == Canvas.KEY_NUM8) {
            key = -2;
        }
        inputHandled = true;
        inputPending = true;
        keyCode = key;
    }

    private final void handleInput() {
        // Once messageTimer reaches 6, the next key is swallowed and the timer restarts.
        if (this.messageTimer >= 6) {
            // showMessage starts the timer at 3 and updateMessage adds one per paint, so a key
            // about three frames into a message closes it (timer 0 hides it) instead of acting.
            this.messageTimer = 0;
            releaseHeldKey();
            return;
        }

        switch (this.gameState) {
            case 20:
                // confirmChoice 0 is 否 and 1 is 是, flipped by the arrows with XOR; 是 calls
                // startNewGame, which deletes the save store.
                if (((this.confirmChoice == 0) && ((keyCode == -6) || (keyCode == Canvas.KEY_NUM5)))
                        || (keyCode == -7)) {
                    this.confirmChoice = -1;

                    showMainMenu();
                } else if (((this.confirmChoice == 1) && ((keyCode == -6) || (keyCode == Canvas.KEY_NUM5)))) {
                    this.confirmChoice = -1;
                    startNewGame();
                } else if ((keyCode == -3) || (keyCode == -4)) {
                    this.confirmChoice = ((byte) (this.confirmChoice ^ 0x1));
                }
                break;
            case 30:
                handleState();
                break;
            case 60:
                switch (this.subState) {
                    case 0:
                        // The cover animation must finish first; until then a confirm key only
                        // finishes it.
                        if (this.animationDone) {
                            if ((keyCode == -6) || (keyCode == Canvas.KEY_NUM5)) {
                                switch (this.category) {
                                    case 0:
                                        openMoreGames();
                                        break;
                                    case 1:
                                        startWorldLoading();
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
                                        showHelpPages(0);
                                        break;
                                    case 5:
                                        showAbout();
                                        break;
                                    case 6:
                                        this.exitRequested = true;
                                }

                            } else {
                                // Flags 16 allow left and right only, wrapping over the 7 entries
                                // kept in category.
                                moveGridCursor(7, 0, 16, 1, 0);
                            }
                        } else if ((keyCode == -6) || (keyCode == Canvas.KEY_NUM5))
                            this.animationDone = true;
                        break;
                    case 2:
                        if (keyCode == -7) {
                            this.soundIcons = null;
                            if (this.actionMode == 1) {
                                this.mapScene.render(super.graphics);
                                showGameMenu();
                            } else {
                                showMainMenu();
                            }
                            // saveVolume is called on every exit from the sound screen.
                            saveVolume();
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
                            // Any arrow flips between the two help pages; clearing menuItems makes
                            // the next paint split the new page.
                            this.menuItems = null;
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
        releaseHeldKey();
    }

    void showMainMenu() {
        this.gameState = 60;
        this.subState = 0;
        this.animationDone = false;
        this.animTick = 0;
        this.category = 0;
        this.listCursor = 0;
        // clearTables and the null assignments release battle and world data before the cover
        // images are loaded.
        this.menuItems = null;
        this.menuItems = new String[]{"更多游戏", "旧的回忆", "新的历程",
                "设  置", "帮  助", "关  于", "退  出"};
        clearTables();
        this.mapScene = null;
        this.allies = null;
        this.bufferImages = null;
        this.loadingImages = null;
        this.loadingImages = new Image[2];
        this.loadingImages[1] = loadImageByName("/pic/fengmian1.png");
        this.loadingImages[0] = loadImageByName("/pic/fengmian0.png");
        gameData.play(1);
    }

    void showHelpPages(int mode) {
        // drawBackground draws uiImages[0] as the full-screen backdrop, so each menu page loads
        // its own picture into that slot.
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

    void showAbout() {
        this.uiImages[0] = loadImageByName("/pic/interface1/12.png");
        // Stores the current gameState, 60 from the cover menu; the credits back key goes to the
        // main menu regardless of it.
        this.actionMode = (byte) this.gameState;
        this.gameState = 60;
        this.subState = 4;
    }

    void useSpecialItem(int mode) {
        this.actionMode = (byte) mode;
        // Opens the card browser on page 0; itemOrder[0] is 0, so page 0's text matches card 0.
        this.state = -16;
        this.category = 0;
        this.uiImages[0] = loadImageByName("/pic/interface1/12.png");
        splitText(this.cardData[this.category][1], 9);
    }

    void showGameMenu() {
        gameData.play(0);
        this.messageTimer = 0;
        this.listCursor = 0;
        this.category = 0;
        this.actionMode = 0;
        this.menuPage = 0;
        this.menuItems = new String[]{"更多游戏", "购买道具", "继续游戏",
                "帮    助", "设    置", "回主菜单", "保    存",
                "读    取"};
        // State 99 draws and handles this list over whatever the map left on screen.
        this.state = 99;
        this.gameState = 30;
    }

    void showEquipMenu() {
        this.uiImages[0] = loadImageByName("/pic/interface1/0.png");
        this.messageTimer = 0;
        this.menuItems = new String[]{"装备", "道具", "魔法"};
        // Keeps the member picked earlier unless coming from the map (state -10) or none is set
        // yet.
        if (this.state == -10 || this.currentMember == null) {
            this.currentMember = this.allies[0];
        }
        this.state = 98;
    }

    void enterGameWorld() {
        this.menuItems = null;
        this.listCursor = 0;
        this.category = 0;
        this.scroll = 0;
        this.menuPage = 0;
        this.actionMode = 0;
        this.gameState = 30;
        this.state = -10;
        // Head images are dropped on world entry. openItemList loads them again with
        // loadBigHeadImages.
        this.bigHeadImages = null;
        // battleLoadStage 0 marks that no battle load is pending.
        this.battleLoadStage = 0;
        this.cursorMenu.resetPosition();
        gameData.play(4);
    }

    void beginReturnToWorld() {
        this.animTick = 0;
        this.confirmChoice = -1;
        // State -11 lays a grey veil for 4 ticks, then updateState calls enterGameWorld.
        this.state = -11;
    }

    void openItemList(int itemCategory, int mode) {
        this.actionMode = ((byte) mode);
        // selectCategory puts the cursor on the first owned slot before the list is drawn.
        selectCategory(itemCategory);

        this.state = -25;
        this.confirmChoice = -1;
        loadBigHeadImages();
    }

    void openSellList(int itemCategory) {
        this.menuPage = 0;
        selectCategory(itemCategory);

        // State 17 is the sell list; menuPage 0 means its quantity panel is closed.
        this.state = 17;
        this.confirmChoice = -1;
    }

    /**
     * Frames left of the battle-area darkening started by startFlash; -1 means none is running.
     */
    private byte flashFrames = -1;

    /**
     * Frames the effect layer has drawn for the current action; an effect starts once this reaches
     * its start tick.
     */
    int actionCount = 0;
    /**
     * Frames the effect layer needs: the latest start tick plus that animation's frame count.
     */
    int effectLength = 1;
    /**
     * Rows {start tick, frame, x, y, effect id}, read and advanced by drawEffect and
     * drawSingleEffect.
     */
    short[][] effectInstances;

    public void startEnding(int stage) {
        try {
            // Switches gameData, releases battle and map graphics and the tables, then builds the
            // small image from pieces that state 50 rescales while it rises.
            gameData.switchTo(1);
            state = 50;
            effectImages = null;
            backBuffer = null;
            backGraphics = null;
            mapScene.releaseMaps();
            clearTables();

            bufferImages = new Image[3];

            Image[] pieceImages = new Image[3];
            for (int i = 0; i < 3; ++i) {
                pieceImages[i] = loadImageByName("/pic/gamewin/" + i + ".png");
            }

            short[][] stageSizes = {
                    {2, 22, 40},
                    {1, 48, 40},
                    {1, 58, 44}
            };

            // Each entry is {index into pieceImages, x, y}, drawn in order, so later pieces cover
            // earlier ones.
            byte[][][] stagePieces = {
                    {{0, 0, 0}},
                    {{0, 0, 1}, {1, 20, 1}},
                    {{2, 19, 0}, {0, 0, 2}, {1, 40, 2}, {2, 19, 0}}
            };

            // stage must be 1 to 3, since it picks a row of stageSizes and of stagePieces. Example:
            // stage 2 loads "/pic/gamewin/01.png" and builds a 48 x 40 image from two pieces.
            int stageIdx = stage - 1;
            bufferImages[0] = loadImageByName("/pic/gamewin/0" + stageSizes[stageIdx][0] + ".png");
            bufferImages[1] = DirectUtils.createImage(stageSizes[stageIdx][1], stageSizes[stageIdx][2], 0x00);
            Graphics g = bufferImages[1].getGraphics();
            g.setClip(0, 0, 300, 300);

            for (int i = 0; i < stagePieces[stageIdx].length; ++i) {
                g.drawImage(pieceImages[stagePieces[stageIdx][i][0]], stagePieces[stageIdx][i][1], stagePieces[stageIdx][i][2], Graphics.TOP | Graphics.LEFT);
            }

            // mapScene.splitText fills mapScene.textLines, which renderState 50 scrolls up the
            // screen.
            if (stage == 3) {
                mapScene.splitText("宁采臣自此放弃了仕途之梦，和二位女子隐居山林，过着清幽的生活。", 9);
            } else if (stage == 2) {
                mapScene.splitText("怀着对小倩的无限思念，宁采臣携小青游荡世间，执着地寻找着转世投胎的小倩。没有人知道他们凭借什么在找寻，又有没有找到..", 9);
            } else if (stage == 1) {
                mapScene.splitText("孑然一身的宁采臣继续踏上了他的上京之路，等待他的是无尽的思念，还是不可逆转的遗忘。", 9);
            }

            animTick = 0;
            // Starting values for the rise in state 50: dialogY climbs from 180, and dialogX
            // starts at full size (100).
            dialogX = 100;
            dialogY = 180;
            baseX = 0;
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void clearStage() {
        if (mapScene != null) {
            mapScene.releaseMaps();
        }
        bgImages = null;
        System.gc();
    }

    void startNewGame() {
        // Mode 3 closes and deletes the store. The next open recreates it with blank records,
        // whose first byte -1 makes loadParty and loadVolume use defaults and whose 200-byte
        // length makes loadInventory do the same.
        recordStoreIO(0, null, 3);

        startWorldLoading();
    }

    void startWorldLoading() {
        gameState = 40;
        animTick  = 0;
    }

    void saveGame() {
        // The party goes to record 5 and the inventory to record 4 after the map's own save.
        mapScene.saveAll();
        saveParty();
        saveInventory();
    }

    public void updateState() {
        switch (state) {
            case -30:
                // Stage 2 keeps later frames of this state from starting a second loader thread.
                if (battleLoadStage == 1) {
                    battleLoadStage = 2;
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
                mapScene.update();
                break;

            case 5:
                // Waits two ticks so the idle frame shows before the next unit acts or the battle
                // ends.
                if (animTick == 2) {
                    endTurn();
                }
                break;

            case 50:
                // Every second tick the image rises 1 px, stopping at 97, and is rescaled from the
                // dialogX percentage renderState computed on the previous paint.
                if (animTick % 2 == 0) {
                    dialogY--;
                    dialogY = max(dialogY, 97);
                    bufferImages[2] = null;
                    bufferImages[2] = scaleImage(bufferImages[1], dialogX);
                }

                // After 228 ticks the ending confirms itself; handleState 50 turns -6 into the
                // main menu.
                if (animTick > 228) {
                    keyPressed(-6);
                }
                break;

            case 100:
                // renderState 100 zeroes animTick on each paint and run adds one after it, so this
                // runs on the frame after the 存储完毕 bubble was first drawn, then returns to the
                // map.
                if (animTick == 1) {
                    saveGame();
                    animTick = 0;
                    enterGameWorld();
                }
                break;
        }
    }

    void fillScreen(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    void drawGameMenu() {
        int panelX = 104;
        int panelY = 24;
        int panelW = 120;
        int panelH = 160;

        // dialogH serves as the row pitch here: 8 entries 17 px apart starting at y 34.
        dialogH = 17;
        drawDoublePanel(panelX, panelY, panelW, panelH);

        graphics.setColor(0x392820);

        for (int i = 0; i < menuItems.length; i++) {
            int labelY = panelY + 10 + i * dialogH;
            boolean highlighted = i == cursorMenu.row;
            drawCenteredLabel(menuItems[i], panelX, labelY, 4, highlighted);
        }

        resetClip();

        // confirmChoice 0 is 是, which reloads the save through startWorldLoading, and 1 is 否; the
        // load entry opens this prompt on 否.
        if (confirmChoice != -1) {
            int dlgX = 32;
            int dlgY = 120;
            int dlgW = 124;
            int dlgH = 55;
            int btnY = dlgY + 30;
            drawPanel(dlgX, dlgY, dlgW, dlgH, 0);
            graphics.drawString("要读取吗？", dlgX + 8, dlgY + 8, Graphics.TOP | Graphics.LEFT);
            drawCenteredLabel("是", dlgX + 60, btnY, 1, confirmChoice == 0);
            drawCenteredLabel("否", dlgX + 90, btnY, 1, confirmChoice == 1);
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
        // digitImages[16] sits at the given point and the gold amount 22 px to its right, 1 px
        // higher.
        graphics.drawImage(digitImages[16], iconX, iconY, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(textColor);
        graphics.drawString(String.valueOf(gold), iconX + 22, iconY - 1, Graphics.TOP | Graphics.LEFT);
    }

    void drawStats(int baseX) {
        int labelX = baseX + 90;
        int valueX = baseX + 110;
        int baseY  = 6;
        int lineH  = 18;

        graphics.setColor(0x392820);

        for (int i = 0; i < 5; i++) {
            graphics.drawString(attributeNames[i], labelX, baseY + lineH * i, Graphics.LEFT | Graphics.TOP);
        }

        graphics.drawString(String.valueOf(currentMember.hp), valueX, baseY, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(String.valueOf(currentMember.mp), valueX, baseY + lineH, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(String.valueOf(currentMember.attack), valueX, baseY + lineH * 2, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(String.valueOf(currentMember.defense), valueX, baseY + lineH * 3, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(String.valueOf(currentMember.speed), valueX, baseY + lineH * 4, Graphics.LEFT | Graphics.TOP);

        // The bars sit 17 px under the hp and mp rows and are 40 px at full.
        drawBar(valueX, baseY + 17, currentMember.hp, currentMember.maxHp, 0, 40);
        drawBar(valueX, baseY + lineH + 17, currentMember.mp, currentMember.maxMp, 1, 40);
    }

    void drawPanels() {
        drawBackground();
        // Card, stats and equipment share the x offset 16; the three side entries below are 29 px
        // apart from y 103.
        drawCard(16);
        drawStats(16);
        drawMenuItems(16);

        for (int i = 0; i < 3; i++) {
            drawCenteredLabel(menuItems[i], 43, 103 + i * 29, 2, cursorSide.row == i);
        }

        drawHeaderFrame(0, SCREEN_HEIGHT, SCREEN_WIDTH);
    }

    private void drawCard(int x0) {
        // The arrows appear only when there is another member to switch to with left and right.
        if (allies.length > 1) {
            drawArrows(44 + x0, 30, 20);
        }

        graphics.setColor(0xAD8B62);
        // The label is drawn twice, 1 px apart in two colours, as a shadow.
        graphics.drawString(classNames[currentMember.baseElement], 73 + x0, 22, Graphics.BOTTOM | Graphics.HCENTER);

        graphics.setColor(0x392820);
        graphics.drawImage(currentMember.frameImages[0], 44 + x0, 58, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.drawString(currentMember.name, 6 + x0, 75, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(classNames[currentMember.baseElement], 74 + x0, 23, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.drawString(currentMember.level + "级", 82 + x0, 75, Graphics.RIGHT | Graphics.BOTTOM);

        drawGold(8 + x0, 78, 0x392820);
        // The thin bar shows exp against the cost of the next level from getExpToNextLevel.
        drawThinBar(10 + x0, 93, currentMember.exp, getExpToNextLevel(currentMember), 1, 70);
    }

    private void drawArrows(int centerX, int y, int gap) {
        // uiImages[11] is drawn as is on the left and flipped on the right.
        graphics.drawImage(uiImages[11], centerX - gap, y, Graphics.RIGHT | Graphics.VCENTER);
        directGraphics.drawImage(uiImages[11], centerX + gap, y, Graphics.LEFT | Graphics.VCENTER, DirectGraphics.FLIP_HORIZONTAL);
    }

    private void drawMenuItems(int offsetX) {
        graphics.setColor(0x392820);

        dialogH = 20;
        baseX = 51;
        baseY = 100;

        for (int i = 0; i < 4; i++) {
            int itemId = currentMember.equipment[i];
            int itemY = baseY + i * dialogH + 1;
            // A slot is framed only while the slot picker (state 19) is open.
            boolean selected = state == 19 && equipSlotCursor.row == i;
            drawItem(itemId, baseX + 20 + offsetX, itemY, 4, selected);
        }
        drawHeaderFrame(0, SCREEN_HEIGHT, SCREEN_WIDTH);
    }

    // Draws icon n of the icon set loaded in state 10 (itemIcons) centred at (x, y).
    private void drawIcon(int x, int y, int n) {
        graphics.drawImage(itemIcons[n], x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    private void drawItem(int itemId, int x, int y, int segments, boolean selected) {
        graphics.setColor(0x392820);
        // An empty slot passes -1: getItemName returns an empty name and the icon is skipped.
        drawLabel(getItemName(itemId), x + 22, y + 2, segments, selected);

        if (itemId >= 0) {
            graphics.drawImage(itemIcons[itemId], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    void handleEquipSlotInput() {
        // The 5 key (KEY_NUM5) or -6 opens the chosen entry, -7 closes, and any other key moves
        // the cursor.
        if (keyCode == Canvas.KEY_NUM5 || keyCode == -6) {
            loadFilteredItems(equipSlotCursor.row);
        } else if (keyCode == -7) {
            showEquipMenu();
        } else {
            resetScrollText();
            moveParty(keyCode, 0);
            equipSlotCursor.move(keyCode);
        }
    }

    private void drawUnitImage(ItemMenu unit, int frameIndex, int offsetX) {
        int imgX = unit.posX + offsetX;
        int imgY = unit.posY;
        // The shadow is an ellipse 6 px narrower than the frame and 5 px tall, centred under the
        // feet at (posX + offsetX, posY).
        int shadowW = unit.frameImages[frameIndex].getWidth() - 6;
        int halfShadowW = shadowW >> 1;

        graphics.setColor(0x401129);
        graphics.fillArc(imgX - halfShadowW, imgY - 3, shadowW, 5, 0, 360);
        graphics.drawImage(unit.frameImages[frameIndex], imgX, imgY, Graphics.HCENTER | Graphics.BOTTOM);
    }

    public void renderState() {
        updateFade();
        updateShake();

        // Battle cases draw back to front: field and party strip, unit images, then ailment icons,
        // markers and numbers. Several cases also move to the next state once animTick passes a
        // limit, which is why they reset it.
        switch (state) {
            case -87:
                drawBattleBackground();
                drawSkillLayer();

                for (int i = 0; i < units.length; i++) {
                    if (units[i].status != 3) {
                        if (activeUnit.unitIndex == i) {
                            int frame = units[i].getLastActionFrame();
                            // The acting unit is drawn 30 px against its facing, using the frame
                            // getLastActionFrame returns.
                            int offsetX = -30 * units[i].side;
                            drawUnitImage(units[i], frame, offsetX);
                        } else {
                            drawUnitImage(units[i], 0, 0);
                        }
                    }
                }

                drawUnits();
                drawEffects(effectInstances);
                actionCount++;

                // The effect layer runs until actionCount passes effectLength, then hands over to
                // the hit state 4.
                if (actionCount > effectLength) {
                    state = 4;
                    flashFrames = -1;
                    animTick = 0;
                }

                updateFade();
                drawPartyStrip();
                break;

            case -83:
                // Target selection: the chooser stands 30 px forward while drawTurnMarker points
                // at the target.
                drawScene();
                drawTurnMarker();

                for (int i = 0; i < units.length; i++) {
                    if (units[i].status != 3) {
                        if (currentMember.unitIndex == i) {
                            drawUnitImage(units[i], 0, -30);
                        } else {
                            drawUnitImage(units[i], 0, 0);
                        }
                    }
                }

                drawUnits();

                // For an own-side target the party strip follows the chosen ally.
                if (getSkillTarget(currentMember.action) == 1) {
                    focusedMember = units[currentMember.target];
                }
                break;

            case -80:
                drawSkillMenu();
                break;

            case -70:
                // The chooser steps forward over the first ticks; the command grid appears from
                // tick 15 and handleState accepts keys from tick 19.
                updateUnitPositions();
                focusedMember = currentMember;

                if (animTick > 14) {
                    drawOptionMenu(battleMenu.col, battleMenu.row);
                }
                break;

            case -30: {
                // 黑色横条从两侧交错滑入的转场
                int stripStagger = 8;
                dialogH = 6;
                graphics.setColor(0);

                int speed = 25;
                int stripIdx = 0;
                // Strips are 6 px tall with 6 px gaps; even rows grow from the left and odd rows
                // from the right at 25 px per tick, offset by 8 px per strip index.
                for (int stripY = 0; stripY < SCREEN_HEIGHT; stripY += 2 * dialogH) {
                    graphics.fillRect(-SCREEN_WIDTH, stripY, animTick * speed + stripIdx * stripStagger, dialogH);
                    graphics.fillRect(SCREEN_WIDTH + stripIdx * stripStagger - animTick * speed, stripY + dialogH, SCREEN_WIDTH, dialogH);
                    stripIdx++;
                }

                // Once battleLoadStage is 3, the battle starts after tick 26, when 208 - animTick * 8
                // turns negative and the strips already cover the screen. Setting battleLoadStage to 1
                // makes updateState switch game data once and move it to 2.
                if (battleLoadStage == 3 && 208 - animTick * stripStagger < 0) {
                    beginPlayerTurn();
                    battleLoadStage = 1;
                    animTick = 0;
                }
                break;
            }

            case -25:
                // After a pause the panels behind the list are drawn again, except in battle
                // (actionMode 1) where the list sits over the field.
                if (hidden && actionMode != 1) {
                    drawPanels();
                    hidden = false;
                }
                drawInventory();
                break;

            case -16: {
                byte index = itemOrder[category];
                drawBackground();

                if (bgImage == null) {
                    // The picture number is twice the card number, matching the two frames per
                    // monster that loadMonsterImages loads.
                    bgImage = loadMonsterImage(index << 1);
                }

                int iw = bgImage.getWidth() + 6;
                int ih = bgImage.getHeight() + 6;

                if (iw > 60) {
                }

                if (ih > 60) {
                }

                // The arrows sit half the name's width from the centre, at 16 px per character,
                // plus 3 px and a 0 to 3 px pulse from animTick.
                int arrowW = cardData[index][0].length() * 16 / 2 + 3 + animTick % 4;
                drawArrows(104, 97, arrowW);
                graphics.drawImage(bgImage, 104, 70, Graphics.HCENTER | Graphics.BOTTOM);
                graphics.setColor(0x392820);

                int cx = 104;
                graphics.drawString(cardData[index][0], cx, 82, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString(cardData[index][2] + "属性", cx, 100, Graphics.HCENTER | Graphics.TOP);

                if (menuItems != null) {
                    for (int i = 0; i < menuItems.length; i++) {
                        graphics.drawString(menuItems[i], 24, 130 + i * 18, Graphics.TOP | Graphics.LEFT);
                    }
                }

                graphics.drawString((category + 1) + "/" + cardData.length, cx, 177, Graphics.HCENTER | Graphics.TOP);
                drawFooter(0, SCREEN_HEIGHT, SCREEN_WIDTH);
                break;
            }

            case -15:
                pageOffset++;

                // After 60 ticks the result screen confirms itself by faking the 5 key.
                if (animTick > 60) {
                    keyPressed(Canvas.KEY_NUM5);
                }

                drawMenuItems();
                break;

            case -11:
                // A translucent grey layer over the map for the 4 ticks before updateState returns
                // to it.
                directGraphics.setARGBColor(0x50333333);
                graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                break;

            case -10:
                mapScene.render(graphics);
                break;

            case 2:
                drawScene();

                for (int i = 0; i < units.length; i++) {
                    if (units[i].status != 3) {
                        if (activeUnit.unitIndex == i) {
                            int frame = units[i].getLastActionFrame();
                            int offsetX = -30 * units[i].side;
                            drawUnitImage(units[i], frame, offsetX);
                        } else {
                            drawUnitImage(units[i], 0, 0);
                        }
                    }
                }

                drawUnits();
                // Numbers rise 2 px per tick from the unit's middle.
                drawDamageNumbers(animTick);

                // Once animTick passes 5 the pending deltas are applied; a unit left at status 6
                // sends the battle to the death blink (3), otherwise straight to the idle state 5.
                if (animTick > 5) {
                    applyPendingChanges();

                    int deadCount = 0;
                    for (int i = 0; i < units.length; i++) {
                        if (units[i].status == 6) {
                            deadCount++;
                        }
                    }

                    state = deadCount > 0 ? (byte) 3 : (byte) 5;
                    animTick = 0;
                    phaseFlag = 0;
                }
                break;

            case 3:
                drawScene();

                for (int i = 0; i < units.length; i++) {
                    if (units[i].status != 3) {
                        if (activeUnit.unitIndex == i) {
                            int frame = units[i].getLastActionFrame();
                            int offsetX = -30 * units[i].side;
                            drawUnitImage(units[i], frame, offsetX);
                        } else {
                            if (units[i].status == 6) {
                                // Dying units are drawn on even ticks only, for 6 ticks, before
                                // they become status 3 and stop being drawn.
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
                        // Status -1 marks a unit hit by this action: it recoils 4 px outward from
                        // its side for two ticks.
                        if (units[i].status == -1) {
                            if (animTick <= 1) {
                                drawUnitImage(units[i], 0, 4 * units[i].side);
                            } else {
                                drawUnitImage(units[i], 0, 0);
                            }
                        } else if (activeUnit.unitIndex == i) {
                            int frame = units[i].getLastActionFrame();
                            int offsetX = -30 * units[i].side;
                            drawUnitImage(units[i], frame, offsetX);
                        } else {
                            drawUnitImage(units[i], 0, 0);
                        }

                        // Status -2 marks a miss; 未击中 rises 2 px per tick above the unit.
                        if (units[i].status == -2) {
                            graphics.setColor(0xFFFFFF);
                            graphics.drawString("未击中", units[i].posX, units[i].posY - units[i].halfHeight - (animTick << 1), Graphics.HCENTER | Graphics.BOTTOM);
                        }
                    }
                }

                drawUnits();

                // After 3 ticks the hit state hands over to the damage state 2.
                if (animTick > 3) {
                    animTick = 0;
                    state = 2;
                }
                break;

            case 5:
                drawScene();

                // Every standing unit shows its idle frame while updateState waits two ticks to
                // call endTurn.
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
                        if (activeUnit.unitIndex == i) {
                            drawActingUnit(units[i]);
                        } else {
                            drawUnitImage(units[i], 0, 0);
                        }
                    }
                }

                drawUnits();

                // Once the action's frames have played, its name is shown as a top notice (items,
                // 29, excepted) and the effect layer -87 starts.
                if (animTick >= activeUnit.actionFrames.length) {
                    if (activeUnit.action != 29) {
                        showMessage(activeUnit.name + " 使用 " + getName(activeUnit.action), 2);
                    }
                    state = -87;
                }
                break;

            case 17:
                // The sell list is drawn on black.
                fillScreen(0);
                drawSellList();
                break;

            case 18:
                fillScreen(0);
                drawBuyList();
                break;

            case 19:
                drawPanels();
                drawMenuItems(16);
                break;

            case 20:
                drawEquipList();
                break;

            case 50: {
                if (graphics == null) {
                    return;
                }

                int yMin = 97;
                // Maps dialogY from 180 down to 97 onto 100 down to 0, with a floor of 10.
                // Example: dialogY 138 gives 41 * 100 / 83 = 49. At 97 it gives 0, which is raised
                // to 10.
                dialogX = (dialogY - yMin) * 100 / (180 - yMin);
                dialogX = max(dialogX, 10);
                graphics.drawImage(bufferImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);

                // The scaled image exists from updateState's first rescale on.
                if (bufferImages[2] != null) {
                    graphics.drawImage(bufferImages[2], 98, dialogY, Graphics.BOTTOM | Graphics.HCENTER);
                }

                // The ending text scrolls up 1 px per tick from the bottom, shown between y 20 and
                // 178 in magenta 1 px up-left and then white, for 208 ticks.
                if (animTick < SCREEN_HEIGHT) {
                    int startY = SCREEN_HEIGHT - animTick;
                    String[] text = mapScene.textLines;

                    for (int i = 0; i < text.length; i++) {
                        if (startY + i * 20 > 20 && startY + i * 20 < 178) {
                            graphics.setColor(0xFF00FF);
                            graphics.drawString(text[i], 31, startY + i * 20 - 1, Graphics.TOP | Graphics.LEFT);
                            graphics.setColor(0xFFFFFF);
                            graphics.drawString(text[i], 32, startY + i * 20, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                break;
            }

            case 51:
                // A faint black layer is drawn per paint; the message appears after 20 ticks, and
                // handleState 51 returns to the main menu on any key.
                directGraphics.setARGBColor(0x05000000);
                graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

                if (animTick > 20) {
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString("大侠，重新来过吧!", 104, 104, Graphics.HCENTER | Graphics.BOTTOM);
                }
                break;

            case 98:
                mapScene.render(graphics);
                drawPanels();
                break;

            case 99:
                drawGameMenu();
                break;

            case 100:
                mapScene.render(graphics);
                // Zeroing animTick here makes updateState save one frame later.
                animTick = 0;
                drawMessageBubble("存储完毕");
                break;
        }
    }
    /**
     * Labels for the levelTable columns: attack, defense, speed, max hp, max mp.
     */
    String[] attrNames = {"攻", "防", "速", "命", "心"};

    /**
     * Rank of the cursor and the last rank among owned slots, used for the list scroll bars.
     */
    byte lastRank, cursorRank;
    /**
     * animFrames[effect][frame] lists parts {image, x, y}; mirroredFrames is the same with x
     * negated, used for effects that face the other way.
     */
    byte[][][][] animFrames, mirroredFrames;
    /**
     * Highest shop tier the buy list shows; onBattleEnd raises it from party[1]'s level.
     */
    byte shopTier;


    private void updateUnitPositions() {
        drawScene();
        //当前单位向前移动，其余单位停在原位
        for (int i = 0; i < units.length; i++) {
            if (units[i].status != 3) {
                if (currentMember.unitIndex == i) {
                    // -15 px on tick 1, then held at 30 px toward the opposing side.
                    if (animTick <= 1) {
                        drawUnitImage(units[i], 0, -15 * animTick);
                    } else {
                        drawUnitImage(units[i], 0, -30 * units[i].side);
                    }
                } else {
                    drawUnitImage(units[i], 0, 0);
                }
            }
        }
        drawUnits();
    }

    void drawActingUnit(ItemMenu unit) {
        //游戏时间大于2个刻度，攻击者攻击位移基本固定
        final int attack_step = Math.min(animTick, 2) * (-15 * unit.side);
        // Example: tick 1 moves an ally 15 px left and an enemy 15 px right; from tick 2 the step
        // stays 30 px.
        drawUnitImage(unit, unit.getActionFrame(animTick), attack_step);
    }

    void setFrameDelay(int delayMs) {
        this.frameDelayMs = delayMs;
    }

    void resetTurnIfAtLeast(int limit) {
        if (animTick >= limit) {
            animTick = 49;
        }
    }

    void allowFlee() {
        canFlee = 1;
    }

    void forbidFlee() {
        canFlee = -1;
    }

    /**
     * Call after collectPlayerUnits, since units is sized from allies and from the enemies that
     * createEnemies fills here. Allies come first, so enemy unitIndex starts at allies.length,
     * while sideIndex counts from 0 within each side.
     */
    void buildUnitOrder() {
        mapScene.textLineIndex = -1;
        // turnNumber restarts at 1 so the enemy scripts start from their first line.
        turnNumber = 1;
        createEnemies();
        //初始化units
        units = new ItemMenu[enemies.length + allies.length];
        int index = 0;
        int allyIndex = 0;
        while (index < allies.length) {
            units[index] = allies[allyIndex];
            ++index;
            ++allyIndex;
        }
        int enemyIndex = 0;
        while (index < units.length) {
            units[index] = enemies[enemyIndex];
            ++index;
            ++enemyIndex;
        }
        //位置索引
        for (int i = 0; i < units.length; i++) {
            units[i].unitIndex = (byte) i;
        }
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].sideIndex = (byte) i;
        }
    }

    private void buildMirroredFrames() {
        // Copies animFrames part by part with x negated; drawEffect draws these right-anchored and
        // flipped, so a part lands mirrored about the effect origin. Example: a 20 px part at x 10
        // spans 10 to 30 normally and -30 to -10 mirrored.
        mirroredFrames = new byte[animFrames.length][][][];
        for (byte outer = 0; outer != animFrames.length; outer = (byte) (outer + 1)) {
            mirroredFrames[outer] = new byte[animFrames[outer].length][][];
            for (byte middle = 0; middle != animFrames[outer].length; middle = (byte) (middle + 1)) {
                mirroredFrames[outer][middle] = new byte[animFrames[outer][middle].length][];
                for (byte inner = 0; inner != animFrames[outer][middle].length; inner = (byte) (inner + 1)) {
                    mirroredFrames[outer][middle][inner] = new byte[3];
                    mirroredFrames[outer][middle][inner][0] = animFrames[outer][middle][inner][0];
                    mirroredFrames[outer][middle][inner][1] = (byte) (-animFrames[outer][middle][inner][1]);
                    mirroredFrames[outer][middle][inner][2] = animFrames[outer][middle][inner][2];
                }
            }
        }
    }

    void collectPlayerUnits() {//收集出战的己方单位
        byte count = 0;
        for (int i = 0; i < party.length; i++) {
            if (party[i].active) {
                count++;
            }
        }
        allies = null;
        // Two passes: count the active members to size the array, then copy them in party order.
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
        // positions holds the same rows as leftPositions; replacing row 0 below changes only this
        // local array.
        System.arraycopy(leftPositions, 0, positions, 0, leftPositions.length);
        if (enemyTypes.length == 1) {
            // A lone enemy stands at the middle slot.
            positions[0] = positions[1];
        }
        enemies = new ItemMenu[enemyTypes.length];
        for (int i = 0; i < enemyTypes.length; i++) {
            final short[] stats = expTable[enemyTypes[i][0]];
            enemies[i] = new ItemMenu();
            enemies[i].side = -1;
            enemies[i].posX = positions[i][0];
            enemies[i].posY = positions[i][1];
            enemies[i].spriteId = (byte) stats[0];
            // The table attack is scaled to two thirds: 30 becomes 20.
            enemies[i].attack = (short) (stats[1] * 2 / 3);
            enemies[i].defense = stats[2];
            enemies[i].speed = stats[3];
            enemies[i].hp = (enemies[i].maxHp = stats[4]);
            enemies[i].baseElement = (byte) stats[5];
            enemies[i].exp = stats[6];
            enemies[i].fill(stats[7]);
            enemies[i].ailment[0] = (byte) stats[8];
            enemies[i].ailment[1] = (byte) stats[9];
            // Skills are the table columns after the first ten.
            enemies[i].enemySkills = new short[stats.length - 10];
            System.arraycopy(stats, 10, enemies[i].enemySkills, 0, enemies[i].enemySkills.length);
            switch (enemyTypes[i][0]) {
                case 0: {
                    // Type 0 also turns on hasRevive, which makes applyPendingChanges refill
                    // enemies[0].
                    hasRevive = true;
                    // ailment[1] = -1 makes inflictAilment leave this unit's ailment untouched.
                    enemies[i].ailment[1] = -1;
                    break;
                }
                case 4:
                case 7: {
                    enemies[i].ailment[1] = -1;
                    break;
                }
            }
            enemies[i].name = cardData[enemies[i].spriteId / 2][0];
        }
    }

    private void applySkill() {
        int i = 0;
        while (i < units.length) {
            // Only units the miss roll left as hit (-1) or marked as own-side targets (4) are
            // affected; missed ones (-2) are skipped.
            if (units[i].status == -1 || units[i].status == 4) {
                if (activeUnit.action == 26) {
                    units[i].hpDelta = calculateAttack(i);
                } else if (activeUnit.action >= 0 && activeUnit.action <= 25) {
                    int amount = 0;
                    final short base = activeUnit.skillLevels[activeUnit.action];
                    // Ailment skills land with 33 + base / 10 percent: proficiency 50 gives 38%.
                    final boolean canHit = rollChance(33 + base / 10);
                    // Ally casters scale by their own level; enemy casters borrow party[1]'s
                    // level.
                    final byte level = activeUnit.side == 1 ? activeUnit.level : party[1].level;
                    switch (activeUnit.action) {
                        case 0: {
                            // Positive amounts are damage and negative ones heal, because hpDelta
                            // is later subtracted from hp. Example: case 1 with base 50 at level
                            // 10 gives 300 + 50 = 350.
                            amount = 30 + level * 5;
                            break;
                        }
                        case 1: {
                            amount = 300 + base * level / 10;
                            break;
                        }
                        case 2: {
                            // Defense buff {amount, turns}: (level + 1) * base / 20 + 10, so level
                            // 9 with base 60 gives 40 for 3 turns.
                            units[i].defenseBuff[0] = (short) ((level + 1) * base / 20 + 10);
                            units[i].defenseBuff[1] = 3;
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
                            units[i].defenseBuff[0] = (short) (-((level + 1) * base / 20 + 10));
                            units[i].defenseBuff[1] = 3;
                            break;
                        }
                        case 7: {
                            amount = 2 * base * level / 5;
                            break;
                        }
                        case 8: {
                            // Case 8 heals: level 10 with base 80 gives -(185) * 80 / 80 = -185.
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
                            units[i].attackBuff[0] = (short) (units[i].attack / 5);
                            units[i].attackBuff[1] = 3;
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
                            units[i].attackBuff[0] = (short) (-((level + 1) * base / 20 + 5));
                            units[i].attackBuff[1] = 3;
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
                                inflictAilment(units[i], 5, 3);
                                break;
                            }
                            units[i].status = -2;
                            break;
                        }
                        case 21: {
                            inflictAilment(units[i], 0, 0);
                            break;
                        }
                        case 22: {
                            if (canHit) {
                                inflictAilment(units[i], 1, 3);
                                break;
                            }
                            units[i].status = -2;
                            break;
                        }
                        case 23: {
                            if (canHit) {
                                inflictAilment(units[i], 2, 3);
                                break;
                            }
                            units[i].status = -2;
                            break;
                        }
                        case 24: {
                            if (canHit) {
                                inflictAilment(units[i], 3, 3);
                                break;
                            }
                            units[i].status = -2;
                            break;
                        }
                        case 25: {
                            if (canHit) {
                                inflictAilment(units[i], 4, 3);
                                break;
                            }
                            units[i].status = -2;
                            break;
                        }
                    }
                    if (amount != 0) {
                        if (activeUnit.side == -1) {
                            // Example: attack 40 with a roll of 12 gives 40 * 12 / 10 = 48, signed
                            // like the table amount.
                            amount = (short) (activeUnit.attack * (randomInt(5) + 10) / 10 * (amount / Math.abs(amount)));
                        } //敌方按自身攻击力计算，保留正负号
                        // An active attack buff scales by 3/2 or 1/2 depending on its sign, then
                        // the target's defense buff by 1/2 or 3/2.
                        if (activeUnit.attackBuff[1] != 0) {
                            if (activeUnit.attackBuff[0] > 0) {
                                amount = 3 * amount / 2;
                            } else if (activeUnit.attackBuff[0] < 0) {
                                amount /= 2;
                            }
                        }
                        if (units[i].defenseBuff[1] != 0) {
                            if (units[i].defenseBuff[0] > 0) {
                                amount /= 2;
                            } else if (units[i].defenseBuff[0] < 0) {
                                amount = 3 * amount / 2;
                            }
                        }
                        units[i].hpDelta = calculateBonusDamage(activeUnit.getElement(), units[i].getElement(), amount);
                    }
                } else if (activeUnit.action == 28) {
                    inflictAilment(units[i], randomInt(5) + 1, 3);
                    // The special strikes with three times the caster's max mp and inflicts a
                    // random ailment 1 to 5.
                    units[i].hpDelta = (short) (activeUnit.maxMp * 3);
                } else if (activeUnit.action == 29) {//item
                    applyItemEffect(activeUnit.heldItem, units[activeUnit.target]);
                    activeUnit.heldItem = -1;
                }
            }
            ++i;
        }
        // Allies pay the mana cost and gain one proficiency point, up to 100; the special empties
        // mp and stays locked for the rest of the battle.
        if (activeUnit.side == 1) {
            if (activeUnit.action >= 0 && activeUnit.action <= 25) {
                activeUnit.mp -= getManaCost(activeUnit.action, activeUnit.level);
                activeUnit.skillLevels[activeUnit.action] = (short) min(++activeUnit.skillLevels[activeUnit.action], 100);
            } else if (activeUnit.action == 28) {
                battleOver = true;
                activeUnit.mp = 0;
            }
        }
        performTurn(2);
    }

    private void inflictAilment(ItemMenu unit, int action, int turns) {
        // Equipped item 23 blocks ailment 3 and item 19 blocks ailment 4, both showing as a miss.
        if (action == 3 && hasEquipped(unit, 23)) {
            unit.status = -2;
            return;
        } else if (action == 4 && hasEquipped(unit, 19)) {
            unit.status = -2;
            return;
        }
        if (unit.ailment[1] != -1) {
            unit.ailment[0] = (byte) action;
            unit.ailment[1] = (byte) turns;
        }
    }

    private void applyPendingChanges() {
        for (int i = 0; i < units.length; i++) {
            if (units[i].status != 3) {
                // hpDelta and mpDelta are subtracted, so negative deltas restore.
                units[i].hp -= units[i].hpDelta;
                units[i].hpDelta = 0;
                units[i].mp -= units[i].mpDelta;
                units[i].mpDelta = 0;
                // A defeated unit keeps 1 hp and status 6 until state 3 marks it down.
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
        // With hasRevive set, enemies[0] is refilled to full hp and status 0 after every pass,
        // even if it was defeated in this same pass.
        if (hasRevive) {
            enemies[0].hp = enemies[0].maxHp;
            enemies[0].status = 0;
        }
    }

    short calculateBonusDamage(int attacker, int defender, int damage) {
        for (int i = 0; i < bonusTable.length; i++) {
            if (attacker == bonusTable[i][0] && defender == bonusTable[i][1]) {
                if (bonusTable[i][2] == 1) { //克制
                    // Example: 100 becomes 120 when favoured and 80 when resisted, before the ±5%
                    // variance.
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
        // Attack minus defense, each with its buff, at least 1, then ±5%. Example: 30 against 20
        // gives 10, about 9 to 10 after variance.
        int damage = randomVariance(max(activeUnit.attack + activeUnit.attackBuff[0] - (units[target].defense + units[target].defenseBuff[0]), 1));
        if (activeUnit.side == 1) {
            // An ally crits with a chance equal to its level in percent, doubling the damage.
            if (rollChance(activeUnit.level)) {
                damage *= 2;
            }
            if (hasEquipped(activeUnit, 24)) {
                // With item 24 the attacker's own hpDelta turns negative, so it regains 5% of the
                // damage when the deltas apply.
                activeUnit.hpDelta = (short) -(damage * 5 / 100);
            }
        } else if (hasEquipped(units[activeUnit.target], 24)) {
            // An ally wearing item 24 takes 5% less from enemy attacks.
            damage = damage * 95 / 100;
        }
        return (short) max(damage, 1);
    }

    short randomVariance(int value) {
        // Multiplies by 95 to 105 percent: 200 gives 190 to 210.
        return (short) (value * (100 + randomInt(11) - 5) / 100);
    }

    byte getCategory(int index) {
        return categoryTable[index][0];
    }

    void drawImageStack(Image image, int x, int y) {
        final int slice = image.getHeight() >> 2;
        if (phaseFlag <= slice) {
            for (byte step = 1; step <= 4; step = (byte) (step + 1)) {
                super.graphics.setClip(0, y - step * slice, SCREEN_WIDTH, slice - phaseFlag / 2);
                super.graphics.drawImage(image, x, y, Graphics.HCENTER | Graphics.BOTTOM);
            }
            resetClip();
        }
    }

    private void drawUnits() {
        for (int i = 0; i < units.length; i++) {
            // Downed allies are drawn with their last frame image at their standing point.
            if (units[i].status == 3 && units[i].side == 1) {
                super.graphics.drawImage(units[i].frameImages[units[i].frameImages.length - 1], allies[i].posX, allies[i].posY, Graphics.HCENTER | Graphics.BOTTOM);
            }
            // Ailment icons are digitImages[10 + ailment], drawn 9 px beside the head of idle (0)
            // or targeted (5) units and shifted with a unit that is stepping forward.
            if (units[i].ailment[0] != 0 && (units[i].status == 0 || units[i].status == 5)) {
                // In states -70 and -83 the sliding unit is currentMember instead of activeUnit.
                if (state != -70 && state != -83) {
                    if (activeUnit != null && units[i].unitIndex == activeUnit.unitIndex) {
                        final int offset = -min(15 * animTick, 30);
                        super.graphics.drawImage(digitImages[10 + units[i].ailment[0]], units[i].posX + (offset + 9) * units[i].side, units[i].posY - (units[i].halfHeight << 1), Graphics.HCENTER | Graphics.BOTTOM);
                    } else {
                        super.graphics.drawImage(digitImages[10 + units[i].ailment[0]], units[i].posX + 9 * units[i].side, units[i].posY - (units[i].halfHeight << 1), Graphics.HCENTER | Graphics.BOTTOM);
                    }
                } else if (units[i].unitIndex == currentMember.unitIndex) {
                    final int offset = -min(15 * animTick, 30);
                    super.graphics.drawImage(digitImages[10 + units[i].ailment[0]], units[i].posX + (offset + 9) * units[i].side, units[i].posY - (units[i].halfHeight << 1), Graphics.HCENTER | Graphics.BOTTOM);
                } else {
                    super.graphics.drawImage(digitImages[10 + units[i].ailment[0]], units[i].posX + 9 * units[i].side, units[i].posY - (units[i].halfHeight << 1), Graphics.HCENTER | Graphics.BOTTOM);
                }
            }
        }
    }

    void drawItemDetail(int index, int x, int y) {
        if (index > -1) {
            if (index == 46) {
                itemTexts[46][1] = itemTexts[46][1].replace('收', '受');
            }
            final StringBuffer buffer = new StringBuffer();
            // Equipment ids 0 to 24 list their nonzero stat changes first, like 攻+5 防-2, before
            // the description.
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
            buffer.append(itemTexts[index][1]);
            drawScrollingText(buffer.toString(), x, y);
        }
    }

    void openBuyList(int type) {
        category = (byte) type;
        state = 18;
        listCursor = 0;
        scroll = 0;

        // Type 0 lists equipment ids 0 to 24, type 1 consumables 25 to 43.
        byte[][] ranges = {{0, 24}, {25, 43}};
        int count = 0;

        for (byte idx = ranges[type][0]; idx <= ranges[type][1]; idx++) {
            // An entry is listed only with a nonzero price and itemPrices[idx][2] no greater than
            // shopTier; the same test sizes and fills the array.
            if (itemPrices[idx][0] != 0 && (itemPrices[idx][2] <= shopTier)) {
                count++;
            }
        }

        shopItems = null;
        shopItems = new short[count][2];

        int k = 0;
        for (byte idx = ranges[type][0]; idx <= ranges[type][1]; idx++) {
            if (itemPrices[idx][0] != 0 && (itemPrices[idx][2] <= shopTier)) {
                shopItems[k][0] = idx; //index
                shopItems[k][1] = itemPrices[idx][0]; //价格
                k++;
            }
        }
    }

    void drawBuyList() {
        drawDoublePanel(104, 12, 165, 150);
        super.graphics.drawImage(uiImages[6], 104, 42, Graphics.TOP | Graphics.HCENTER);
        super.graphics.drawImage(uiImages[6], 104, 133, Graphics.TOP | Graphics.HCENTER);
        drawGold(32 + 48, 185, 0xFFFFFF);
        final int rowHeight = 22;
        byte y = 47;
        int nameX = 35;
        int priceX = 134;
        int shown = 0;

        super.graphics.setColor(COLOR_SIDE_PANEL); //0x392820
        super.graphics.drawString("名称", nameX + 4, 24, Graphics.TOP | Graphics.LEFT);
        super.graphics.drawString("金钱", priceX, 24, Graphics.TOP | Graphics.LEFT);
        super.graphics.setColor(COLOR_SIDE_PANEL); //0x392820
        // Up to four rows start at scroll; listCursor indexes shopItems directly and must stay below
        // its length, so the list needs at least one entry.
        int start = this.scroll;
        while (start < shopItems.length) {
            drawItem(shopItems[start][0], nameX, y, 4, listCursor == start);
            super.graphics.drawString(String.valueOf(shopItems[start][1]), priceX, y + 2, Graphics.TOP | Graphics.LEFT);
            if (++shown >= 4) {
                break;
            }
            ++start;
            y += rowHeight;
        }

        // The scroll thumb maps the cursor onto 0 .. length - 1.
        drawProgressBar(167, 50, 3, 80, listCursor, shopItems.length - 1);
        super.graphics.setColor(COLOR_SIDE_PANEL); //0x392820
        // The selected item's description scrolls under the list.
        drawItemDetail(shopItems[listCursor][0], 156, 42);
        if (confirmChoice != -1) {
            // shopInput sets confirmChoice to 3 while the quantity panel is open.
            drawQuantityPanel(50, 90, 75);
        }
        drawHeaderFrame(0, SCREEN_HEIGHT, SCREEN_WIDTH);
    }

    void drawInventory() {
        drawDoublePanel(104, 12, 160, 150);
        super.graphics.drawImage(uiImages[6], 104, 42, Graphics.TOP | Graphics.HCENTER);
        super.graphics.drawImage(uiImages[6], 104, 133, Graphics.TOP | Graphics.HCENTER);
        final int rowHeight = 23;
        int startY = 46;
        int nameX = 38;
        byte row = 0;

        // Empty slots are skipped, so scroll and listCursor are slot indexes in inventory[category],
        // not row numbers; at most four rows are drawn.
        for (int idx = this.scroll; idx < inventory[category].length; idx++) {
            if (inventory[category][idx] > 0) {
                setTextColor(idx == listCursor);
                drawItem(toItemIndex(category, idx), nameX, row * rowHeight + startY, 5, idx == listCursor);
                super.graphics.drawString(new StringBuffer().append("").append(inventory[category][idx]).toString(), nameX + 100, row * rowHeight + startY, Graphics.TOP | Graphics.LEFT);

                row++;
                if (row >= 4) {
                    break;
                }
            }
        }

        // Ranks from recountVisibleItems place the thumb, since slot numbers and row numbers
        // differ when slots are empty.
        drawProgressBar(155, 50, 3, 80, cursorRank, lastRank);
        super.graphics.setColor(COLOR_SIDE_PANEL); //0x392820
        // Details show only while the cursor sits on an owned slot.
        if (getItemCount(toItemIndex(category, listCursor)) > 0) {
            drawItemDetail(toItemIndex(category, listCursor), 155, 34);
        }
        if (confirmChoice != -1) {
            // In the confirm step the party cards cover the list so a member can be chosen for the
            // item.
            drawPartyList();
        }
    }

    void drawSellList() {
        drawDoublePanel(104, 12, 170, 150);
        super.graphics.drawImage(uiImages[6], 104, 42, Graphics.TOP | Graphics.HCENTER);
        super.graphics.drawImage(uiImages[6], 104, 133, Graphics.TOP | Graphics.HCENTER);
        drawGold(18 + 32, 185, 0xFFFFFF);
        final int rowHeight = 22;
        short y = 45;
        int headerY = 23;
        byte shown = 0;

        int nameX = 12;
        int priceX = 102;
        int countX = 133;

        super.graphics.setColor(COLOR_SIDE_PANEL); //0x392820
        super.graphics.drawString("名称", nameX + 28, headerY, Graphics.TOP | Graphics.LEFT);
        super.graphics.drawString("价格", priceX - 7, headerY, Graphics.TOP | Graphics.LEFT);
        super.graphics.drawString("数量", countX - 3, headerY, Graphics.TOP | Graphics.LEFT);

        for (int idx = this.scroll; idx < inventory[category].length; idx++) {
            if (inventory[category][idx] > 0) {
                final int itemIndex = toItemIndex(category, idx);
                drawItem(itemIndex, nameX, y, 7, listCursor == idx);
                // Price and count are bottom-anchored 18 px below the row top, level with the
                // name.
                super.graphics.drawString(String.valueOf(getSellPrice(itemIndex)), priceX, y + 22 - 4, Graphics.LEFT | Graphics.BOTTOM);
                super.graphics.drawString(String.valueOf(inventory[category][idx]), countX, y + 22 - 4, Graphics.LEFT | Graphics.BOTTOM);

                shown++;
                y += rowHeight;
                if (shown >= 4) {
                    break;
                }
            }
        }
        drawProgressBar(155, 50, 3, 80, cursorRank, lastRank);
        super.graphics.setColor(COLOR_SIDE_PANEL);
        if (getItemCount(toItemIndex(category, listCursor)) > 0) {
            drawItemDetail(toItemIndex(category, listCursor), 156, 16);
        }
        if (confirmChoice != -1) {
            drawQuantityPanel(40, 80, 75);
        }
        drawHeaderFrame(0, SCREEN_HEIGHT, SCREEN_WIDTH);
    }
	/**
	 * Per-frame portions of a pending hp or mp change that drawPartyList drains into the member
	 * shown.
	 */
	int hpDrainStep;
	int mpDrainStep;

	void drawMemberCard(int x, int y, ItemMenu unit, boolean selected) {
		int width = 116;
		int height = 43;
		super.graphics.setColor(12426099);
		super.graphics.fillRect(x, y, width, height);
		super.graphics.setColor(0);
		super.graphics.drawRect(x, y, width, height);
		super.graphics.setColor(7164476);
		super.graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
		if (selected) {
			super.graphics.drawImage(uiImages[7], x + 7, y + 5, Graphics.TOP | Graphics.LEFT);
		}
		// Panel then highlight overlay from bigHeadImages, indexed by the member's spriteId.
		super.graphics.drawImage(bigHeadImages[unit.spriteId][1], x + 15, y + 2, Graphics.TOP | Graphics.LEFT);
		if (selected) {
			super.graphics.drawImage(bigHeadImages[unit.spriteId][2], x + 9 + 5, y + 1, Graphics.TOP | Graphics.LEFT);
		}
		int col1 = x + 75;
		int col2 = col1 + 24;
		int labelX = x + 56;
		int row1Y = y + 10;
		int row2Y = y + 25;
		// Current and max values sit in two columns 24 px apart, separated by digitImages[17].
		drawNumber(unit.hp, col1, row1Y);
		drawNumber(unit.maxHp, col2, row1Y);
		drawNumber(unit.mp, col1, row2Y);
		drawNumber(unit.maxMp, col2, row2Y);
		super.graphics.drawImage(digitImages[17], col1 - 1, row1Y, Graphics.TOP | Graphics.LEFT);
		super.graphics.drawImage(digitImages[17], col1 - 1, row2Y, Graphics.TOP | Graphics.LEFT);
		drawBar(labelX, row1Y + 10, unit.hp, unit.maxHp, 0, 40);
		drawBar(labelX, row2Y + 10, unit.mp, unit.maxMp, 1, 40);
	}

	void drawPartyList() {
		dialogH = 20;
		dialogW = 35;
		baseX = 46;
		// Cards stack 43 px apart; the one matching currentMember is highlighted.
		for (int i = 0; i < allies.length; i++) {
			drawMemberCard(30, 35 + i * 43, allies[i], currentMember.sideIndex == allies[i].sideIndex);
		}
		// pending losses drain in steps over the first frames, the rest is applied at once
		if (currentMember.hpDelta != 0) {
			// For ticks 0 to 3 a quarter of what remains moves into hp, and tick 4 applies the
			// rest. Example: a heal of -100 moves 25, 18, 14 and 10, then 33 on tick 4.
			if (animTick <= 3) {
				hpDrainStep = currentMember.hpDelta / 4;
				currentMember.hpDelta -= hpDrainStep;
				currentMember.hp -= hpDrainStep;
			} else if (animTick == 4) {
				currentMember.hp -= currentMember.hpDelta;
				currentMember.hpDelta = 0;
			}
			// hp is capped at max after each step, so overhealing is dropped.
			currentMember.hp = (short) BattleScreen.min(currentMember.hp, currentMember.maxHp);
		}
		if (currentMember.mpDelta != 0) {
			if (animTick <= 3) {
				mpDrainStep = currentMember.mpDelta / 4;
				currentMember.mpDelta -= mpDrainStep;
				currentMember.mp -= mpDrainStep;
			} else if (animTick == 4) {
				currentMember.mp -= currentMember.mpDelta;
				currentMember.mpDelta = 0;
			}
			currentMember.mp = (short) BattleScreen.min(currentMember.mp, currentMember.maxMp);
		}
	}

	void handleItemMenuInput() {
		if (confirmChoice == -1) {
			if (keyCode == -6 || keyCode == Canvas.KEY_NUM5) {
				// Consumables 25 to 41 (ids below 42) can be used, 43 opens the card browser, and
				// the rest are quest items.
				if (toItemIndex(1, listCursor) < 42) {
					if (inventory[1][listCursor] > 0) {
						// In battle the item is reserved: one is taken now and target choice
						// follows; moveSelection or clearBattleState give it back if the choice is
						// undone or the battle ends first.
						if (actionMode == 1) {
							currentMember.heldItem = (byte) toItemIndex(1, listCursor);
							addItemCount(toItemIndex(1, listCursor), -1);
							resolveTargetChoice();
						} else {
							// Outside battle confirmChoice 1 shows the party cards to pick who
							// receives the item.
							confirmChoice = 1;
						}
					}
				} else if (toItemIndex(1, listCursor) == 43) {
					useSpecialItem(actionMode);
				} else {
					showMessage("任务物品", 0);
				}
			} else if (keyCode == -7) {
				if (actionMode == 1) {
					state = -70;
					updateOptions();
				} else {
					showEquipMenu();
				}
			} else {
				moveItemCursor();
			}
		} else if (keyCode == -6 || keyCode == Canvas.KEY_NUM5) {
			// The picker stays open after use. An item is only consumed when the effect applies,
			// and an emptied stack reselects the category so the cursor lands on an owned slot. With
			// none left it rests on an empty slot, which confirming does not use.
			if (inventory[1][listCursor] > 0 && applyItemEffect(toItemIndex(1, listCursor), currentMember)) {
				addItemCount(toItemIndex(1, listCursor), -1);
				if (inventory[1][listCursor] <= 0) {
					selectCategory(1);
				}
			}
		} else if (keyCode == -7) {
			confirmChoice = -1;
		} else {
			// Up and down pick the member (axis 1).
			moveParty(keyCode, 1);
		}
	}

	private void drawStatCompare(int indexA, int indexB, int y) {
		int statGap = 22;
		baseX = 40;
		cursorX = 56;
		frameHeight = y + 6;
		super.graphics.setColor(14540253);
		for (int s = 0; s < 5; s++) {
			// uiImages[10] marks a stat the candidate raises and uiImages[9] one it lowers; equal
			// stats get no arrow.
			if (getStatValue(indexB, s) > getStatValue(indexA, s)) {
				super.graphics.drawImage(uiImages[10], cursorX + s * statGap, frameHeight, Graphics.TOP | Graphics.LEFT);
			} else if (getStatValue(indexB, s) < getStatValue(indexA, s)) {
				super.graphics.drawImage(uiImages[9], cursorX + s * statGap, frameHeight, Graphics.TOP | Graphics.LEFT);
			}
			super.graphics.drawString(attrNames[s], baseX + s * statGap, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	void handleSellInput() {
		if (menuPage == 0) {
			if (keyCode == -6 || keyCode == Canvas.KEY_NUM5) {
				// Items with sell price 0 are refused as quest items.
				if (itemPrices[toItemIndex(category, listCursor)][1] == 0) {
					showMessage("任务物品，无法卖出", 0);
				} else if (getItemCount(toItemIndex(category, listCursor)) > 0) {
					// menuPage 11 switches keys to the quantity panel: right adds, left removes,
					// confirm sells, back cancels.
					menuPage = 11;
					quantity = 1;
					confirmChoice = 3;
					showSellInfo();
				}
			} else if (keyCode == -7) {
				enterGameWorld();
			} else {
				moveItemCursor();
			}
		} else if (keyCode == -4) {
			// The quantity cannot exceed the stack in the chosen slot.
			if (quantity < inventory[category][listCursor]) {
				quantity++;
				showSellInfo();
			}
		} else if (keyCode == -3) {
			if (quantity > 1) {
				quantity--;
				showSellInfo();
			}
		} else if (keyCode == -6 || keyCode == Canvas.KEY_NUM5) {
			// Gold gained is quantity times the sell price, e.g. 3 of a 20-price item gives 60.
			gold += quantity * itemPrices[toItemIndex(category, listCursor)][1];
			inventory[category][listCursor] -= quantity;
			showMessage(new StringBuffer().append("卖出").append(getItemName(toItemIndex(category, listCursor))).append(quantity)
					.append("个").toString(), 0);
			// Reselecting the category moves the cursor to the first owned slot in case this stack
			// is now empty.
			selectCategory(category);
			quantity = 0;
			menuPage = 0;
			confirmChoice = -1;
		} else if (keyCode == -7) {
			quantity = 0;
			menuPage = 0;
			confirmChoice = -1;
		}
	}

	private void refreshPanel() {
		menuItems = new String[3];
		int owned = getItemCount(shopItems[listCursor][0]);
		if (category == 0) {
			// equipped pieces count as owned too
			int group = getEquipSlot(shopItems[listCursor][0]);
			for (int j = 0; j < allies.length; j++) {
				if (allies[j].equipment[group] == shopItems[listCursor][0]) {
					owned++;
				}
			}
		}
		// The first line shows price times quantity, the cost before buying.
		menuItems[0] = new StringBuffer().append("花费 ").append(shopItems[listCursor][1] * quantity).toString();
		menuItems[1] = new StringBuffer().append("现有 ").append(owned).toString();
		menuItems[2] = "买入 ";
	}

	private void showSellInfo() {
		menuItems = new String[3];
		menuItems[0] = new StringBuffer().append("金钱 ").append(itemPrices[toItemIndex(category, listCursor)][1] * quantity).toString();
		menuItems[1] = new StringBuffer().append("现有 ").append(inventory[category][listCursor]).toString();
		menuItems[2] = "卖出 ";
	}

	private void resetScrollText() {
		// 104 restarts the detail text from the middle of the screen.
		scrollTextX = 104;
	}

	private void moveItemCursor() {
		resetScrollText();
		int count;
		int slot;
		int scan;
		if (keyCode == -2) {
			// Down moves to the next owned slot; if none follows, the cursor stays.
			for (slot = listCursor + 1; slot < inventory[category].length; slot++) {
				if (inventory[category][slot] > 0) {
					listCursor = (byte) slot;
					break;
				}
			}
			count = 0;
			for (scan = scroll; scan < listCursor; scan++) {
				if (inventory[category][scan] > 0) {
					count++;
				}
			}
			// keep at most four visible items above the cursor
			if (count >= 4) {
				for (slot = scroll + 1; slot < listCursor; slot++) {
					if (inventory[category][slot] > 0) {
						scroll = (byte) slot;
						break;
					}
				}
			}
		} else if (keyCode == -1) {
			// Up moves to the previous owned slot and pulls scroll back to it when needed.
			for (slot = listCursor - 1; slot >= 0; slot--) {
				if (inventory[category][slot] > 0) {
					listCursor = (byte) slot;
					break;
				}
			}
			if (listCursor < scroll) {
				scroll = listCursor;
			}
		}
		recountVisibleItems();
	}

	/**
	 * cursorRank becomes the cursor's rank among owned slots, and lastRank ends as the last rank.
	 * An empty category leaves lastRank at -1.
	 */
	private void recountVisibleItems() {
		lastRank = 0;
		for (byte slot = 0; slot < inventory[category].length; slot++) {
			if (inventory[category][slot] > 0) {
				if (listCursor == slot) {
					cursorRank = lastRank;
				}
				lastRank++;
			}
		}
		lastRank--;
	}

	void equipItem(ItemMenu unit, int itemId) {
		// Item 19 can be worn only by the member with spriteId 1.
		if (unit.spriteId != 1 && itemId == 19) {
			showMessage("无法装备", 0);
			return;
		}
		int group = getEquipSlot(itemId);
		byte old = unit.equipment[group];
		// The worn piece's bonuses are removed and it returns to the bag before the new piece adds
		// its own; -1 means the slot was empty.
		if (old >= 0) {
			unit.attack -= getStatValue(old, 0);
			unit.defense -= getStatValue(old, 1);
			unit.speed -= getStatValue(old, 2);
			unit.maxHp -= getStatValue(old, 3);
			unit.maxMp -= getStatValue(old, 4);
			inventory[0][old]++;
		}
		unit.equipment[group] = (byte) itemId;
		unit.attack += getStatValue(itemId, 0);
		unit.defense += getStatValue(itemId, 1);
		unit.speed += getStatValue(itemId, 2);
		unit.maxHp += getStatValue(itemId, 3);
		unit.maxMp += getStatValue(itemId, 4);
		// hp and mp are clamped in case the new piece lowers a maximum.
		unit.mp = (short) BattleScreen.min(unit.mp, unit.maxMp);
		unit.hp = (short) BattleScreen.min(unit.hp, unit.maxHp);
		// The equipped piece leaves the bag, so inventory[0] counts unequipped pieces.
		inventory[0][itemId]--;
	}

	void beginPlayerTurn() {
		// The first ally not down chooses first.
		for (byte i = 0; i < allies.length; i++) {
			if (allies[i].status != 3) {
				allyCursor = i;
				currentMember = allies[allyCursor];
				break;
			}
		}
		state = -70;
		menuItems = new String[] {"攻", "防", "心", "物", "招", "逃"};
		updateOptions();
		// performTurn(3) shows the enemy's line for this turn when its script has one.
		performTurn(3);
	}

	private void updateOptions() {
		enabledOptions = new boolean[][] { { true, true, true }, { true, true, true }};
		// status conditions lock some commands
		if (currentMember.ailment[0] == 2) {
			enabledOptions[0][0] = false;
			enabledOptions[0][2] = false;
			enabledOptions[1][1] = false;
			enabledOptions[1][2] = false;
		} else if (currentMember.ailment[0] == 1) {
			enabledOptions[0][1] = false;
			enabledOptions[0][2] = false;
			enabledOptions[1][0] = false;
			enabledOptions[1][1] = false;
			enabledOptions[1][2] = false;
		} else if (currentMember.ailment[0] == 3) {
			enabledOptions[0][2] = false;
		}
		if (canFlee == 1) {
			enabledOptions[1][2] = true;
		} else {
			enabledOptions[1][2] = false;
		}
		// The special needs this member, hasSpecial 1, no earlier use this battle and full mp.
		if (currentMember.name.equals("宁彩臣") && hasSpecial == 1 && !battleOver && currentMember.mp == currentMember.maxMp) {
			enabledOptions[1][1] = true;
		} else {
			enabledOptions[1][1] = false;
		}
	}

	private void selectCategory(int category) {
		this.category = (byte) category;
		listCursor = 0;
		scroll = 0;
		// The cursor starts on the first owned slot; an empty category leaves it at 0.
		for (int i = 0; i < inventory[this.category].length; i++) {
			if (inventory[this.category][i] > 0) {
				scroll = listCursor = (byte) i;
				break;
			}
		}
		recountVisibleItems();
	}

	void moveMenuCursor(int direction) {
		// Keeps confirmChoice within the menuItems rows.
		if (direction == -2 && confirmChoice < menuItems.length - 1) {
			confirmChoice++;
		} else if (direction == -1 && confirmChoice > 0) {
			confirmChoice--;
		}
	}

	void handleNavigation() {
		if (keyCode == Canvas.KEY_NUM5 || keyCode == -6) {
			showEquipMenu();
		} else if (keyCode == -7) {
			showEquipMenu();
		} else {
			moveParty(keyCode, 0);
		}
	}

	void resetItemIndex(int mode) {
		if (mode == 0) {
			listCursor = 0;
		}
	}

	// flags: 0x10 enables left/right paging, 1 enables up/down moves
	byte moveGridCursor(int groups, int items, int flags, int wrap, int mode) {
		if (keyCode == -4 && (flags & 0x10) > 0) {
			if (category < groups - 1) {
				category++;
				resetItemIndex(mode);
			} else if (wrap == 1) {
				category = 0;
				resetItemIndex(mode);
			}
		} else if (keyCode == -3 && (flags & 0x10) > 0) {
			if (category > 0) {
				category--;
				resetItemIndex(mode);
			} else if (wrap == 1) {
				category = (byte) (groups - 1);
				resetItemIndex(mode);
			}
		} else if (keyCode == -1 && (flags & 1) > 0) {
			if (listCursor > 0) {
				listCursor--;
			}
		} else if (keyCode == -2 && (flags & 1) > 0) {
			if (listCursor < items - 1) {
				listCursor++;
			}
		} else {
			// Other keys return -1 so the caller can handle them itself.
			return -1;
		}
		return 0;
	}

	void releaseHeldKey() {
		inputHandled = false;
	}

	public void handleState() {
		int dir;
		switch (state) {
			case -83:
				// Confirm passes to the next ally's command; back reopens this ally's command
				// grid.
				if (keyCode == Canvas.KEY_NUM5 || keyCode == -6) {
					moveSelection(1);
				} else if (keyCode == -7) {
					moveSelection(0);
				} else {
					dir = 0;
					if (keyCode == -2) {
						dir = 1;
					} else if (keyCode == -1) {
						dir = -1;
					}
					// Up and down move single targets; group targets keep -1 or -2.
					switch (getSkillTarget(currentMember.action)) {
						case -2: {
							currentMember.target = -2;
							break;
						}
						case -1: {
							currentMember.target = -1;
							break;
						}
						case 0: {
							// Steps through enemies from the current target, skipping downed ones;
							// at either end the target stays.
							int idx = units[currentMember.target].sideIndex + dir;
							while (true) {
								if (idx >= enemies.length || idx < 0) {
									break;
								}
								if (enemies[idx].status != 3) {
									currentMember.target = enemies[idx].unitIndex;
									break;
								}
								idx += dir;
							}
							break;
						}
						case 1: {
							if (dir != 0) {
								for (int idx = units[currentMember.target].sideIndex + dir; idx < allies.length && idx >= 0; idx += dir) {
									if (allies[idx].status != 3) {
										currentMember.target = allies[idx].unitIndex;
										break;
									}
								}
							}
							break;
						}
						default:
							break;
					}
				}
				break;
			case -80:
				if (keyCode == Canvas.KEY_NUM5 || keyCode == -6) {
					if (actionMode == 1) {
						// The skill is taken only if mp covers its cost at the member's level;
						// outside battle the list is for viewing.
						if (currentMember.mp >= getManaCost(currentMember.currentItem(), currentMember.level)) {
							currentMember.action = currentMember.currentItem();
							resolveTargetChoice();
						} else {
							showMessage("心法不够", 0);
						}
					}
				} else if (keyCode == -7) {
					if (actionMode == 1) {
						moveSelection(0);
					} else {
						showEquipMenu();
					}
				} else {
					// Navigation repeats until it lands on a group that has skills, skipping empty
					// tabs.
					do {
						currentMember.navigate(keyCode);
					} while (currentMember.groups[currentMember.groupIndex].length <= 0);
				}
				break;
			case -70:
				// Keys are ignored for the first 19 ticks while the chooser steps forward and the
				// grid appears.
				if (animTick > 18) {
					// 逃 is greyed where fleeing is not allowed, yet still answers "无法逃跑".
					if ((keyCode == Canvas.KEY_NUM5 || keyCode == -6) && (enabledOptions[battleMenu.row][battleMenu.col] || battleMenu.isAt(2, 1))) {
						if (battleMenu.isAt(0, 0)) {
							currentMember.action = 26;
							resolveTargetChoice();
						} else if (battleMenu.isAt(1, 0)) {
							// Defend is action 27: a defense buff of half defense for 2 turns, and
							// selectNextUnit skips units whose action is 27.
							currentMember.action = 27;
							currentMember.defenseBuff[0] = (short) (currentMember.defense / 2);
							currentMember.defenseBuff[1] = 2;
							currentMember.target = currentMember.unitIndex;
							moveSelection(1);
						} else if (battleMenu.isAt(2, 0)) {
							selectAction(1);
						} else if (battleMenu.isAt(0, 1)) {
							currentMember.action = 29;
							openItemList(1, 1);
						} else if (battleMenu.isAt(1, 1)) {
							currentMember.action = 28;
							moveSelection(1);
						} else if (battleMenu.isAt(2, 1)) {
							if (canFlee == 1) {
								onBattleEnd();
							} else {
								showMessage("无法逃跑", 0);
							}
						}
					} else if (keyCode == -7) {
						// Back returns to the previous ally's choice.
						moveSelection(-1);
					} else {
						battleMenu.move(keyCode);
					}
				}
				break;
			case -25:
				handleItemMenuInput();
				break;
			case -16:
				if (keyCode == -7) {
					if (actionMode == 1) {
						state = -70;
						updateOptions();
						menuItems = new String[] {"攻", "防", "心", "物", "招", "逃"};
					} else {
						showEquipMenu();
					}
				} else {
					bgImage = null;
					if (keyCode == -3) {
						// Left and right page through the 13 cards with wraparound; bgImage is
						// dropped so the new card's picture loads.
						category--;
						if (category < 0) {
							category = 12;
						}
					} else if (keyCode == -4) {
						category++;
						if (category > 12) {
							category = 0;
						}
					}
					splitText(cardData[itemOrder[category]][1], 9);
				}
				break;
			case -15:
				if (animTick > 3) {
					// Each key after tick 3 scrolls five lines; past the last line the battle
					// ends.
					listCursor += 5;
					pageOffset = 0;
					if (listCursor >= quantity) {
						onBattleEnd();
					}
				}
				break;
			case -10:
				mapScene.onKey(keyCode);
				break;
			case 17:
				handleSellInput();
				break;
			case 18:
				shopInput();
				break;
			case 19:
				handleEquipSlotInput();
				break;
			case 20:
				handleItemSelect();
				break;
			case 50:
				if (keyCode == -6) {
					showMainMenu();
				}
				break;
			case 51:
				// Any key leaves the game-over screen.
				showMainMenu();
				break;
			case 98:
				handleEquipMenuInput();
				break;
			case 99:
				handleCommandInput();
				break;
			default:
				break;
		}
	}

	private void handleEquipMenuInput() {
		if (confirmChoice == -1) {
			if (keyCode == -7) {
				enterGameWorld();
			} else if (keyCode == -6 || keyCode == Canvas.KEY_NUM5) {
				// Side entries: 0 equipment slots, 1 items, 2 skills (view only).
				switch (cursorSide.row) {
					case 0:
						openEquipSlots();
						break;
					case 1:
						openItemList(1, 0);
						break;
					case 2:
						selectAction(0);
						break;
					default:
						break;
				}
			} else {
				moveParty(keyCode, 0);
				cursorSide.move(keyCode);
			}
		} else if (keyCode == -6 || keyCode == Canvas.KEY_NUM5) {
			if (confirmChoice == 0) {
				confirmChoice = -1;
				startWorldLoading();
			} else if (confirmChoice == 1) {
				confirmChoice = -1;
			}
		} else if (keyCode == -7) {
			confirmChoice = -1;
		} else if (keyCode == -3 || keyCode == -4) {
			// Toggles between choice 0, which calls startWorldLoading, and choice 1, which only
			// closes.
			confirmChoice ^= 1;
		}
	}

	private void openEquipSlots() {
		state = 19;
	}

	private void loadFilteredItems(int itemType) {
		state = 20;
		// Scans owned equipment for pieces of the chosen slot, then copies them into an exact-size
		// array.
		byte[] items = new byte[inventory[0].length];
		byte count = 0;
		for (byte i = 0; i < inventory[0].length; i++) {
			if (inventory[0][i] > 0) {
				if (getEquipSlot(i) == itemType) {
					items[count] = i;
					count++;
				}
			}
		}
		equipCandidates = new byte[count];
		System.arraycopy(items, 0, equipCandidates, 0, equipCandidates.length);
		equipListCursor.row = 0;
		equipListCursor.rows = (byte) equipCandidates.length;
		equipListCursor.windowStart = 0;
		// The list shows 4 rows at a time starting at windowStart.
		equipListCursor.windowSize = 4;
	}

	private void drawEquipList() {
		baseX = 40;
		baseY = 48;
		frameHeight = 48;
		drawDoublePanel(0x68, 12, 150, 150);
		super.graphics.drawImage(uiImages[6], 104, 42, Graphics.TOP | Graphics.HCENTER);
		super.graphics.drawImage(uiImages[6], 104, 133, Graphics.TOP | Graphics.HCENTER);
		drawProgressBar(156, 50, 3, 80, equipListCursor.row, equipListCursor.rows - 1);
		super.graphics.setColor(COLOR_SIDE_PANEL);
		byte end = (byte) (equipListCursor.windowStart + 4);
		int index = equipListCursor.windowStart;
		for (int slot = 0; index < equipListCursor.rows && index < end; slot++) {
			drawItem(equipCandidates[index], baseX, frameHeight + slot * 22, 4, equipListCursor.row == index);
			super.graphics.drawString(String.valueOf(getItemCount(equipCandidates[index])), baseX + 90, frameHeight + slot * 22, Graphics.TOP | Graphics.LEFT);
			index++;
		}
		if (equipCandidates.length > 0) {
			// Compares against the piece currently worn in the slot selected by equipSlotCursor.
			drawStatCompare(currentMember.equipment[equipSlotCursor.row], equipCandidates[equipListCursor.row], 20);
			super.graphics.setColor(COLOR_SIDE_PANEL);
			drawItemDetail(equipCandidates[equipListCursor.row], 156, 47);
		}
	}

	private void handleItemSelect() {
		if (keyCode == Canvas.KEY_NUM5 || keyCode == -6) {
			// Confirm with no candidates does nothing.
			if (equipCandidates.length > 0) {
				equipItem(currentMember, equipCandidates[equipListCursor.row]);
				openEquipSlots();
			}
		} else if (keyCode == -7) {
			openEquipSlots();
		} else {
			resetScrollText();
			equipListCursor.move(keyCode);
			equipListCursor.updateWindow();
		}
	}

	private void moveParty(int key, int axis) {
		int step = 0;
		if (axis == 0) {
			if (key == -3) {
				step = -1;
			} else if (key == -4) {
				step = 1;
			}
		} else if (axis == 1) {
			if (key == -1) {
				step = -1;
			} else if (key == -2) {
				step = 1;
			}
		}
		if (step != 0) {
			// Steps around the ring of allies; adding allies.length keeps the result non-negative.
			// Example: with 3 allies, right from sideIndex 2 gives (1 + 2 + 3) % 3 = 0.
			int next = (step + currentMember.sideIndex + allies.length) % allies.length;
			currentMember = allies[next];
		}
	}

	private void handleCommandInput() {
		if (confirmChoice == -1) {
			if (keyCode == -6 || keyCode == Canvas.KEY_NUM5) {
				// Entries: 0 external page, 1 purchase menu, 2 resume, 3 help, 4 sound, 5 main
				// menu, 6 save, 7 load (asks first).
				switch (cursorMenu.row) {
					case 0:
						openMoreGames();
						break;
					case 1:
						openPage(-1);
						break;
					case 2:
						enterGameWorld();
						break;
					case 3:
						showHelpPages(1);
						break;
					case 4:
						showSoundMenu(1);
						break;
					case 5:
						showMainMenu();
						break;
					case 6:
						resetStageState();
						break;
					case 7:
						// Opens the load prompt on 否.
						confirmChoice = 1;
						break;
					default:
						break;
				}
			} else if (keyCode == -7) {
				enterGameWorld();
			} else {
				cursorMenu.move(keyCode);
			}
		} else if (keyCode == -6 || keyCode == Canvas.KEY_NUM5) {
			if (confirmChoice == 0) {
				confirmChoice = -1;
				startWorldLoading();
			} else if (confirmChoice == 1) {
				confirmChoice = -1;
			}
		} else if (keyCode == -7) {
			confirmChoice = -1;
		} else if (keyCode == -3 || keyCode == -4) {
			confirmChoice ^= 1;
		}
	}

	public void resetStageState() {
		// State 100 shows the saved bubble, then updateState saves and returns to the map.
		state = 100;
		animTick = 0;
	}
    /**
     * Set when 宁彩臣 levels up; onBattleEnd then checks whether a new shop tier opened.
     */
    boolean newWeapons = false;
    /**
     * Multiplier for the exp of each defeated enemy; purchase page 2 adds one.
     */
    byte bonusRate;

    /**
     * 商店按键处理
     */
    private void shopInput() {
        if (menuPage == 0) {
            if (BattleScreen.keyCode == -6 || BattleScreen.keyCode == Canvas.KEY_NUM5) {
                // Stacks are capped at 99, so a full stack cannot be bought.
                if (getItemCount(shopItems[listCursor][0]) >= 99) {
                    this.showMessage("物品栏已满", 0);
                } else if (gold >= shopItems[listCursor][1]) {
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
                this.resetScrollText();
                if (BattleScreen.keyCode == -1) {
                    if (listCursor > 0) {
                        --listCursor;
                    }
                    // Scrolling follows the cursor so it stays inside the four visible rows.
                    if (listCursor < scroll) {
                        --scroll;
                    }
                } else if (BattleScreen.keyCode == -2) {
                    if (listCursor < shopItems.length - 1) {
                        ++listCursor;
                    }
                    if (listCursor - scroll >= 4) {
                        ++scroll;
                    }
                }
            }
        } else if (BattleScreen.keyCode == -4) {
            // Another unit is added only while the stack stays under 99 and gold covers the larger
            // total.
            if (quantity + this.getItemCount(shopItems[listCursor][0]) < 99 && (quantity + 1) * shopItems[listCursor][1] <= gold) {
                ++quantity;
                refreshPanel();
            }
        } else if (BattleScreen.keyCode == -3) {
            if (quantity > 1) {
                --quantity;
                refreshPanel();
            }
        } else if (BattleScreen.keyCode == -6 || BattleScreen.keyCode == Canvas.KEY_NUM5) {
            // Gold was checked while choosing the quantity, so this subtraction does not go below
            // zero.
            gold = gold - quantity * shopItems[listCursor][1];
            addItemCount(shopItems[listCursor][0], quantity);
            this.showMessage("买入" + quantity + "个" + this.getItemName(shopItems[listCursor][0]), 0);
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
                // Store name "a"; true creates it when absent.
                recordStore = RecordStore.openRecordStore("a", true);
            }
            // A new store gets 32 blank 200-byte records whose first byte -1 marks them unsaved.
            // Record ids start at 1; slots 4, 5 and 6 hold inventory, party and volume.
            if (recordStore.getNumRecords() == 0) {
                final byte[] blank = new byte[200];
                blank[0] = -1;
                for (int i = 0; i < 32; ++i) {
                    recordStore.addRecord(blank, 0, blank.length);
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
                RecordStore.deleteRecordStore("a");
            }
            return null;
        } catch (Exception ex) {
            // Any failure closes the store and returns null.
            this.recordStoreIO(0, null, 4);
            return null;
        }
    }

    /**
     * Writes each party member as 26 fixed bytes plus one byte per skill, in the exact order
     * loadParty reads them back. With 26 skills that is 52 bytes per member and 156 for three,
     * which fits the 200-byte record. Any field added here must be added at the same position in
     * the reader.
     */
    public void saveParty() {
        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bos);
            for (int i = 0; i < party.length; ++i) {
                out.writeByte(party[i].level);
                out.writeShort(party[i].hp);
                out.writeShort(party[i].maxHp);
                out.writeShort(party[i].mp);
                out.writeShort(party[i].maxMp);
                out.writeShort(party[i].defense);
                out.writeShort(party[i].speed);
                out.writeByte(party[i].attack);
                out.writeInt(party[i].totalExp);
                out.writeShort(party[i].exp);
                out.writeByte(party[i].status);
                out.writeBoolean(party[i].active);
                out.writeByte(party[i].equipment[0]);
                out.writeByte(party[i].equipment[1]);
                out.writeByte(party[i].equipment[2]);
                out.writeByte(party[i].equipment[3]);
                for (int j = 0; j < party[i].skillLevels.length; ++j) {
                    out.writeByte((byte) party[i].skillLevels[j]);
                }
            }
            final byte[] data = bos.toByteArray();
            // Record 5 holds the party.
            this.recordStoreIO(5, data, 2);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void loadBattleImages(final int state) {
        // Pose numbers to load per member; member 2 has no frames 3 and 4.
        final byte[][] poses = {
                {0, 1, 2, 3, 4, 5},
                {0, 1, 2, 3, 4, 5},
                {0, 1, 2, 5}};
        for (int i = 0; i < party.length; ++i) {
            if (party[i] == null) {
                party[i] = new ItemMenu();
            }
            party[i].frameImages = new Image[6];
            // State 0 loads only the standing frame, enough for menus; battles load the poses.
            if (state == 0) {
                party[i].frameImages[0] = this.loadImageByName("/pic/battle/" + i + 0 + ".png");
            } else {
                for (int j = 0; j < poses[i].length; ++j) {
                    party[i].frameImages[poses[i][j]] = this.loadImageByName("/pic/battle/" + i + poses[i][j] + ".png");
                }
            }
            // halfHeight from the standing frame places numbers and icons at mid-body.
            party[i].halfHeight = (byte) (party[i].frameImages[0].getHeight() / 2);
        }
    }

    void unloadBattleImages() {
        for (int i = 0; i < party.length; ++i) {
            // Frame 0 stays for the menus; the battle poses are released.
            for (int j = 1; j < party[i].frameImages.length; ++j) {
                party[i].frameImages[j] = null;
            }
        }
    }

    void loadParty() {
        final byte[][] poseFrames = {
                {0, 1, 2, 0, 1, 2, 0, 3, 4},
                {0, 1, 2, 3, 4},
                {0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 0, 2}};
        // -1 marks an unlearned skill and learned ones hold proficiency. The arrays are created on
        // each call, so members keep separate copies.
        final short[][] defaultSkills = {{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 50, 50, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, {50, -1, 50, -1, -1, -1, -1, -1, 50, 50, -1, -1, -1, -1, -1, -1, -1, 50, 50, -1, -1, 50, 50, -1, -1, -1}, {-1, -1, -1, -1, 60, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}};
        final String[] names = {"小倩", "宁彩臣", "小青"};
        // Columns: level, exp, defense, speed, attack, max hp, max mp, element.
        final short[][] baseStats = {
                {21, 0, 41, 49, 30, 675, 480, 3},
                {1, 0, 12, 13, 10, 100, 50, 0},
                {30, 0, 54, 69, 40, 970, 600, 1}};
        for (int i = 0; i < party.length; ++i) {
            party[i].posX = this.rightPositions[i][0];
            party[i].posY = this.rightPositions[i][1];
            party[i].side = 1;
            party[i].skillLevels = defaultSkills[i];
            party[i].name = names[i];
            party[i].initDefaults();
            party[i].spriteId = (byte) i;
            party[i].level = (byte) baseStats[i][0];
            party[i].exp = baseStats[i][1];
            party[i].defense = baseStats[i][2];
            party[i].speed = baseStats[i][3];
            party[i].attack = baseStats[i][4];
            party[i].maxHp = baseStats[i][5];
            party[i].maxMp = baseStats[i][6];
            party[i].baseElement = (byte) baseStats[i][7];
            party[i].actionFrames = poseFrames[i];
        }
        final byte[] data = this.recordStoreIO(5, null, 1);
        // A blank record starts with -1, which means a new game: default equipment for party[1]
        // and a fully healed party.
        if (data[0] == -1) {
            // These default equipment ids 0, 7 and 13 match the entries loadInventory marks with
            // -1 for a fresh inventory.
            party[1].equipment[0] = 0;
            party[1].equipment[1] = 7;
            party[1].equipment[2] = 13;
            this.healParty();
        } else {
            try {
                final ByteArrayInputStream bis = new ByteArrayInputStream(data);
                final DataInputStream in = new DataInputStream(bis);
                for (int j = 0; j < party.length; ++j) {
                    party[j].level = in.readByte();
                    party[j].hp = in.readShort();
                    party[j].maxHp = in.readShort();
                    party[j].mp = in.readShort();
                    party[j].maxMp = in.readShort();
                    party[j].defense = in.readShort();
                    party[j].speed = in.readShort();
                    party[j].attack = in.readByte();
                    party[j].totalExp = in.readInt();
                    party[j].exp = in.readShort();
                    party[j].status = in.readByte();
                    party[j].active = in.readBoolean();
                    party[j].equipment[0] = in.readByte();
                    party[j].equipment[1] = in.readByte();
                    party[j].equipment[2] = in.readByte();
                    party[j].equipment[3] = in.readByte();
                    for (int k = 0; k < party[j].skillLevels.length; ++k) {
                        party[j].skillLevels[k] = in.readByte();
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Skill groups are rebuilt from whatever levels were loaded.
        this.buildPartySkillGroups();
        collectPlayerUnits();
        // The party strip starts centred on party[1].
        focusedMember = party[1];
    }

    public void saveInventory() {
        // The two inventory rows are flattened in order, 25 + 22 = 47 bytes, and loadInventory
        // splits them back at the same boundary.
        final byte[] data = new byte[inventory[0].length + inventory[1].length];
        int n = 0;
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < inventory[i].length; ++j) {
                data[n++] = inventory[i][j];
            }
        }
        // Record 4 holds the inventory.
        this.recordStoreIO(4, data, 2);
    }

    private void saveVolume() {
        this.recordStoreIO(6, new byte[]{(byte) BattleScreen.gameData.setting,}, 2);
    }

    private void loadVolume() {
        final byte[] data = this.recordStoreIO(6, null, 1);
        if (data[0] == -1) {
            // A blank record gives setting 2.
            data[0] = 2;
        }
        BattleScreen.gameData.setting = data[0];
    }

    /**
     * 读取物品栏
     */
    void loadInventory() {
        inventory = new byte[2][];
        inventory[0] = new byte[25];
        inventory[1] = new byte[22];
        final byte[] data = this.recordStoreIO(4, null, 1);
        // A saved bag starts with -1 too while item 0 is equipped, so only a record of another
        // length than the bag counts as nothing saved.
        if (data.length != inventory[0].length + inventory[1].length) {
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

    boolean hasEquipped(final ItemMenu unit, final int id) {
        // Only allies wear items, so enemies report false.
        return unit.side == 1 && unit.equipment[getEquipSlot(id)] == id;
    }

    /**
     * 绘制背景
     */
    void drawBattleBackground() {
        // Seven 32 px tiles, x = 0 to 192, cover the 208 px width.
        for (int i = 0; i < SCREEN_WIDTH; i += 32) {
            super.graphics.drawImage(this.bgImages[1], i, 64, Graphics.TOP | Graphics.LEFT);
        }
        super.graphics.drawImage(this.bgImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        // The same image is drawn again at x 176 flipped horizontally, mirroring the
        // left edge on the right.
        super.directGraphics.drawImage(bgImages[0], 176, 0, 0, DirectGraphics.FLIP_HORIZONTAL);
    }

    String readUtf16(final byte[] array, final int offset, final int len) {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; ++i) {
            // Two bytes per character, high byte first: 0x00 0x41 gives 'A'.
            sb.append((char) (array[offset + (i << 1)] << 8 | (0xFF & array[offset + (i << 1) + 1])));
        }
        return sb.toString();
    }

    /**
     * 主要绘制方法
     */
    void drawScene() {
        drawBattleBackground();
        drawPartyStrip();
    }

    /**
     * 绘制正在选中的人
     */
    void drawTurnMarker() {
        switch (this.getSkillTarget(currentMember.action)) {
            case 0: {
                // animTick % 3 nudges the marker 0 to 2 px each frame.
                super.graphics.drawImage(this.digitImages[10], this.units[currentMember.target].posX + 30 + (this.animTick % 3), this.units[currentMember.target].getMarkerY(), Graphics.LEFT | Graphics.BOTTOM);
                break;
            }
            case 1: {
                // A self-target already stands 30 px forward, so the marker moves back 60 px
                // instead of 30.
                if (currentMember.target == currentMember.unitIndex) {
                    super.directGraphics.drawImage(this.digitImages[10], this.units[currentMember.target].posX - 60 - (this.animTick % 3), this.units[currentMember.target].getMarkerY(), Graphics.RIGHT | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
                } else {
                    super.directGraphics.drawImage(this.digitImages[10], this.units[currentMember.target].posX - 30 - (this.animTick % 3), this.units[currentMember.target].getMarkerY(), Graphics.RIGHT | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
                }
                break;
            }
            case -1: {
                // Group targets mark each standing unit of that side.
                for (int i = 0; i < this.enemies.length; ++i) {
                    if (this.enemies[i].status != 3) {
                        super.graphics.drawImage(this.digitImages[10], this.enemies[i].posX + 30 + (this.animTick % 3), this.enemies[i].getMarkerY(), Graphics.LEFT | Graphics.BOTTOM);
                    }
                }
                break;
            }
            case -2: {
                for (int i = 0; i < this.allies.length; ++i) {
                    if (this.allies[i].status != 3) {
                        if (currentMember == this.allies[i]) {
                            super.directGraphics.drawImage(this.digitImages[10], this.allies[i].posX - 60 - (this.animTick % 3), this.allies[i].getMarkerY(), Graphics.LEFT | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
                        } else {
                            super.directGraphics.drawImage(this.digitImages[10], this.allies[i].posX - 30 - (this.animTick % 3), this.allies[i].getMarkerY(), Graphics.LEFT | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
                        }
                    }
                }
                break;
            }
        }
    }

    void drawQuantityPanel(final int topY, final int width, final int height) {
        // The panel is centred on x 104.
        final int startX = 104 - (width >> 1);
        this.drawDoublePanel(104, topY, width, height);
        super.graphics.setColor(COLOR_SIDE_PANEL);
        int x = startX + 10;
        int y = topY + 9;
        for (int i = 0; i < this.menuItems.length; ++i, y += 16) {
            super.graphics.drawString(this.menuItems[i], x, y, Graphics.TOP | Graphics.LEFT);
        }
        // The arrows pulse 11 to 13 px from the number, on the baseline just under the third line.
        final int offset = this.animTick % 3 + 11;
        x += 45;
        y -= 1;
        super.graphics.drawString("<", x - offset, y, Graphics.HCENTER | Graphics.BASELINE);
        super.graphics.drawString(">", x + offset, y, Graphics.HCENTER | Graphics.BASELINE);
        super.graphics.drawString(String.valueOf(this.quantity), x, y, Graphics.HCENTER | Graphics.BASELINE);
    }

    void drawMenu(final int left, final int top, final int widthUnits) {
        final int interval = 20;
        // Width is 16 px per unit of widthUnits plus 16, and height is 20 px per item plus 10.
        this.drawPanel(left, top, widthUnits * 16 + 16, this.menuItems.length * interval + 10, 0);
        for (int i = 0; i < this.menuItems.length; ++i) {
            // The entry matching confirmChoice gets a box.
            if (i == this.confirmChoice) {
                this.drawBox(left + 4, top + interval * i + 4, widthUnits * 16 + 7, 21);
            }
            super.graphics.drawString(this.menuItems[i], left + 8, top + interval * i + 7, Graphics.TOP | Graphics.LEFT);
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
        // redraw. listCursor becomes the scroll start and quantity holds the message count.
        if (this.animTick == 0) {
            this.newWeapons = false;
            this.listCursor = 0;
            this.menuItems = new String[20];
            int lines = 0;
            int goldGained = 0;
            for (int i = 0; i < this.enemies.length; ++i) {
                // Gold is a tenth of each enemy's max hp: enemies with 300 and 500 give 80.
                goldGained += this.enemies[i].maxHp / 10;
                for (int j = 0; j < this.allies.length; ++j) {
                    if (this.allies[j].status == 0) {
                        // Only allies with status 0 gain exp, each getting exp * bonusRate
                        // per entry.
                        this.allies[j].exp += this.enemies[i].exp * this.bonusRate;
                    }
                }
                if (i < this.allies.length && this.allies[i].level == this.level && this.level < 60) {
                    this.menuItems[lines++] = this.allies[i].name + "等级已达到上限";
                }
            }
            this.menuItems[lines++] = "获得 金钱 " + goldGained;
            this.gold += goldGained;
            for (int i = 0; i < this.allies.length; ++i) {
                // Each level-up moves the current cost from exp into totalExp. It repeats while
                // exp still cover the cost, and stops at the level cap.
                while (this.allies[i].level < this.level && this.allies[i].exp >= getExpToNextLevel(this.allies[i])) {
                    // Example: level 10 with 1700 exp pays 11 * 150 - 50 = 1600, ending at level
                    // 11 with 100 exp.
                    this.allies[i].totalExp += getExpToNextLevel(this.allies[i]);
                    this.allies[i].exp -= getExpToNextLevel(this.allies[i]);
                    ++this.allies[i].level;
                    this.allies[i].level = (byte) min(this.allies[i].level, 60);
                    // A level adds 1 or 2 defense (2 on even levels), 2 speed, 30 max hp, 1 attack
                    // and 20 max mp (10 for 宁彩臣), and restores the member.
                    this.allies[i].defense += (this.allies[i].level % 2 == 0) ? 2 : 1;
                    this.allies[i].speed += 2;
                    this.allies[i].maxHp += 30;
                    if (this.allies[i].name.equals("宁彩臣")) {
                        this.allies[i].maxMp += 10;
                        this.newWeapons = true;
                    } else {
                        this.allies[i].maxMp += 20;
                    }
                    ++this.allies[i].attack;
                    this.allies[i].restoreFully();
                    this.menuItems[lines++] = this.allies[i].name + "升为" + this.allies[i].level + "级";
                }
            }
            for (int i = 0; i < this.allies.length; ++i) {
                for (int j = 0; j < this.skillUnlocks.length; ++j) {
                    // Each skillUnlocks row is {source skill index, learned skill index, threshold}.
                    // The learned skill unlocks at 50 once the source reaches the threshold and
                    // the target is still -1.
                    if ((this.allies[i].skillLevels[this.skillUnlocks[j][0]] >= this.skillUnlocks[j][2]) && this.allies[i].skillLevels[this.skillUnlocks[j][1]] == -1) {
                        this.allies[i].skillLevels[this.skillUnlocks[j][1]] = 50;
                        this.menuItems[lines++] = this.allies[i].name + "学会 " + this.getName(this.skillUnlocks[j][1]);
                    }
                }
            }
            this.quantity = (byte) lines;
        }
        // At most 5 messages are shown, 20 px apart, starting at listCursor.
        int end = min(this.quantity, this.listCursor + 5);
        final int margin = 10;
        this.drawPanel(margin, 10, SCREEN_WIDTH - margin * 2, 31, 0);
        this.drawPanel(margin, 42, SCREEN_WIDTH - margin * 2, 120, 0);
        super.graphics.setColor(COLOR_SIDE_PANEL);
        super.graphics.drawString("战 斗 胜 利", 104, 16, Graphics.HCENTER | Graphics.TOP);
        int row = 0;
        for (int i = this.listCursor; i < end; ++i, ++row) {
            if (this.menuItems[i] != null) {
                super.graphics.drawString(this.menuItems[i], margin + 4, 48 + row * 20, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private void onBattleEnd() {
        // Battle state and images are released and collected before the map layers and tiles load
        // again.
        clearBattleState();
        System.gc();
        this.mapScene.loadLayers();
        this.mapScene.loadTileImages();
        this.beginReturnToWorld();
        if (this.newWeapons) {
            int pages = 0;
            this.newWeapons = false;
            final byte[][] pageLevels = {
                    {10, 1},
                    {15, 2},
                    {20, 3},
                    {25, 4},
                    {30, 5}};
            // The table is in ascending order, so the last matching row wins; level 22 gives 3.
            // shopTier only ever grows, so the message appears once per new page.
            for (int i = 0; i < pageLevels.length; ++i) {
                if (this.party[1].level >= pageLevels[i][0]) {
                    pages = pageLevels[i][1];
                }
            }
            if (pages > this.shopTier) {
                this.shopTier = (byte) pages;
                this.showMessage("有新的武器、防具可以购买了", 0);
            }
        }
    }

    void setEnemyAggression(final int probability) {
        // One roll decides every unit marked 5 at once: below probability they miss (-2),
        // otherwise they are hit (-1). Probability 0 makes every target hit.
        final byte roll = (byte) BattleScreen.randomInt(100);
        for (int i = 0; i < this.units.length; ++i) {
            if (this.units[i].status == 5) {
                if (roll < probability) {
                    this.units[i].status = -2;
                } else {
                    this.units[i].status = -1;
                }
            }
        }
    }
    public void resetClip() {
        super.graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    private void endTurn() {
        ++this.turnNumber;
        this.setLivingUnitsStatus(0);
        this.animTick = 0;
        int enemiesDown = 0;
        for (int i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i].status == 3) {
                ++enemiesDown;
            }
        }
        // Entries with status 3 are counted. The enemies side is checked first, so if both sides
        // reach status 3 in the same turn, this branch decides the outcome.
        if (enemiesDown >= this.enemies.length) {
            this.state = -15;
            this.animTick = 0;
            BattleScreen.gameData.play(5);
            return;
        }
        int alliesDown = 0;
        for (int i = 0; i < this.allies.length; ++i) {
            if (this.allies[i].status == 3) {
                ++alliesDown;
            }
        }
        if (alliesDown >= this.allies.length) {
            // Against enemy type 0 a wiped party leaves the battle healed; otherwise the purchase
            // screen opens on page 1, and backing out of it shows the game-over state 51.
            if (this.hasRevive) {
                this.hasRevive = false;
                this.onBattleEnd();
                this.healParty();
            } else {
                this.openPage(1);
            }
            return;
        }
        // Otherwise play continues with the next unit in turnOrder after this one.
        this.selectNextUnit(turnIndex);
    }

    private void updateEnemyAi() {
        // Plain attacks (26) miss with 3 to 13 percent by side and an attack comparison, or 100
        // when the actor has ailment 5; other actions cannot miss here.
        if (this.activeUnit.action == 26) {
            int chance;
            if (this.activeUnit.side == 1) {
                if (this.activeUnit.attack >= this.units[this.activeUnit.unitIndex].attack) {
                    chance = 3;
                } else {
                    chance = 8;
                }
            } else if (this.activeUnit.attack >= this.units[this.activeUnit.unitIndex].attack) {
                chance = 7;
            } else {
                chance = 13;
            }
            if (this.activeUnit.ailment[0] == 5) {
                chance = 100;
            }
            this.setEnemyAggression(chance);
        } else {
            this.setEnemyAggression(0);
        }
    }

    private void drawDamageNumbers(int offset) {
        for (int unit = 0; unit < this.units.length; unit++) {
            StringBuffer buffer = new StringBuffer();
            // Damage shows red with a minus, healing green with a plus; a zero delta draws an
            // empty string.
            if (this.units[unit].hpDelta > 0) {
                buffer.append("-");
                buffer.append(abs(this.units[unit].hpDelta));
                super.graphics.setColor(16711680);
            } else if (this.units[unit].hpDelta < 0) {
                buffer.append("+");
                buffer.append(abs(this.units[unit].hpDelta));
                super.graphics.setColor(3407616);
            }

            // The acting unit's number follows it 30 px forward.
            if (this.activeUnit.unitIndex == unit) {
                super.graphics
                        .drawString(
                                buffer.toString(),
                                this.units[unit].posX
                                        - 30 * this.activeUnit.side,
                                this.units[unit].posY
                                        - this.units[unit].halfHeight - offset * 2,
                                Graphics.HCENTER | Graphics.BOTTOM);
            } else {
                super.graphics
                        .drawString(
                                buffer.toString(),
                                this.units[unit].posX,
                                this.units[unit].posY
                                        - this.units[unit].halfHeight - offset * 2,
                                Graphics.HCENTER | Graphics.BOTTOM);
            }

            // mp gains (negative mpDelta) show in blue 16 px above.
            if (this.units[unit].mpDelta < 0) {
                super.graphics.setColor(255);
                if (this.activeUnit.unitIndex == unit) {
                    super.graphics
                            .drawString(
                                    "+" + -this.units[unit].mpDelta,
                                    this.units[unit].posX
                                            - 30
                                            * this.activeUnit.side,
                                    this.units[unit].posY
                                            - this.units[unit].halfHeight
                                            - 16 - offset * 2,
                                    Graphics.HCENTER | Graphics.BOTTOM);
                } else {
                    super.graphics
                            .drawString(
                                    "+" + -this.units[unit].mpDelta,
                                    this.units[unit].posX,
                                    this.units[unit].posY
                                            - this.units[unit].halfHeight
                                            - 16 - offset * 2,
                                    Graphics.HCENTER | Graphics.BOTTOM);
                }
            }
        }
    }

    private byte findFirstAliveIndex() {
        // Returns the unitIndex of the first standing enemy, or 0 if none stand.
        for (byte i = 0; i < this.enemies.length; i++) {
            if (this.enemies[i].status != 3) {
                return this.enemies[i].unitIndex;
            }
        }
        return 0;
    }

    private void drawNumber(int number, int x, int y) {
        String s = String.valueOf(number);
        // Digits are right-anchored 5 px apart so the last digit ends at x: 123 puts 1 at x - 10,
        // 2 at x - 5, 3 at x.
        int pos = s.length() - 1;
        int idx = 0;
        while (pos >= 0) {
            int digit = Integer.parseInt(String.valueOf(s.charAt(idx)));
            super.graphics.drawImage(this.digitImages[digit], x - pos * 5, y,
                    Graphics.RIGHT | Graphics.TOP);
            pos--;
            idx++;
        }
    }

    void loadMonsterImages() {
        for (int i = 0; i < this.enemies.length; i++) {
            if (this.enemies[i].spriteId != -1) {
                // Two frames per monster, spriteId and spriteId + 1.
                this.enemies[i].frameImages[0] = loadMonsterImage(this.enemies[i].spriteId);
                this.enemies[i].frameImages[1] = loadMonsterImage(this.enemies[i].spriteId + 1);
                this.enemies[i].halfHeight = (byte) (this.enemies[i].frameImages[0].getHeight() / 2);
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
                // File names join member and variant: member 2, variant 0 loads 20.png.
                this.bigHeadImages[half][i] = this.loadImageByName("/pic/bighead/"
                        + i + half + ".png");
            }
        }
    }

    public void prepareBattle() {
        this.uiImages[0] = null;
        // The map stores its state and drops its layers before the battle images load.
        this.mapScene.storeEncodedState();
        this.mapScene.releaseLayers();
        System.gc();

        this.buildUnitOrder();
        this.reloadBattleAssets();
    }

    private void loadBackground() {
        byte[][] choices = {{1, 2, 3, 4, 5}, {1}, {1}, {1}, {2, 3}, {1},
                {1}, {2, 3}, {2, 3}, {4}, {2, 3, 4}, {4}, {2, 3},
                {2, 3, 5}, {3, 5}, {2, 5}, {2, 3}, {4}, {2, 3, 5}, {1}, {1},
                {1}, {1}};
        // One backdrop is drawn at random from the stage's list; bgImages[1] is the strip tiled by
        // drawBattleBackground, named by the id twice, e.g. 33.png for 3.
        byte bgId = choices[this.mapScene.stageId][randomInt(choices[this.mapScene.stageId].length)];

        this.bgImages = new Image[4];
        this.bgImages[0] = this.loadImageByName("/pic/bg/" + bgId + ".png");
        this.bgImages[1] = this.loadImageByName("/pic/bg/" + bgId + bgId + ".png");
    }

    private Image loadMonsterImage(int monsterId) {
        return this.loadImageByName("/pic/monster/" + monsterId + ".png");
    }

    private void loadEffectImages() {
        this.effectImages = null;
        // Resource 11 is sliced by 45 offsets into 44 images.
        this.effectImages = this.loadImages(
                11,
                new short[]{0, 153, 424, 690, 948, 1305, 1607, 1834, 2002,
                        2312, 2619, 2781, 2942, 3367, 3674, 4000, 4281, 4545,
                        4746, 4952, 5162, 5393, 5587, 6066, 6506, 6937, 7298,
                        7740, 8109, 8380, 8750, 9092, 9470, 9767, 9934, 10131,
                        10358, 10883, 11344, 11864, 12317, 12673, 13003, 14063,
                        15131});
    }

    private void loadItemIcons() {
        this.itemIcons = null;
        // Resource 13 is sliced into 48 icons.
        this.itemIcons = this.loadImages(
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
        // Slots 1 to 11 are fixed interface pieces; slot 0 is loaded per screen by the screens
        // that use it.
        for (int i = 1; i < 12; i++) {
            this.uiImages[i] = this.loadImageByName("/pic/interface1/" + i
                    + ".png");
        }
        this.frameImage = this.loadImageByName("/pic/interface1/16.png");
    }

    void loadDigitImages() {
        this.digitImages = new Image[19];
        // 19 images from resource 12: 0 to 9 are digits for drawNumber, 10 the target marker and
        // 10 + ailment the status icons.
        this.digitImages = this.loadImages(
                12,
                new short[]{0, 153, 300, 456, 609, 761, 917, 1071, 1224,
                        1377, 1533, 1656, 1832, 2038, 2226, 2428, 2641, 2896,
                        3073, 3254});
    }

    void drawBar(int x, int y, int val, int max, int colorIndex, int width) {
        // Filled length is val * width / max: hp 50 of 200 on a 40 px bar gives 10 px.
        int filled = val * width / max;
        super.graphics.setColor(5650199);
        super.graphics.fillRect(x - 1, y - 1, width + 3, 4);
        super.graphics.setColor(this.barColors[colorIndex][0]);
        super.graphics.drawLine(x, y, x + filled, y);
        super.graphics.setColor(this.barColors[colorIndex][1]);
        super.graphics.drawLine(x, y + 1, x + filled, y + 1);
    }

    void drawThinBar(int x, int y, int val, int max, int colorIndex, int width) {
        int filled = val * width / max;
        super.graphics.setColor(5650199);
        super.graphics.fillRect(x - 1, y, width + 3, 2);
        super.graphics.setColor(this.barColors[colorIndex][0]);
        super.graphics.drawLine(x, y, x + filled, y);
        super.graphics.setColor(this.barColors[colorIndex][1]);
        super.graphics.drawLine(x, y + 1, x + filled, y + 1);
    }

    private void drawOptionMenu(int row, int col) {
        this.drawDoublePanel(104, 40, 110, 80);
        super.graphics.setColor(COLOR_SIDE_PANEL);
        super.graphics.drawString(this.currentMember.name, 104, 48, Graphics.HCENTER | Graphics.TOP);

        // Entries are 21 px apart across and 22 px down; disabled ones are greyed, and entry r + c
        // * 3 maps the grid onto menuItems.
        int itemX = 80;
        this.cursorX = 70;

        for (byte r = 0; r < 3; r++) {
            for (byte c = 0; c < 2; c++) {
                if (!this.enabledOptions[c][r]) {
                    super.graphics.setColor(6513507);
                } else {
                    super.graphics.setColor(0);
                }
                this.drawCenteredLabel(this.menuItems[r + c * 3], itemX + r * 21, this.cursorX + 2 + c * 22, 1,
                        col == c && row == r);
            }
        }
        // uiImages[6] is drawn twice with the clip split at x 104, each copy kept to its own half.
        super.graphics.setClip(0, 0, 104, SCREEN_HEIGHT);
        super.graphics.drawImage(this.uiImages[6], 58, 65, Graphics.TOP | Graphics.LEFT);
        super.graphics.setClip(104, 0, 104, SCREEN_HEIGHT);
        super.graphics.drawImage(this.uiImages[6], 150, 65, Graphics.RIGHT | Graphics.TOP);

        this.resetClip();
    }

    private void drawCharPanel(int charIndex, int x, boolean isActive) {
        // Per-member x offset of the number columns within the panel.
        byte[] offsets = {55, 58, 55};

        int panelX = x + 3 + 20;
        int panelY = 166;
        super.graphics.drawImage(this.bigHeadImages[charIndex][0], x + 20, SCREEN_HEIGHT, Graphics.LEFT | Graphics.BOTTOM);
        super.graphics.drawImage(this.bigHeadImages[charIndex][1], panelX + 2, panelY + 2, Graphics.TOP | Graphics.LEFT);

        if (isActive) {
            super.graphics.drawImage(this.bigHeadImages[charIndex][2], panelX, panelY, Graphics.TOP | Graphics.LEFT);
        }

        int labelX = panelX + offsets[charIndex];
        int valueX = labelX + 24;
        int barX = labelX - 18;

        int hpY = 173;
        int mpY = 187;
        // Members other than 1 have their numbers 2 px lower.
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

    private int getAdjacentMemberId(int monsterIndex, int offset) {
        // Adding allies.length keeps the modulo non-negative when offset is -1. For example,
        // sideIndex 0 with 3 allies gives (0 - 1 + 3) % 3 = 2.
        int index = (this.party[monsterIndex].sideIndex + offset + this.allies.length) % this.allies.length;
        return this.allies[index].spriteId;
    }

    private void drawPartyStrip() {
        this.resetTranslate();
        // A lone member gets a fixed panel that blinks while the command grid opens, then stays
        // lit.
        if (this.allies.length == 1) {
            super.graphics.setColor(11040832);
            super.graphics.fillRect(0, 165, SCREEN_WIDTH, 43);
            super.graphics.setColor(14203040);
            super.graphics.drawRect(1, 166, 206, 41);
            super.graphics.drawRect(62, 166, 92, 41);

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
            // to ±1. After that, stripMember snaps to the new member.
            if (this.animTick < 10) {
                if (this.focusedMember == null) {
                    this.focusedMember = this.party[1];
                }
                int diff = this.focusedMember.spriteId - this.stripMember;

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
                this.stripSlideX = step * this.animTick * 9;
            } else {
                this.stripSlideX = 0;
                this.stripMember = this.focusedMember.spriteId;
            }
            byte[] offsets = {85, 91, 85};
            // Panels are laid out from the member left of the centre one, each advancing by its
            // offsets width, until the strip passes the right edge.
            int member = this.getAdjacentMemberId(this.stripMember, -1);
            int x = -offsets[member] + this.stripSlideX;
            do {
                if (this.state == -70 && member == this.focusedMember.spriteId && (this.animTick >= 10 && this.animTick % 2 < 1 || this.animTick >= 14)) {
                    drawCharPanel(member, x, true);
                } else {
                    drawCharPanel(member, x, false);
                }

                x += offsets[member];
                member = this.getAdjacentMemberId(member, 1);
            } while (x < SCREEN_WIDTH);
        }
    }

    void selectAction(int i) {
        this.actionMode = (byte) i;
        this.state = -80;
        this.currentMember.selectFirst();
    }

    void resolveTargetChoice() {
        this.state = -83;
        // Unit type 0 aims at the first enemies entry that is not down, and type 1 aims at the
        // acting cell itself. Negative types store the type as the target.
        switch (this.getSkillTarget(this.currentMember.action)) {
            case -2:
                this.currentMember.target = -2;
                break;
            case -1:
                this.currentMember.target = -1;
                break;
            case 0:
                this.currentMember.target = this.findFirstAliveIndex();
                break;
            case 1:
                this.currentMember.target = this.currentMember.unitIndex;
        }
    }

    public void drawSkillMenu() {
        this.drawDoublePanel(104, 12, 150, 150);
        super.graphics.drawImage(this.uiImages[6], 104, 42, Graphics.TOP | Graphics.HCENTER);
        super.graphics.drawImage(this.uiImages[6], 104, 133, Graphics.TOP | Graphics.HCENTER);

        int spacing = 22;

        for (byte col = 0; col < 6; col++) {
            // Six group tabs 22 px apart; the current group is highlighted.
            this.drawRoundBox(40 + col * spacing, 22, 17, col == this.currentMember.groupIndex);
            this.setTextColor(col == this.currentMember.groupIndex);
            super.graphics.drawString(this.classNames[col], 41 + col * spacing, 22, Graphics.TOP | Graphics.LEFT);
        }

        short y = 48;
        // Up to four skills from scrollTop; affordable skills are drawn black, others brown.
        byte last = (byte) min(this.currentMember.groups[this.currentMember.groupIndex].length,
                this.currentMember.scrollTop + 4);
        this.baseX = 35;

        for (byte row = this.currentMember.scrollTop; row < last; row++) {
            int cost = this.getManaCost(this.currentMember.groups[this.currentMember.groupIndex][row],
                    this.currentMember.level);
            this.setTextColor(this.currentMember.mp >= cost);
            this.drawLabel(this.skillNames[this.currentMember.groups[this.currentMember.groupIndex][row]][0],
                    this.baseX + 6, y + 1, 5,
                    row == this.currentMember.itemIndex);
            super.graphics.drawString(String.valueOf(cost), this.baseX + 80, y + 1, Graphics.TOP | Graphics.LEFT);
            y += 22;
        }

        this.drawProgressBar(152, 50, 3, 80, this.currentMember.itemIndex,
                this.currentMember.groups[this.currentMember.groupIndex].length - 1);

        // 显示技能熟练度
        this.messageBuffer = new StringBuffer();
        this.messageBuffer
                .append(this.skillNames[this.currentMember.currentItem()][1]);
        this.messageBuffer.append(" 熟练").append(
                this.currentMember.skillLevels[this.currentMember.currentItem()]);
        super.graphics.drawString(this.messageBuffer.toString(), 104, 155,
                Graphics.HCENTER | Graphics.BOTTOM);
    }

    void clearBattleState() {
        for (int i = 0; i < this.allies.length; i++) {
            // Reserved items return to the bag and the members' battle selections reset.
            this.allies[i].clearEffects();
            if (this.allies[i].heldItem != -1) {
                this.addItemCount(this.allies[i].heldItem, 1);
            }
            this.allies[i].
                    heldItem = -1;
            this.allies[i].
                    clearSelection();
        }

        this.battleOver = false;
        this.objectTable = null;
        this.enemies = null;
        this.activeUnit = null;
        this.focusedMember = null;
        this.currentMember = null;
        this.units = null;
        this.bgImages = null;
        this.bigHeadImages = null;
        this.unloadBattleImages();
        this.buildPartySkillGroups();
    }

    public void loadTables() {
        // Party, then inventory; effect images load once and are kept.
        this.loadParty();
        this.loadInventory();
        if (this.effectImages == null) {
            this.loadEffectImages();
        }
    }

    void healParty() {
        for (int i = 0; i < this.party.length; i++) {
            this.party[i].restoreFully();
        }
    }

    short getSellPrice(int itemIdx) {
        return this.itemPrices[itemIdx][1];
    }

    byte addReward(int itemIdx, int count) {
        if (itemIdx == 47) {
            // Item 47 is money: 100 per count.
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
            return this.itemTexts[idx][0];
        }
    }

    int getItemCount(int idx) {
        // Ids below 25 are equipment in row 0, the rest consumables in row 1 at id - 25.
        return idx < 25 ? this.inventory[0][idx] : this.inventory[1][idx - 25];
    }

    int toItemIndex(int type, int idx) {
        // Example: consumable slot 3 is id 28.
        return type == 0 ? idx : 25 + idx;
    }

    int getStatValue(int row, int col) {
        // A row of -1 (empty slot) contributes 0 to each stat.
        return row < 0 ? 0 : this.levelTable[row][col];
    }

    int getEquipSlot(int level) {
        // Equipment slot by id: 0 to 6 slot 0, 7 to 12 slot 1, 13 to 17 slot 2, 18 to 24 slot 3;
        // other ids give 10, which loadFilteredItems never matches.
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
        // Counts above 99 are clamped and -1 is returned, which addReward takes as not gained.
        if (this.inventory[row][col] > 99) {
            this.inventory[row][col] = 99;
            this.showMessage("道具已满", 0);
            return -1;
        } else {
            return 1;
        }
    }

    boolean applyItemEffect(int itemIdx, ItemMenu unit) {
        boolean used = true;
        switch (itemIdx) {
            // Ids 25 to 29 restore or raise hp, 30 both, 31 to 34 mp, 35 and 36 cure ailments, 37
            // to 41 set a 4-turn element effect.
            case 25:
                used = this.applyPhysicalEffect(50, 0, unit);
                break;
            case 26:
                used = this.applyPhysicalEffect(250, 0, unit);
                break;
            case 27:
                used = this.applyPhysicalEffect(500, 0, unit);
                break;
            case 28:
                used = this.applyPhysicalEffect(20, 2, unit);
                break;
            case 29:
                used = this.applyPhysicalEffect(100, 1, unit);
                break;
            case 30:

                boolean phys =

                        this.applyPhysicalEffect(250, 0, unit);
                boolean mag =

                        this.applyMagicEffect(100, 0, unit);
                used = phys || mag;
                break;
            case 31:
                used = this.applyMagicEffect(200, 0, unit);
                break;
            case 32:
                used = this.applyMagicEffect(500, 0, unit);
                break;
            case 33:
                used = this.applyMagicEffect(20, 2, unit);
                break;
            case 34:
                used = this.applyMagicEffect(100, 1, unit);
                break;
            case 35:
                if (unit.ailment[0] == 4) {
                    unit.ailment[1] = 0;
                    unit.ailment[0] = 0;
                }
                break;
            case 36:
                unit.ailment[0] = 0;
                unit.ailment[1] = 0;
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
            default:
                this.showMessage("任务用品", 0);

                return false;
        }

        // Outside battle animTick restarts so drawPartyList drains the change over the next
        // frames.
        if (this.actionMode != 1) {
            this.animTick = 0;
        }
        return used;
    }

    private boolean applyMagicEffect(int value, int mode, ItemMenu unit) {
        // Modes 0 and 1 are refused at full mp; mode 0 restores value, mode 1 value percent of
        // max, mode 2 raises max. Example: max 300 with mode 1 and value 100 gives mpDelta -300.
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

            unit.mp = (short) min(unit.mp, unit.maxMp);
            return true;
        }
    }

    private boolean applyPhysicalEffect(int value, int mode, ItemMenu unit) {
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

            // A unit with hp left returns to status 0.
            if (unit.hp > 0) {
                unit.status = 0;
            }
            unit.hp = (short) min(unit.hp, unit.maxHp);
            return true;
        }
    }

    private void setEffectFlags(int effectId, int turns, ItemMenu unit) {
        unit.
                elementBuff[0] = (byte) effectId;
        unit.
                elementBuff[1] = (byte) turns;
    }

    void enterBattle() {
        this.mapScene.mode = 15;
        // State -30 runs the strip transition while the loader works.
        this.state = -30;
        this.battleLoadStage = 1;
        this.animTick = 0;

        this.battleMenu.resetPosition();
    }

    void startEnemyAction() {

        this.setLivingUnitsStatus(0);
        // An ally's target type marks units: 4 for own-side targets, 5 for opposing ones; a chosen
        // target already down passes to the first standing opponent.
        if (this.activeUnit.side == 1) {
            this.activeUnit.status = 1;

            switch (this.getSkillTarget(this.activeUnit.action)) {
                case -2:
                    this.setAllyState(4);
                    break;
                case -1:
                    this.setEnemiesStatus(5);
                    break;
                case 0:
                    if (this.units[this.activeUnit.target].status != 3) {
                        this.units[this.activeUnit.target].status = 5;
                    } else {
                        for (int i = 0; i < this.units.length; i++) {
                            if (this.units[i].status != 3
                                    && this.activeUnit.side !=

                                    this.units[i].side) {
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
            // Enemies choose their action and targets in performTurn(1).
            this.performTurn(1);
        }

        // Effects are placed before the miss roll, then applySkill turns marks into pending deltas
        // and state 7 plays the action.
        this.prepareSkillEffects();
        this.updateEnemyAi();
        this.applySkill();
        this.actionCount = 0;
        this.animTick = 0;
        this.state = 7;
    }

    int getFirstEnemyType() {
        return this.enemyTypes[0][0];
    }

    boolean isTurn(int value) {
        return this.turnNumber == value;
    }

    public void tickStageBanner() {
        // A positive bannerFrame is a frame counter that runs from 1 to 24. A value of 0 or below
        // draws no banner and leaves the counter alone.
        if (this.bannerFrame > 0) {
            if (this.bannerFrame < 20) {
                this.drawBanner(0, 0);
            } else {
                // Frames 20 to 24 slide it up 4 px per frame: frame 22 draws at y -8.
                this.drawBanner(0, 20 - this.bannerFrame << 2);
            }
            this.bannerFrame += 1;
            if (this.bannerFrame >= 25) {
                this.bannerFrame = 0;
            }
        }
    }

    void drawBanner(int x, int y) {
        this.drawPanel(x, y,
                14 + this.font.stringWidth(this.bannerTexts[this.mapScene.stageId]),
                24, 1);

        super.graphics.setColor(COLOR_SIDE_PANEL);

        if (this.bannerTexts != null) {
            super.graphics.drawString(this.bannerTexts[this.mapScene.stageId],
                    x + 7, y + 4, Graphics.TOP | Graphics.LEFT);
        }
    }
    short actionTimer;
    // 按先攻值排序后的单位下标
    byte[] turnOrder;
    private byte shakeFrames = -1;
    Image[] frameImages;
    int mapReadPos;
    /**
     * Enemy type ids per stage, drawn from by rollEncounterEnemies.
     */
    byte[][] encounterTable;
    /**
     * Per action: column 1 base mana cost, 2 cost step, 3 target type (0 one opponent, 1 one of
     * own side, -1 all opponents, -2 whole own side).
     */
    byte[][] skillTable;
    /**
     * Per action, rows {start tick, placement flag, effect id}; flag 1 plays at a fixed spot,
     * others on each marked unit.
     */
    byte[][][] skillEffects;

    private void startShake(int frames)
    {
        this.shakeFrames = (byte)frames;
    }

    private void startFlash(int frames)
    {
        this.flashFrames = (byte)frames;
    }

    /**
     * 在屏幕中部绘制居中的消息框；过宽的文本在第9个字符处折成两行。
     */
    void drawMessageBubble(String s)
    {
        dialogX = 0;
        dialogY = 88;
        dialogW = 0;
        dialogH = 0;
        // Wide text uses a 42 px tall full-width box; otherwise the box is the text width plus 13
        // px, centred, 26 px tall.
        if(super.font.stringWidth(s) > 204)
        {
            dialogX = 0;
            dialogW = SCREEN_WIDTH;
            dialogH = 42;
        } else
        {
            dialogX = (SCREEN_WIDTH - super.font.stringWidth(s)) / 2 - 7;
            dialogW = super.font.stringWidth(s) + 13;
            dialogH = 26;
        }
        drawPanel(dialogX, dialogY, dialogW, dialogH, 0);
        super.graphics.setColor(0x494949);
        if(super.font.stringWidth(s) > 204)
        {
            super.graphics.drawString(s.substring(0, 9), 104, dialogY + 4, Graphics.HCENTER | Graphics.TOP);
            super.graphics.drawString(s.substring(9, s.length()), 104, dialogY + 16 + 4, Graphics.HCENTER | Graphics.TOP);
        } else
        {
            super.graphics.drawString(s, 104, dialogY + 4, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * 在屏幕顶部绘制居中的消息框；过宽的文本在第9个字符处折成两行。
     */
    void drawMessageBox(String s)
    {
        dialogX = 0;
        dialogY = 0;
        dialogW = 0;
        dialogH = 0;
        if(super.font.stringWidth(s) > 204)
        {
            dialogX = 0;
            dialogW = SCREEN_WIDTH;
            dialogH = 42;
        } else
        {
            dialogX = (SCREEN_WIDTH - super.font.stringWidth(s)) / 2 - 7;
            dialogW = super.font.stringWidth(s) + 13;
            dialogH = 26;
        }
        drawPanel(dialogX, dialogY, dialogW, dialogH, 0);
        super.graphics.setColor(0x494949);
        if(super.font.stringWidth(s) > 204)
        {
            super.graphics.drawString(s.substring(0, 9), 104, dialogY + 4, Graphics.HCENTER | Graphics.TOP);
            super.graphics.drawString(s.substring(9, s.length()), 104, dialogY + 16 + 4, Graphics.HCENTER | Graphics.TOP);
        } else
        {
            super.graphics.drawString(s, 104, dialogY + 4, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * 向左滚动的文字，完全移出左侧后从中间重新开始。
     */
    void drawScrollingText(String s, int baselineY, int margin)
    {
        scrollTextX -= 4;
        if(scrollTextX + super.font.stringWidth(s) < 0)
        {
            scrollTextX = 104;
        }
        // The clip keeps the margin on both sides; baselineY is the baseline, because the anchor
        // is BOTTOM.
        super.graphics.clipRect(margin, 0, SCREEN_WIDTH - (margin << 1), SCREEN_HEIGHT);
        super.graphics.drawString(s, scrollTextX, baselineY, Graphics.BOTTOM | Graphics.LEFT);
        resetClip();
    }

    /**
     * 绘制当前消息，并在显示足够帧数后将其关闭。
     */
    void updateMessage()
    {
        if(messageTimer <= 0) return;
        // Starting at 3, a bottom message lasts until 25 and the others until 15.
        messageTimer++;
        int offsetY = 62;
        if(bottomText != null)
        {
            // With offsetY=62, the dialog runs from y=156 to the bottom edge at 208.
            drawPanel(0, 94 + offsetY, SCREEN_WIDTH, 52, 0);
            if(bottomText.length() <= 9)
            {
                super.graphics.drawString(bottomText, 6, 99 + offsetY, Graphics.TOP | Graphics.LEFT);
            } else
            {
                super.graphics.drawString(bottomText.substring(0, 9), 6, 99 + offsetY, Graphics.TOP | Graphics.LEFT);
                super.graphics.drawString(bottomText.substring(9, bottomText.length()), 6, 99 + offsetY + 22, Graphics.TOP | Graphics.LEFT);
            }
            if(messageTimer >= 25)
            {
                messageTimer = 0;
                return;
            }
        } else
        if(captionText != null)
        {
            drawMessageBubble(captionText);
            if(messageTimer >= 15)
            {
                messageTimer = 0;
                return;
            }
        } else
        if(noticeText != null)
        {
            drawMessageBox(noticeText);
            if(messageTimer >= 15)
            {
                messageTimer = 0;
            }
        }
    }

    /**
     * 显示一条消息：0 为中部气泡，1 为底部对话框，其他为顶部提示。
     */
    void showMessage(String s, int kind)
    {
        // Clears the bubble and bottom texts; updateMessage prefers bottom, then bubble, then
        // notice.
        messageTimer = 3;
        captionText = null;
        bottomText = null;
        if(kind == 0)
        {
            captionText = s;
        } else
        if(kind == 1)
        {
            bottomText = s;
        } else
        {
            noticeText = s;
        }
    }

    String getName(byte skillId)
    {
        return skillNames[skillId][0];
    }

    byte[] readResource(int resId, int length)
    {
        byte buffer[] = new byte[length + 100];
        try
        {
            // Opens "/<resId>.dat". The buffer has 100 spare bytes beyond length, and on failure the
            // buffer is still returned with whatever was read so far.
            readFully(buffer, new DataInputStream(getClass().getResourceAsStream((new StringBuffer()).append("/").append(resId).append(".dat").toString())));
        }
        catch(Exception exception1)
        {
            exception1.printStackTrace();
        }
        return buffer;
    }

    /**
     * 读取资源文件中的一个数据块：文件头为块数（减100）和各块长度。
     */
    public byte[] readResourceChunk(int resId, int resourceIndex)
    {
        try
        {
            DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream((new StringBuffer()).append("/").append(resId).append(".dat").toString()));
            int skipOffset = 0;
            short chunkLength = 0;
            // Example: chunk lengths 10, 20, 30 and index 2 skip 30 bytes and read 30.
            byte chunkCount = (byte)(datainputstream.readByte() + 100);
            for(int chunk = 0; chunk < chunkCount; chunk++)
            {
                if(chunk < resourceIndex)
                {
                    skipOffset += datainputstream.readShort();
                    continue;
                }
                if(chunk == resourceIndex)
                {
                    chunkLength = datainputstream.readShort();
                    continue;
                }
                datainputstream.readShort();
            }

            datainputstream.skip(skipOffset);
            byte data[] = new byte[chunkLength];
            readFully(data, datainputstream);
            return data;
        }
        catch(Exception exception1)
        {
            exception1.printStackTrace();
        }
        return null;
    }

    void readFully(byte buffer[], DataInputStream datainputstream)
    {
        try
        {
            // One read may return fewer bytes than asked, so reading goes on until the buffer is
            // full or the stream ends.
            for(int n = 0, r; n < buffer.length && (r = datainputstream.read(buffer, n, buffer.length - n)) > 0; n += r) { }
            datainputstream.close();
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
            return;
        }
    }

    Image loadImage(int index)
    {
        // Chunks of resource 3 are the tile atlases for decodeImages.
        byte data[] = readResourceChunk(3, index);
        return Image.createImage(data, 0, data.length);
    }

    /**
     * 从一个资源文件中按偏移表切出多张图片。
     */
    Image[] loadImages(int resId, short offsets[])
    {
        try
        {
            // Offsets count from the byte after the leading one, hence + 1: offsets {0, 153, 300}
            // yield bytes 1 to 153 and 154 to 300.
            byte data[] = readResource(resId, offsets[offsets.length - 1] + 1);
            Image result[] = new Image[offsets.length - 1];
            for(int j = 0; j < result.length; j++)
            {
                byte slice[] = new byte[offsets[j + 1] - offsets[j]];
                System.arraycopy(data, offsets[j] + 1, slice, 0, slice.length);
                result[j] = Image.createImage(slice, 0, slice.length);
            }

            return result;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return null;
    }

    Image cropImage(Image image, int x, int y, int width, int height)
    {
        Image cropped = DirectUtils.createImage(width, height, 0);
        // Drawing at the negated corner brings the region (x, y) to the new image's origin.
        cropped.getGraphics().drawImage(image, -x, -y, Graphics.TOP | Graphics.LEFT);
        return cropped;
    }

    /**
     * 按数据中的图集号、图块号和变换方式生成图块数组。
     */
    Image[] decodeImages(byte data[], int count, int offset)
    {
        Image tiles[] = new Image[count];
        Image atlas = null;
        byte atlasId = -1;
        byte entry[] = new byte[3];
        for(int k = 0; k < count; k++)
        {
            // From offset, the data is laid out in blocks of count bytes: atlas numbers start at
            // offset+count, tile numbers at offset+2*count and transforms at offset+3*count. With
            // count=2 and offset=0, these are bytes 2-3, 4-5 and 6-7.
            entry[0] = data[offset + count + k];
            entry[1] = data[offset + count * 2 + k];
            entry[2] = data[offset + count * 3 + k];
            // The atlas reloads only when the id changes, so runs of tiles from one atlas share a
            // load.
            if(entry[0] != atlasId)
            {
                atlas = null;
                atlas = loadImage(entry[0]);
                atlasId = entry[0];
            }
            tiles[k] = rotateTile(atlas, entry[1], 16, 16, entry[2]);
        }

        return tiles;
    }

    /**
     * 切出一个16x16图块，并按 transform 做翻转（transform/4）和90度旋转（transform%4）。
     */
    Image rotateTile(Image atlas, int tile, int tileWidth, int tileHeight, int transform)
    {
        // The tile number is counted row by row across the atlas. For a 64-pixel-wide atlas with
        // tileWidth=16, there are 4 tiles per row, so tile 6 is cropped at (32, 16). The crop size
        // is always 16x16.
        Image cropped = cropImage(atlas, tile % (atlas.getWidth() / tileWidth) * tileWidth, tile / (atlas.getWidth() / tileWidth) * tileHeight, 16, 16);
        if(transform == 0)
        {
            return cropped;
        }
        Image transformed = DirectUtils.createImage(tileWidth, tileHeight, 0);
        // transform/4 selects the horizontal flip and transform%4 gives the rotation in 90-degree
        // steps; transform=5 means flip plus 90 degrees.
        DirectUtils.getDirectGraphics(transformed.getGraphics()).drawImage(cropped, 0, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL * (transform / 4) | DirectGraphics.ROTATE_90 * (transform % 4));
        return transformed;
    }

    Image loadImageByName(String s)
    {
        try
        {
            return Image.createImage(s);
        }
        catch(IOException ioexception)
        {
            // A missing file yields null.
            System.out.println("createImageNull");
            ioexception.printStackTrace();
        }
        return null;
    }

    void clearTables()
    {
        skillTable = null;
        skillNames = null;
        itemTexts = null;
        levelTable = null;
        itemPrices = null;
        encounterTable = null;
        bannerTexts = null;
        skillUnlocks = null;
        classNames = null;
        expTable = null;
        bonusTable = null;
        animFrames = null;
        skillEffects = null;
        cardData = null;
    }

    /**
     * 从资源 2 依次读出全部数据表。
     */
    void loadGameData()
    {
        byte data[] = readResource(2, 6988);
        // The read order must match the resource layout, since each reader advances the shared
        // readPos.
        readPos = 1;
        animFrames = readQuadArray(data);
        bannerTexts = readStrings(data);
        itemTexts = readStringTable(data);
        itemPrices = readShortTable(data);
        levelTable = readShortTable(data);
        bonusTable = readByteTable(data);
        skillEffects = readByteTableList(data);
        skillUnlocks = readByteTable(data);
        cardData = readStringTable(data);
        expTable = readShortTable(data);
        encounterTable = readByteTable(data);
        skillNames = readStringTable(data);
        skillTable = readByteTable(data);
        classNames = readStrings(data);
        buildMirroredFrames();
        // Replaces the loaded prices. Rows {buy, sell, tier} per item id; rows of zeros (19 and 42
        // to 47) are neither listed in the shop nor sellable.
        itemPrices = (new short[][] {
            {
                50, 10, 0
            }, {
                100, 20, 0
            }, {
                500, 100, 0
            }, {
                1500, 300, 2
            }, {
                2500, 500, 5
            }, {
                5000, 1000, 3
            }, {
                6000, 1200, 4
            }, {
                10, 2, 0
            }, {
                100, 20, 0
            }, {
                500, 100, 2
            }, {
                1250, 250, 3
            }, {
                500, 100, 4
            }, {
                2000, 400, 5
            }, {
                10, 2, 0
            }, {
                100, 20, 0
            }, {
                500, 100, 1
            }, {
                1400, 250, 3
            }, {
                1750, 350, 4
            }, {
                30, 6, 0
            }, new short[4], {
                100, 20, 1
            }, {
                1000, 200, 2
            }, {
                1250, 250, 3
            }, {
                2500, 500, 4
            }, {
                25000, 5000, 5
            }, {
                25, 5, 0
            }, {
                80, 10, 0
            }, {
                180, 30, 0
            }, {
                1000, 300, 0
            }, {
                400, 50, 0
            }, {
                100, 25, 0
            }, {
                50, 10, 0
            }, {
                150, 30, 0
            }, {
                1000, 300, 0
            }, new short[] {
                400, 50, 0, 0
            }, {
                5, 1, 0
            }, {
                10, 2, 0
            }, {
                500, 100, 1
            }, {
                500, 100, 1
            }, {
                500, 100, 1
            }, {
                500, 100, 1
            }, {
                500, 100, 1
            }, {
                0, 0, 0
            }, {
                0, 0, 0
            }, {
                0, 0, 0
            }, {
                0, 0, 0
            }, {
                0, 0, 0
            }, {
                0, 0, 0
            }
        });
        System.gc();
    }

    /**
     * 随机决定敌人数量（1~3，编号12固定为1），并从遭遇表中随机选出敌人类型。
     */
    void rollEncounterEnemies(int stageId)
    {
        // Rolls 0 to 5: 0 to 2 give one enemy, 3 and 4 two, 5 three; stage 12 is held to one.
        int roll = randomInt(6);
        int enemyCount;
        if(roll < 3)
        {
            enemyCount = 1;
        } else
        if(roll < 5)
        {
            enemyCount = 2;
        } else
        {
            enemyCount = 3;
        }
        if(stageId == 12)
        {
            enemyCount = 1;
        }
        enemyTypes = new byte[enemyCount][2];
        int length = encounterTable[stageId].length;
        for(int l = 0; l < enemyTypes.length; l++)
        {
            // Only column 0, the type, is filled; types may repeat.
            enemyTypes[l][0] = encounterTable[stageId][randomInt(length)];
        }
    }

    void checkTimeout(int limit)
    {
        if(actionTimer > limit)
        {
            actionTimer = 49;
            if(activeUnit.status != 3)
            {
                activeUnit.status = 0;
            }
        }
    }

    void buildPartySkillGroups()
    {
        for(int i = 0; i < party.length; i++)
        {
            party[i].buildGroups();
        }
    }

    byte getSkillTarget(int skillId)
    {
        return skillTable[skillId][3];
    }

    private void setLivingUnitsStatus(int value)
    {
        for(int i = 0; i < units.length; i++)
        {
            // Down (3) and dying (6) units keep their status.
            if(units[i].status != 3 && units[i].status != 6)
            {
                units[i].status = (byte)value;
            }
        }

    }

    private void setEnemiesStatus(int value)
    {
        for(int i = 0; i < enemies.length; i++)
        {
            if(enemies[i].status != 3)
            {
                enemies[i].status = (byte)value;
            }
        }

    }

    private void setAllyState(int value)
    {
        for(int i = 0; i < allies.length; i++)
        {
            if(allies[i].status != 3)
            {
                allies[i].status = (byte)value;
            }
        }

    }

    int getManaCost(int skillId, int skillLevel)
    {
        // The cost rises by half a step per level, with integer division applied last. Base 10,
        // step 4, skillLevel=3 gives 10 + 12/2 = 16.
        return skillTable[skillId][1] + skillTable[skillId][2] * skillLevel / 2;
    }

    /**
     * 每回合递减各状态效果的剩余回合，到期清除；带24号技能的单位回复生命和法力。
     */
    private void tickStatusEffects()
    {
        for(int i = 0; i < units.length; i++)
        {
            if(units[i].status != 3)
            {
                // Counters fall by one per round for standing units; at 0 or below the effect and
                // its counter are cleared.
                units[i].ailment[1]--;
                units[i].attackBuff[1]--;
                units[i].defenseBuff[1]--;
                units[i].elementBuff[1]--;
                if(units[i].ailment[1] <= 0)
                {
                    units[i].ailment[0] = 0;
                    units[i].ailment[1] = 0;
                }
                if(units[i].attackBuff[1] <= 0)
                {
                    units[i].attackBuff[0] = 0;
                    units[i].attackBuff[1] = 0;
                }
                if(units[i].defenseBuff[1] <= 0)
                {
                    units[i].defenseBuff[0] = 0;
                    units[i].defenseBuff[1] = 0;
                }
                if(units[i].elementBuff[1] <= 0)
                {
                    units[i].elementBuff[0] = 0;
                    units[i].elementBuff[1] = 0;
                }
                // Allies wearing item 24 recover 20 hp and mp per round, capped at their maxima.
                if(units[i].side == 1 && hasEquipped(units[i], 24))
                {
                    units[i].hp += 20;
                    units[i].mp += 20;
                    units[i].hp = (short)min(units[i].hp, units[i].maxHp);
                    units[i].mp = (short)min(units[i].mp, units[i].maxMp);
                }
            }
        }

    }

    /**
     * 计算各单位先攻值（动作8和29额外加40），按从高到低冒泡排序出行动顺序。
     */
    private void endPlayerPhase()
    {
        tickStatusEffects();
        turnIndex = 0;
        for(int i = 0; i < units.length; i++)
        {
            units[i].initiative = units[i].speed;
            if(units[i].action == 8 || units[i].action == 29)
            {
                // Actions 8 and 29 get +40 initiative, so item use and action 8 tend to go first.
                units[i].initiative += 40;
            }
        }

        turnOrder = new byte[units.length];
        for(byte slot = 0; slot < units.length; slot++)
        {
            turnOrder[slot] = slot;
        }

        // Bubble sort, descending; equal initiative keeps unit order, allies ahead of enemies.
        // Example: speeds 40, 55, 40 order as 1, 0, 2.
        for(byte end = (byte)units.length; end > 0; end--)
        {
            for(byte pos = 0; pos < end - 1; pos++)
            {
                if(units[turnOrder[pos + 1]].initiative > units[turnOrder[pos]].initiative)
                {
                    byte swap = turnOrder[pos];
                    turnOrder[pos] = turnOrder[pos + 1];
                    turnOrder[pos + 1] = swap;
                }
            }
        }
        // Starts with the first unit in turnOrder.
        selectNextUnit(-1);
    }

    private boolean rollChance(int percent)
    {
        return randomInt(100) < percent;
    }

    int abs(int i)
    {
        return i > 0 ? i : -i;
    }

    private int getExpToNextLevel(ItemMenu unit)
    {
        // Cost to reach the next level: 100 at level 1, else (level + 1) * 150 - 50, so 850 at
        // level 5.
        if(unit.level == 1)
        {
            return 100;
        } else
        {
            return (unit.level + 1) * 150 - 50;
        }
    }

    /**
     * 绘制带双层边框的面板，flags 为 0 时四角小方块大一些。
     */
    void drawPanel(int x, int y, int width, int height, int flags)
    {
        super.graphics.setColor(0xbb9966);
        super.graphics.fillRect(x, y, width, height);
        super.graphics.setColor(0xad6531);
        super.graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
        super.graphics.setColor(0x522000);
        super.graphics.drawRect(x, y, width - 1, height - 1);
        super.graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
        if(flags == 0)
        {
            super.graphics.drawRect(x, y, 5, 5);
            super.graphics.drawRect((x + width) - 6, y, 5, 5);
            super.graphics.drawRect(x, (y + height) - 6, 5, 5);
            super.graphics.drawRect((x + width) - 6, (y + height) - 6, 5, 5);
        } else
        {
            super.graphics.drawRect(x, y, 4, 4);
            super.graphics.drawRect((x + width) - 5, y, 4, 4);
            super.graphics.drawRect(x, (y + height) - 5, 4, 4);
            super.graphics.drawRect((x + width) - 5, (y + height) - 5, 4, 4);
        }
    }

    /**
     * 敌方单位的回合处理：1 选择动作和目标，3 显示战斗台词。
     */
    private void performTurn(int step)
    {
        switch(step)
        {
        default:
            break;

        case 1:
            // The enemy picks a random skill, then its type's script may override it.
            activeUnit.action = activeUnit.pickRandom();
            switch(getFirstEnemyType())
            {
            case 0:
                // After turn 6 type 0 forces a plain attack with attack 5000.
                if(turnNumber > 6)
                {
                    enemies[0].action = 26;
                    enemies[0].attack = 5000;
                }
                break;

            case 1:
                // Type 1 copies the first ally's action when it is an id up to 26.
                if(allies[0].action <= 26)
                {
                    activeUnit.action = allies[0].action;
                }
                break;

            case 4:
            case 6:
            case 7:
                tryChargeAttack();
                break;
            }
            // Ailment 3 forces a plain attack.
            if(activeUnit.ailment[0] == 3)
            {
                activeUnit.action = 26;
            }
            // Self-buff actions mark the actor as an own-side target (4).
            if(activeUnit.action == 8 || activeUnit.action == 13 || activeUnit.action == 2 || activeUnit.action == 21 || activeUnit.action == 9)
            {
                activeUnit.status = 4;
            } else
            {
                activeUnit.status = 1;
            }
            // Ailment 1 sends the action at a random standing unit other than itself, from either
            // side.
            if(activeUnit.ailment[0] == 1)
            {
                // 随机选一个未倒下的其他单位作为目标
                int target;
                do
                {
                    target = randomInt(units.length);
                } while(units[target].status == 3 || target == activeUnit.unitIndex);
                units[target].status = 5;
                activeUnit.target = (byte)target;
            } else
            {
                switch(getSkillTarget(activeUnit.action))
                {
                case 0:
                    boolean found = false;
                    // Draws random allies until a standing one is found; endTurn ends the battle
                    // when every ally is down, so one exists here.
                    do
                    {
                        int ally = randomInt(allies.length);
                        if(allies[ally].status != 3)
                        {
                            allies[ally].status = 5;
                            activeUnit.target = allies[ally].unitIndex;
                            found = true;
                        }
                        if(found)
                        {
                            break;
                        }
                    } while(true);
                    break;

                case 1:
                    activeUnit.target = activeUnit.unitIndex;
                    activeUnit.status = 4;
                    break;

                // Target -1 marks every standing ally; target -2 marks every standing enemies
                // entry.
                case -1:
                    activeUnit.target = -1;
                    setAllyState(5);
                    break;

                case -2:
                    activeUnit.target = -2;
                    setEnemiesStatus(4);
                    break;
                }
            }
            break;

        // Step 3 shows a line of the first enemy type's script at the turn numbers it names.
        case 3:
            switch(getFirstEnemyType())
            {
            case 0:
                if(isTurn(1))
                {
                    showMessage("狐狸精：呦，好俊的书生。", 1);
                }
                break;

            case 1:
                if(isTurn(1))
                {
                    showMessage("贼人：都会什么功夫？使出来瞧瞧！", 1);
                } else
                if(isTurn(4))
                {
                    showMessage("贼人：就你那些功夫，老子都会！", 1);
                } else
                if(isTurn(7))
                {
                    showMessage("贼人：没看出来，还真有两下子", 1);
                }
                break;

            case 2:
                if(isTurn(1))
                {
                    showMessage("幽灵：又来了两个送死的！", 1);
                }
                break;

            case 3:
                if(isTurn(1))
                {
                    showMessage("妖狐：好俊的书生，真舍不得吃掉你", 1);
                } else
                if(isTurn(3))
                {
                    showMessage("妖狐：还有位美鬼相陪，很有福气嘛", 1);
                }
                break;

            case 4:
                if(isTurn(1))
                {
                    showMessage("冥府狱卒：想拿到震坛木？先过了我这关", 1);
                }
                break;

            case 5:
                // Type 5, with hasSpecial 0, leaves the battle below half hp after a 1-second
                // pause.
                if(hasSpecial == 0)
                {
                    if(isTurn(1))
                    {
                        showMessage("姥姥：你们竟和外人一起来谋害于我！", 1);
                    } else
                    if(enemies[0].hp < enemies[0].maxHp / 2)
                    {
                        showMessage("姥姥：等我补足精气之后定与你们算账！", 1);
                        setFrameDelay(1000);
                        onBattleEnd();
                    }
                }
                break;

            case 7:
                if(isTurn(1))
                {
                    showMessage("穷奇：是谁打扰了我的美梦！", 1);
                } else
                if(isTurn(2))
                {
                    showMessage("穷奇：原来是我最爱吃的人肉。", 1);
                } else
                if(isTurn(4))
                {
                    showMessage("穷奇：有多大本事都使出来吧！", 1);
                }
                break;

            case 22:
                if(isTurn(1))
                {
                    showMessage("幽灵：美味的肉啊", 1);
                } else
                if(isTurn(3))
                {
                    showMessage("幽灵：好像不容易吃到啊", 1);
                }
                break;
            }
            break;
        }
    }

    /**
     * 生命低于五分之一时有15%的几率改用动作8，数值为最大生命的十分之三。
     */
    private void tryChargeAttack()
    {
        // Example: with max hp 1000 it triggers below 200 and restores 300 when the deltas apply.
        if(activeUnit.hp < activeUnit.maxHp / 5 && rollChance(15))
        {
            activeUnit.action = 8;
            activeUnit.hpDelta = (short)(-(activeUnit.maxHp * 3 / 10));
        }
    }
    String[] textLines;
    /**
     * Shared cursor for the table readers; callers set it to 1 before the first read.
     */
    int readPos;
    Backdrop backdrop;
    /**
     * Frame counter for the map effect started by queueSprite; -1 means idle.
     */
    int effectFrame = -1;
    /**
     * -1 draws effects as authored, 1 mirrored.
     */
    byte effectFacing = -1;
    byte[][] currentSkillEffects = {{0, 0, 8}};
    byte effectCount = 0;
    /**
     * {width, height} per intro image, filled by decodeImage.
     */
    short[][] imageSizes;
    byte introStage = 0;
    /**
     * Vertical slide of the two intro figures in stage 5, from 15 to 95.
     */
    byte slideOffset = 15;
    short introFrame = 0;
    /**
     * Per-particle drift {dx, dy} for intro stage 1.
     */
    byte[][] jitter = new byte[25][2];

    // The skill's backdrop layer in state -87: the battle area dims while the effect plays.
    private void drawSkillLayer() {
        super.directGraphics.setARGBColor(0x40000000);
        super.graphics.fillRect(0, 0, SCREEN_WIDTH, 167);
    }

    // Darkens the battle area while a flash is running.
    private void updateFade() {
        if (flashFrames > -1) {
            flashFrames--;
            super.directGraphics.setARGBColor(Integer.MIN_VALUE);
            super.graphics.fillRect(0, 0, SCREEN_WIDTH, 167);
        }
    }

    // Shifts the drawing origin up and down while a shake is running.
    private void updateShake() {
        if (shakeFrames > -1) {
            byte[][] offsets = {{0, 1}, {0, -1}, {0, 1}, {0, -1}, {0, 1}, {0, -1}};
            // Offsets alternate 1 and -1 px vertically, so the picture shakes down and up.
            super.graphics.translate(offsets[shakeFrames % 6][0], offsets[shakeFrames % 6][1]);
            shakeFrames--;
            if (shakeFrames < 0) {
                resetTranslate();
            }
        }
    }

    private void resetTranslate() {
        super.graphics.translate(-super.graphics.getTranslateX(), -super.graphics.getTranslateY());
    }

    void moveSelection(int step) {
        byte previous = this.allyCursor;
        int next;
        // skip players whose status is 3
        for (next = this.allyCursor + step; next < allies.length && next >= 0 && allies[next].status == 3; next += step) {}
        // Stepping below 0 keeps the cursor where it was.
        if (next < allies.length && next >= 0) {
            this.allyCursor = (byte) next;
        }
        // Past the last ally the commands are done and the round starts.
        if (next >= allies.length) {
            endPlayerPhase();
        } else {
            // Going back or staying, items reserved by allies from the new cursor up to the old
            // one return to the bag.
            for (int index = this.allyCursor; index <= previous; index++) {
                if (allies[index].action == 29 && allies[index].heldItem != -1) {
                    addItemCount(allies[index].heldItem, 1);
                    allies[index].heldItem = -1;
                }
            }
            // animTick restarts only when the chooser changes, replaying the step forward.
            if (previous != this.allyCursor) {
                animTick = 0;
            }
            currentMember = allies[this.allyCursor];
            state = -70;
            updateOptions();
        }
    }

    private void selectNextUnit(int after) {
        byte orderIndex;
        for (orderIndex = (byte) (after + 1); orderIndex < units.length; orderIndex++) {
            // Skips downed units, defenders (27) and enemies with ailment 2.
            if (units[turnOrder[orderIndex]].status != 3 && units[turnOrder[orderIndex]].action != 27
                    && (units[turnOrder[orderIndex]].side != -1 || units[turnOrder[orderIndex]].ailment[0] != 2)) {
                turnIndex = orderIndex;
                activeUnit = units[turnOrder[turnIndex]];
                startEnemyAction();
                break;
            }
        }
        // When nobody is left in the order, the next round's command choice starts.
        if (orderIndex >= units.length) {
            beginPlayerTurn();
        }
    }

    static int randomInt(int bound) {
        // Masking the sign bit keeps the result in 0 .. bound - 1; bound must be positive.
        return (random.nextInt() & 0x7fffffff) % bound;
    }

    private void drawEffects(short[][] effects) {
        if (effects != null) {
            for (int index = 0; index < effectCount; index++) {
                drawEffect(effects[index]);
            }
        }
    }

    // effect: start tick, current frame, x, y, effect id
    private void drawEffect(short[] effect) {
        // An effect waits until actionCount reaches its start tick and stops after its last frame.
        if (actionCount >= effect[0] && effect[1] < animFrames[effect[4]].length) {
            switch (effect[4]) {
                // Effect 16 shakes the screen and 22 flashes it instead of drawing parts.
                case 16:
                    startShake(3);
                    break;
                case 22:
                    startFlash(10);
                    break;
                default:
                    {
                        if (effectFacing == -1) {
                            byte[][] parts = animFrames[effect[4]][effect[1]];
                            for (int index = 0; index < parts.length; index++) {
                                super.graphics.drawImage(effectImages[parts[index][0]], parts[index][1] + effect[2], parts[index][2] + effect[3], Graphics.TOP | Graphics.LEFT);
                            }
                            break;
                        }
                        byte[][] parts = mirroredFrames[effect[4]][effect[1]];
                        for (int index = 0; index < parts.length; index++) {
                            // Index 3 - 1 is the y offset, as in the unmirrored branch. The
                            // mirrored frames are anchored at their right edge (RIGHT | TOP) and
                            // flipped with DirectGraphics.FLIP_HORIZONTAL.
                            super.directGraphics.drawImage(effectImages[parts[index][0]], parts[index][1] + effect[2], parts[index][3 - 1] + effect[3], Graphics.RIGHT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
                        }
                        break;
                    }
            }
            effect[1]++;
        }
    }

    private void drawSingleEffect() {
        short[] effect = effectInstances[0];
        if (actionCount >= effect[0] && effect[1] < animFrames[effect[4]].length) {
            // On the map, ids 20, 13 and 18 play as 2, 14 and 19, and 16 shakes for 20 frames.
            if (effect[4] == 20) {
                effect[4] = 2;
            } else if (effect[4] == 13) {
                effect[4] = 14;
            } else if (effect[4] == 18) {
                effect[4] = 19;
            }
            switch (effect[4]) {
                case 16:
                    startShake(20);
                    break;
                case 22:
                    startFlash(10);
                    break;
                case 23:
                    super.directGraphics.setARGBColor(14540253);
                    if (effect[1] > 19) {
                        effect[1] = 19;
                    }
                    // Effect 23 fills a column 40 px wide that narrows by 2 px per frame around x,
                    // held from frame 19.
                    super.graphics.fillRect(effect[2] - 20 + effect[1], effect[3] - 68, 20 - effect[1] << 1, 75);
                    break;
                default:
                    {
                        byte[][] parts = animFrames[effect[4]][effect[1]];
                        for (int index = 0; index < parts.length; index++) {
                            super.graphics.drawImage(effectImages[parts[index][0]], parts[index][1] + effect[2], parts[index][2] + effect[3], Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                    }
            }
            effect[1]++;
        }
    }

    void queueSprite(int x, int y, int effectId) {
        effectFrame = 0;
        // The map effect lasts as many frames as its animation.
        effectLength = animFrames[effectId].length;
        effectInstances = new short[1][];
        // +8 centres it on a 16 px tile, offset by the map scroll.
        short[] effect = {0, 0, (short) (x + 8 + mapScene.offsetX), (short) (y + mapScene.offsetY + 8), (short) effectId};
        effectInstances[0] = effect;
    }

    void animate() {
        drawSingleEffect();
        effectFrame++;
        if (effectFrame > effectLength) {
            effectFrame = -1;
        }
    }

    void prepareSkillEffects() {
        // Allies face -1, enemies 1; self or own-side effects turn around.
        currentSkillEffects = skillEffects[activeUnit.action];
        if (activeUnit.side == 1) {
            effectFacing = -1;
        } else {
            effectFacing = 1;
        }
        if (getSkillTarget(activeUnit.action) == 1 || getSkillTarget(activeUnit.action) == -2) {
            effectFacing = (byte) -effectFacing;
        }
        effectCount = 0;
        effectInstances = new short[20][5];
        for (int index = 0; index < currentSkillEffects.length; index++) {
            // Flag 1 places the effect at a fixed point, left (facing -1) or right, at y 115;
            // other flags repeat it on each unit marked 4 or 5.
            if (currentSkillEffects[index][1] == 1) {
                effectInstances[effectCount][0] = currentSkillEffects[index][0];
                effectInstances[effectCount][1] = 0;
                if (effectFacing == -1) {
                    effectInstances[effectCount][2] = leftPositions[0][0];
                } else {
                    effectInstances[effectCount][2] = rightPositions[0][0];
                }
                effectInstances[effectCount][3] = leftPositions[1][1];
                effectInstances[effectCount][4] = currentSkillEffects[index][2];
                effectCount++;
            } else {
                for (int enemy = 0; enemy < units.length; enemy++) {
                    if (units[enemy].status == 4 || units[enemy].status == 5) {
                        effectInstances[effectCount][0] = currentSkillEffects[index][0];
                        effectInstances[effectCount][1] = 0;
                        effectInstances[effectCount][2] = units[enemy].posX;
                        effectInstances[effectCount][3] = (short) (units[enemy].posY - units[enemy].halfHeight);
                        effectInstances[effectCount][4] = currentSkillEffects[index][2];
                        // The primary target's effect shifts 30 px, left for ally casters and
                        // right for enemy casters.
                        if (enemy == activeUnit.target) {
                            if (activeUnit.side == 1) {
                                effectInstances[effectCount][2] -= 30;
                            } else {
                                effectInstances[effectCount][2] += 30;
                            }
                        }
                        effectCount++;
                    }
                }
            }
        }
        effectLength = 0;
        // Length is the latest end tick: start 5 with 12 frames gives 17.
        for (int index = 0; index < currentSkillEffects.length; index++) {
            effectLength = max(effectLength, currentSkillEffects[index][0] + animFrames[currentSkillEffects[index][2]].length);
        }
    }

    private void drawBackground() {
        // Screens load their own backdrop into slot 0; this falls back to picture 0.
        if (uiImages[0] == null) {
            uiImages[0] = loadImageByName("/pic/interface1/0.png");
        }
        super.graphics.setColor(0);
        super.graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        super.graphics.drawImage(uiImages[0], 104, 0, Graphics.HCENTER | Graphics.TOP);
    }

    // Draws a box from four mirrored corner pieces.
    private void drawDoublePanel(int centerX, int y, int width, int height) {
        int halfWidth = width / 2;
        int halfHeight = height / 2;
        // The clipped quarters draw uiImages[3] and [4] mirrored into a box; the last two draws
        // extend the top piece down by 45 px for tall panels.
        super.graphics.setClip(centerX - halfWidth, y, halfWidth, halfHeight);
        super.graphics.drawImage(uiImages[3], centerX - halfWidth, y, Graphics.LEFT | Graphics.TOP);
        super.graphics.setClip(centerX, y + halfHeight - halfHeight, halfWidth, halfHeight);
        super.directGraphics.drawImage(uiImages[3], centerX + halfWidth, y, Graphics.RIGHT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
        super.graphics.setClip(centerX - halfWidth, y + halfHeight, halfWidth, halfHeight);
        super.graphics.drawImage(uiImages[4], centerX - halfWidth, y + halfHeight + halfHeight, Graphics.LEFT | Graphics.BOTTOM);
        super.graphics.setClip(centerX, y + halfHeight, halfWidth, halfHeight);
        super.directGraphics.drawImage(uiImages[4], centerX + halfWidth, y + halfHeight + halfHeight, Graphics.RIGHT | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
        super.graphics.setClip(centerX - halfWidth, y + 45, halfWidth, halfHeight);
        super.graphics.drawImage(uiImages[3], centerX - halfWidth, y + 30, Graphics.LEFT | Graphics.TOP);
        super.graphics.setClip(centerX, y + halfHeight - halfHeight + 45, halfWidth, halfHeight);
        super.directGraphics.drawImage(uiImages[3], centerX + halfWidth, y + 30, Graphics.RIGHT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
        resetClip();
    }

    public void drawHeaderFrame(int x, int y, int width) {
        y -= 7;
        super.graphics.drawImage(uiImages[1], x + 7 + 16, y, Graphics.LEFT | Graphics.BOTTOM);
        super.graphics.drawImage(uiImages[2], x + width - 7 - 16, y, Graphics.RIGHT | Graphics.BOTTOM);
    }

    public void drawFooter(int x, int y, int width) {
        y -= 7;
        super.graphics.drawImage(uiImages[2], x + width - 7 - 16, y, Graphics.RIGHT | Graphics.BOTTOM);
    }

    public void drawCenteredLabel(String text, int x, int y, int segments, boolean framed) {
        if (framed) {
            // The frame starts segments * 8 + 6 px left of x, with caps from uiImages[5] and
            // segments of uiImages[8] 16 px wide.
            int left = x - segments * 8 - 6;
            super.graphics.drawImage(uiImages[5], left, y + 2, Graphics.TOP | Graphics.LEFT);
            left += 4;
            int segment = 0;
            while (segment < segments) {
                super.graphics.drawImage(uiImages[8], left, y + 2, Graphics.TOP | Graphics.LEFT);
                segment++;
                left += 16;
            }
            super.directGraphics.drawImage(uiImages[5], left, y + 2, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        }
        super.graphics.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    public void drawLabel(String text, int x, int y, int segments, boolean framed) {
        if (framed) {
            super.graphics.drawImage(uiImages[5], x, y + 1, Graphics.TOP | Graphics.LEFT);
            int left = x + 4;
            int segment = 0;
            while (segment < segments) {
                super.graphics.drawImage(uiImages[8], left, y + 1, Graphics.TOP | Graphics.LEFT);
                segment++;
                left += 16;
            }
            super.directGraphics.drawImage(uiImages[5], left, y + 1, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        }
        super.graphics.drawString(text, x + 4, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawRoundBox(int x, int y, int width, boolean selected) {
        if (selected) {
            super.graphics.setColor(13869414);
        } else {
            super.graphics.setColor(8935440);
        }
        super.graphics.fillRoundRect(x, y, width, 18, 3, 3);
    }

    void setProgress(int value) {
        // The byte cast limits progress to 127.
        animTick = (short) (byte) value;
        repaint();
        serviceRepaints();
    }

    private final void drawProgressBar(int x, int y, int width, int height, int position, int total) {
        super.graphics.setColor(8935440);
        super.graphics.fillRect(x, y, width, height);
        if (total == 0) {
            total = 1;
        }
        // The 15 px thumb travels over height - 15: height 80 with position 2 of 4 puts it 32 px
        // down; total 0 is treated as 1.
        int thumbY = (height - 15) * position / total;
        super.graphics.setColor(13869414);
        super.graphics.fillRect(x, y + thumbY, width, 15);
        super.graphics.setColor(0);
        super.graphics.drawLine(x, y + thumbY, x + width - 1, y + thumbY);
        super.graphics.drawLine(x, y + thumbY + 14, x + width - 1, y + thumbY + 14);
    }

    // Cuts the text into lines of at most lineLength characters.
    void splitText(String text, int lineLength) {
        // Example: 20 characters at 9 per line give 3 lines of 9, 9 and 2.
        int lineCount = text.length() % lineLength == 0 ? text.length() / lineLength : text.length() / lineLength + 1;
        menuItems = new String[lineCount];
        int start = 0;
        for (int line = 0; line < lineCount; line++) {
            menuItems[line] = text.substring(start, min(start + lineLength, text.length()));
            start += lineLength;
        }
    }

    public static final int max(int a, int b) {
        return a > b ? a : b;
    }

    public static final int min(int a, int b) {
        return a < b ? a : b;
    }

    protected void drawLoading(Graphics graphics, int total, int mode) {
        if (null == loadingImages) {
            loadingImages = new Image[2];
            loadingImages[0] = loadImageByName("/pic/l1.png");
            loadingImages[1] = loadImageByName("/pic/l2.png");
        }
        int width = loadingImages[0].getWidth();
        int height = loadingImages[0].getHeight();
        // Centred loading frame.
        int left = SCREEN_WIDTH - width >> 1;
        int top = SCREEN_HEIGHT - height >> 1;
        graphics.setColor(0);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setClip(left, top, width, height);
        graphics.setColor(mode == 0 ? 16518161 : 10027008);
        graphics.fillRect(left, top, width, height);
        if (mode == 0) {
            graphics.setColor(0);
            // Mode 0 covers the part below the fill line and draws the second image from it, so
            // the bar grows by animTick * height / total.
            graphics.fillRect(left, top + animTick * height / total, width, 32 + height - (top + animTick * height / total));
            graphics.drawImage(loadingImages[1], left, top + animTick * height / total, Graphics.LEFT | Graphics.TOP);
        } else if (mode == 1) {
            graphics.setColor(16711680);
            // Mode 1 fills red upward in height / total steps and prints the percentage.
            graphics.fillRect(left, top + height - animTick * (height / total) - 18, width, animTick * (height / total));
        }
        graphics.drawImage(loadingImages[0], left, top, Graphics.LEFT | Graphics.TOP);
        if (mode != 0) {
            graphics.setColor(0);
            graphics.fillRect(left, top + height - 17, width, 17);
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            graphics.setColor(16711680);
            graphics.drawString(new StringBuffer().append("\u52a0\u8f7d\u6570\u636e: ").append(animTick * 100 / total)
                    .append("%").toString(), 104, top + height - 16, Graphics.HCENTER | Graphics.TOP);
        }
    }

    // Turns opaque white pixels into transparent ones.
    public static Image clearWhitePixels(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int index = 0; index < width * height; index++) {
            // -1 is opaque white; 16777215 is the same colour with alpha 0.
            if (pixels[index] == -1) {
                pixels[index] = 16777215;
            }
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    // Scales the image to the given percentage, one column and one row at a time.
    private final Image scaleImage(Image image, int percent) {
        int width = image.getWidth();
        int height = image.getHeight();
        int scaledWidth = width * percent / 100;
        int scaledHeight = height * percent / 100;
        Image columns = Image.createImage(scaledWidth, height);
        Graphics graphics = columns.getGraphics();
        for (int column = 0; column < scaledWidth; column++) {
            graphics.setClip(column, 0, 1, height);
            // Drawing at column - source column puts source column column * width / scaledWidth
            // into the 1 px clip: at 50% target column 5 takes source column 10.
            graphics.drawImage(image, column - column * width / scaledWidth, 0, Graphics.TOP | Graphics.LEFT);
        }
        Image scaled = Image.createImage(scaledWidth, scaledHeight);
        Graphics scaledGraphics = scaled.getGraphics();
        for (int row = 0; row < scaledHeight; row++) {
            scaledGraphics.setClip(0, row, scaledWidth, 1);
            scaledGraphics.drawImage(columns, 0, row - row * height / scaledHeight, Graphics.TOP | Graphics.LEFT);
        }
        // A new mutable image starts white, so white pixels are cleared.
        return clearWhitePixels(scaled);
    }

    // Counts in the data are stored as (count - 100).
    String[] readStrings(byte[] data) {
        String[] strings = new String[100 + data[readPos++]];
        for (int index = 0; index < strings.length; index++) {
            // Each string is a length byte then that many UTF-16 pairs.
            strings[index] = readUtf16(data, readPos + 1, data[readPos]);
            readPos += 1 + data[readPos] * 2;
        }
        return strings;
    }

    String[][] readStringTable(byte[] data) {
        String[][] table = new String[data[readPos++] + 100][];
        for (int index = 0; index < table.length; index++) {
            table[index] = readStrings(data);
        }
        return table;
    }

    byte[][][][] readQuadArray(byte[] data) {
        byte[][][][] result = new byte[data[readPos++] + 100][][][];
        for (int index = 0; index < result.length; index++) {
            result[index] = readByteTableList(data);
        }
        return result;
    }

    byte[][][] readByteTableList(byte[] data) {
        byte[][][] result = new byte[data[readPos++] + 100][][];
        for (int index = 0; index < result.length; index++) {
            result[index] = readByteTable(data);
        }
        return result;
    }

    byte[][] readByteTable(byte[] data) {
        // Sizes are stored as size - 100, so a stored 0 means 100 entries and -100 means none.
        byte[][] result = new byte[data[readPos++] + 100][];
        for (int row = 0; row < result.length; row++) {
            result[row] = new byte[data[readPos++] + 100];
            for (int column = 0; column < result[row].length; column++) {
                result[row][column] = data[readPos++];
            }
        }
        return result;
    }

    // Shorts are stored little-endian.
    short[][] readShortTable(byte[] data) {
        short[][] result = new short[data[readPos++] + 100][];
        for (int row = 0; row < result.length; row++) {
            result[row] = new short[data[readPos++] + 100];
            for (int column = 0; column < result[row].length; column++) {
                // Example: bytes 0x34 0x12 give 0x1234.
                result[row][column] = (short) (data[readPos++] & 0xff | (data[readPos++] & 0xff) << 8);
            }
        }
        return result;
    }

    // Gives every non-transparent pixel the alpha level * 0x11.
    private void applyAlpha(int[] pixels, int level) {
        if (level > 0 && level <= 15) {
            int alpha = level * 285212672;
            for (int index = pixels.length - 1; index >= 0; index--) {
                if (pixels[index] != 16777215) {
                    pixels[index] &= 0xffffff;
                    pixels[index] |= alpha;
                }
            }
            return;
        }
    }

    private void drawIntro() {
        int leftX = 0;
        int leftY = -5;
        int rightX = 89;
        int rightY = 98;
        fillScreen(0);
        switch (introStage) {
            case 0:
                // drawSprite's last argument reaches createRGBImage as processAlpha, so false
                // draws the image opaque.
                if (introFrame > 32) {
                    drawSprite(14, 0, 0, true);
                    break;
                }
                drawSprite(14, 0, 0, false);
                break;
            case 1:
                if (introFrame > 105) {
                    backdrop.draw(super.graphics, 0, 0, true);
                    break;
                }
                backdrop.draw(super.graphics, 0, 0, false);
                break;
            case 3:
                drawSprite(16, 0, 0, true);
                break;
            case 4:
                drawSprite(16, 0, 0, true);
                drawSprite(17, leftX, leftY, true);
                drawSprite(18, rightX, rightY, true);
                break;
            case 5:
                // Stage 5 moves the left figure down and the right one up 1 px per frame until
                // slideOffset is 95.
                if (slideOffset < 95) {
                    slideOffset++;
                }
                drawSprite(16, 0, 0, false);
                drawSprite(17, leftX, leftY + slideOffset, true);
                drawSprite(18, rightX, rightY - slideOffset, true);
                break;
            case 6:
                drawSprite(16, 0, 0, true);
                drawSprite(17, leftX, leftY + 95, true);
                drawSprite(18, rightX, rightY - 95, true);
                break;
            default:
                break;
        }
        switch (introStage) {
            case 0:
                {
                    // After frame 6 two sprites alternate every 2 frames; from frame 25 the
                    // stage-0 table plays one row per frame.
                    if (introFrame > 6) {
                        if (introFrame % 4 < 2) {
                            drawSprite(0, 73, 66, true);
                        } else {
                            drawSprite(1, 73, 65, true);
                        }
                    }
                    int frame = introFrame - 25;
                    if (introFrame >= 25 && frame < introStageZeroFrames.length) {
                        drawSprite(introStageZeroFrames[frame][0], introStageZeroFrames[frame][1], introStageZeroFrames[frame][2], true);
                    }
                    break;
                }
            case 1:
                if (introFrame < introStageOneFrames.length) {
                    drawSprite(introStageOneFrames[introFrame][0], introStageOneFrames[introFrame][1], introStageOneFrames[introFrame][2], true);
                }
                if (introFrame % 10 == 0) {}
                // random drift, clamped to [-2, 2] horizontally and [-1, 3] vertically
                for (int index = jitter.length - 1; index >= 0; index--) {
                    jitter[index][0] += randomInt(3) - 1;
                    jitter[index][1] += randomInt(3) - 1;
                    jitter[index][0] = (byte) min(2, jitter[index][0]);
                    jitter[index][0] = (byte) max(-2, jitter[index][0]);
                    jitter[index][1] = (byte) min(3, jitter[index][1]);
                    jitter[index][1] = (byte) max(-1, jitter[index][1]);
                }
                // Floating sprites use jitter rows by index, so floatingSprites can hold at most
                // 25 entries.
                if (introFrame > 1) {
                    for (int index = floatingSprites.length - 1; index >= 0; index--) {
                        drawSprite(floatingSprites[index][0], floatingSprites[index][1] + jitter[index][0], floatingSprites[index][2] + jitter[index][1], true);
                    }
                }
                break;
            case 2:
                // Stage 2 onward centres image 13 on the screen.
                drawSprite(13, 104 - (imageSizes[13][0] >> 1), 104 - (imageSizes[13][1] >> 1), true);
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                drawSprite(13, 104 - (imageSizes[13][0] >> 1), 104 - (imageSizes[13][1] >> 1), true);
                break;
            default:
                break;
        }
        introFrame++;
    }
  
  /**
   * cursorStyle is the purchase step (0 info, 1 sending, 2 failed, 3 done), gridSize the page with
   * -1 for the purchase menu, and fadeLevel the bonus item id.
   */
  byte cursorStyle = 0;
  byte gridSize = 0;
  byte fadeLevel;
  
  private void drawSprite(int index, int x, int y, boolean flip)
  {
    // The pixel array must hold rows of exactly width pixels. It goes through an RGB image, since
    // the emulator's drawRGB ignores the clip and throws past the screen's edge (sprite 17 starts
    // at y -5); drawImage clips it as on a phone.
    super.graphics.drawImage(Image.createRGBImage(introPixels[index], imageSizes[index][0],
      imageSizes[index][1], flip), x, y, Graphics.TOP | Graphics.LEFT); }
  
  // Layout: width (2 bytes), height (2 bytes), transparency flag, palette size,
  // RGB palette entries, then one palette index per pixel.
  public int[] decodeImage(byte[] data, int index) {
    int width = (data[0] & 0xFF) << 8 | data[1] & 0xFF;
    int height = (data[2] & 0xFF) << 8 | data[3] & 0xFF;
    // Sizes are stored here because drawSprite reads them for this index.
    imageSizes[index][0] = ((short)width);
    imageSizes[index][1] = ((short)height);
    // Palette size is one signed byte.
    byte colorCount = data[5];
    int[] palette = new int[colorCount];
    int pos = 6;
    
    for (int c = 0; c < colorCount; c++) {
      palette[c] = (0xFF000000 | (data[pos] & 0xFF) << 16 | (data[(pos + 1)] & 0xFF) << 8 | 
        0xFF & data[(pos + 2)]);
      pos += 3;
    }
    // Flag 1 makes the last palette colour transparent.
    if (data[4] == 1) {
      palette[(colorCount - 1)] = 16777215;
    }
    int[] pixels = new int[width * height];
    // Pixel indexes follow the palette, one byte each, row by row.
    int p = 6 + colorCount * 3;
    
    for (int i = 0; i < pixels.length; i++) {
      pixels[i] = palette[data[p]];
      p++;
    }
    return pixels;
  }
  
  private void loadIntroImage(int index) {
    // Start offsets of the packed images inside /10.dat
    try { int[] offsets = {
        0, 76, 190, 238, 310, 391, 436, 507, 588, 643, 702, 804, 1053, 1476, 5781, 42551, 79177, 115944, 134370, 150719 };
      byte[] buffer = new byte[offsets[(index + 1)] - offsets[index]];
      // +1 skips the resource's leading byte.
      readResource(buffer, 10, offsets[index] + 1);
      introPixels[index] = decodeImage(buffer, index);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  void readResource(byte[] buffer, int resId, int skip)
  {
    try {
       DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/").append(resId).append(".dat").toString()));
      stream.skip(skip);
      readFully(buffer, stream);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  private void drawBuyMenu() {
    drawBackground();
    super.graphics.setColor(3745824);
    drawCenteredLabel(
      "\u8D2D\u4E70\u6E38\u620F\u5E01", 104, 72, 6, 0 == 
      listCursor);
    drawCenteredLabel(
      "\u8D2D\u4E70\u591A\u500D\u7ECF\u9A8C", 104, 90, 6, 1 == 
      listCursor);
    // The third entry changes its label once the cap reaches 60.
    if (level < 60) {
      drawCenteredLabel(
        "\u8D2D\u4E70\u7B49\u7EA7\u4E0A\u9650", 104, 110, 6, 
        2 == listCursor);
    } else
      drawCenteredLabel(
      "\u5DF2\u8FBE\u5230\u6700\u9AD8\u4E0A\u9650", 104, 110, 
      6, 2 == listCursor);
    drawSoftKeys("\u67E5\u770B", "\u9000\u51FA");
  }
  
  private void handleMenuInput()
  {
    if ((keyCode == -3) || (keyCode == -1)) {
      // Up/left and down/right cycle the three entries with wraparound.
      if (--listCursor < 0)
        listCursor = 2;
    }
    else if ((keyCode == -4) || (keyCode == -2)) {
      if (++listCursor > 2)
        listCursor = 0;
    }
    else if (keyCode == -6) {
      // Entries open purchase pages 0, 2 and 4; page 4 only while the cap is under 60.
      if (listCursor == 0) {
        openPage(0);
      } else if (listCursor == 1) {
        openPage(2);
      } else if ((listCursor == 2) && (level < 60)) {
        openPage(4);
      }
    } else if (keyCode == -7) {
      showGameMenu();
      
      mapScene.render(super.graphics); }
  }
  
  private void drawPurchaseScreen() {
    drawBackground();
    super.graphics.setColor(3745824);
    if (gridSize == -1) {
      drawBuyMenu();
      return; }
    if (cursorStyle == 0) {
      String[][] texts = {
        { "\u53D1\u77ED\u4FE1\u5F97\u6E38\u620F\u5E01", "", 
        "\u4F60\u5C06\u83B7\u5F975000\u6E38\u620F\u5E01", 
        "\u53E6\u6709\u8D85\u503C\u9053\u5177\u8D60\u9001,", 
        "\u53EA\u6536\u53D6\u8D44\u8D391.5\u5143/\u6761,", 
        "\u4E0D\u542B\u901A\u4FE1\u8D39,", 
        "\u8D76\u5FEB\u8D2D\u4E70\u5427\uFF01" },
        { "\u53D1\u77ED\u4FE1\u6218\u6597\u590D\u6D3B", "", 
        "\u4F7F\u4F60\u6218\u6597\u4E2D\u6EE1\u8840\u590D", "\u6D3B,\u53E6\u6709\u8D85\u503C\u9053\u5177", 
        "\u8D60\u9001,\u53EA\u6536\u53D6\u8D44\u8D392", "\u5143/\u6761,\u4E0D\u542B\u901A", 
        "\u4FE1\u8D39,\u63A5\u53D7\u590D\u6D3B\u5417\uFF1F" }, 
        { "\u8D2D\u4E70\u591A\u500D\u7ECF\u9A8C", "", "\u4F7F\u4F60\u6218\u6597\u83B7\u5F97\u7684\u7ECF\u9A8C", 
          "\u589E\u52A0\u4E00\u500D\uFF0C\u5347\u7EA7\u901F\u5EA6", "\u5927\u5927\u63D0\u9AD8\u3002", 
          "\u53EA\u6536\u53D6\u8D44\u8D391.5\u5143/\u6761", "\u4E0D\u542B\u901A\u4FE1\u8D39", 
          "\u8D76\u5FEB\u8D2D\u4E70\u5427\uFF01" }, 
        { "\u8981\u5F00\u542F\u5168\u90E8\u7684\u5730\u56FE", "\u548C\u8FF7\u5BAB\u5417\uFF1F\u8FD8\u6709\u516D\u5408", 
          "\u4E00\u8D85\u7EA7\u5927\u793C\u5305\u8D60\u9001\uFF01", 
          "\u53EA\u6536\u53D6\u8D44\u8D391.5\u5143/\u6761", "\u4E0D\u542B\u901A\u4FE1\u8D39", 
          "\u8D76\u5FEB\u8D2D\u4E70\u5427\uFF01" }, 
        { "\u60A8\u73B0\u5728\u7684\u7B49\u7EA7\u4E0A\u9650", "\u662F" + level + "\uFF0C\u73B0\u53EA\u9700\u53D1", 
          "\u9001\u77ED\u4FE1\u5373\u53EF\u81EA\u7531\u7684", "\u5347\u81F3\u66F4\u9AD8\u7684\u7B49\u7EA7\u3002", 
          "\u53EA\u6536\u53D6\u8D44\u8D391.5\u5143/\u6761", "\u4E0D\u542B\u901A\u4FE1\u8D39" } };
      for (int i = 0; i < texts[gridSize].length; i++) {
        // Lines are 16 px apart with the block centred: 7 lines start at (208 - 128) / 2 = 40.
        super.graphics.drawString(texts[gridSize][i], 104, 
          ((208 - 16 * (texts[gridSize].length + 1) >> 1) + i * 16), 
          super.graphics.HCENTER | super.graphics.TOP); }
        drawSoftKeys("\u8D2D\u4E70", "\u9000\u51FA");
    } else if (cursorStyle == 1) {
      super.graphics.drawString("\u8D2D\u4E70\u4E2D....", 104, 72, super.graphics.HCENTER | super.graphics.TOP);
      drawSoftKeys("", "\u9000\u51FA");
    } else if (cursorStyle == 2) {
      super.graphics.drawString("\u8D2D\u4E70\u5931\u8D25", 104, 72, super.graphics.HCENTER | super.graphics.TOP);
      drawSoftKeys("\u8D2D\u4E70", "\u9000\u51FA");
    } else if (cursorStyle == 3) {
      super.graphics.drawString("\u8D2D\u4E70\u6210\u529F", 104, 72, super.graphics.HCENTER | super.graphics.TOP);
      
      String text = "";
      switch (gridSize) {
      case 0: 
        text = new StringBuffer().append("\u73B0\u6709\u6E38\u620F\u5E01 ").append(gold).toString();
        break;
      case 2:
        text = new StringBuffer().append("\u60A8\u83B7\u5F97").append(bonusRate).append("\u500D\u7ECF\u9A8C ").toString();
        break;
      case 4:
        text = new StringBuffer().append("\u7B49\u7EA7\u4E0A\u9650\u4E3A").append(level).toString();
      }
      super.graphics.drawString(text, 104, 90, super.graphics.HCENTER | super.graphics.TOP);
      drawSoftKeys("", "\u8FD4\u56DE");
    }
  }
  
  private void drawSoftKeys(String left, String right) {
    super.graphics.setColor(16777215);
    int margin = 23; int bottom = 7;
    super.graphics.drawString(left, margin, 208 - bottom, super.graphics.LEFT | super.graphics.BOTTOM);
    super.graphics.drawString(right, 208 - margin, 208 - bottom, 
      super.graphics.RIGHT | super.graphics.BOTTOM);
  }
  
  private void applyPurchase() {
    byte[] prices = { 29, 28, 33, 34 };
    // A random bonus item from ids 29, 28, 33, 34 is picked for pages 0 and 1.
    fadeLevel = prices[randomInt(prices.length)];
    if (gridSize == 0) {
      gold += 5000;
      addReward(fadeLevel, 2);
    } else if (gridSize == 1) {
      healParty();
      addReward(fadeLevel, 2);
    } else if (gridSize == 2) {
      bonusRate = ((byte)(bonusRate + 1));
    } else if (gridSize == 3) {
      mapScene.sceneObjects[2][4] = 0;
      // Page 3 gives party[1] two levels and a set of items.
      updateSprite();
      updateSprite();
      addItemCount(2, 1);
      addItemCount(9, 1);
      addItemCount(15, 1);
      addItemCount(20, 1);
      addItemCount(29, 3);
      addItemCount(34, 3);
    } else if ((gridSize == 4) && 
      (level < 60)) {
      level = ((byte)(level + 20));
    }
  }
  
  private void updateSprite() {
    ItemMenu lf = party[1];
    // One level-up for party[1] outside battle, with +40 max hp instead of the usual 30.
    lf.totalExp += getExpToNextLevel(lf);
    lf.level = ((byte)min(++lf.level, 60));
    lf.defense += (lf.level % 2 == 0) ? 2 : 1;
    lf.speed += 2;
    lf.maxHp += 40;
    lf.maxMp += 20;
    lf.attack++;
    lf.restoreFully();
  }
  
  private void checkPurchase()
  {
    if (gridSize != -1 && cursorStyle == 1) {
      // Runs on the game thread while cursorStyle is 1; the send result sets 3 or 2, and success
      // applies the reward.
      cursorStyle = SmsSender.getInstance().sendMessage(((MIDlet)midlet).getAppProperty("ID")) ? (byte) 3 : (byte) 2;
      if (cursorStyle == 3) {
        applyPurchase();
      }
    }
  }

  private void handlePurchaseInput()
  {
    // Clearing inputHandled makes each press act once.
    inputHandled = false;
    if (gridSize == -1) {
      handleMenuInput();
    }
    else if ((keyCode == -6) && (
      (cursorStyle == 0) || (cursorStyle == 2))) {
      // Confirm on the info or failed step starts sending; run's case 888 does the send.
      cursorStyle = 1;
    } else if ((cursorStyle == 3) && (keyCode == -7)) {
      cursorStyle = 0;
      if ((gridSize == 0) || (gridSize == 2) || (gridSize == 4)) {
        showGameMenu();
        mapScene.render(super.graphics);
        resetStageState();
      } else if (gridSize == 1) {
        gameState = 30;
        selectNextUnit(turnIndex);
      } else if (gridSize == 3) {
        enterGameWorld();
        resetStageState();
      }
    } else if (keyCode == -7) {
      cursorStyle = 0;
      if ((gridSize == 0) || (gridSize == 2) || (gridSize == 4)) {
        showGameMenu();
        
        mapScene.render(super.graphics);
      } else if (gridSize == 1) {
        gameState = 30;
        state = 51;
        animTick = 0;
      } else if (gridSize == 3) {
        enterGameWorld();
      }
    }
  }
  public void openPage(int index) {
    gameState = 888;
    cursorStyle = 0;
    gridSize = ((byte)index);
    uiImages[0] = loadImageByName("/pic/interface1/12.png");
  }
  
  void openMoreGames() {
    // Asks the platform to open an external page, then stops the loop, closes the store and ends
    // the MIDlet.
    try { GameMidlet.getInstance().platformRequest("http://wap.games.example/moreGame/index.asp?app=YOUR_APP_ID&sel=30&pla=2");
      exitRequested = true;
      trySave();
      GameMidlet.getInstance().notifyDestroyed();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }}
