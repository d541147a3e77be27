import java.io.DataInputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BattleScreen
  extends BaseCanvas
  implements GameListener, Runnable
{
  GameMidlet midlet;
  public int gameState;
  byte state = 1;
  boolean exitRequested = false;
  public static boolean inputHandled;
  public static int keyCode;
  byte level = 20;
  short animTick;

  MapScene gameData2;
  
  byte cursor2;
  int gold;
  
  public ItemMenu[] party = new ItemMenu[3];
  byte currentMap;

  Image[] uiImages;

  Image[] images;

  int[][] battleStats;

  short[][] imageSizes;
  
  byte cursorStyle = 0;
  byte gridSize = 0;
  byte fadeLevel;
  byte bonusRate;
  
  private void drawImagePart(int index, int x, int y, boolean flip)
  {
    // Width is used as the scan length, so the pixel array must hold rows of exactly width pixels.
    super.ei.drawRGB(battleStats[index], 0, imageSizes[index][0], x, y, imageSizes[index][0],
      imageSizes[index][1], flip); }
  
  // Layout: width (2 bytes), height (2 bytes), transparency flag, palette size,
  // RGB palette entries, then one palette index per pixel.
  public int[] decodeImage(byte[] data, int index) {
    // Width and height are big-endian 16-bit; masking with 0xFF stops sign extension, so bytes
    // 0x01, 0x2C give 300.
    int width = (data[0] & 0xFF) << 8 | data[1] & 0xFF;
    int height = (data[2] & 0xFF) << 8 | data[3] & 0xFF;
    // Sizes are stored here because drawImagePart reads them for this index.
    imageSizes[index][0] = ((short)width);
    imageSizes[index][1] = ((short)height);
    byte colorCount = data[5];
    int[] palette = new int[colorCount];
    int pos = 6;
    
    for (int c = 0; c < colorCount; c++) {
      palette[c] = (0xFF000000 | (data[pos] & 0xFF) << 16 | (data[(pos + 1)] & 0xFF) << 8 | 
        0xFF & data[(pos + 2)]);
      pos += 3;
    }
    if (data[4] == 1) {
      // Runs after the palette loop so it is not overwritten; with no alpha bits, 16777215
      // (0x00FFFFFF) makes the last palette colour fully transparent.
      palette[(colorCount - 1)] = 16777215;
    }
    int[] pixels = new int[width * height];
    // Pixel indices start after the 6-byte header and 3 bytes per colour, so 4 colours put them at
    // offset 18.
    int p = 6 + colorCount * 3;
    
    for (int i = 0; i < pixels.length; i++) {
      pixels[i] = palette[data[p]];
      p++;
    }
    return pixels;
  }
  
  private void loadPalette(int index) {
    // Start offsets of the packed images inside /10.dat
    try { int[] offsets = {
        0, 76, 190, 238, 310, 391, 436, 507, 588, 643, 702, 804, 1053, 1476, 5781, 42551, 79177, 115944, 134370, 150719 };
      // The length is the gap to the next offset, so index must be 0 to 18; index 1 reads 190 - 76
      // = 114 bytes.
      byte[] buffer = new byte[offsets[(index + 1)] - offsets[index]];
      readResource(buffer, 10, offsets[index] + 1);
      battleStats[index] = decodeImage(buffer, index);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  void readResource(byte[] buffer, int resId, int skip)
  {
    try {
       // Builds the path "/<resId>.dat", so resId 10 opens "/10.dat".
       DataInputStream stream = new DataInputStream(((Object)this).getClass().getResourceAsStream(new StringBuffer().append("/").append(resId).append(".dat").toString()));
      stream.skip(skip);
      stream.read(buffer);
      Object localObject = null;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  private void drawBuyMenu() {
    drawBackground();
    super.ei.setColor(3745824);
    drawCenteredLabel(
      "\u8D2D\u4E70\u6E38\u620F\u5E01", 104, 72, 6, 0 == 
      cursor2);
    drawCenteredLabel(
      "\u8D2D\u4E70\u591A\u500D\u7ECF\u9A8C", 104, 90, 6, 1 == 
      cursor2);
    if (level < 60) {
      drawCenteredLabel(
        "\u8D2D\u4E70\u7B49\u7EA7\u4E0A\u9650", 104, 110, 6, 
        2 == cursor2);
    } else
      drawCenteredLabel(
      "\u5DF2\u8FBE\u5230\u6700\u9AD8\u4E0A\u9650", 104, 110, 
      6, 2 == cursor2);
    drawSoftKeys("\u67E5\u770B", "\u9000\u51FA");
  }
  
  private void handleMenuInput()
  {
    if ((keyCode == -3) || (keyCode == -1)) {
      // The cursor wraps within the three entries 0 to 2.
      if (--cursor2 < 0)
        cursor2 = 2;
    }
    else if ((keyCode == -4) || (keyCode == -2)) {
      if (++cursor2 > 2)
        cursor2 = 0;
    }
    else if (keyCode == -6) {
      if (cursor2 == 0) {
        openPage(0);
      } else if (cursor2 == 1) {
        openPage(2);
      } else if ((cursor2 == 2) && (level < 60)) {
        openPage(4);
      }
    } else if (keyCode == -7) {
      showGameMenu();
      
      gameData2.render(super.ei); }
  }
  
  private void drawPurchaseScreen() {
    drawBackground();
    super.ei.setColor(3745824);
    // A gridSize of -1 marks the top-level buy menu and not a single purchase page.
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
      // Centres the block vertically in 208 pixels: 7 lines give (208 - 128) >> 1 = 40, so lines
      // are drawn at 40, 56, ..., 136.
      for (int i = 0; i < texts[gridSize].length; i++) {
        super.ei.drawString(texts[gridSize][i], 104, 
          ((208 - 16 * (texts[gridSize].length + 1) >> 1) + i * 16), 
          super.ei.HCENTER | super.ei.TOP); }
        drawSoftKeys("\u8D2D\u4E70", "\u9000\u51FA");
    } else if (cursorStyle == 1) {
      super.ei.drawString("\u8D2D\u4E70\u4E2D....", 104, 72, super.ei.HCENTER | super.ei.TOP);
      drawSoftKeys("", "\u9000\u51FA");
    } else if (cursorStyle == 2) {
      super.ei.drawString("\u8D2D\u4E70\u5931\u8D25", 104, 72, super.ei.HCENTER | super.ei.TOP);
      drawSoftKeys("\u8D2D\u4E70", "\u9000\u51FA");
    } else if (cursorStyle == 3) {
      super.ei.drawString("\u8D2D\u4E70\u6210\u529F", 104, 72, super.ei.HCENTER | super.ei.TOP);
      
      String text = "";
      // Pages 1 and 3 have no follow-up line, so an empty string is drawn for them.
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
      super.ei.drawString(text, 104, 90, super.ei.HCENTER | super.ei.TOP);
      drawSoftKeys("", "\u8FD4\u56DE");
    }
  }
  
  private void drawSoftKeys(String left, String right) {
    super.ei.setColor(16777215);
    int margin = 23; int bottom = 7;
    super.ei.drawString(left, margin, 208 - bottom, super.ei.LEFT | super.ei.BOTTOM);
    super.ei.drawString(right, 208 - margin, 208 - bottom, 
      super.ei.RIGHT | super.ei.BOTTOM);
  }
  
  private void applyPurchase() {
    byte[] prices = { 29, 28, 33, 34 };
    fadeLevel = prices[randomInt(prices.length)];
    if (gridSize == 0) {
      gold += 5000;
      addReward(fadeLevel, 2);
    } else if (gridSize == 1) {
      updateCharacters();
      addReward(fadeLevel, 2);
    } else if (gridSize == 2) {
      bonusRate = ((byte)(bonusRate + 1));
    } else if (gridSize == 3) {
      gameData2.sceneObjects[2][4] = 0;
      updateSprite();
      // Called twice so that party[1] receives every increment two times.
      updateSprite();
      addItemCount(2, 1);
      addItemCount(9, 1);
      addItemCount(15, 1);
      addItemCount(20, 1);
      addItemCount(29, 3);
      addItemCount(34, 3);
    } else if ((gridSize == 4) && 
      (level < 60)) {
      // The cap rises by 20 only below 60, going 20, 40, 60, so the byte never exceeds 60.
      level = ((byte)(level + 20));
    }
  }
  
  private void updateSprite() {
    ItemMenu lf = party[1];
    lf.selected += getInitiative(lf);
    // The index is capped at 60; frame then grows by 2 when the new index is even and by 1 when it
    // is odd.
    lf.index = ((byte)min(++lf.index, 60));
    lf.frame += (lf.index % 2 == 0) ? 2 : 1;
    lf.timer += 2;
    lf.x += 40;
    lf.y += 20;
    lf.count++;
    lf.rewind();
  }
  
  private void checkPurchase()
  {
    if (gridSize != -1 && cursorStyle == 1) {
      // Style 1 means sending. The result becomes 3 (success) or 2 (failure), and leaving 1 keeps
      // the same purchase from being sent again. Rewards are applied only on success.
      cursorStyle = SmsSender.getInstance().sendMessage(((MIDlet)midlet).getAppProperty("ID")) ? (byte) 3 : (byte) 2;
      if (cursorStyle == 3) {
        applyPurchase();
      }
    }
  }

  private void handleInput()
  {
    inputHandled = false;
    if (gridSize == -1) {
      handleMenuInput();
    }
    else if ((keyCode == -6) && (
      (cursorStyle == 0) || (cursorStyle == 2))) {
      cursorStyle = 1;
    } else if ((cursorStyle == 3) && (keyCode == -7)) {
      cursorStyle = 0;
      if ((gridSize == 0) || (gridSize == 2) || (gridSize == 4)) {
        showGameMenu();
        gameData2.render(super.ei);
        resetStageState();
      } else if (gridSize == 1) {
        gameState = 30;
        selectNextUnit(currentMap);
      } else if (gridSize == 3) {
        enterGameWorld();
        resetStageState();
      }
    } else if (keyCode == -7) {
      cursorStyle = 0;
      if ((gridSize == 0) || (gridSize == 2) || (gridSize == 4)) {
        showGameMenu();
        
        gameData2.render(super.ei);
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
    try { ((MIDlet)GameMidlet.getInstance()).platformRequest("http://wap.games.example/moreGame/index.asp?app=YOUR_APP_ID&amp;sel=30&amp;pla=2");
      // The flag is set and the game saved before notifyDestroyed, because the application exits
      // right after the request.
      exitRequested = true;
      trySave();
      ((MIDlet)GameMidlet.getInstance()).notifyDestroyed();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
