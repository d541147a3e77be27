// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves; only what the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Far fewer members than Nokia's DirectGraphics, which also has FLIP_VERTICAL.
 */
public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;
    int ROTATE_90 = 90;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    void setARGBColor(int argb);
}
