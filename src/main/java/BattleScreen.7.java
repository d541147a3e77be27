import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主画面：消息框绘制、资源加载与战斗回合逻辑。
 */
public final class BattleScreen extends BaseCanvas implements GameListener, Runnable
{
    short actionTimer;
    StoryProgress story;
    int elapsedMs;           // 滚动文字当前的横坐标
    // 玩家队伍（3名角色）
    public ItemMenu[] party = new ItemMenu[3];
    public ItemMenu[] units;      // 参战的全部单位
    public ItemMenu[] allies;
    public ItemMenu[] bagItems;
    public ItemMenu activeUnit;    // 当前行动的单位
    byte[] turnOrder;           // 按先攻值排序后的单位下标
    byte currentMap;
    byte[][] encounterTypes;     // 本场遭遇选出的敌人类型
    byte phase = 0;
    private byte pendingAction = -1;
    private byte mouseMode = -1;
    Image[] frameImages;
    String[][] dialogTexts;
    short[][] priceTable;
    short[][] difficultyTable;
    int pendingEvent;
    String[][] cardNames;
    short[][] attackAnimData;
    byte[][] stageConfig;
    String[] hintTexts;
    byte idleTimer;         // 消息已显示的帧数，0 表示不显示
    String nameText;          // 底部对话框文本
    String captionText;      // 屏幕中部气泡文本
    String noticeText;        // 屏幕顶部提示文本
    byte[][] encounterTable;
    String[][] monsterNames;
    byte[][] skillTable;
    String[] equipNames;
    byte[][] shopItems;
    byte[][][][] mapBlocks;
    byte[][][] locations;
    int dialogX;             // 对话框X坐标
    int cursorY;             // 对话框Y坐标
    int dialogW;             // 对话框宽度
    int dialogH;             // 对话框高度

    private void setPendingAction(int i)
    {
        this.pendingAction = (byte)i;
    }

    private void setPendingTarget(int i)
    {
        this.mouseMode = (byte)i;
    }

    /**
     * 在屏幕中部绘制居中的消息框；过宽的文本在第9个字符处折成两行。
     */
    void drawMessageBubble(String s)
    {
        dialogX = 0;
        cursorY = 88;
        dialogW = 0;
        dialogH = 0;
        // Text wider than 204 pixels takes the full 208-pixel width and gets two lines of height.
        if(super.font.stringWidth(s) > 204)
        {
            dialogX = 0;
            dialogW = 208;
            dialogH = 42;
        } else
        {
            // The text is centred: for a width of 100, the box starts at 47 and is 113 wide, and
            // the text is drawn centred on x=104.
            dialogX = (208 - super.font.stringWidth(s)) / 2 - 7;
            dialogW = super.font.stringWidth(s) + 13;
            dialogH = 26;
        }
        drawPanel(dialogX, cursorY, dialogW, dialogH, 0);
        super.graphics.setColor(0x494949);
        if(super.font.stringWidth(s) > 204)
        {
            // The split is always after the 9th character. The second line is 16 pixels lower.
            super.graphics.drawString(s.substring(0, 9), 104, cursorY + 4, 1 | Graphics.TOP);
            super.graphics.drawString(s.substring(9, s.length()), 104, cursorY + 16 + 4, 1 | Graphics.TOP);
        } else
        {
            super.graphics.drawString(s, 104, cursorY + 4, 1 | Graphics.TOP);
        }
    }

