/*
 * Runs the game's field map. It loads a stage's tile layers, its object, NPC and trigger tables
 * and its byte-code scripts, taking them from resources or from saved records. It moves the player
 * one tile at a time and draws the scrolling map with its overlays. The owner calls update once
 * per frame: it runs the scripts, resolves pending map changes and encounters, and advances the
 * current step. render then draws the state that update left, and onKey turns key presses into
 * moves, interactions and menu answers. The mode field is the shared switch between these paths.
 * stateFlags, stateTable and savedStates carry per-stage progress, and saveAll writes it back.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps most working values in fields rather than locals. tmpX, tmpY, targetIdx, scriptCursor and
 * similar are scratch values that the next method to run overwrites. targetX/targetY pass the tile
 * being tested from tryMove, checkCollide and moveBy into findEntryAt and tileEvent.
 */
public class MapScene implements GameListener, Updatable {
    final byte tileWidthPx = 104;
    final byte tileHeightPx = 104;
    final int viewWidthPx = 224; // 缓冲区宽度
    final int viewHeightPx = 224; // 缓冲区高度
    final byte mapCols = 15;
    final byte mapRows = 15;

    final byte cameraPadX = 8;
    final byte cameraPadY = 8;
    final byte spriteHalfW = 13;
    final byte spriteHalfH = 13;
    final byte hitboxW = 14;
    final byte hitboxH = 14;
    final byte moveSpeedShort = 0x07;
    final byte moveSpeedLong = 0x07;
    final int startX = 0x00;
    final int startY = 0xa6;

    // 地图与资源相关成员
    byte mapWidth; // 地图列数
    byte mapHeight; // 地图行数
    byte cameraTileX; // 镜头瓦片索引 X
    byte cameraTileY; // 镜头瓦片索引 Y
    Image[] tileImages; // 瓦片图集（背景+UI）
    Image[] partImages; // 主角图片
    TileMap bgLayer; // 背景地图层
    TileMap fgLayer; // 前景地图层

    String currentText; // 当前逐字显示的文本行
    byte saveChoice = -1; // 保存选择：-1无，0否，1是
    DirectGraphics directGraphics; // 直接绘图接口
    Graphics graphics; // 绘图上下文（每帧传入）
    byte pendingKey; // 待处理方向/按键

    // 地图显示与摄像机位置
    int offsetX; // 显示层 X 偏移（像素）
    int offsetY; // 显示层 Y 偏移（像素）
    short scrollMinX; // 镜头滚动边界（最小像素）- 当玩家大于该值时允许横向滚动
    short scrollMaxX; // 镜头滚动边界（最大像素）
    short scrollMinY; // 镜头滚动边界（最小像素）
    short scrollMaxY; // 镜头滚动边界（最大像素）
    int playerPx; // 玩家世界坐标（像素）
    int playerPy; // 玩家世界坐标（像素）

    // 交互临时变量
    byte targetX; // 目标格子 X（碰撞检测时使用）
    byte targetY; // 目标格子 Y

    // 移动与动画状态
    byte facing; // 面向方向
    byte baseFrame; // 动画基帧（与方向相关）
    byte animFrame; // 当前动画帧索引
    /**
     * Scripts also set 11 while a reward or question waits for an answer, and 13 while the save
     * prompt is shown; onKey moves the player only in mode 0.
     */
    byte mode; // 状态：0空闲,1对话,2对象交互,5触发传送,6切换地图,8遇敌,10脚本锁定输入
    byte prevStageId; // 上一个关卡 ID
    byte savedTrigger; // 上一个触发器索引
    byte triggerIndex; // 当前交互的对象/触发器索引
    byte stepDx; // 每帧位移 X
    byte stepDy; // 每帧位移 Y
    byte animDelay; // 动画帧切换延迟
    byte stepLimit; // 本次移动的帧数
    /**
     * 100 is the idle value: it is at or above every stepLimit used here (2 or 4), so a step
     * counts as finished and onKey accepts the next key.
     */
    byte stepCount = 100; // 移动帧计数（0..stepLimit）
    /**
     * Added to baseFrame by stepMove at step indexes 0..3; a turn (stepLimit 2) uses only the
     * first two entries, so a full step shows frames +1, +0, +2, +0.
     */
    byte[] walkFrames = new byte[]{1, 0, 2, 0}; // 行走动画帧序列

    // 剧情脚本相关
    byte stageId = 0; // 地图ID（关卡id）
    byte gauge; // 气息量
    byte gaugeMax = 10; // 气息总量
    boolean repeatStep; // 是否继续执行下一条指令
    int scriptCount; // 脚本条目数量
    byte[][] scriptBytes; // 脚本字节数组

    short[] scriptPos; // 每条脚本的当前执行位置
    /**
     * Indexed by stage id; the row of the loaded stage is the same array as scriptPos, so script
     * progress is recorded here as it happens.
     */
    short[][] stateTable; // 每个关卡的脚本执行位置记录

    /**
     * One entry per script slot; multi-frame opcodes set it to 1 on their first frame, and
     * resetScriptState clears it when the instruction completes.
     */
    byte[] scriptStarted = new byte[8]; // 每条脚本当前指令是否已开始执行
    byte[][] triggerList; // 触发表
    byte[][] npcList; // npc表
    byte[][] sceneObjects; // 对象表
    byte[][] objectStates; // 对象状态表：朝向、动画步、移动路径

    // 脚本内部变量
    byte scriptCursor; // 当前指令内部游标
    byte scriptCounter; // 当前指令内部计数器
    BattleScreen gameCore; // 游戏主控
    /**
     * Encoded object/NPC/trigger tables per stage, in encodeState's format; filled by
     * storeEncodedState or loaded on demand from record 8+stage.
     */
    byte[][] savedStates = new byte[23][]; // 每张地图已保存的对象表

    String[] textLines; // 当前显示文字
    byte textLineIndex = -1; // 当前文字行索引
    byte textCharIndex = 0; // 当前文字字符索引
    /**
     * Two bytes per stage: [2s] becomes 1 once the stage's tables have been saved, so loadLayers
     * reads savedStates instead of the resource; [2s+1] is the finished-script bitmask, bit i for
     * script i.
     */
    byte[] stateFlags; // 每张地图状态表
    /**
     * A 1 marks a stage whose savedStates entry saveAll still has to write; saveAll clears it
     * after writing.
     */
    byte[] dirtyStates; // 脏数据状态表
    Image sceneImage; // 场景图片

    byte waitCount; // 等待计数（帧）
    /**
     * Script variables written by opcode 0x1f and compared by 0x1e; the index comes straight from
     * the script bytes and must stay within 0..9.
     */
    byte[] varTable = new byte[10];
    int tmpX;
    int tmpY;
    int textX;
    int textY;
    int targetIdx;
    int itemCount;
    int tmpValue;
    byte[] unusedPad;
    int drawOffX; // 绘图偏移
    int drawOffY;
    int reserved1;
    int reserved2;
    int drawTileX;
    int drawTileY;
    byte firstDraw;
    byte fadeMode; // 1 时绘制上下遮挡条

    byte fadeType; // 遮罩类型：0上下;1下上;2左右;3右左;4中总;5两边;6渐亮;7渐暗
    /**
     * render counts it down from 8 to 0, drawing one fade frame each time; -1 means no fade, and
     * reaching -1 returns mode to 0.
     */
    byte fadeFrames = -1; // 遮罩动画剩余帧数
    byte faceImageIndex; // 表情图片
    /**
     * setFaceSprite sets it to 10 and render decrements it once per frame, so a face shows for 11
     * frames before it is back at -1.
     */
    byte faceTimer = -1; // 表情显示定时
    byte faceTarget = -1; // 表情目标对象

    Image[] faceImages; // 表情图片集
    boolean scrollEnabled = true; // 是否随角色滚动视窗
    /**
     * While it is 0 or more, render shows the vertical banner and raises it every second tick;
     * only a select key in onKey sets it back to -1.
     */
    short bannerChars = -1; // 横幅渐显字符计数
    byte revealCount = -1; // 屏幕中央字幕渐显计数
    byte noticeChars = -1; // 底部字幕渐显计数
    byte textPage = 1; // 字幕当前行
    Image bannerImage; // 横幅图像

    // 方向偏移/帧表
    final byte[][] dirOffsets = new byte[][]{{0x00, 0x00}, {0x00, -4}, {0x00, 0x04}, {-4, 0x00}, {0x04, 0x00},}; // 方向偏移表
    /**
     * Gives the frame offset added to an object's image index, by direction and by the 0..3
     * sub-step within a tile. Left and right share frames because right-facing objects are drawn
     * flipped.
     */
    final byte[][] walkFrameTable = new byte[][]{{0, 0}, {2, 0x03, 0x02, 0x03}, {0, 1, 0, 1}, {4, 5, 4, 5}, {4, 5, 4, 5},}; // 行走帧表
    // 浮动动画
    byte effectStep = -1; // 浮动动画步数
    short effectX; // 浮动图像 X 像素
    short effectY; // 浮动图像 Y 像素
    byte effectType; // 浮动动画类型
    Image effectImage = null; // 浮动图像
    /**
     * One row per bubble slot: [0] is -1 when hidden and 0 when shown, [1] and [2] are the screen
     * x/y, [3] is 0 for an upright image and any other value for a 90 degree rotation.
     */
    short[][] bubbleTable = new short[][]{{-1, 0, 0, 0}, {-1, 0, 0, 0}, {-1, 0, 0, 0}}; // 气泡表
    byte faceIndex; // 对话框头像对象编号
    short msgY; // 文本框位置
    Image[] bubbleImages = new Image[3]; // 气泡图像表

    /**
     * Drops every cached stage table, so the next loadLayers of a saved stage reads it again from
     * record 8+stage.
     */
    public void resetStateTable() {
        savedStates = null;
        savedStates = new byte[23][];
    }

    /**
     * Order matters. The header sets stageId, the player position and stateTable. stateFlags and
     * dirtyStates must be read before loadLayers and loadScripts use them. initMapViews needs the
     * player position to place the camera. loadScripts also loads the tile and player images that
     * rendering uses.
     */
    public MapScene(BattleScreen gameCore) {
        this.gameCore = gameCore;
        gameCore.recordStoreIO(1, null, 4);
        loadMapHeader(); // 读取地图头数据
        // Sets the first encounter threshold for the gauge; update draws a new one after each
        // encounter.
        gaugeMax = (byte) (10 + BattleScreen.randomInt(5)); // 初始化气息总量
        stateFlags = gameCore.recordStoreIO(7, null, 1);
        dirtyStates = gameCore.recordStoreIO(1, null, 1);
        resetStateTable();
        loadLayers(); // 读取地图对象表
        initMapViews();
        loadScripts();// 读取地图脚本
        loadFaceImages(); // 读取表情图片
    }

    /**
     * Reads the 15-byte header record. A first byte of -1 means no progress has been saved, so a
     * default header and an empty script-position table for 25 stages are stored first.
     */
    void loadMapHeader() {
        byte[] header = gameCore.recordStoreIO(2, null, 1);
        if (header[0] == -1) {
            byte[] compact = {0x16, 0x02, 0x03, 0x02, 0x00, 0x01, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x14,};
            header = compact;
            gameCore.recordStoreIO(2, compact, 2);
            stateTable = new short[25][];
            gameCore.recordStoreIO(3, encodeScriptPositions(stateTable), 2);
        } else {
            stateTable = readScriptPositions();
        }

        // Layout: [0] stage, [1]/[2] player tile x/y, [3] facing, [4] base frame, [5] previous
        // stage, [6] trigger used to enter, [7..10] gold in little-endian order, [11..14] values
        // kept by the core.
        stageId = header[0];
        playerPx = header[1] * 16;
        playerPy = header[2] * 16;
        facing = header[3];
        baseFrame = header[4];
        prevStageId = header[5];
        savedTrigger = header[6];
        // Recomputes baseFrame from facing, so the stored byte [4] does not survive loading.
        updateBaseFrame();

        // Little-endian assembly: bytes 0xE8, 0x03, 0x00, 0x00 at [7..10] give 0x000003E8 = 1000.
        gameCore.gold = ((header[10] & 0xFF) << 24) | ((header[9] & 0xFF) << 16) | ((header[8] & 0xFF) << 8) | (header[7] & 0xFF);
        gameCore.hasSpecial = header[11];
        gameCore.shopTier = header[12];
        gameCore.bonusRate = header[13];
        gameCore.level = header[14];
    }

