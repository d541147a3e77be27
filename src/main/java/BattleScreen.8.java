import com.nokia.mid.ui.DirectGraphics;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen extends BaseCanvas implements GameListener, Runnable {
    byte turnDelay = 1;
    short progress;
    Viewport viewport;
    public Rank[] enemies;
    public Rank[] players;
    public Rank currentEnemy;
    byte[] enemyOrder;
    byte enemyOrderIndex;
    Rank currentPlayer;
    Image[] loadingImages;
    Image[] effectImages;
    Image[] uiImages;
    String[] textLines;
    /**
     * (x, y) positions of the three slots on each side.
     */
    final short[][] leftSlots = {{30, 70}, {30, 115}, {30, 160}};
    final short[][] rightSlots = {{140, 70}, {140, 115}, {140, 160}};
    int readPos;
    Backdrop backdrop;
    byte playerIndex = 0;
    private byte shakeFrames = -1;
    private byte flashFrames = -1;
    static Random random = new Random();
    int effectFrame = -1;
    int animationTick = 0;
    int effectLength = 1;
    byte effectFacing = -1;
    byte[][][][] effectFrames;
    byte[][][][] mirroredEffectFrames;
    byte[][][] skillEffects;
    /**
     * Same entry layout as in prepareSkillEffects: start tick, mode, effect id.
     */
    byte[][] currentSkillEffects = {{0, 0, 8}};
    short[][] effectInstances;
    byte effectCount = 0;
    short[][] spriteSizes;
    byte introStage = 0;
    byte slideOffset = 15;
    short introFrame = 0;
    byte[][] jitter = new byte[25][2];
    short[][] introStageZeroFrames;
    short[][] introStageOneFrames;
    short[][] floatingSprites;

    // Darkens the battle area while a flash is running.
    private void drawFlash() {
        if (flashFrames > -1) {
            flashFrames--;
            // Integer.MIN_VALUE is ARGB 0x80000000, half-transparent black. flashFrames of -1
            // means no flash.
            super.directGraphics.setARGBColor(Integer.MIN_VALUE);
            super.graphics.fillRect(0, 0, 208, 167);
        }
    }

    // Shifts the drawing origin up and down while a shake is running.
    private void applyShake() {
        if (shakeFrames > -1) {
            byte[][] offsets = {{0, 1}, {0, -1}, {0, 1}, {0, -1}, {0, 1}, {0, -1}};
            // translate is relative and accumulates, so alternating +1 and -1 makes the origin
            // bounce between two rows. The shakeFrames parity decides which row it starts on.
            super.graphics.translate(offsets[shakeFrames % 6][0], offsets[shakeFrames % 6][1]);
            shakeFrames--;
            if (shakeFrames < 0) {
                // An odd frame count would leave the origin one pixel off, so it is zeroed
                // outright once the shake ends.
                resetTranslate();
            }
        }
    }

    private void resetTranslate() {
        // translate adds to the current origin, so subtracting the current offsets returns it to
        // (0, 0).
        super.graphics.translate(-super.graphics.getTranslateX(), -super.graphics.getTranslateY());
    }

    void selectNextPlayer(int step) {
        byte previous = this.playerIndex;
        int next;
        // skip players whose status is 3
        for (next = this.playerIndex + step; next < players.length && next >= 0 && players[next].status == 3; next += step) {}
        // If the step runs below 0 the index stays where it was. Running past the end hands the
        // turn over instead of wrapping.
        if (next < players.length && next >= 0) {
            this.playerIndex = (byte) next;
        }
        if (next >= players.length) {
            endPlayerPhase();
        } else {
            // This loop only runs when the index moved back or stayed put. Each kind-29 player
            // stepped back over returns its held item to the stock, so the item is not spent
            // twice.
            for (int index = this.playerIndex; index <= previous; index++) {
                if (players[index].kind == 29 && players[index].heldItem != -1) {
                    changeItemCount(players[index].heldItem, 1);
                    players[index].heldItem = -1;
                }
            }
            if (previous != this.playerIndex) {
                progress = 0;
            }
            currentPlayer = players[this.playerIndex];
            // A negative delay holds off the next turn step.
            turnDelay = -70;
            startUnitTurn();
        }
    }

    private void selectNextEnemy(int after) {
        byte orderIndex;
        for (orderIndex = (byte) (after + 1); orderIndex < enemies.length; orderIndex++) {
            // enemyOrder maps turn order to enemy slots. Dead (status 3) enemies, kind 27, and
            // side -1 enemies whose first skill is 2 never act.
            if (enemies[enemyOrder[orderIndex]].status != 3 && enemies[enemyOrder[orderIndex]].kind != 27
                    && (enemies[enemyOrder[orderIndex]].side != -1 || enemies[enemyOrder[orderIndex]].skills[0] != 2)) {
                enemyOrderIndex = orderIndex;
                currentEnemy = enemies[enemyOrder[enemyOrderIndex]];
                startEnemyAction();
                break;
            }
        }
        // Reached only when the loop ran out without a break, meaning no enemy was left to act.
        if (orderIndex >= enemies.length) {
            endEnemyPhase();
        }
    }

    static int randomInt(int bound) {
        // Masking the sign bit keeps the result in 0..bound-1 even for negative draws. bound must
        // be positive.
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
        if (animationTick >= effect[0] && effect[1] < effectFrames[effect[4]].length) {
            switch (effect[4]) {
                case 16:
                    startShake(3);
                    break;
                case 22:
                    startFlash(10);
                    break;
                default:
                    {
                        if (effectFacing == -1) {
                            byte[][] parts = effectFrames[effect[4]][effect[1]];
                            for (int index = 0; index < parts.length; index++) {
                                super.graphics.drawImage(effectImages[parts[index][0]], parts[index][1] + effect[2], parts[index][2] + effect[3], 20);
                            }
                            break;
                        }
                        byte[][] parts = mirroredEffectFrames[effect[4]][effect[1]];
                        for (int index = 0; index < parts.length; index++) {
                            // Index 3 - 1 is the y offset, as in the unmirrored branch. The
                            // mirrored frames are anchored at their right edge (RIGHT | TOP) and
                            // flipped with DirectGraphics.FLIP_HORIZONTAL (8192).
                            super.directGraphics.drawImage(effectImages[parts[index][0]], parts[index][1] + effect[2], parts[index][3 - 1] + effect[3], 8 | 0x10, 8192);
                        }
                        break;
                    }
            }
            effect[1]++;
        }
    }

    private void drawSingleEffect() {
        short[] effect = effectInstances[0];
        if (animationTick >= effect[0] && effect[1] < effectFrames[effect[4]].length) {
            // The remapped id is written back into the instance, so from the next tick the length
            // check uses the replacement's frame count, not the original's.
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
                    // The shift binds looser than the minus, so the width is (20 - frame) * 2. At
                    // frame 0 the bar spans centre-20 to centre+20; at frame 19 (the clamp) it is
                    // 2 pixels wide at centre-1.
                    super.graphics.fillRect(effect[2] - 20 + effect[1], effect[3] - 68, 20 - effect[1] << 1, 75);
                    break;
                default:
                    {
                        byte[][] parts = effectFrames[effect[4]][effect[1]];
                        for (int index = 0; index < parts.length; index++) {
                            super.graphics.drawImage(effectImages[parts[index][0]], parts[index][1] + effect[2], parts[index][2] + effect[3], 20);
                        }
                        break;
                    }
            }
            effect[1]++;
        }
    }

    void startEffect(int x, int y, int effectId) {
        effectFrame = 0;
        effectLength = effectFrames[effectId].length;
        effectInstances = new short[1][];
        short[] effect = {0, 0, (short) (x + 8 + viewport.offsetX), (short) (y + viewport.offsetY + 8), (short) effectId};
        effectInstances[0] = effect;
    }

    void updateSingleEffect() {
        drawSingleEffect();
        effectFrame++;
        // effectFrame runs 0..effectLength, one call past the last frame. That extra call is
        // skipped by the frame-count check in drawSingleEffect.
        if (effectFrame > effectLength) {
            effectFrame = -1;
        }
    }

    void prepareSkillEffects() {
        currentSkillEffects = skillEffects[currentEnemy.kind];
        if (currentEnemy.side == 1) {
            effectFacing = -1;
        } else {
            effectFacing = 1;
        }
        if (skillTargetType(currentEnemy.kind) == 1 || skillTargetType(currentEnemy.kind) == -2) {
            effectFacing = (byte) -effectFacing;
        }
        effectCount = 0;
        // At most 20 instances fit. More targets than that throw ArrayIndexOutOfBoundsException.
        effectInstances = new short[20][5];
        for (int index = 0; index < currentSkillEffects.length; index++) {
            // Entry layout: start tick, mode, effect id. Mode 1 places one instance at a fixed
            // slot; any other mode adds one instance per enemy in status 4 or 5.
            if (currentSkillEffects[index][1] == 1) {
                effectInstances[effectCount][0] = (short) currentSkillEffects[index][0];
                effectInstances[effectCount][1] = 0;
                if (effectFacing == -1) {
                    effectInstances[effectCount][2] = leftSlots[0][0];
                } else {
                    effectInstances[effectCount][2] = rightSlots[0][0];
                }
                // Both sides use the middle row height, 115.
                effectInstances[effectCount][3] = leftSlots[1][1];
                effectInstances[effectCount][4] = (short) currentSkillEffects[index][2];
                effectCount++;
            } else {
                for (int enemy = 0; enemy < enemies.length; enemy++) {
                    if (enemies[enemy].status == 4 || enemies[enemy].status == 5) {
                        effectInstances[effectCount][0] = (short) currentSkillEffects[index][0];
                        effectInstances[effectCount][1] = 0;
                        effectInstances[effectCount][2] = enemies[enemy].posX;
                        effectInstances[effectCount][3] = (short) (enemies[enemy].posY - enemies[enemy].elevation);
                        effectInstances[effectCount][4] = (short) currentSkillEffects[index][2];
                        // The current target's effect is moved 30 pixels: left when the actor is
                        // on side 1, right otherwise.
                        if (enemy == currentEnemy.targetIndex) {
                            if (currentEnemy.side == 1) {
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
        for (int index = 0; index < currentSkillEffects.length; index++) {
            // The run lasts until the latest entry ends. Entries (start 0, 8 frames) and (start 5,
            // 6 frames) give 11.
            effectLength = max(effectLength, currentSkillEffects[index][0] + effectFrames[currentSkillEffects[index][2]].length);
        }
    }

    private void drawInterfaceBackground() {
        if (uiImages[0] == null) {
            uiImages[0] = loadImage("/pic/interface1/0.png");
        }
        super.graphics.setColor(0);
        super.graphics.fillRect(0, 0, 208, 208);
        // HCENTER | TOP at x = 104 centres the image on the 208-pixel screen.
        super.graphics.drawImage(uiImages[0], 104, 0, 1 | 0x10);
    }

    // Draws a box from four mirrored corner pieces.
    private void drawFrameBox(int centerX, int y, int width, int height) {
        int halfWidth = width / 2;
        int halfHeight = height / 2;
        super.graphics.setClip(centerX - halfWidth, y, halfWidth, halfHeight);
        super.graphics.drawImage(uiImages[3], centerX - halfWidth, y, 4 | 0x10);
        // y + halfHeight - halfHeight is just y. Right-hand quarters are drawn flipped and
        // anchored at their right edge.
        super.graphics.setClip(centerX, y + halfHeight - halfHeight, halfWidth, halfHeight);
        super.directGraphics.drawImage(uiImages[3], centerX + halfWidth, y, 8 | 0x10, 8192);
        super.graphics.setClip(centerX - halfWidth, y + halfHeight, halfWidth, halfHeight);
        super.graphics.drawImage(uiImages[4], centerX - halfWidth, y + halfHeight + halfHeight, 4 | 0x20);
        super.graphics.setClip(centerX, y + halfHeight, halfWidth, halfHeight);
        super.directGraphics.drawImage(uiImages[4], centerX + halfWidth, y + halfHeight + halfHeight, 8 | 0x20, 8192);
        // The top piece is drawn again 30 pixels lower but shows only from y + 45 down.
        super.graphics.setClip(centerX - halfWidth, y + 45, halfWidth, halfHeight);
        super.graphics.drawImage(uiImages[3], centerX - halfWidth, y + 30, 4 | 0x10);
        super.graphics.setClip(centerX, y + halfHeight - halfHeight + 45, halfWidth, halfHeight);
        super.directGraphics.drawImage(uiImages[3], centerX + halfWidth, y + 30, 8 | 0x10, 8192);
        resetClip();
    }

    public void drawArrows(int x, int y, int width) {
        y -= 7;
        // Arrows sit 23 pixels in from each side, bottom-anchored 7 pixels above y.
        super.graphics.drawImage(uiImages[1], x + 7 + 16, y, 4 | 0x20);
        super.graphics.drawImage(uiImages[2], x + width - 7 - 16, y, 8 | 0x20);
    }

    public void drawRightArrow(int x, int y, int width) {
        y -= 7;
        super.graphics.drawImage(uiImages[2], x + width - 7 - 16, y, 8 | 0x20);
    }

    public void drawCenteredLabel(String text, int x, int y, int segments, boolean framed) {
        if (framed) {
            // With 3 segments the left cap starts at x - 30 and the 16-pixel middle pieces end at
            // x + 22, where the flipped right cap goes.
            int left = x - segments * 8 - 6;
            super.graphics.drawImage(uiImages[5], left, y + 2, 20);
            left += 4;
            int segment = 0;
            while (segment < segments) {
                super.graphics.drawImage(uiImages[8], left, y + 2, 20);
                segment++;
                left += 16;
            }
            super.directGraphics.drawImage(uiImages[5], left, y + 2, 20, 8192);
        }
        super.graphics.drawString(text, x, y, 0x10 | 1);
    }

    public void drawLabel(String text, int x, int y, int segments, boolean framed) {
        if (framed) {
            super.graphics.drawImage(uiImages[5], x, y + 1, 20);
            int left = x + 4;
            int segment = 0;
            while (segment < segments) {
                super.graphics.drawImage(uiImages[8], left, y + 1, 20);
                segment++;
                left += 16;
            }
            super.directGraphics.drawImage(uiImages[5], left, y + 1, 20, 8192);
        }
        super.graphics.drawString(text, x + 4, y, 0x10 | 4);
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
        // Casting through byte wraps values outside -128..127, so 200 is stored as -56.
        progress = (short) (byte) value;
        ((Canvas) this).repaint();
        ((Canvas) this).serviceRepaints();
    }

    private final void drawScrollBar(int x, int y, int width, int height, int position, int total) {
        super.graphics.setColor(8935440);
        super.graphics.fillRect(x, y, width, height);
        // A zero total is treated as 1 to avoid dividing by zero.
        if (total == 0) {
            total = 1;
        }
        // The thumb is 15 pixels tall. Height 100, position 5, total 10 puts it 42 pixels down;
        // position equal to total puts it at the bottom.
        int thumbY = (height - 15) * position / total;
        super.graphics.setColor(13869414);
        super.graphics.fillRect(x, y + thumbY, width, 15);
        super.graphics.setColor(0);
        super.graphics.drawLine(x, y + thumbY, x + width - 1, y + thumbY);
        super.graphics.drawLine(x, y + thumbY + 14, x + width - 1, y + thumbY + 14);
    }

    // Cuts the text into lines of at most lineLength characters.
    void splitText(String text, int lineLength) {
        // Ceiling division. 25 characters at 10 per line give 3 lines, the last holding 5. Empty
        // text gives no lines, and lineLength must be positive.
        int lineCount = text.length() % lineLength == 0 ? text.length() / lineLength : text.length() / lineLength + 1;
        textLines = new String[lineCount];
        int start = 0;
        for (int line = 0; line < lineCount; line++) {
            textLines[line] = text.substring(start, min(start + lineLength, text.length()));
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
            loadingImages[0] = loadImage("/pic/l1.png");
            loadingImages[1] = loadImage("/pic/l2.png");
        }
        int width = loadingImages[0].getWidth();
        int height = loadingImages[0].getHeight();
        int left = 208 - width >> 1;
        int top = 208 - height >> 1;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 208, 208);
        graphics.setClip(left, top, width, height);
        graphics.setColor(mode == 0 ? 16518161 : 10027008);
        graphics.fillRect(left, top, width, height);
        if (mode == 0) {
            graphics.setColor(0);
            // total must be non-zero. In mode 0 the black area covers everything below the current
            // progress row.
            graphics.fillRect(left, top + progress * height / total, width, 32 + height - (top + progress * height / total));
            graphics.drawImage(loadingImages[1], left, top + progress * height / total, 4 | 0x10);
        } else if (mode == 1) {
            graphics.setColor(16711680);
            // height / total is divided first, so each progress step adds a whole number of
            // pixels, and none when height is below total.
            graphics.fillRect(left, top + height - progress * (height / total) - 18, width, progress * (height / total));
        }
        graphics.drawImage(loadingImages[0], left, top, 4 | 0x10);
        if (mode != 0) {
            graphics.setColor(0);
            graphics.fillRect(left, top + height - 17, width, 17);
            graphics.setClip(0, 0, 208, 208);
            graphics.setColor(16711680);
            graphics.drawString(new StringBuffer().append("\u52a0\u8f7d\u6570\u636e: ").append(progress * 100 / total)
                    .append("%").toString(), 104, top + height - 16, 1 | 0x10);
        }
    }

    // Turns opaque white pixels into transparent ones.
    public static Image clearWhitePixels(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int index = 0; index < width * height; index++) {
            // -1 is opaque white (0xFFFFFFFF). It becomes 0x00FFFFFF, fully transparent once
            // createRGBImage processes alpha. Genuine white pixels in a sprite are lost as well.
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
        // A percent that rounds either size to 0 makes Image.createImage throw
        // IllegalArgumentException.
        int scaledWidth = width * percent / 100;
        int scaledHeight = height * percent / 100;
        Image columns = Image.createImage(scaledWidth, height);
        Graphics graphics = columns.getGraphics();
        for (int column = 0; column < scaledWidth; column++) {
            graphics.setClip(column, 0, 1, height);
            // Nearest-neighbour pick. Output column c shows source column c * width / scaledWidth;
            // at 50% of 40 pixels, column 5 shows source column 10, drawn at x = -5.
            graphics.drawImage(image, column - column * width / scaledWidth, 0, 20);
        }
        Image scaled = Image.createImage(scaledWidth, scaledHeight);
        Graphics scaledGraphics = scaled.getGraphics();
        for (int row = 0; row < scaledHeight; row++) {
            scaledGraphics.setClip(0, row, scaledWidth, 1);
            scaledGraphics.drawImage(columns, 0, row - row * height / scaledHeight, 20);
        }
        // Mutable images start opaque white, so the white background is cleared after scaling.
        return clearWhitePixels(scaled);
    }

    // Counts in the data are stored as (count - 100).
    String[] readStrings(byte[] data) {
        // The stored byte is count - 100, so -100 means zero and the range is 28..227. Each string
        // is a length byte L followed by L two-byte characters, hence the advance of 1 + 2L.
        String[] strings = new String[100 + data[readPos++]];
        for (int index = 0; index < strings.length; index++) {
            strings[index] = readString(data, readPos + 1, data[readPos]);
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

    byte[][][][] readBytes4(byte[] data) {
        byte[][][][] result = new byte[data[readPos++] + 100][][][];
        for (int index = 0; index < result.length; index++) {
            result[index] = readBytes3(data);
        }
        return result;
    }

    byte[][][] readBytes3(byte[] data) {
        byte[][][] result = new byte[data[readPos++] + 100][][];
        for (int index = 0; index < result.length; index++) {
            result[index] = readBytes2(data);
        }
        return result;
    }

    byte[][] readBytes2(byte[] data) {
        byte[][] result = new byte[data[readPos++] + 100][];
        for (int row = 0; row < result.length; row++) {
            // Row lengths are stored with the same -100 bias as the outer count.
            result[row] = new byte[data[readPos++] + 100];
            for (int column = 0; column < result[row].length; column++) {
                result[row][column] = data[readPos++];
            }
        }
        return result;
    }

    // Shorts are stored little-endian.
    short[][] readShorts2(byte[] data) {
        short[][] result = new short[data[readPos++] + 100][];
        for (int row = 0; row < result.length; row++) {
            result[row] = new short[data[readPos++] + 100];
            for (int column = 0; column < result[row].length; column++) {
                // Operands are read left to right, so the first byte is the low one. Bytes 0x34,
                // 0x12 give 0x1234.
                result[row][column] = (short) (data[readPos++] & 0xff | (data[readPos++] & 0xff) << 8);
            }
        }
        return result;
    }

    // Gives every non-transparent pixel the alpha level * 0x11.
    private void applyAlpha(int[] pixels, int level) {
        if (level > 0 && level <= 15) {
            // 285212672 is 0x11000000, so level 15 gives alpha 0xFF and level 1 gives 0x11. Levels
            // outside 1..15 leave the pixels untouched.
            int alpha = level * 285212672;
            for (int index = pixels.length - 1; index >= 0; index--) {
                // 0x00FFFFFF is the transparent marker left by clearWhitePixels; it must stay
                // transparent.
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
        drawBackground(0);
        switch (introStage) {
            case 0:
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
                // Grows one pixel per frame from 15 to 95, moving sprite 17 down and sprite 18 up.
                // Stage 6 holds the final 95.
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
                    if (introFrame > 6) {
                        // Sprites 0 and 1 swap every two frames, with sprite 1 one pixel higher.
                        if (introFrame % 4 < 2) {
                            drawSprite(0, 73, 66, true);
                        } else {
                            drawSprite(1, 73, 65, true);
                        }
                    }
                    int frame = introFrame - 25;
                    // The stage 0 table starts at frame 25, one row (sprite, x, y) per frame.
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
                    jitter[index][0] += (byte) (randomInt(3) - 1);
                    jitter[index][1] += (byte) (randomInt(3) - 1);
                    jitter[index][0] = (byte) min(2, jitter[index][0]);
                    jitter[index][0] = (byte) max(-2, jitter[index][0]);
                    jitter[index][1] = (byte) min(3, jitter[index][1]);
                    jitter[index][1] = (byte) max(-1, jitter[index][1]);
                }
                if (introFrame > 1) {
                    for (int index = floatingSprites.length - 1; index >= 0; index--) {
                        drawSprite(floatingSprites[index][0], floatingSprites[index][1] + jitter[index][0], floatingSprites[index][2] + jitter[index][1], true);
                    }
                }
                break;
            case 2:
                // Centres sprite 13 on (104, 104). A 60-pixel-wide sprite is drawn at x = 74.
                drawSprite(13, 104 - (spriteSizes[13][0] >> 1), 104 - (spriteSizes[13][1] >> 1), true);
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                drawSprite(13, 104 - (spriteSizes[13][0] >> 1), 104 - (spriteSizes[13][1] >> 1), true);
                break;
            default:
                break;
        }
        introFrame++;
    }
}