    /**
     * 在屏幕顶部绘制居中的消息框；过宽的文本在第9个字符处折成两行。
     */
    void drawMessageBox(String s)
    {
        dialogX = 0;
        cursorY = 0;
        dialogW = 0;
        dialogH = 0;
        if(super.font.stringWidth(s) > 204)
        {
            dialogX = 0;
            dialogW = 208;
            dialogH = 42;
        } else
        {
            // The same sizing as the middle bubble, but pinned to the top of the screen.
            dialogX = (208 - super.font.stringWidth(s)) / 2 - 7;
            dialogW = super.font.stringWidth(s) + 13;
            dialogH = 26;
        }
        drawPanel(dialogX, cursorY, dialogW, dialogH, 0);
        super.graphics.setColor(0x494949);
        if(super.font.stringWidth(s) > 204)
        {
            super.graphics.drawString(s.substring(0, 9), 104, cursorY + 4, 1 | Graphics.TOP);
            super.graphics.drawString(s.substring(9, s.length()), 104, cursorY + 16 + 4, 1 | Graphics.TOP);
        } else
        {
            super.graphics.drawString(s, 104, cursorY + 4, 1 | Graphics.TOP);
        }
    }

    /**
     * 向左滚动的文字，完全移出左侧后从中间重新开始。
     */
    void drawScrollingText(String s, int i, int j)
    {
        // Moves 4 pixels per call. Once the right end passes x=0, the text restarts from the
        // screen centre at 104.
        elapsedMs -= 4;
        if(elapsedMs + super.font.stringWidth(s) < 0)
        {
            elapsedMs = 104;
        }
        // The clip keeps a margin of j on both sides; i is the baseline, because the anchor is
        // BOTTOM.
        super.graphics.clipRect(j, 0, 208 - (j << 1), 208);
        super.graphics.drawString(s, elapsedMs, i, Graphics.BOTTOM | Graphics.LEFT);
        resetClip();
    }

    /**
     * 绘制当前消息，并在显示足够帧数后将其关闭。
     */
    void updateMessage()
    {
        // Zero means no message. showMessage starts the count at 3.
        if(idleTimer <= 0) return;
        idleTimer++;
        int i = 62;
        // The bottom dialog has priority over the bubble, and the bubble over the top notice.
        if(nameText != null)
        {
            // With i=62, the dialog runs from y=156 to the bottom edge at 208.
            drawPanel(0, 94 + i, 208, 52, 0);
            if(nameText.length() <= 9)
            {
                super.graphics.drawString(nameText, 6, 99 + i, Graphics.TOP | Graphics.LEFT);
            } else
            {
                super.graphics.drawString(nameText.substring(0, 9), 6, 99 + i, Graphics.TOP | Graphics.LEFT);
                super.graphics.drawString(nameText.substring(9, nameText.length()), 6, 99 + i + 22, Graphics.TOP | Graphics.LEFT);
            }
            // The dialog closes when the count reaches 25, so it stays for 22 frames; the bubble
            // and notice close at 15, after 12 frames.
            if(idleTimer >= 25)
            {
                idleTimer = 0;
                return;
            }
        } else
        if(captionText != null)
        {
            drawMessageBubble(captionText);
            if(idleTimer >= 15)
            {
                idleTimer = 0;
                return;
            }
        } else
        if(noticeText != null)
        {
            drawMessageBox(noticeText);
            if(idleTimer >= 15)
            {
                idleTimer = 0;
            }
        }
    }

    /**
     * 显示一条消息：0 为中部气泡，1 为底部对话框，其他为顶部提示。
     */
    void showMessage(String s, int i)
    {
        idleTimer = 3;
        // noticeText is not cleared, but it is drawn only while both fields cleared here are null.
        captionText = null;
        nameText = null;
        if(i == 0)
        {
            captionText = s;
        } else
        if(i == 1)
        {
            nameText = s;
        } else
        {
            noticeText = s;
        }
    }

    String getName(byte byte0)
    {
        String s = monsterNames[byte0][0];
        return s;
    }

    byte[] readResource(int i, int j)
    {
        byte abyte0[] = new byte[j + 100];
        try
        {
            // Opens "/<i>.dat". The buffer has 100 spare bytes beyond j, and on failure the buffer
            // is still returned with whatever was read so far.
            new DataInputStream(getClass().getResourceAsStream((new StringBuffer()).append("/").append(i).append(".dat").toString())).read(abyte0);
        }
        catch(Exception exception1)
        {
            exception1.printStackTrace();
        }
        return abyte0;
    }