    /**
     * Mirrors loadMapHeader's layout. Positions are stored in whole tiles, so a player saved in
     * the middle of a step is snapped down to the tile that holds its top-left corner.
     */
    void saveMapHeader() {
        byte[] header = new byte[15];

        header[0] = stageId;
        header[5] = prevStageId;
        header[6] = savedTrigger;
        header[1] = (byte) (playerPx / 16);
        header[2] = (byte) (playerPy / 16);
        header[3] = facing;
        header[4] = baseFrame;

        // Split into little-endian order to match the read in loadMapHeader: 1000 gives 0xE8,
        // 0x03, 0, 0.
        header[7] = (byte) (gameCore.gold & 0xFF);
        header[8] = (byte) ((gameCore.gold >> 8) & 0xFF);
        header[9] = (byte) ((gameCore.gold >> 16) & 0xFF);
        header[10] = (byte) ((gameCore.gold >> 24) & 0xFF);

        header[11] = gameCore.hasSpecial;
        header[12] = gameCore.shopTier;
        header[13] = gameCore.bonusRate;
        header[14] = gameCore.level;

        gameCore.recordStoreIO(2, header, 2);
    }

    /**
     * Encodes the current stage first so its latest tables count as dirty. It then writes every
     * dirty stage to record 8+stage and clears its flag, and finally stores the stage flags, the
     * script positions and the dirty list.
     */
    void saveAll() {
        saveMapHeader();
        storeEncodedState();
        // stateFlags holds two bytes per stage, so half its length is the number of stages
        // scanned.
        for (int i = 0; i < stateFlags.length / 2; i++) {
            if (dirtyStates[i] == 1) {
                dirtyStates[i] = 0;
                gameCore.recordStoreIO(8 + i, savedStates[i], 2);
            }
        }
        gameCore.recordStoreIO(7, stateFlags, 2);
        gameCore.recordStoreIO(3, encodeScriptPositions(stateTable), 2);
        gameCore.recordStoreIO(1, dirtyStates, 2);
        gameCore.recordStoreIO(1, null, 4);
    }

    /**
     * Resource layout: one script-count byte, then for each script a big-endian 16-bit size
     * followed by that many bytes.
     */
    void loadScripts() {
        loadTileImages(); // 读取图片
        int pos = 0;
        byte[] data = this.gameCore.readResourceChunk(6, stageId); // 读取脚本数据

        // A missing or one-byte resource means the stage has no scripts, and the method returns
        // before the music track is switched.
        if (data == null || data.length == 1) {
            scriptCount = 0;
            return;
        }
        // 读取脚本数量
        scriptCount = data[pos++];
        // 恢复或新建每条脚本的执行位置
        if (stateFlags[stageId * 2] > 0) {
            for (int i = 0; i < stateTable[stageId].length; i++) {
                if ((stateFlags[stageId * 2 + 1] & 1 << i) != 0) {
                    stateTable[stageId][i] = (short) 0x5EA0;
                }
            }
            // scriptPos and stateTable[stageId] are the same array, so every advance in runScript
            // is what encodeScriptPositions later saves.
            scriptPos = stateTable[stageId];
        } else {
            // First visit: every script starts at 0 and the stage's finished mask is cleared.
            scriptPos = new short[scriptCount];
            stateTable[stageId] = scriptPos;
            stateFlags[stageId * 2 + 1] = 0;
        }
        scriptBytes = new byte[scriptCount][]; // 读取未执行完的脚本
        for (int i = 0; i < scriptCount; i++) {
            // Example: size bytes 0x01, 0x2C give 300. A script whose position is already at or
            // past its size stays null and runScript skips it, but pos still moves past its bytes.
            short size = (short) (data[pos++] << 8 | (data[pos++] & 0xFF));
            if (scriptPos[i] < size) {
                scriptBytes[i] = new byte[size];
                System.arraycopy(data, pos, scriptBytes[i], 0, scriptBytes[i].length);
            }
            pos += size;
        }
        BattleScreen.gameData.switchToMapTrack(4);
    }

    /**
     * Cuts the first 19 16x16 tiles of map image 4 into slots 0..18. Slots 19, 23 and 24 share the
     * gui image, 25 holds the box image drawn for NPCs, and 20..22 stay null.
     */
    void loadTileImages() {
        Image map = gameCore.loadImage(4);
        tileImages = new Image[26]; // 地图图片
        for (int i = 0; i < 19; i++) {
            tileImages[i] = gameCore.rotateTile(map, i, 16, 16, 0);
        }
        tileImages[23] = tileImages[24] = tileImages[19] = gameCore.loadImageByName("/pic/gui.png");
        tileImages[25] = gameCore.loadImageByName("/pic/box.png");
        partImages = null;
        // Nine player frames, three for each base frame 0, 3 and 6; this matches baseFrame plus
        // the walkFrames values 0..2.
        partImages = new Image[9];
        for (int i = 0; i < partImages.length; i++) {
            partImages[i] = gameCore.loadImageByName(new StringBuffer().append("/pic/part/").append(i).append(".png").toString()); // 角色图片
        }
    }

    /**
     * A stage with its saved flag set is read from savedStates (loaded from record 8+stage if not
     * cached). Any other stage is read from its map resource. Both sources use the same
     * three-table format.
     */
    void loadLayers() {
        // readTable advances this shared cursor, so it has to start at the beginning of the data.
        gameCore.mapReadPos = 0;
        byte[] data = null;
        if (stateFlags[stageId * 2] <= 0) {
            data = gameCore.readResourceChunk(4, stageId); // 读取地图数据
        } else {
            if (savedStates[stageId] == null) {
                savedStates[stageId] = gameCore.recordStoreIO(8 + stageId, null, 1);
            }
            data = savedStates[stageId]; // 从存储变量读取地图状态
        }
        // Tables are read in the order encodeState writes them: objects, NPCs, triggers.
        sceneObjects = readTable(data, sceneObjects); // 读取地图对象
        npcList = readTable(data, npcList); // 读取地图npc
        // The NPC table still has to be read so the cursor reaches the trigger table; the result
        // is then replaced by an empty table.
        npcList = new byte[0][];
        triggerList = readTable(data, triggerList); // 读取地图trigger
        // Each object starts with a two-byte state: [0] facing (0 draws it still) and [1] the
        // sub-step within a tile. Opcode 0xb can replace the state with a longer path row.
        objectStates = new byte[sceneObjects.length][2];
    }

    byte[][] readTable(byte[] data, byte[][] table) {
        // gameCore.mapReadPos is the shared read cursor. The caller must zero it before the
        // first table, and the tables must be read in the order encodeState writes them.
        byte[][] t = new byte[data[gameCore.mapReadPos++]][];
        for (int i = 0; i < t.length; i++) {
            // Counts and row lengths are single signed bytes, so a table round-trips through
            // writeTable only with at most 127 rows of at most 127 bytes each.
            t[i] = new byte[data[gameCore.mapReadPos++]];
            for (int j = 0; j < t[i].length; j++, gameCore.mapReadPos++) {
                t[i][j] = data[gameCore.mapReadPos];
            }
        }
        return t;
    }

    /**
     * Snapshots the live tables of the current stage and marks it saved and dirty. It must run
     * before stageId changes, which is why reloadMap and enterMap call it first.
     */
    void storeEncodedState() {
        savedStates[stageId] = encodeState();
        stateFlags[stageId * 2] = 1;
        dirtyStates[stageId] = 1;
    }

    void initMapViews() {
        bgLayer = new TileMap(this);
        fgLayer = new TileMap(this);
        byte[] data = gameCore.readResourceChunk(1, stageId);
        // The cursor is reset here before the two size bytes are read; both layers receive the
        // same data array.
        gameCore.mapReadPos = 0;
        mapWidth = data[gameCore.mapReadPos++];
        mapHeight = data[gameCore.mapReadPos++];
        bgLayer.loadMap(data, mapWidth, mapHeight); // 加入地图
        fgLayer.loadMap(data, mapWidth, mapHeight); // 加入地图

        // Places the camera so the player's tile is centred unless that would show space past a
        // map edge; see centerOffset.
        offsetX = centerOffset(playerPx / 16, mapWidth, 13, 7, SCREEN_WIDTH, 16);
        offsetY = centerOffset(playerPy / 16, mapHeight, 13, 7, SCREEN_HEIGHT, 16);
        scrollMinX = 96;
        // The camera scrolls only while the player is between 96 px and mapWidth*16-112 px. For a
        // 30-tile map that range is 96..368; near an edge the view stays still and the player
        // walks toward the border instead.
        scrollMaxX = (short) (mapWidth * 16 - 104 - 8); // 初始场景滑动边界
        scrollMinY = 96;
        scrollMaxY = (short) (mapHeight * 16 - 104 - 8); // 初始场景滑动边界
    }

    /**
     * A trigger row with [3] = -1 is a way back: the stage ids swap, and the -1 tells reloadMap to
     * reuse the trigger the player came in through. Otherwise [4] names the next stage and [3] is
     * the index of the arrival trigger in that stage's list. The used trigger index is saved in
     * both cases.
     */
    byte swapTriggerEntry(byte[][] triggers) {
        byte faceDir;
        if (triggers[triggerIndex][3] == -1) {
            // 返回上一个关卡：交换当前与上一个关卡编号
            byte tmp = stageId;
            stageId = prevStageId;
            prevStageId = tmp;
            savedTrigger = triggerIndex;
            faceDir = -1;
        } else {
            prevStageId = stageId;
            savedTrigger = triggerIndex;
            stageId = triggers[triggerIndex][4];
            faceDir = triggers[triggerIndex][3];
        }
        return faceDir;
    }

    /**
     * Resets BattleScreen.inputHandled; collisions, dialogue keys and map exits call it once they
     * have acted on a key.
     */
    void releaseHeldKey() {
        BattleScreen.inputHandled = false;
    }

    void reportProgress(int stage) {
        gameCore.setProgress(stage);
    }

    /**
     * Performs the trigger-driven map change that update starts in mode 6, reporting loading
     * progress 1..4 to the core along the way.
     */
    void reloadMap() {
        firstDraw = 0;
        reportProgress(1);
        releaseHeldKey();
        storeEncodedState();
        reportProgress(2);
        // Read before swapTriggerEntry overwrites it, because a return trigger needs the index of
        // the trigger the player entered through.
        byte last_trigger = savedTrigger;
        byte facedir = swapTriggerEntry(triggerList);
        gameCore.clearStage();
        reportProgress(3);
        // The new stage's trigger list must be loaded before placeAtEntry reads the arrival row
        // from it.
        loadLayers();
        reportProgress(4);
        if (facedir == -1) {
            facedir = last_trigger;
        }
        placeAtEntry(facedir, triggerList);
        updateBaseFrame();
        // Camera offsets depend on the player position just set, so the views are built after
        // placement.
        initMapViews();
        loadScripts();
        gameCore.bannerFrame = 3;
        // facing equals pendingKey here, so dispatchKey does not turn; it starts one step and
        // walks the player off the arrival trigger into the map.
        pendingKey = facing;
        dispatchKey();
        mode = 0;
        gameCore.animTick = 0;
        // setPendingFade also sets mode 10, which blocks input until render finishes the fade and
        // returns mode to 0.
        setPendingFade(4);
        // Entering stage 0 or 5 with fewer than 500 gold shows a hint about buying more.
        if ((stageId == 5 || stageId == 0) && gameCore.gold < 500) {
            gameCore.showMessage("您的游戏币已不多，请按左软键购买。", 0);
        }
    }

    /**
     * Script-driven map change. Unlike reloadMap it takes explicit tile coordinates and a facing,
     * leaves prevStageId and savedTrigger as they were, and does not step the player.
     */
    void enterMap(int targetStageId, int targetX, int targetY, int direction) {
        // 强制离开当前状态并切换到指定关卡。
        firstDraw = 0;
        storeEncodedState();
        stageId = (byte) targetStageId;
        gameCore.clearStage();
        loadLayers();
        // Tile coordinates times 16 give pixels: tile 5 becomes 80.
        playerPx = targetX << 4;
        playerPy = targetY << 4;
        facing = (byte) direction;
        updateBaseFrame();
        initMapViews();
        loadScripts();
        gameCore.bannerFrame = 3;
        mode = 0;
        gameCore.animTick = 0;
        setPendingFade(3);
    }

    /**
     * The formula swaps 1 with 2 and 3 with 4. For [2] = 3: (3-1)/2*2 + 1 + 3%2 = 4. The player
     * therefore faces opposite to the key that fires the trigger, back into the map, and stands on
     * the trigger's tile.
     */
    void placeAtEntry(byte index, byte[][] entries) {
        facing = (byte) ((entries[index][2] - 1) / 2 * 2 + 1 + entries[index][2] % 2);
        playerPx = entries[index][0] << 4;
        playerPy = entries[index][1] << 4;
    }

    // 计算地图显示层居中偏移
    int centerOffset(int sx, int mapTiles, int edgeThreshold, int centerDelta, int screenSize, int tileSize) {
        if (mapTiles <= edgeThreshold) {
            // 地图比视窗小，居中显示
            return (screenSize - tileSize * mapTiles) >> 1;
        }
        // Tiles 0..6 pin the map's start edge to the screen's start edge.
        if (sx + 1 <= centerDelta) {
            // 接近起始边界
            return 0;
        }
        // From tile mapTiles-7 onward, the map's far edge is pinned to the screen's far edge.
        if (sx >= (mapTiles - centerDelta)) {
            // 接近终点边界
            return screenSize - mapTiles * tileSize;
        }
        // 常规居中逻辑：以屏幕中心为锚点微调
        return screenSize / 2 - sx * tileSize - (tileSize / 2);
    }

    /**
     * Called when an instruction completes. It clears the per-instruction cursor, counter and
     * started flag, and hands control back to the player with mode 0. It also sets repeatStep, so
     * runScript runs the next instruction in the same frame.
     */
    void resetScriptState(int scriptId) {
        scriptCursor = 0;
        scriptCounter = 0;
        scriptStarted[scriptId] = 0;
        repeatStep = true;
        mode = 0;
    }