    /**
     * 读取资源文件中的一个数据块：文件头为块数（减100）和各块长度。
     */
    public byte[] readResourceChunk(int i, int resourceIndex)
    {
        try
        {
            DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream((new StringBuffer()).append("/").append(i).append(".dat").toString()));
            int skipOffset = 0;
            short chunkLength = 0;
            // The first byte holds the chunk count minus 100; for example, a stored -97 means 3
            // chunks.
            byte chunkCount = (byte)(datainputstream.readByte() + 100);
            // All length entries are read, even those after the wanted chunk, so that the stream
            // ends up just past the header.
            for(int i2 = 0; i2 < chunkCount; i2++)
            {
                if(i2 < resourceIndex)
                {
                    // The lengths of the earlier chunks add up to the skip distance; with lengths
                    // 10, 20, 30 and index 1, it skips 10 and reads 20.
                    skipOffset += datainputstream.readShort();
                    continue;
                }
                if(i2 == resourceIndex)
                {
                    // If resourceIndex is not below the chunk count, chunkLength stays 0 and an
                    // empty array is returned.
                    chunkLength = datainputstream.readShort();
                    continue;
                }
                datainputstream.readShort();
            }

            datainputstream.skip(skipOffset);
            byte abyte0[] = new byte[chunkLength];
            datainputstream.read(abyte0);
            return abyte0;
        }
        catch(Exception exception1)
        {
            exception1.printStackTrace();
        }
        // Reached only when reading throws.
        return null;
    }

    void readFully(byte abyte0[], DataInputStream datainputstream)
    {
        try
        {
            datainputstream.read(abyte0);
            datainputstream.close();
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
            return;
        }
    }

    Image loadImage(int i)
    {
        byte abyte0[] = readResourceChunk(3, i);
        return Image.createImage(abyte0, 0, abyte0.length);
    }

    /**
     * 从一个资源文件中按偏移表切出多张图片。
     */
    Image[] loadImages(int i, short aword0[])
    {
        try
        {
            // The last offset plus one is the number of bytes the images span; there is one fewer
            // image than offsets.
            byte abyte0[] = readResource(i, aword0[aword0.length - 1] + 1);
            Image aimage_s[] = new Image[aword0.length - 1];
            for(int j = 0; j < aimage_s.length; j++)
            {
                byte abyte1[] = new byte[aword0[j + 1] - aword0[j]];
                // Each slice starts one byte past its offset. With offsets {0, 100, 250}, image 0
                // is bytes 1..100 and image 1 is bytes 101..250.
                System.arraycopy(abyte0, aword0[j] + 1, abyte1, 0, abyte1.length);
                aimage_s[j] = Image.createImage(abyte1, 0, abyte1.length);
            }

            abyte0 = null;
            return aimage_s;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return null;
    }

    Image cropImage(Image image, int i, int j, int k, int l)
    {
        // Alpha 0 makes the new image fully transparent, so any part not covered by the source
        // stays clear.
        Image image1 = DirectUtils.createImage(k, l, 0);
        // Drawing at the negated corner brings the region (i, j) to the new image's origin.
        image1.getGraphics().drawImage(image, -i, -j, Graphics.TOP | Graphics.LEFT);
        image = null;
        return image1;
    }

    /**
     * 按数据中的图集号、图块号和变换方式生成图块数组。
     */
    Image[] decodeImages(byte abyte0[], int i, int j)
    {
        Image aimage[] = new Image[i];
        Image image = null;
        byte byte0 = -1;
        byte abyte1[] = new byte[3];
        for(int k = 0; k < i; k++)
        {
            // From j, the data is laid out in blocks of i bytes: atlas numbers start at j+i, tile
            // numbers at j+2i and transforms at j+3i. With i=2 and j=0, these are bytes 2-3, 4-5
            // and 6-7.
            abyte1[0] = abyte0[j + i + k];
            abyte1[1] = abyte0[j + i * 2 + k];
            abyte1[2] = abyte0[j + i * 3 + k];
            // The atlas is reloaded only when the number changes, so runs of tiles from the same
            // atlas share one load.
            if(abyte1[0] != byte0)
            {
                image = null;
                image = loadImage(abyte1[0]);
                byte0 = abyte1[0];
            }
            aimage[k] = rotateTile(image, abyte1[1], 16, 16, abyte1[2]);
        }

        abyte1 = null;
        image = null;
        return aimage;
    }

    /**
     * 切出一个16x16图块，并按 l 做翻转（l/4）和90度旋转（l%4）。
     */
    Image rotateTile(Image image, int i, int j, int k, int l)
    {
        // The tile number is counted row by row across the atlas. For a 64-pixel-wide atlas with
        // j=16, there are 4 tiles per row, so tile 6 is cropped at (32, 16). The crop size is
        // always 16x16.
        Image image1 = cropImage(image, i % (image.getWidth() / j) * j, i / (image.getWidth() / j) * k, 16, 16);
        // Transform 0 returns the plain crop without a second image.
        if(l == 0)
        {
            return image1;
        }
        Image image2 = DirectUtils.createImage(j, k, 0);
        // l/4 selects the 8192 flip flag and l%4 gives the rotation in 90-degree steps; l=5 means
        // flip plus 90 degrees.
        DirectUtils.getDirectGraphics(image2.getGraphics()).drawImage(image1, 0, 0, Graphics.TOP | Graphics.LEFT, 8192 * (l / 4) | 90 * (l % 4));
        image1 = null;
        image = null;
        return image2;
    }

    Image loadImageByName(String s)
    {
        try
        {
            return Image.createImage(s);
        }
        catch(IOException ioexception)
        {
            System.out.println("createImageNull");
            ioexception.printStackTrace();
        }
        return null;
    }

    void clearTables()
    {
        skillTable = (byte[][])null;
        monsterNames = (String[][])null;
        dialogTexts = (String[][])null;
        difficultyTable = (short[][])null;
        priceTable = (short[][])null;
        encounterTable = (byte[][])null;
        hintTexts = null;
        shopItems = (byte[][])null;
        equipNames = null;
        attackAnimData = (short[][])null;
        stageConfig = (byte[][])null;
        mapBlocks = (byte[][][][])null;
        locations = (byte[][][])null;
        cardNames = (String[][])null;
    }

    /**
     * 从资源 2 依次读出全部数据表。
     */
    void loadTables()
    {
        // All tables below come from this one buffer. Each reader takes the next table, so the
        // call order has to match the layout of resource 2.
        byte abyte0[] = readResource(2, 6988);
        pendingEvent = 1;
        mapBlocks = readQuadArray(abyte0);
        hintTexts = readStrings(abyte0);
        dialogTexts = readStringTable(abyte0);
        // The table read here is replaced below, but the read still has to happen so the tables
        // after it start at the right place.
        priceTable = readShortTable(abyte0);
        difficultyTable = readShortTable(abyte0);
        stageConfig = readByteTable(abyte0);
        locations = readTripleArray(abyte0);
        shopItems = readByteTable(abyte0);
        cardNames = readStringTable(abyte0);
        attackAnimData = readShortTable(abyte0);
        encounterTable = readByteTable(abyte0);
        monsterNames = readStringTable(abyte0);
        skillTable = readByteTable(abyte0);
        equipNames = readStrings(abyte0);
        initLoadedData();
        // Row 19 is four zeros and row 34 has a fourth entry; every other row has three values.
        priceTable = (new short[][] {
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
    void pickEncounter(int i)
    {
        // If randomInt(n) returns 0..n-1, the chances are 3/6 for one enemy, 2/6 for two and 1/6
        // for three.
        int j = randomInt(6);
        int k;
        if(j < 3)
        {
            k = 1;
        } else
        if(j < 5)
        {
            k = 2;
        } else
        {
            k = 3;
        }
        if(i == 12)
        {
            k = 1;
        }
        // Only column 0 is filled and column 1 stays 0. The same type can be picked more than
        // once.
        encounterTypes = new byte[k][2];
        int length = encounterTable[i].length;
        for(int l = 0; l < encounterTypes.length; l++)
        {
            encounterTypes[l][0] = encounterTable[i][randomInt(length)];
        }
    }

    void checkTimeout(int i)
    {
        if(actionTimer > i)
        {
            // Resets the timer to 49 and returns the unit to state 0, unless it is in state 3.
            actionTimer = 49;
            if(activeUnit.seq != 3)
            {
                activeUnit.seq = 0;
            }
        }
    }

    void buildPartyGroups()
    {
        for(int i = 0; i < party.length; i++)
        {
            party[i].buildGroups();
        }
    }

    byte getSkillTarget(int i)
    {
        return skillTable[i][3];
    }

    private void setEnemyState(int j)
    {
        for(int i = 0; i < units.length; i++)
        {
            // Units in state 6 are left alone here as well as fallen ones.
            if(units[i].seq != 3 && units[i].seq != 6)
            {
                units[i].seq = (byte)j;
            }
        }

    }

    private void setSupporterState(int j)
    {
        for(int i = 0; i < bagItems.length; i++)
        {
            if(bagItems[i].seq != 3)
            {
                bagItems[i].seq = (byte)j;
            }
        }

    }

    private void setAllyState(int j)
    {
        for(int i = 0; i < allies.length; i++)
        {
            if(allies[i].seq != 3)
            {
                allies[i].seq = (byte)j;
            }
        }

    }

    int getSkillCost(int i, int j)
    {
        // The cost rises by half a step per level, with integer division applied last. Base 10,
        // step 4, j=3 gives 10 + 12/2 = 16.
        return skillTable[i][1] + skillTable[i][2] * j / 2;
    }

    /**
     * 每回合递减各状态效果的剩余回合，到期清除；带24号技能的单位回复生命和法力。
     */
    private void tickStatusEffects()
    {
        for(int i = 0; i < units.length; i++)
        {
            if(units[i].seq != 3)
            {
                // Entry 1 of each effect is the number of turns left. Once it reaches 0, both
                // entries are zeroed so the count never goes negative.
                units[i].controlEffect[1]--;
                units[i].attackEffect[1]--;
                units[i].defenseEffect[1]--;
                units[i].speedEffect[1]--;
                if(units[i].controlEffect[1] <= 0)
                {
                    units[i].controlEffect[0] = 0;
                    units[i].controlEffect[1] = 0;
                }
                if(units[i].attackEffect[1] <= 0)
                {
                    units[i].attackEffect[0] = 0;
                    units[i].attackEffect[1] = 0;
                }
                if(units[i].defenseEffect[1] <= 0)
                {
                    units[i].defenseEffect[0] = 0;
                    units[i].defenseEffect[1] = 0;
                }
                if(units[i].speedEffect[1] <= 0)
                {
                    units[i].speedEffect[0] = 0;
                    units[i].speedEffect[1] = 0;
                }
                // The regeneration is capped at the maximums after it is added.
                if(units[i].planType == 1 && hasSkill(units[i], 24))
                {
                    units[i].currentHealth += 20;
                    units[i].currentMana += 20;
                    units[i].currentHealth = (short)min(units[i].currentHealth, units[i].maxHealth);
                    units[i].currentMana = (short)min(units[i].currentMana, units[i].maxMana);
                }
            }
        }

    }

    /**
     * 计算各单位先攻值（动作8和29额外加40），按从高到低冒泡排序出行动顺序。
     */
    private void buildTurnOrder()
    {
        // Effects are ticked before the order is built, once per round.
        tickStatusEffects();
        currentMap = 0;
        for(int i = 0; i < units.length; i++)
        {
            units[i].initiative = units[i].speed;
            if(units[i].action == 8 || units[i].action == 29)
            {
                // Actions 8 and 29 from the unit's current action give a 40-point head start.
                units[i].initiative += 40;
            }
        }

        turnOrder = new byte[units.length];
        for(byte byte0 = 0; byte0 < units.length; byte0++)
        {
            turnOrder[byte0] = byte0;
        }

        for(byte byte2 = (byte)units.length; byte2 > 0; byte2--)
        {
            for(byte byte3 = 0; byte3 < byte2 - 1; byte3++)
            {
                // Only a strictly higher value swaps, so on a tie the lower unit index acts first.
                // Byte indices limit this to 127 units.
                if(units[turnOrder[byte3 + 1]].initiative > units[turnOrder[byte3]].initiative)
                {
                    byte byte4 = turnOrder[byte3];
                    turnOrder[byte3] = turnOrder[byte3 + 1];
                    turnOrder[byte3 + 1] = byte4;
                }
            }
        }
        selectNextUnit(-1);
    }

    private boolean rollChance(int i)
    {
        return randomInt(100) < i;
    }

    int abs(int i)
    {
        int j = i > 0 ? i : -i;
        return j;
    }

    private int getInitiative(ItemMenu itemmenu)
    {
        if(itemmenu.rank == 1)
        {
            return 100;
        } else
        {
            // Rank 2 gives 400 and rank 3 gives 550; rank 1 is a special case at 100.
            return (itemmenu.rank + 1) * 150 - 50;
        }
    }

    /**
     * 绘制带双层边框的面板，flags 为 0 时四角小方块大一些。
     */
    void drawPanel(int i, int j, int k, int l, int flags)
    {
        super.graphics.setColor(0xbb9966);
        super.graphics.fillRect(i, j, k, l);
        super.graphics.setColor(0xad6531);
        // The fill is drawn first, then a light inner line, then dark outer and inner borders.
        super.graphics.drawRect(i + 1, j + 1, k - 3, l - 3);
        super.graphics.setColor(0x522000);
        super.graphics.drawRect(i, j, k - 1, l - 1);
        super.graphics.drawRect(i + 2, j + 2, k - 5, l - 5);
        if(flags == 0)
        {
            // drawRect with size 5 covers 6 pixels, so the corners are 6x6 here and 5x5 otherwise.
            super.graphics.drawRect(i, j, 5, 5);
            super.graphics.drawRect((i + k) - 6, j, 5, 5);
            super.graphics.drawRect(i, (j + l) - 6, 5, 5);
            super.graphics.drawRect((i + k) - 6, (j + l) - 6, 5, 5);
        } else
        {
            super.graphics.drawRect(i, j, 4, 4);
            super.graphics.drawRect((i + k) - 5, j, 4, 4);
            super.graphics.drawRect(i, (j + l) - 5, 4, 4);
            super.graphics.drawRect((i + k) - 5, (j + l) - 5, 4, 4);
        }
    }

    /**
     * 敌方单位的回合处理：1 选择动作和目标，3 显示战斗台词。
     */
    private void performTurn(int i)
    {
        switch(i)
        {
        default:
            break;

        case 1:
            // The battle-specific choices below can replace the chosen action.
            activeUnit.action = activeUnit.chooseAction();
            switch(getCurrentState())
            {
            case 0:
                if(phase > 6)
                {
                    bagItems[0].action = 26;
                    bagItems[0].power = 5000;
                }
                break;

            case 1:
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
            // Checked after the battle-specific override, so control effect 3 always forces action
            // 26.
            if(activeUnit.controlEffect[0] == 3)
            {
                activeUnit.action = 26;
            }
            // These actions start in state 4 instead of 1.
            if(activeUnit.action == 8 || activeUnit.action == 13 || activeUnit.action == 2 || activeUnit.action == 21 || activeUnit.action == 9)
            {
                activeUnit.seq = 4;
            } else
            {
                activeUnit.seq = 1;
            }
            if(activeUnit.controlEffect[0] == 1)
            {
                // 随机选一个未倒下的其他单位作为目标
                int l1;
                do
                {
                    // This needs at least one other unit whose seq is not 3.
                    l1 = randomInt(units.length);
                } while(units[l1].seq == 3 || l1 == activeUnit.index);
                units[l1].seq = 5;
                activeUnit.target = (byte)l1;
            } else
            {
                switch(getSkillTarget(activeUnit.action))
                {
                case 0:
                    boolean flag2 = false;
                    do
                    {
                        // This needs at least one ally whose seq is not 3.
                        int j1 = randomInt(allies.length);
                        if(allies[j1].seq != 3)
                        {
                            allies[j1].seq = 5;
                            activeUnit.target = allies[j1].index;
                            flag2 = true;
                        }
                        if(flag2)
                        {
                            break;
                        }
                    } while(true);
                    break;

                case 1:
                    activeUnit.target = activeUnit.index;
                    activeUnit.seq = 4;
                    break;

                // Target -1 marks every standing ally; target -2 marks every standing bagItems
                // entry.
                case -1:
                    activeUnit.target = -1;
                    setAllyState(5);
                    break;

                case -2:
                    activeUnit.target = -2;
                    setSupporterState(4);
                    break;
                }
            }
            break;

        case 3:
            switch(getCurrentState())
            {
            case 0:
                if(isState(1))
                {
                    showMessage("狐狸精：呦，好俊的书生。", 1);
                }
                break;

            case 1:
                if(isState(1))
                {
                    showMessage("贼人：都会什么功夫？使出来瞧瞧！", 1);
                } else
                if(isState(4))
                {
                    showMessage("贼人：就你那些功夫，老子都会！", 1);
                } else
                if(isState(7))
                {
                    showMessage("贼人：没看出来，还真有两下子", 1);
                }
                break;

            case 2:
                if(isState(1))
                {
                    showMessage("幽灵：又来了两个送死的！", 1);
                }
                break;

            case 3:
                if(isState(1))
                {
                    showMessage("妖狐：好俊的书生，真舍不得吃掉你", 1);
                } else
                if(isState(3))
                {
                    showMessage("妖狐：还有位美鬼相陪，很有福气嘛", 1);
                }
                break;

            case 4:
                if(isState(1))
                {
                    showMessage("冥府狱卒：想拿到震坛木？先过了我这关", 1);
                }
                break;

            case 5:
                if(story.eventFlag == 0)
                {
                    if(isState(1))
                    {
                        showMessage("姥姥：你们竟和外人一起来谋害于我！", 1);
                    } else
                    if(bagItems[0].currentHealth < bagItems[0].maxHealth / 2)
                    {
                        showMessage("姥姥：等我补足精气之后定与你们算账！", 1);
                        showHint(1000);
                        onBattleEnd();
                    }
                }
                break;

            case 7:
                if(isState(1))
                {
                    showMessage("穷奇：是谁打扰了我的美梦！", 1);
                } else
                if(isState(2))
                {
                    showMessage("穷奇：原来是我最爱吃的人肉。", 1);
                } else
                if(isState(4))
                {
                    showMessage("穷奇：有多大本事都使出来吧！", 1);
                }
                break;

            case 22:
                if(isState(1))
                {
                    showMessage("幽灵：美味的肉啊", 1);
                } else
                if(isState(3))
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
        // With maxHealth 500, this triggers below 100 health and sets actionAmount to -150. The
        // product is computed as an int before the cast to short.
        if(activeUnit.currentHealth < activeUnit.maxHealth / 5 && rollChance(15))
        {
            activeUnit.action = 8;
            activeUnit.actionAmount = (short)(-(activeUnit.maxHealth * 3 / 10));
        }
    }
}