    /**
     * Each frame, every loaded script runs from its saved position. An instruction that has to
     * wait leaves the position as it is with repeatStep false, so it is tested again next frame. A
     * finished instruction moves the position and resets state, letting the do-while run the next
     * one at once. Most opcodes read their arguments from pos+2; variable-size ones keep a length
     * at pos+1.
     */
    void runScript() {
        for (int i = 0; scriptBytes != null && i < scriptBytes.length; i++) {
            if (scriptBytes[i] == null || scriptPos[i] >= scriptBytes[i].length) {
                continue;
            }
            do {
                repeatStep = false;
                // Running past the end frees the script and sets its bit in the finished mask,
                // which loadScripts uses to skip it on later visits.
                if (scriptPos[i] >= scriptBytes[i].length) {
                    scriptBytes[i] = null;
                    stateFlags[stageId * 2 + 1] |= (1 << i); // 标记脚本已执行完毕
                    break;
                }
                switch (scriptBytes[i][scriptPos[i]]) {
                    case 1:
                        // 触发跳转
                        if (mode != 2 || triggerIndex != (scriptBytes[i][scriptPos[i] + 2] - 1)) {
                            break;
                        }
                        scriptPos[i] += 3;
                        repeatStep = true;
                        break;
                    case 2:
                        // 全局剧情开关判断
                        if ((stateFlags[scriptBytes[i][scriptPos[i] + 2] * 2 + 1] & (1 << scriptBytes[i][scriptPos[i] + 3])) != 0) {
                            scriptPos[i] += 4;
                            repeatStep = true;
                        }
                        break;
                    case 3:
                        // 判定物品数量
                        targetIdx = scriptBytes[i][scriptPos[i] + 2];
                        itemCount = (byte) gameCore.getItemCount(targetIdx);
                        // With too few items the script goes back to its start rather than waiting
                        // at this instruction.
                        if (itemCount >= scriptBytes[i][scriptPos[i] + 3]) {
                            scriptPos[i] += 4;
                            resetScriptState(i);
                        } else {
                            scriptPos[i] = 0;
                            repeatStep = false;
                        }
                        break;
                    case 4:
                        // 判定角色位置
                        targetIdx = scriptBytes[i][scriptPos[i] + 2];
                        // Target 0 is the player, any other value is object target-1. The
                        // instruction waits until that tile equals (pos+3, pos+4).
                        if (targetIdx == 0) {
                            tmpX = playerPx / 16;
                            tmpY = playerPy / 16;
                        } else {
                            tmpX = sceneObjects[targetIdx - 1][0];
                            tmpY = sceneObjects[targetIdx - 1][1];
                        }
                        if (tmpX != scriptBytes[i][scriptPos[i] + 3] || tmpY != scriptBytes[i][scriptPos[i] + 4]) {
                            break;
                        }
                        if (targetIdx == 0) {
                            releaseHeldKey();
                        }
                        scriptPos[i] += 5;
                        resetScriptState(i);
                        break;
                    case 5:
                        // 开始对话
                        mode = 1;
                        // The first frame opens the text. Later frames wait until onKey has closed
                        // the dialogue, which sets textLineIndex back to -1.
                        if (scriptStarted[i] == 0) {
                            targetIdx = scriptBytes[i][scriptPos[i] + 2];
                            showDialog(targetIdx, gameCore.readUtf16(scriptBytes[i], scriptPos[i] + 4, scriptBytes[i][scriptPos[i] + 3]));
                            scriptStarted[i] = 1;
                            break;
                        }
                        if (textLineIndex != -1) {
                            break;
                        }
                        // Skips the opcode, three argument bytes and the UTF-16 text at two bytes
                        // per character: 5 characters give 4 + 10 = 14.
                        scriptPos[i] += (scriptBytes[i][scriptPos[i] + 3] << 1) + 4;
                        resetScriptState(i);
                        break;
                    case 6:
                        // 为对象追加数据
                        targetIdx = (byte) (scriptBytes[i][scriptPos[i] + 2] - 1);
                        // Object rows keep a text length at index 6+2n (n from [5]) and the UTF-16
                        // text after it. The prefix before the length is kept and the script's
                        // length byte and text are appended, replacing the object's default text.
                        // Example: n = 1 keeps 8 bytes, and 3 characters make 8 + 1 + 6 = 15.
                        tmpValue = 5 + (sceneObjects[targetIdx][5] << 1) + 1;
                        byte[] newEvent = new byte[tmpValue + (scriptBytes[i][scriptPos[i] + 3] << 1) + 1];
                        for (int j = 0; j < tmpValue; newEvent[j] = sceneObjects[targetIdx][j++]) {
                        }
                        for (int j = tmpValue; j < newEvent.length; j++) {
                            newEvent[j] = scriptBytes[i][scriptPos[i] + 3 + j - tmpValue];
                        }
                        sceneObjects[targetIdx] = null;
                        sceneObjects[targetIdx] = newEvent;
                        scriptPos[i] += (scriptBytes[i][scriptPos[i] + 3] << 1) + 4;
                        resetScriptState(i);
                        break;
                    case 7:
                        // 设置对象显示状态
                        scriptCursor = scriptBytes[i][scriptPos[i] + 2];
                        scriptCounter = scriptBytes[i][scriptPos[i] + 3];
                        // Sets the object's presence flag [4]. render draws the object and
                        // checkCollide blocks on it only when the flag is 1, while tryMove
                        // interacts with it whenever it is non-zero.
                        sceneObjects[scriptCursor - 1][4] = scriptCounter;
                        scriptPos[i] += 4;
                        resetScriptState(i);
                        break;
                    case 8:
                        // 修改触发器标志
                        targetIdx = scriptBytes[i][scriptPos[i] + 2];
                        scriptCounter = scriptBytes[i][scriptPos[i] + 3];
                        // Trigger [6] is the enable flag checked by checkCollide and moveBy; the
                        // trigger index here is 0-based.
                        triggerList[targetIdx][6] = scriptCounter;
                        scriptPos[i] += 4;
                        resetScriptState(i);
                        break;

                    case 9:
                        // 加入队伍
                        targetIdx = scriptBytes[i][scriptPos[i] + 2];
                        // Activates or deactivates a party member and rebuilds the core's unit
                        // list; a 1 in [pos+4] also announces that the member joined.
                        if (scriptBytes[i][scriptPos[i] + 3] == 1) {
                            gameCore.party[targetIdx].active = true;
                        } else {
                            gameCore.party[targetIdx].active = false;
                        }
                        gameCore.collectPlayerUnits();
                        if (scriptBytes[i][scriptPos[i] + 4] == 1) {
                            gameCore.showMessage(new StringBuffer().append(gameCore.party[targetIdx].name).append("加入队伍").toString(), 0);
                        }
                        scriptPos[i] += 5;
                        resetScriptState(i);
                        break;
                    case 0xa:
                        // 角色移动
                        if (scriptStarted[i] != 0) {
                            break;
                        }
                        // Scripted walk. pos+1 holds the byte length of the (direction, repeat)
                        // pairs that start at pos+2; scriptCursor indexes the pair and
                        // scriptCounter counts its repeats. A key is sent only after the previous
                        // step has finished. dispatchKey only turns when the direction differs
                        // from facing, so a pair that changes direction spends its first repeat
                        // turning.
                        if (scriptCursor < scriptBytes[i][scriptPos[i] + 1]) {
                            mode = 10;
                            if (this.stepCount >= stepLimit) {
                                if (scriptCounter < scriptBytes[i][scriptPos[i] + 2 + scriptCursor + 1]) {
                                    scriptCounter++;
                                    pendingKey = scriptBytes[i][scriptPos[i] + 2 + scriptCursor];
                                    dispatchKey();
                                } else {
                                    scriptCursor += 2;
                                    scriptCounter = 0;
                                }
                            }
                            break;
                        }
                        // All pairs done: skip the opcode, the length byte and the pairs.
                        scriptPos[i] += scriptBytes[i][scriptPos[i] + 1] + 2;
                        resetScriptState(i);
                        break;
                    case 0xb:
                        // 设置对象移动路径
                        newEvent = new byte[scriptBytes[i][scriptPos[i] + 1] - 1 + 2];
                        targetIdx = (byte) (scriptBytes[i][scriptPos[i] + 2] - 1);
                        System.arraycopy(scriptBytes[i], scriptPos[i] + 3, newEvent, 2, newEvent.length - 2);
                        newEvent[0] = newEvent[2];
                        newEvent[1] = objectStates[targetIdx][1];
                        objectStates[targetIdx] = newEvent;
                        scriptPos[i] += scriptBytes[i][scriptPos[i] + 1] + 2;
                        resetScriptState(i);
                        break;
                    case 0xc:
                        // 初始化战斗区域
                        gameCore.enemyTypes = new byte[scriptBytes[i][scriptPos[i] + 1] >> 1][2];
                        for (scriptCounter = 0; scriptCounter < scriptBytes[i][scriptPos[i] + 1] >> 1; scriptCounter++) {
                            gameCore.enemyTypes[scriptCounter][0] = scriptBytes[i][scriptPos[i] + 2 + scriptCounter * 2];
                            gameCore.enemyTypes[scriptCounter][1] = scriptBytes[i][scriptPos[i] + 3 + scriptCounter * 2];
                        }
                        scriptPos[i] += 2 + scriptBytes[i][scriptPos[i] + 1];
                        gameCore.forbidFlee();
                        gameCore.enterBattle();
                        resetScriptState(i);
                        repeatStep = false;
                        break;
                    case 0xd:
                        // 领取奖励并按结果跳转
                        if (scriptStarted[i] == 0) {
                            scriptCursor = gameCore.addReward(scriptBytes[i][scriptPos[i] + 2], scriptBytes[i][scriptPos[i] + 3]);
                            scriptStarted[i] = 1;
                            mode = 11;
                        } else if (gameCore.messageTimer == 0) {
                            if (scriptCursor == 1) {
                                scriptPos[i] += scriptBytes[i][scriptPos[i] + 1] + 2;
                                resetScriptState(i);
                            } else {
                                mode = 0;
                                scriptPos[i] = 0;
                            }
                        }
                        break;
                    case 0xf:
                        // 询问
                        if (scriptStarted[i] == 0) {
                            // Reads n options, each a length byte followed by UTF-16 text;
                            // scriptCursor ends up holding the total bytes they use.
                            scriptCounter = scriptBytes[i][scriptPos[i] + 1];
                            gameCore.menuItems = new String[scriptCounter];
                            int k;
                            for (k = 0; k < scriptCounter; k++) {
                                gameCore.menuItems[k] = gameCore.readUtf16(scriptBytes[i], scriptPos[i] + 2 + scriptCursor + 1, scriptBytes[i][scriptPos[i] + 2 + scriptCursor]);
                                scriptCursor += (scriptBytes[i][scriptPos[i] + 2 + scriptCursor] << 1) + 1;
                            }
                            // confirmChoice 0 makes render draw the menu and routes keys to it in
                            // onKey; a select key there sets actionMode 12, which the branch below
                            // waits for.
                            gameCore.confirmChoice = 0;
                            gameCore.actionMode = 0;
                            scriptStarted[i] = 1;
                            mode = 11;
                        } else if (gameCore.actionMode == 12) {
                            gameCore.actionMode = 0;
                            scriptCursor += 2;
                            // After +2, pos+scriptCursor is the first of n jump bytes, one per
                            // option. The new position is the end of that table plus the chosen
                            // byte. Example: two one-character options take 3 bytes each, so the
                            // cursor goes from 6 to 8; the table sits at pos+8 and pos+9, and
                            // choosing option 1 with byte 5 gives pos+8+2+5 = pos+15.
                            scriptPos[i] += scriptCursor + scriptCounter + scriptBytes[i][scriptPos[i] + scriptCursor + gameCore.confirmChoice];
                            gameCore.confirmChoice = -1;
                            resetScriptState(i);
                        }
                        break;
                    case 0x10:
                        // 修改指定地图的脚本状态
                        scriptCursor = scriptBytes[i][scriptPos[i] + 2];
                        scriptCounter = scriptBytes[i][scriptPos[i] + 3];
                        // Taken together, this set and the masked store below leave bit
                        // scriptCounter of stage scriptCursor's finished mask cleared. If that
                        // stage has a position row, the script's saved position is set to the
                        // marker value.
                        stateFlags[scriptCursor * 2 + 1] |= 1 << scriptCounter;
                        byte mask = (byte) (((byte) (~(stateFlags[scriptCursor * 2 + 1]))) | (1 << scriptCounter));
                        stateFlags[scriptCursor * 2 + 1] = (byte) (~(mask & 0xffff));
                        if (stateTable[scriptCursor] != null) {
                            stateTable[scriptCursor][scriptCounter] = (short) 0x5EA0;
                        }
                        scriptPos[i] += 4;
                        resetScriptState(i);
                        break;
                    case 0x11: // 重开脚本
                        // Sends the script back to its start; repeatStep stays false, so it runs
                        // again from the next frame.
                        scriptPos[i] = 0;
                        mode = 0;
                        break;
                    case 0x12: {
                        // 进入子关
                        byte kind = scriptBytes[i][scriptPos[i] + 2];
                        byte sceneId = scriptBytes[i][scriptPos[i] + 3];
                        scriptPos[i] += 4;
                        resetScriptState(i);
                        // Kind 1 opens the buy list for the given id, and any other kind opens the
                        // sell list.
                        if (kind == 1) {
                            gameCore.openBuyList(sceneId);
                            break;
                        }
                        gameCore.openSellList(sceneId);
                        break;
                    }
                    case 0x13:
                        // 刷新角色
                        gameCore.healParty();
                        scriptPos[i] += 3;
                        resetScriptState(i);
                        break;
                    case 0x14: {
                        // 移动地图视窗
                        targetIdx = scriptBytes[i][scriptPos[i] + 2];
                        tmpX = 0;
                        tmpY = 0;
                        if (targetIdx == 0) {
                            tmpX = playerPx / 16;
                            tmpY = playerPy / 16;
                        } else {
                            tmpX = sceneObjects[targetIdx - 1][0];
                            tmpY = sceneObjects[targetIdx - 1][1];
                        }
                        mode = 10;
                        // Pans the camera 4 px per frame on each axis toward the offset that would
                        // centre the target, and finishes once both gaps are under 4. Example: a
                        // gap of -10 closes as -10, -6, -2, and then the instruction completes.
                        int panStep = 4;
                        int dx = centerOffset(tmpX, mapWidth, 13, 7, SCREEN_WIDTH, 16) - this.offsetX;
                        int dy = centerOffset(tmpY, mapHeight, 13, 7, SCREEN_HEIGHT, 16) - this.offsetY;
                        if (gameCore.abs(dy) < panStep && gameCore.abs(dx) < panStep) {
                            scriptPos[i] += 3;
                            resetScriptState(i);
                            break;
                        }
                        if (gameCore.abs(dx) >= panStep) {
                            this.offsetX += dx / gameCore.abs(dx) * panStep;
                        }
                        if (gameCore.abs(dy) >= panStep) {
                            this.offsetY += dy / gameCore.abs(dy) * panStep;
                        }
                        break;
                    }
                    case 0x15:
                        // 切换地图
                        tmpX = scriptPos[i];
                        scriptPos[i] += 6;
                        stateFlags[stageId * 2 + 1] |= (1 << i);
                        enterMap(scriptBytes[i][tmpX + 2], scriptBytes[i][tmpX + 3], scriptBytes[i][tmpX + 4], scriptBytes[i][tmpX + 5]);
                        break;
                    case 0x16:
                        // 扣除 30 游戏币
                        if (canAfford(30)) {
                            gameCore.gold -= 30;
                            gameCore.healParty();
                            scriptPos[i] += 3;
                            resetScriptState(i);
                        } else {
                            gameCore.showMessage("客官你的钱不够啊", 0);
                            scriptPos[i] = 0;
                            mode = 0;
                        }
                        break;
                    case 0x17:
                        gameCore.party[1].baseElement = scriptBytes[i][scriptPos[i] + 2];
                        scriptPos[i] += 3;
                        resetScriptState(i);
                        break;
                    case 0x18:
                        // 显示表情
                        if (scriptStarted[i] == 0) {
                            setFaceSprite(scriptBytes[i][scriptPos[i] + 2], scriptBytes[i][scriptPos[i] + 3]);
                            scriptStarted[i] = 1;
                            mode = 10;
                            break;
                        }
                        if (faceTimer != -1) {
                            break;
                        }
                        scriptPos[i] += 4;
                        resetScriptState(i);
                        break;
                    case 0x19:
                        // 屏幕过渡
                        if (scriptStarted[i] == 0) {
                            scriptStarted[i] = 1;
                            setPendingFade(scriptBytes[i][scriptPos[i] + 2]);
                        } else if (fadeFrames == -1) {
                            scriptPos[i] += 3;
                            resetScriptState(i);
                        }
                        break;
                    case 0x1a:
                        // A value of 1 makes render draw its top and bottom bars.
                        fadeMode = scriptBytes[i][scriptPos[i] + 2];
                        scriptPos[i] += 3;
                        resetScriptState(i);
                        break;
                    case 0x1b:
                        // 刷新对象坐标
                        targetIdx = scriptBytes[i][scriptPos[i] + 2];
                        tmpX = scriptBytes[i][scriptPos[i] + 3];
                        tmpY = scriptBytes[i][scriptPos[i] + 4];
                        // Placing the player also cancels any step in progress (stepCount 100) and
                        // recentres the camera, but only while scrolling is enabled. An object
                        // instead gets the new facing in its state row.
                        if (targetIdx == 0) {
                            playerPx = tmpX * 16;
                            playerPy = tmpY * 16;
                            facing = scriptBytes[i][scriptPos[i] + 5];
                            updateBaseFrame();
                            stepCount = 100;
                            if (scrollEnabled) {
                                offsetX = centerOffset(playerPx / 16, mapWidth, 13, 7, SCREEN_WIDTH, 16);
                                offsetY = centerOffset(playerPy / 16, mapHeight, 13, 7, SCREEN_HEIGHT, 16);
                            }
                        } else {
                            sceneObjects[targetIdx - 1][0] = (byte) tmpX;
                            sceneObjects[targetIdx - 1][1] = (byte) tmpY;
                            objectStates[targetIdx - 1][0] = scriptBytes[i][scriptPos[i] + 5];
                        }
                        scriptPos[i] += 6;
                        resetScriptState(i);
                        break;
                    case 0x1c:
                        // 显示标题字幕
                        if (scriptStarted[i] == 0) {
                            mode = 10;
                            scriptStarted[i] = 1;
                            showTip(gameCore.readUtf16(scriptBytes[i], scriptPos[i] + 3, scriptBytes[i][scriptPos[i] + 2]));
                        } else if (revealCount == -1) {
                            setPendingFade(3);
                            scriptPos[i] += (scriptBytes[i][scriptPos[i] + 2] << 1) + 3;
                            resetScriptState(i);
                        }
                        break;
                    case 0x1d:
                        // 是否开启镜头跟踪
                        if (1 == scriptBytes[i][scriptPos[i] + 2]) {
                            scrollEnabled = true;
                        } else {
                            scrollEnabled = false;
                        }
                        scriptPos[i] += 3;
                        resetScriptState(i);
                        break;
                    case 0x1e:
                        // 判等跳转
                        if (varTable[scriptBytes[i][scriptPos[i] + 2]] == scriptBytes[i][scriptPos[i] + 3]) {
                            scriptPos[i] += 4;
                            resetScriptState(i);
                        }
                        break;
                    case 0x1f:
                        // 储存判等变量
                        varTable[scriptBytes[i][scriptPos[i] + 2]] = scriptBytes[i][scriptPos[i] + 3];
                        scriptPos[i] += 4;
                        resetScriptState(i);
                        break;
                    case 0x20:
                        // 显示章节字幕
                        showNotice(gameCore.readUtf16(scriptBytes[i], scriptPos[i] + 3, scriptBytes[i][scriptPos[i] + 2]));
                        scriptPos[i] += (scriptBytes[i][scriptPos[i] + 2] << 1) + 3;
                        resetScriptState(i);
                        break;
                    case 0x21:
                        // 等待
                        mode = 10; // 锁定玩家输入
                        // The first frame loads N. Each later frame decrements it, and the
                        // instruction completes when the count passes from 0 to -1, so N = 3 ends
                        // on the fourth frame after the start.
                        if (scriptStarted[i] == 0) {
                            waitCount = scriptBytes[i][scriptPos[i] + 2];
                            scriptStarted[i] = 1;
                            break;
                        }
                        if (--waitCount != -1) {
                            break;
                        }
                        scriptPos[i] += 3;
                        resetScriptState(i);
                        break;
                    case 0x22:
                        // 显示关卡提示
                        if (scriptStarted[i] == 0) {
                            mode = 10; // 锁定玩家输入
                            scriptStarted[i] = 1;
                            showHint(gameCore.readUtf16(scriptBytes[i], scriptPos[i] + 3, scriptBytes[i][scriptPos[i] + 2]));
                        } else if (bannerChars == -1) {
                            setPendingFade(0);
                            scriptPos[i] += (scriptBytes[i][scriptPos[i] + 2] << 1) + 3;
                            resetScriptState(i);
                        }
                        break;

                    case 0x23:
                        // 显示气泡
                        setBubble(scriptBytes[i][scriptPos[i] + 2], scriptBytes[i][scriptPos[i] + 3], scriptBytes[i][scriptPos[i] + 4] << 4, scriptBytes[i][scriptPos[i] + 5] << 4, scriptBytes[i][scriptPos[i] + 6]);
                        scriptPos[i] += 7;
                        resetScriptState(i);
                        break;
                    case 0x24:
                        // 浮动图像动画
                        if (scriptStarted[i] == 0) {
                            mode = 10;
                            scriptStarted[i] = 1;
                            setFloatImage(scriptBytes[i][scriptPos[i] + 2], scriptBytes[i][scriptPos[i] + 3] << 4, scriptBytes[i][scriptPos[i] + 4] << 4, scriptBytes[i][scriptPos[i] + 5]);
                        } else if (effectStep == -1) {
                            scriptPos[i] += 6;
                            resetScriptState(i);
                        }
                        break;
                    case 0x25:
                        // 显示精灵
                        if (scriptStarted[i] == 0) {
                            scriptStarted[i] = 1;
                            mode = 10;
                            gameCore.queueSprite(scriptBytes[i][scriptPos[i] + 2] << 4, scriptBytes[i][scriptPos[i] + 3] << 4, scriptBytes[i][scriptPos[i] + 4]);
                        } else if (gameCore.effectFrame == -1) {
                            scriptPos[i] += 5;
                            resetScriptState(i);
                        }
                        break;
                    case 0x26:
                        // 修改朝向
                        targetIdx = scriptBytes[i][scriptPos[i] + 2];
                        tmpValue = scriptBytes[i][scriptPos[i] + 3];
                        // Target 0 turns the player, stopping any step; any other target sets
                        // facing [0] in that object's state row.
                        if (targetIdx == 0) {
                            facing = (byte) tmpValue;
                            updateBaseFrame();
                            stepCount = 100;
                        } else {
                            objectStates[targetIdx - 1][0] = (byte) tmpValue;
                        }
                        scriptPos[i] += 4;
                        resetScriptState(i);
                        break;
                    case 0x27:
                        // 跳到子关卡
                        gameCore.startEnding(scriptBytes[i][scriptPos[i] + 2]);
                        break;
                    case 0x28:
                        // 设置特殊编号
                        gameCore.hasSpecial = scriptBytes[i][scriptPos[i] + 2];
                        scriptPos[i] += 3;
                        resetScriptState(i);
                        break;
                    case 0x29:
                        //新增记录值
                        BattleScreen.gameData.switchToMapTrack(scriptBytes[i][scriptPos[i] + 2]);
                        scriptPos[i] += 3;
                        resetScriptState(i);
                        break;
                    case 0x2a:
                        // 询问是否保存
                        mode = 13;
                        saveChoice = 1;
                        scriptPos[i] += 3;
                        stateFlags[stageId * 2 + 1] |= (1 << i);
                        resetScriptState(i);
                        break;

                    case 0x2b:
                        // 打开页面
                        gameCore.openPage(3);
                        scriptPos[i] += 3;
                        resetScriptState(i);
                        break;
                    // An unknown opcode leaves the position unchanged, so that script stays on it.
                    default:
                        break;
                }
            } while (repeatStep);
        }
    }

    /**
     * Per-frame order: scripts run first, so they can react to an interaction or step from the
     * last key. Then come a pending map change (mode 6), the object's default dialogue (mode 2),
     * an encounter or map exit once the current step has finished, the gauge drain, and finally
     * one frame of movement.
     */
    void update() {
        runScript();
        if (this.mode == 6) {
            reloadMap();
        }
        if (this.mode == 2) {
            // Object text lies after the 2n bytes: the length at 6+2n and UTF-16 from 7+2n.
            // showDialog switches mode to 1, so this runs only once.
            showDialog(this.triggerIndex + 1, gameCore.readUtf16(sceneObjects[this.triggerIndex], 7 + this.sceneObjects[this.triggerIndex][5] * 2, this.sceneObjects[this.triggerIndex][6 + this.sceneObjects[this.triggerIndex][5] * 2]));
        }
        if (this.mode == 8 && this.stepCount >= stepLimit) {
            // menuCursor 0 starts a random battle with fleeing allowed; in every case the gauge
            // empties and a new threshold is drawn.
            if (this.gameCore.menuCursor == 0) {
                gameCore.allowFlee();
                gameCore.rollEncounterEnemies(stageId);
                gameCore.enterBattle();
            }
            gauge = 0;
            gaugeMax = (byte) (12 + BattleScreen.randomInt(6) - BattleScreen.randomInt(2));
            mode = 0;
        }

        // checkCollide sets mode 5 on a trigger. Waiting for the step to finish lets the player
        // walk onto the trigger before mode 6 starts the wipe, and the next update performs
        // reloadMap.
        if (this.mode == 5 && this.stepCount >= stepLimit) {
            this.mode = 6;
            gameCore.animTick = 0;
        }

        // On stage 0 the gauge drains by one every 8 ticks, never going below 0.
        if (stageId == 0 && gameCore.animTick % 8 == 0) {
            gauge--;
            if (gauge < 0) {
                gauge = 0;
            }
        }
        stepMove();
    }

    /**
     * Screen y is playerPy + offsetY. Below 104 the 42 px box goes to the bottom (y 166),
     * otherwise to the top, so it does not cover the player. Lines hold 16 characters, which
     * drawTextBox shows as two rows of 8.
     */
    public void showDialog(int idx, String text) {
        // 根据角色相对位置决定消息框显示在屏幕顶部或底部。
        if (playerPy + offsetY < 104) {
            msgY = 166;
        } else {
            msgY = 0;
        }
        faceIndex = (byte) idx;
        splitText(text, 16);
        textLineIndex = 0;
        mode = 1;
    }

    // 领取奖励
    void interactNpc() {
        // Grants the reward in [3]/[4]. Setting [2] to -1 stops render drawing the NPC, stops
        // tryMove offering it again and lets checkCollide walk over it.
        gameCore.addReward(npcList[triggerIndex][3], npcList[triggerIndex][4]);
        npcList[triggerIndex][2] = -1;
    }

    /**
     * Draws one frame in layers: map, NPC boxes, objects, player, stage extras, face, floating
     * image, bubbles, menus, save prompt, text box, fades and captions. Two states replace the
     * whole frame instead: the map-change wipe in mode 6 and the vertical banner.
     */
    void render(Graphics g) {
        graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        if (mode == 6) {
            graphics.setColor(0);
            // Black bars grow 26 px per animTick from both sides until the next update runs
            // reloadMap.
            graphics.fillRect(0, 0, 26 * gameCore.animTick, SCREEN_HEIGHT);
            graphics.fillRect(SCREEN_WIDTH - 26 * gameCore.animTick, 0, 104, SCREEN_HEIGHT);
            return;
        }
        if (bannerChars > -1) {
            if (bannerImage != null) {
                graphics.drawImage(bannerImage, 104, 104, Graphics.VCENTER | Graphics.HCENTER);
            }
            int counter = 0;
            // Banner text is vertical. Each line is a column with 18 px per character, starting at
            // x 156 and moving 17 px left per line, and only the first bannerChars characters
            // across all lines are drawn.
            int columnX = 156;
            graphics.setColor(0x392820);
            for (int i = 0; i < textLines.length; i++) {
                for (int j = 0; j < textLines[i].length() && counter < bannerChars; counter++, j++) {
                    graphics.drawChar(textLines[i].charAt(j), columnX, 12 + j * 18, Graphics.HCENTER | Graphics.TOP);
                }
                columnX -= 17;
            }
            // Reveals one more character every second tick.
            if (gameCore.animTick % 2 == 0) {
                bannerChars++;
            }
            return;
        }
        gameCore.fillScreen(0);
        drawBackground(BattleScreen.backGraphics);
        for (int i = 0; npcList != null && i < npcList.length; i++) {
            if (npcList[i][2] == 1) {
                drawWorldImage(tileImages[25], npcList[i][0] << 4, npcList[i][1] << 4);
            }
        }
        int stepX = 0;
        int stepY = 0;
        int walkFrame = 0;
        // Only objects whose presence flag [4] is 1 are drawn. Facing 0 draws the object still;
        // otherwise its path row advances one 4 px sub-step per frame. After four sub-steps the
        // stored tile moves by dirOffsets >> 2 = ±1 and advanceMove counts down the current pair.
        for (int i = 0; sceneObjects != null && i < sceneObjects.length; i++) {
            if (sceneObjects[i][4] != 1) {
                continue;
            }
            if (objectStates[i][0] == 0) {
                drawObjectImage(tileImages[sceneObjects[i][2]], sceneObjects[i][0] << 4, sceneObjects[i][1] << 4, objectStates[i][0]);
                continue;
            }
            byte[] state = objectStates[i];
            if (state.length >= 4) {
                // A new direction in the path is adopted first, and advanceMove runs without the
                // tile moving.
                if (state[0] != state[2]) {
                    state[0] = state[2];
                    state = advanceMove(i, state);
                } else {
                    state[1] += 1;
                    if (state[1] > 3) {
                        sceneObjects[i][0] += dirOffsets[state[0]][0] >> 2;
                        sceneObjects[i][1] += dirOffsets[state[0]][1] >> 2;
                        state = advanceMove(i, state);
                    }
                }
            }
            // Pixel offset within the step: sub-step 2 facing right draws 4 * 2 = 8 px right of
            // the stored tile.
            stepX = (byte) (dirOffsets[state[0]][0] * state[1]);
            stepY = (byte) (dirOffsets[state[0]][1] * state[1]);
            walkFrame = walkFrameTable[state[0]][state[1]];
            drawObjectImage(tileImages[sceneObjects[i][2] + walkFrame], (sceneObjects[i][0] << 4) + stepX, (sceneObjects[i][1] << 4) + stepY, state[0]);
        }
        drawSpriteAt(partImages[animFrame], playerPx, playerPy, facing);
        if (stageId == 8) {
            graphics.drawImage(this.gameCore.digitImages[18], 144 + offsetX, 160 + offsetY + 8, Graphics.TOP | Graphics.LEFT);
        }
        if (stageId == 0) {
            graphics.setColor(0xee0000);
            // The gauge bar grows upward from y 31 and is 20 px tall when full: gauge 5 of 10
            // gives height 10 starting at y 21.
            graphics.fillRoundRect(11, 31 - gauge * 20 / gaugeMax, 3, gauge * 20 / gaugeMax, 5, 5);
            graphics.setColor(0xffffff);
            graphics.drawRoundRect(10, 10, 4, 20, 5, 5);
            graphics.drawString("气息", 14, 32 + 3, Graphics.TOP | Graphics.HCENTER);
        }
        if (faceTimer > -1) {
            if (faceTarget == -1) {
                // The face bobs between 2 and 1 px above the target, changing every two ticks;
                // faceTarget -1 means the player.
                graphics.drawImage(faceImages[faceImageIndex], playerPx + offsetX + 8, (gameCore.animTick % 4 < 2 ? (offsetY + playerPy - 2) : (offsetY + playerPy - 1)), Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                graphics.drawImage(faceImages[faceImageIndex], (sceneObjects[faceTarget][0] << 4) + offsetX + 8, (gameCore.animTick % 4 < 2 ? (offsetY + (sceneObjects[faceTarget][1] << 4) - 2) : (offsetY + (sceneObjects[faceTarget][1] << 4) - 1)), Graphics.BOTTOM | Graphics.HCENTER);
            }
            --faceTimer;
        }
        if (effectStep > -1) {
            drawFloatImage();
        }
        drawBubbles();
        if (gameCore.effectFrame > -1) {
            gameCore.animate();
        }
        if (this.gameCore.confirmChoice != -1) {
            // The menu is centred vertically at 20 px per item.
            this.gameCore.drawMenu(72, (SCREEN_HEIGHT - this.gameCore.menuItems.length * 20 >> 1), 3);
            if (stageId == 2 || stageId == 21) {
                this.gameCore.drawGold(85, 175, 16777215);
            }
        }

        if (saveChoice != -1) {
            int x = 6;
            int y = 140;
            int keyY = y + 30;
            gameCore.drawPanel(x, y, 184, 55, 0);
            graphics.drawString("是否保存当前进度？", x + 8, y + 8, Graphics.TOP | Graphics.LEFT);
            gameCore.drawCenteredLabel("是", x + 110, keyY, 1, saveChoice == 1);
            gameCore.drawCenteredLabel("否", x + 140, keyY, 1, saveChoice == 0);
        }
        gameCore.tickStageBanner();
        if (textLineIndex >= 0) {
            drawTextBox();
            if (textLineIndex < 0) {
                mode = 0;
            }
        }
        // Every fade draws nine frames (fadeFrames 8 down to 0). Bar fades move 13 or 26 px per
        // frame. The ARGB cases use black with alpha 0x1F per step: type 6 goes from alpha 0 up to
        // 0xF8, and type 7 goes from 0xF8 down to 0.
        if (fadeFrames > -1) {
            switch (fadeType) {
                default:
                    break;
                case 0: {
                    graphics.setColor(0);
                    graphics.fillRect(0, -SCREEN_HEIGHT + 13 * fadeFrames, SCREEN_WIDTH, SCREEN_HEIGHT);
                    graphics.fillRect(0, SCREEN_HEIGHT - 13 * fadeFrames, SCREEN_WIDTH, SCREEN_HEIGHT);
                    break;
                }
                case 1: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 104 + 13 * fadeFrames, SCREEN_WIDTH, SCREEN_HEIGHT);
                    graphics.fillRect(0, -104 - 13 * fadeFrames, SCREEN_WIDTH, SCREEN_HEIGHT);
                    break;
                }
                case 2: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 26 * (8 - fadeFrames), SCREEN_HEIGHT);
                    break;
                }
                case 3: {
                    graphics.setColor(0);
                    graphics.fillRect(26 * (8 - fadeFrames), 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    break;
                }
                case 4: {
                    graphics.setColor(0);
                    graphics.fillRect(-SCREEN_WIDTH + 13 * fadeFrames, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    graphics.fillRect(SCREEN_WIDTH - 13 * fadeFrames, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    break;
                }
                case 5: {
                    graphics.setColor(0);
                    graphics.fillRect(104 + 13 * fadeFrames, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    graphics.fillRect(-104 - 13 * fadeFrames, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    break;
                }
                case 6: {
                    directGraphics.setARGBColor(0x1F000000 * (8 - fadeFrames));
                    graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    break;
                }
                case 7: {
                    directGraphics.setARGBColor(0x1F000000 * fadeFrames);
                    graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    break;
                }
            }
            --fadeFrames;
            if (fadeFrames == -1) {
                // Finishing a fade always hands control back with mode 0, including fades started
                // by reloadMap and enterMap.
                mode = 0;
            }
        }
        if (fadeMode == 1) {
            int add = 0;
            graphics.setColor(0);
            graphics.fillRect(0, 0, SCREEN_WIDTH, add);
            graphics.fillRect(0, SCREEN_HEIGHT - add, SCREEN_WIDTH, add);
        }
        // Centre caption: blanks the screen and shows one more character per frame. After a line's
        // length plus 4 frames it moves to the next line, and past the last line it goes to -1,
        // which opcode 0x1c waits for.
        if (revealCount > -1) {
            ++this.revealCount;
            gameCore.fillScreen(0);
            graphics.setColor(16777215);
            currentText = textLines[this.textPage];
            graphics.drawString(currentText.substring(0, Math.min(this.revealCount, currentText.length())), 104 - (this.gameCore.font.stringWidth(currentText) >> 1), 104, Graphics.BASELINE | Graphics.LEFT);
            if (this.revealCount > currentText.length() + 4) {
                this.revealCount = 0;
                ++this.textPage;
                if (this.textPage >= this.textLines.length) {
                    this.revealCount = -1;
                    gameCore.setFrameDelay(100);
                }
            }
            gameCore.setFrameDelay(100);
        }
        // Bottom caption: reveals characters the same way at x 40, above the bottom edge, without
        // blanking the screen.
        if (this.noticeChars > -1) {
            graphics.setColor(16777215);
            this.currentText = this.textLines[this.textPage];
            graphics.drawString(this.currentText.substring(0, Math.min(this.noticeChars, this.currentText.length())), 40, SCREEN_HEIGHT - 10, Graphics.BOTTOM | Graphics.LEFT);
            this.noticeChars++;
            gameCore.setFrameDelay(200);
            if (this.noticeChars > this.currentText.length() + 4) {
                this.noticeChars = 0;
                ++this.textPage;
                if (this.textPage >= this.textLines.length) {
                    this.noticeChars = -1;
                }
            }
        }
    }

    /**
     * The back buffer holds a 14x14-tile (224 px) window that starts at tile (cameraTileX,
     * cameraTileY). The first draw fills it completely. Later draws scroll it with copyArea only
     * when the camera crosses a tile boundary, then repaint the columns or rows that were exposed.
     * The sub-tile remainder is applied when the buffer is drawn to the screen.
     */
    void drawBackground(Graphics gr) {
        byte lastCurMapX = this.cameraTileX;
        byte lastCurMapY = this.cameraTileY;
        int lastTileX = this.drawTileX;
        int lastTileY = this.drawTileY;
        if (this.firstDraw == 0) {
            gr.setColor(0);
            gr.fillRect(0, 0, viewWidthPx, viewHeightPx);//绘制黑色背景
            this.firstDraw = 1;
            // Example: offsetX -40 gives cameraTileX 2 and drawOffX -40 + 32 = -8, so the buffer
            // is drawn 8 px left.
            if (this.offsetX >= 0) {
                this.cameraTileX = 0;
                this.drawOffX = this.offsetX;
            } else {
                this.cameraTileX = (byte) (-this.offsetX / 16);
                this.drawOffX = this.offsetX + this.cameraTileX * 16;
            }
            if (this.offsetY >= 0) {
                this.cameraTileY = 0;
                this.drawOffY = this.offsetY;
            } else {
                this.cameraTileY = (byte) (-this.offsetY / 16);
                this.drawOffY = this.offsetY + this.cameraTileY * 16;
            }
            this.drawTiles(this.cameraTileX, this.cameraTileY, this.mapWidth, this.mapHeight, 0, 0, viewWidthPx, viewHeightPx);
        } else {
            if (this.offsetX >= 0) {
                this.cameraTileX = 0;
                this.drawOffX = this.offsetX;
            } else {
                this.cameraTileX = (byte) (-this.offsetX / 16);
                this.drawOffX = this.offsetX + this.cameraTileX * 16;
            }
            if (this.offsetY >= 0) {
                this.cameraTileY = 0;
                this.drawOffY = this.offsetY;
            } else {
                this.cameraTileY = (byte) (-this.offsetY / 16);
                this.drawOffY = this.offsetY + this.cameraTileY * 16;
            }
            if (this.cameraTileX != lastCurMapX || this.cameraTileY != lastCurMapY) {
                // 平移已绘制的缓冲区，只重绘新露出的行列
                gr.setColor(0);
                // Shifts the buffer opposite to the camera's tile change: moving one tile right
                // shifts the content 16 px left.
                gr.copyArea(0, 0, viewWidthPx, viewHeightPx, -(this.cameraTileX - lastCurMapX) * 16, -(this.cameraTileY - lastCurMapY) * 16, Graphics.TOP | Graphics.LEFT);
                if (this.cameraTileX < lastCurMapX) {
                    this.drawTiles(this.cameraTileX, this.cameraTileY, lastCurMapX, this.mapHeight, 0, 0, viewWidthPx, viewHeightPx);
                } else if (this.cameraTileX > lastCurMapX) {
                    int endTileX = (this.cameraTileX + 14) > this.mapWidth ? this.mapWidth : (this.cameraTileX + 14);
                    // Moving right exposes columns from lastCurMapX+14 at the buffer's right edge;
                    // for one tile that is column cameraTileX+13 at buffer x 208.
                    this.drawTiles(lastCurMapX + 14, this.cameraTileY, endTileX, this.mapHeight, viewWidthPx - (this.cameraTileX - lastCurMapX) * 16, 0, viewWidthPx, viewHeightPx);
                }
                this.drawTileY = lastTileY;
                if (this.cameraTileY < lastCurMapY) {
                    this.drawTiles(this.cameraTileX, this.cameraTileY, this.mapWidth, lastCurMapY, 0, 0, viewWidthPx, viewHeightPx);
                } else if (this.cameraTileY > lastCurMapY) {
                    int endTileY = (this.cameraTileY + 14) > this.mapHeight ? this.mapHeight : (this.cameraTileY + 14);
                    this.drawTiles(this.cameraTileX, lastCurMapY + 14, this.mapWidth, endTileY, 0, viewHeightPx - (this.cameraTileY - lastCurMapY) * 16, viewWidthPx, viewHeightPx);
                }
            }
        }
        int drawX;
        if (this.drawOffX >= 0) {
            drawX = this.drawOffX;
        } else {
            // drawOffX already lies within -15..0 here, so % 16 leaves it unchanged.
            drawX = this.drawOffX % 16;
        }
        int drawY;
        if (this.drawOffY >= 0) {
            drawY = this.drawOffY;
        } else {
            drawY = this.drawOffY % 16;
        }
        gameCore.graphics.drawImage(BattleScreen.backBuffer, drawX, drawY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Paints map tiles [curMapX, endMapX) x [curMapY, endMapY) into the back buffer from (bufferX,
     * bufferY), stopping at the buffer's end or the map's end. Each cell is cleared to black, then
     * the background and foreground images are drawn bottom-centred in it; -1 marks an empty cell.
     */
    void drawTiles(int curMapX, int curMapY, int endMapX, int endMapY, int bufferX, int bufferY, int bufferEndX, int bufferEndY) {
        Graphics bufferGraphics = BattleScreen.backGraphics;
        int startX = bufferX;
        int startY = bufferY;
        this.drawTileY = curMapY;
        bufferGraphics.setColor(0);
        while (startY < bufferEndY && this.drawTileY < endMapY) {
            startX = bufferX;
            this.drawTileX = curMapX;
            while (startX < bufferEndX && this.drawTileX < endMapX) {
                bufferGraphics.fillRect(bufferX + (this.drawTileX - curMapX) * 16, bufferY + (this.drawTileY - curMapY) * 16, 16, 16);
                if (bgLayer.cells[this.drawTileX][this.drawTileY] != -1) {
                    bufferGraphics.drawImage(bgLayer.tileImages[this.bgLayer.cells[this.drawTileX][this.drawTileY]], bufferX + (this.drawTileX - curMapX) * 16 + 8, bufferY + (this.drawTileY - curMapY) * 16 + 15, Graphics.HCENTER | Graphics.BOTTOM);
                }
                if (this.fgLayer.cells[this.drawTileX][this.drawTileY] != -1) {
                    bufferGraphics.drawImage(this.fgLayer.tileImages[this.fgLayer.cells[this.drawTileX][this.drawTileY]], bufferX + (this.drawTileX - curMapX) * 16 + 8, bufferY + (this.drawTileY - curMapY) * 16 + 15, Graphics.HCENTER | Graphics.BOTTOM);
                }
                startX += 16;
                this.drawTileX++;
            }
            startY += 16;
            this.drawTileY++;
        }
    }

    // 绘制对话框
    private void drawTextBox() {
        tmpX = 8; // 头像坐标
        tmpY = msgY + 6;
        textX = 30; // 文本绘制坐标 X
        textY = msgY + 3; // 文本绘制 Y
        gameCore.drawPanel(0, msgY, SCREEN_WIDTH, 42, 0);
        if (faceIndex != -1) {
            graphics.setClip(0, tmpY, SCREEN_WIDTH, 12); // 设置剪切
            if (faceIndex == 0) {
                // 绘制头像
                graphics.drawImage(this.partImages[0], tmpX, tmpY, Graphics.TOP | Graphics.LEFT);
            } else if (sceneObjects[faceIndex - 1][4] != 0) {
                // 绘制头像
                graphics.drawImage(tileImages[sceneObjects[faceIndex - 1][2]], tmpX, tmpY, Graphics.TOP | Graphics.LEFT);
            }
            gameCore.resetClip();
        }
        graphics.setColor(0x392820);
        if (textCharIndex <= 8) {
            // 第一行文字绘制
            graphics.drawString(textLines[textLineIndex].substring(0, textCharIndex), textX, textY + 0, Graphics.TOP | Graphics.LEFT);
        } else {
            // 第一行文字绘制
            graphics.drawString(textLines[textLineIndex].substring(0, 8), textX, textY + 0, Graphics.TOP | Graphics.LEFT);
            // 第二行文字绘制
            graphics.drawString(textLines[textLineIndex].substring(8, textCharIndex), textX, textY + 18, Graphics.TOP | Graphics.LEFT);
        }
        if (!isTextDone()) {
            textCharIndex++;
        }
    }

    // 判断文本是否完全渐显
    private boolean isTextDone() {
        // Done once every character of the current line is shown; onKey then advances the line
        // instead of completing it.
        return textCharIndex >= textLines[textLineIndex].length();
    }

    // 立即显示完整文本
    private void finishText() {
        // Jumps the reveal to the end of the line, so the next select key advances.
        textCharIndex = (byte) textLines[textLineIndex].length();
    }

    // 关闭文本框
    private void closeText() {
        // Also clears textLines, so the next dialogue or caption has to rebuild it through
        // splitText.
        mode = 0;
        textCharIndex = 0;
        textLineIndex = -1;
        textLines = null;
    }

    // 显示关卡提示文本
    // tips 文本内容
    void showHint(String tips) {
        // The banner image loads once and onKey drops it on dismissal. Lines hold 10 characters,
        // and bannerChars 1 starts the vertical reveal in render.
        if (bannerImage == null) {
            bannerImage = gameCore.loadImageByName("/pic/interface1/13.png");
        }
        splitText(tips, 10);
        textPage = 0;
        bannerChars = 1;
    }

    // 显示章节标题
    public void showNotice(String text) {
        // textLineIndex -1 hides any dialogue box, since the dialogue and the captions share
        // textLines.
        textLineIndex = -1;
        splitText(text, 8);
        textPage = 0;
        noticeChars = 1; // 渐显位
    }

    // 在屏幕中央逐字显示字幕
    void showTip(String text) {
        // Uses the same textLines and textPage as the other captions and the dialogue.
        textPage = 0;
        revealCount = 1;
        splitText(text, 8);
    }

    // 设置渐显遮罩并锁定输入
    void setPendingFade(int type) {
        // Eight frames remain plus the current one; mode 10 blocks keys and script-free movement
        // until render returns mode to 0.
        fadeFrames = 8;
        fadeType = (byte) type;
        mode = 10;
    }

    // 在对象头顶显示表情（对象编号，表情索引）
    void setFaceSprite(int id, int face) {
        // Object ids are 1-based, so id 0 gives faceTarget -1, which render treats as the player.
        faceTarget = (byte) (id - 1);
        faceImageIndex = (byte) face;
        faceTimer = 10;
    }

    // 逐步更新对象移动状态
    // index 对象索引
    // state 状态表项
    private byte[] advanceMove(int index, byte[] state) {
        // state[3] is the repeat count of the current (direction, count) pair at [2..3]. When it
        // reaches 0 the pair is removed: a row of length L becomes L-2, with the later pairs moved
        // to index 2 and [0] kept. A row cut down to 2 bytes ends the path, leaving the object
        // facing its last direction. The sub-step [1] restarts at 0 whenever a count is used.
        if (state[3] > 0) {
            state[3]--;
            if (state[3] == 0) {
                byte[] trimmed = new byte[state.length - 2];
                trimmed[0] = state[0];
                if (state.length >= 6) {
                    System.arraycopy(state, 4, trimmed, 2, trimmed.length - 2);
                }
                this.objectStates[index] = trimmed;
                state = trimmed;
            }
            state[1] = 0;
        }
        return state;
    }

    private void drawWorldImage(Image img, int mx, int my) {
        int x = mx + offsetX;
        int y = my + offsetY;
        // Skips images whose tile lies entirely off screen, allowing a 16 px margin on the left
        // and top.
        if (x < -16 || x >= SCREEN_WIDTH || y < -16 || y >= SCREEN_HEIGHT) {
            return;
        }
        graphics.drawImage(img, x + 8, y + 16, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * Draws 2 px above the tile with a shadow. Facing 4 (right) is drawn by flipping horizontally,
     * which is why walkFrameTable gives left and right the same frames.
     */
    private void drawObjectImage(Image img, int mx, int my, int face) {
        int x = mx + offsetX;
        int y = my + offsetY;
        y = (y - 2);
        if (x < -16 || x >= SCREEN_WIDTH || y < -16 || y >= SCREEN_HEIGHT) {
            return;
        }
        drawShadow(x, y);
        if (face != 4) {
            graphics.drawImage(img, x + 8, y + 16, Graphics.HCENTER | Graphics.BOTTOM);
        } else {
            directGraphics.drawImage(img, x + 8, y + 16, Graphics.HCENTER | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
        }
    }

    // 绘制主角
    private void drawSpriteAt(Image img, int mx, int my, int face) {
        // Unlike objects, the player is drawn without an off-screen check, and the shadow sits 1
        // px further right.
        int x = mx + offsetX;
        int y = my + offsetY;
        y = (y - 2);
        drawShadow(x + 1, y);
        if (face != 4) {
            graphics.drawImage(img, x + 8, y + 16, Graphics.HCENTER | Graphics.BOTTOM);
        } else {
            directGraphics.drawImage(img, x + 8, y + 16, Graphics.HCENTER | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
        }
    }

    /**
     * Three rows 7, 9 and 7 px wide just under the sprite's bottom edge.
     */
    private void drawShadow(int x, int y) {
        y += 15;
        graphics.setColor(0x1111);
        graphics.drawLine(x + 4, y, x + 10, y);
        graphics.drawLine(x + 3, y + 1, x + 11, y + 1);
        graphics.drawLine(x + 4, y + 2, x + 10, y + 2);
    }

    /**
     * Routing by priority. A select key (-6 or 5) first dismisses a banner, and mode 10 then
     * blocks everything else. Otherwise the first active of question menu, dialogue, save prompt
     * or free movement takes the key. Free movement needs the last step finished and mode 0; keys
     * are negated, so -1..-4 become directions 1..4 and KEY_NUM5 becomes -53.
     */
    void onKey(int key) {
        if (bannerChars > -1 && (key == -6 || key == Canvas.KEY_NUM5)) {
            bannerChars = -1;
            bannerImage = null;
        }
        if (mode == 10) {
            return;
        }
        if (gameCore.confirmChoice != -1) {
            if (key != -6 && key != Canvas.KEY_NUM5) {
                gameCore.moveMenuCursor(key);
            } else {
                gameCore.actionMode = 12;
            }
            releaseHeldKey();
        } else if (mode == 1 && (key == -6 || key == Canvas.KEY_NUM5)) {
            if (isTextDone()) {
                if (textLineIndex < textLines.length - 1) {
                    textCharIndex = 0;
                    ++textLineIndex;
                } else {
                    closeText();
                }
            } else {
                finishText();
            }
            releaseHeldKey();
        } else if (this.saveChoice != -1) {
            // No is chosen by a select key while 0 is marked, or by -7 at any time.
            if (this.saveChoice == 0 && (key == -6 || key == Canvas.KEY_NUM5) || key == -7) {
                this.saveChoice = -1;
                mode = 0;
            } else if (this.saveChoice == 1 && (key == -6 || key == Canvas.KEY_NUM5)) {
                this.saveChoice = -1;
                mode = 0;
                this.gameCore.resetStageState();
            } else if (key == -3 || key == -4) {
                // Keys -3 and -4 toggle between 1 and 0.
                this.saveChoice ^= 1;
            }
            releaseHeldKey();
        } else if (this.stepCount >= stepLimit && mode == 0) {
            if (this.mode == 0) {
                // The soft keys also fall through to dispatchKey, where 6 and 7 match no case.
                if (key == -6) {
                    gameCore.showGameMenu();
                } else if (key == -7) {
                    gameCore.showEquipMenu();
                    gameCore.cursorSide.row = 0;
                    gameCore.cursorSide.col = 1;
                }
            }
            this.pendingKey = (byte) (-key);
            dispatchKey();
        }
    }

    /**
     * -53 (negated KEY_NUM5) examines the tile one step ahead (4 * 4 = 16 px). A direction
     * different from facing only turns the player; the same direction tries a step.
     */
    void dispatchKey() {
        switch (pendingKey) {
            case -53: // 五键：与面前对象交互
                tryMove(dirOffsets[facing][0] * 4, dirOffsets[facing][1] * 4);
                break;
            case 1: // 向上
            case 2: // 向下
            case 3: // 向左
            case 4: // 向右
                if (facing != pendingKey) {
                    setDirection(pendingKey);
                    break;
                }
                moveBy(dirOffsets[pendingKey][0], dirOffsets[pendingKey][1]);
                break;
            default:
                break;
        }
    }

    // 朝向2：基帧0；朝向1：基帧3；其余：基帧6
    void updateBaseFrame() {
        // Left and right share base frame 6 because drawSpriteAt flips the image for facing 4.
        if (facing == 2) {
            baseFrame = 0;
            animFrame = 0;
        } else if (facing == 1) {
            baseFrame = 3;
            animFrame = 3;
        } else {
            baseFrame = 6;
            animFrame = 6;
        }
    }

    // 原地转向，播放两帧动画
    // dir 新朝向
    void setDirection(int dir) {
        // A turn reuses the step machinery with zero movement: stepLimit 2 plays walkFrames +1 and
        // +0 over two frames and holds off new keys until it is done.
        facing = (byte) dir;
        updateBaseFrame();
        stepLimit = 2;
        stepCount = 0;
        stepDx = 0;
        stepDy = 0;
    }

    // 动画行走
    void stepMove() {
        // Advances one frame of a step. The camera moves opposite to the player only while the
        // player is inside the scroll bounds, so the view stops at map edges. Example: moving
        // right at x 96 on a 30-tile map changes offsetX by -4 each frame, but at x 368 it no
        // longer changes.
        if (stepCount < stepLimit) {
            if ((stepDx > 0 && playerPx >= scrollMinX && playerPx < scrollMaxX) || (stepDx < 0 && playerPx > scrollMinX && playerPx <= scrollMaxX)) {
                offsetX -= stepDx;
            }
            if ((stepDy > 0 && playerPy >= scrollMinY && playerPy < scrollMaxY) || (stepDy < 0 && playerPy > scrollMinY && playerPy <= scrollMaxY)) {
                offsetY -= stepDy;
            }
            playerPx += stepDx;
            playerPy += stepDy;
            if (animDelay == 0) {
                animFrame = (byte) (baseFrame + walkFrames[stepCount]);
                animDelay = 0;
            } else {
                animDelay--;
            }
            stepCount++;
        } else {
            // Back to the idle value once the step's frames are used up.
            stepCount = 100;
        }
    }

    // 在指定列表中查找当前坐标的索引
    byte findEntryAt(byte[][] table) {
        // Matches rows whose [0] and [1] equal targetX/targetY, which the caller sets; returns the
        // first match as a byte, or -1.
        for (byte i = 0; i < table.length; i++) {
            if (table[i][0] == targetX && table[i][1] == targetY) {
                return i;
            }
        }
        return -1;
    }

    byte tileEvent() {
        // Returns the foreground tile's event code, or 0 for an empty cell.
        if (fgLayer.cells[targetX][targetY] != -1) {
            byte event = fgLayer.getTile(targetX, targetY);
            if (gameCore.musicVolume == 1) {
                fgLayer.cells[targetX][targetY] = -1;
            }
            return event;
        }
        return 0;
    }

    // 检查面前格子的对象、npc 与瓦片事件
    // moveX 像素偏移 X
    // moveY 像素偏移 Y
    byte tryMove(int moveX, int moveY) {
        // Looks at the tile under the player plus the offset: at x 32 facing right with offset 16
        // that is tile 3. Priority: a present object starts an interaction (only from mode 0,
        // setting mode 2 and returning 0x63), then an NPC not yet claimed gives its reward, then
        // the foreground tile's event.
        targetX = (byte) ((playerPx + moveX) / 16);
        targetY = (byte) ((playerPy + moveY) / 16);
        if (targetX < 0 || targetX >= mapWidth || targetY < 0 || targetY >= mapHeight) {
            return 0;
        }
        byte entryIdx = findEntryAt(sceneObjects);
        if (mode == 0 && entryIdx != -1 && sceneObjects[entryIdx][4] != 0) {
            mode = 2;
            triggerIndex = entryIdx;
            return 0x63;
        }
        entryIdx = findEntryAt(npcList);
        if (entryIdx != -1 && npcList[entryIdx][2] != -1) {
            triggerIndex = entryIdx;
            interactNpc();
            return 0;
        }
        return tileEvent();
    }

    // 判断指定像素位移后的碰撞与触发事件
    // moveDx 像素偏移 X（-4/0/4）
    // moveDy 像素偏移 Y（-4/0/4）
    byte checkCollide(int moveDx, int moveDy) {
        // Tests the tile that the leading edge enters; positive moves add 15 so the right or
        // bottom edge is used. Example: at x 32, moving right by 4 gives (32+15+4)/16 = 3, and
        // moving left gives (32-4)/16 = 1. Returns 0 to allow the step, and 1 or a tile code to
        // block it.
        targetX = (byte) ((moveDx >= 0) ? (playerPx + 15 + moveDx) / 16 : (playerPx + moveDx) / 16);
        targetY = (byte) ((moveDy >= 0) ? (playerPy + 15 + moveDy) / 16 : (playerPy + moveDy) / 16);
        byte entryIdx = findEntryAt(triggerList);
        // Enabled triggers ([6] == 1) fire on entry when [5] is 2, and otherwise only when the key
        // pressed matches [2]. The return of 0 still allows the step, so the player walks onto the
        // trigger.
        if (entryIdx != -1 && (triggerList[entryIdx][6] == 1) && ((triggerList[entryIdx][5] != 0x2 && pendingKey == triggerList[entryIdx][2]) || triggerList[entryIdx][5] == 0x2)) {
            releaseHeldKey();
            mode = 5;
            triggerIndex = entryIdx;
            return 0;
        }
        entryIdx = findEntryAt(sceneObjects);
        if (entryIdx != -1 && sceneObjects[entryIdx][4] == 1) {
            releaseHeldKey();
            return 1;
        }
        entryIdx = findEntryAt(npcList);
        if (entryIdx != -1) {
            if (npcList[entryIdx][2] == 1) {
                releaseHeldKey();
                return 1;
            }
            return 0;
        }
        // Foreground tile 5 feeds the gauge and lets the step through. For other foreground tiles,
        // a non-zero event blocks, and otherwise the background decides.
        if (fgLayer.cells[targetX][targetY] != -1) {
            switch (fgLayer.getTile(targetX, targetY)) {
                case 5:
                    advanceGauge();
                    return 0;
                default:
                    byte event = tileEvent();
                    if (event != 0) {
                        return event;
                    }
            }
        }
        if (bgLayer.cells[targetX][targetY] != -1) {
            byte tile = bgLayer.getTile(targetX, targetY);
            switch (tile) {
                case 5:
                    advanceGauge();
                    return 0;
                default:
                    return tile;
            }
        }
        return 0;
    }

    void advanceGauge() {
        // Once the threshold is reached, the next call sets mode 8, and update starts the
        // encounter when the step ends.
        if (gauge < gaugeMax) {
            gauge++;
        } else {
            mode = 8;
        }
    }

    // 执行方向移动逻辑（处理碰撞与触发）
    // moveDx 像素偏移 X（-4/0/4）
    // moveDy 像素偏移 Y（-4/0/4）
    void moveBy(int moveDx, int moveDy) {
        stepDx = (byte) moveDx;
        stepDy = (byte) moveDy;
        // Bounds check on the whole 16 px box after the move: at x 0 a left step gives -4 and
        // falls to the edge branch.
        if ((playerPx + stepDx >= 0 && playerPx + stepDx + 15 < mapWidth * 16 && playerPy + stepDy >= 0 && playerPy + stepDy + 15 < mapHeight * 16)) {
            int collideRet = checkCollide(stepDx, stepDy);
            if (0 == collideRet) {
                stepLimit = 4;
                stepCount = 0;
                // On stage 0 each allowed step raises the gauge twice, once here and once through
                // advanceGauge.
                if (stageId == 0) {
                    gauge++;
                    advanceGauge();
                }
            } else {
                stepDx = 0;
                stepDy = 0;
            }
        } else {
            stepDx = 0;
            stepDy = 0;
            // At the map edge, the player's own tile is checked for an edge trigger ([5] 0)
            // matching the key, so walking off the map can leave the stage.
            targetX = (byte) (playerPx / 16);
            targetY = (byte) (playerPy / 16);
            byte triggerIdx = findEntryAt(triggerList);
            if (triggerIdx != -1 && (triggerList[triggerIdx][6] == 1) && (triggerList[triggerIdx][5] == 0) && pendingKey == triggerList[triggerIdx][2]) {
                mode = 5;
                triggerIndex = triggerIdx;
            }
        }
    }

    // 释放地图相关资源
    void releaseMaps() {
        // Drops the loaded layers, tables, tile images and scripts; a following loadLayers,
        // initMapViews and loadScripts rebuilds them.
        bgLayer = null;
        fgLayer = null;
        sceneObjects = null;
        objectStates = null;
        npcList = null;
        triggerList = null;
        tileImages = null;
        scriptBytes = null;
    }

    // 释放地图相关数组引用
    void releaseLayers() {
        // Like releaseMaps but keeps the layers and scripts and also drops the player images.
        sceneObjects = null;
        objectStates = null;
        npcList = null;
        triggerList = null;
        tileImages = null;
        partImages = null;
    }

    void splitText(String text, int width) {
        // Ceiling division: 20 characters at width 16 give lines of 16 and 4 characters; an empty
        // string gives no lines.
        int lineCount = text.length() % width == 0 ? text.length() / width : text.length() / width + 1;
        textLines = new String[lineCount];
        int index = 0;
        for (int i = 0; i < lineCount; i++) {
            textLines[i] = new String(text.substring(index, BattleScreen.min(index + width, text.length())));
            index += width;
        }
    }

    // 编码地图对象表
    byte[] encodeState() {
        // Writes the tables in the order loadLayers reads them back: objects, NPCs, triggers.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        writeTable(baos, sceneObjects);
        writeTable(baos, npcList);
        writeTable(baos, triggerList);
        return baos.toByteArray();
    }

    // 写入单个地图表格
    void writeTable(ByteArrayOutputStream baos, byte[][] table) {
        try {
            // write(int) keeps only the low 8 bits, so counts and row lengths must fit in one
            // byte.
            baos.write(table.length);
            for (int i = 0; i < table.length; i++) {
                baos.write(table[i].length);
                baos.write(table[i]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // 读取所有关卡的脚本执行位置
    short[][] readScriptPositions() {
        ByteArrayInputStream bais = new ByteArrayInputStream(gameCore.recordStoreIO(3, null, 1));
        // The stage count and each row length are single bytes, as encodeScriptPositions writes
        // them.
        short[][] positions = new short[bais.read()][];
        for (int i = 0; i < positions.length; i++) {
            int size = bais.read();
            if (size != 0) {
                positions[i] = new short[size];
                for (int j = 0; j < positions[i].length; j++) {
                    // The left read() runs first, so the low byte is read before the high byte,
                    // matching encodeScriptPositions. A stage stored with length 0 comes back as null.
                    positions[i][j] = (short) (bais.read() | (bais.read() << 8));
                }
            }
        }
        return positions;
    }

    // 编码所有关卡的脚本执行位置
    // positions 需要写入的关卡状态表
    byte[] encodeScriptPositions(short[][] positions) {
        // Layout: the stage count, then for each stage a length byte and that many 16-bit
        // positions.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(positions.length);
        for (int i = 0; i < positions.length; i++) {
            if (positions[i] == null) {
                baos.write(0);
            } else {
                baos.write(positions[i].length);
                for (int j = 0; j < positions[i].length; j++) {
                    baos.write(positions[i][j] & 0xff);
                    baos.write(positions[i][j] >> 8 & 0xff);
                }
            }
        }
        return baos.toByteArray();
    }

    // 判断当前是否有足够的游戏币
    // amount 所需游戏币
    boolean canAfford(int amount) {
        return gameCore.gold >= amount;
    }

    // 显示浮动框图
    void setFloatImage(int id, int sx, int sy, int type) {
        // id -1 cancels the effect. Otherwise the screen position is fixed now, bottom-centred on
        // tile pixel (sx, sy) with the current camera offset, so it does not follow later camera
        // moves.
        if (id == -1) {
            effectStep = -1;
            effectImage = null;
        } else {
            effectStep = 0;
            effectImage = pickImage(id);
        }
        effectType = (byte) type;
        if (effectImage != null) {
            effectX = (short) (sx + 8 - (effectImage.getWidth() >> 1) + offsetX);
            effectY = (short) (sy + 16 - effectImage.getHeight() + offsetY);
        }
    }

    // 绘制浮动图像动画
    void drawFloatImage() {
        // Every type advances effectStep once per frame and ends, returning to -1, when the step
        // exceeds half the image width: a 32 px image runs for 17 frames.
        int imgW = effectImage.getWidth();
        int imgH = effectImage.getHeight();
        tmpX = effectX;
        tmpY = effectY;
        switch (effectType) {
            case 0:
                graphics.drawImage(effectImage, tmpX, tmpY, Graphics.TOP | Graphics.LEFT);
                effectStep++;
                if (effectStep > imgW >> 1) {
                    effectStep = -1;
                }
                break;
            case 1:
                // Blinks by drawing only on even steps.
                if (effectStep % 2 == 0) {
                    graphics.drawImage(effectImage, tmpX, tmpY, Graphics.TOP | Graphics.LEFT);
                }
                effectStep++;
                if (effectStep > imgW >> 1) {
                    effectStep = -1;
                }
                break;
            case 5:
                // Draws 2 px strips and flips the shift's sign for each strip, so alternate strips
                // move left and right; after the loop the sign is made positive and the step grows
                // by one.
                for (int i = 0; i < imgH + 2; i += 2) {
                    graphics.setClip(0, tmpY + i, SCREEN_WIDTH, 2);
                    graphics.drawImage(effectImage, tmpX - effectStep, tmpY, Graphics.TOP | Graphics.LEFT);
                    effectStep = (byte) (-effectStep);
                }
                effectStep = (byte) (Math.abs(effectStep) + 1);
                if (effectStep > imgW >> 1) {
                    effectStep = -1;
                }
                break;
            case 6:
                // The top half slides left and the bottom half slides right by the step, with the
                // clip width fixed at 208.
                graphics.setClip(0, tmpY, 208, imgH >> 1);
                graphics.drawImage(effectImage, tmpX - effectStep, tmpY, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, tmpY + (imgH >> 1), 208, imgH >> 1);
                graphics.drawImage(effectImage, tmpX + effectStep, tmpY, Graphics.TOP | Graphics.LEFT);
                effectStep++;
                if (effectStep > imgW >> 1) {
                    effectStep = -1;
                }
                break;
            case 7:
                // Each quadrant is clipped to its own quarter and moves diagonally outward by the
                // step, so the image splits into four pieces.
                byte[][] quadrants = new byte[][]{{-1, -1, 0, 0}, {1, -1, (byte) (imgW >> 1), 0}, {-1, 1, 0, (byte) (imgH >> 1)}, {1, 1, (byte) (imgW >> 1), (byte) (imgH >> 1)}};
                for (int i = 0; i < 4; i++) {
                    graphics.setClip(tmpX + quadrants[i][0] * effectStep + quadrants[i][2], tmpY + quadrants[i][1] * effectStep + quadrants[i][3], imgW >> 1, imgH >> 1);
                    graphics.drawImage(effectImage, tmpX + quadrants[i][0] * effectStep, tmpY + quadrants[i][1] * effectStep, Graphics.TOP | Graphics.LEFT);
                }
                effectStep++;
                if (effectStep > imgW >> 1) {
                    effectStep = -1;
                }
                break;
            default:
                break;
        }
        gameCore.resetClip();
    }

    // 显示气泡图标
    void setBubble(int slot, int id, int sx, int sy, int type) {
        // id -1 hides the slot. Otherwise the image is bottom-centred on tile pixel (sx, sy), with
        // the screen position fixed using the current camera offset.
        if (id == -1) {
            bubbleTable[slot][0] = -1;
            bubbleImages[slot] = null;
        } else {
            bubbleTable[slot][0] = 0;
            bubbleImages[slot] = pickImage(id);
            bubbleTable[slot][3] = (short) type;
            bubbleTable[slot][1] = (short) (sx + 8 - (bubbleImages[slot].getWidth() >> 1) + offsetX);
            bubbleTable[slot][2] = (short) (sy + 16 - bubbleImages[slot].getHeight() + offsetY);
        }
    }

    void loadFaceImages() {
        faceImages = new Image[4];
        for (int i = 0; i < faceImages.length; i++) {
            faceImages[i] = gameCore.loadImageByName(new StringBuffer().append("/pic/face/").append(i).append(".png").toString());
        }
    }

    /**
     * Ids 0x64..0x69 select images that are already loaded; any other id is passed to
     * gameCore.loadMonImage.
     */
    private Image pickImage(int id) {
        Image img = null;
        switch (id) {
            case 0x64:
                img = this.partImages[0];
                break;
            case 0x65:
                img = this.tileImages[6];
                break;
            case 0x66:
                img = gameCore.effectImages[15];
                break;
            case 0x67:
                img = this.tileImages[0];
                break;
            case 0x68:
                img = this.tileImages[12];
                break;
            case 0x69:
                img = this.tileImages[13];
                break;
            default:
                img = gameCore.loadMonImage(id);
                break;
        }
        return img;
    }

    // 绘制气泡图标
    void drawBubbles() {
        // Draws each shown slot, rotating it 90 degrees when its type is non-zero; positions are
        // screen coordinates stored by setBubble.
        for (int i = 0; i < 3; i++) {
            if (this.bubbleTable[i][0] > -1) {
                if (this.bubbleTable[i][3] == 0) {
                    this.graphics.drawImage(this.bubbleImages[i], this.bubbleTable[i][1], this.bubbleTable[i][2], Graphics.TOP | Graphics.LEFT);
                } else {
                    directGraphics.drawImage(this.bubbleImages[i], this.bubbleTable[i][1], this.bubbleTable[i][2], Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_90);
                }
            }
        }
    }
}
