// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves; only what the game calls.
package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Does the work on MIDP 2.0 Graphics. Translucency and transparent images reach into
 * MicroEmulator by reflection; elsewhere they fall back to opaque.
 */
public class DirectUtils {
    /**
     * Sprite transform for (flip ? 4 : 0) + rotation / 90. Nokia turns counter-clockwise, Sprite
     * clockwise; the flip is applied before the turn.
     */
    private static final int[] TRANSFORMS = {0, 6, 3, 5, 2, 4, 1, 7};

    public static final DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                // anchor 0 means TOP|LEFT
                if (anchor == 0) {
                    anchor = Graphics.TOP | Graphics.LEFT;
                }
                boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
                int rotation = manipulation & 0x1FFF;
                // a vertical flip is a horizontal one turned by 180
                if ((manipulation & 0x4000) != 0) {
                    flip = !flip;
                    rotation += 180;
                }
                // Rotation is rounded down to a multiple of 90, so 45 draws unturned, whereas
                // Nokia's drawImage throws IllegalArgumentException for such a manipulation.
                int t = TRANSFORMS[(flip ? 4 : 0) + rotation / 90 % 4];
                if (t == 0) {
                    g.drawImage(img, x, y, anchor);
                } else {
                    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, x, y, anchor);
                }
            }

            public void setARGBColor(int argb) {
                g.setColor(argb & 0xFFFFFF);
                // MicroEmulator: give its AWT graphics the colour with alpha, so the fills that follow blend
                if ((argb >>> 24) != 0xFF) {
                    try {
                        Object awt = g.getClass().getMethod("getGraphics").invoke(g);
                        java.awt.Graphics.class.getMethod("setColor", Color.class).invoke(awt, new Color(argb, true));
                    } catch (Throwable e) {
                    }
                }
            }
        };
    }

    /**
     * A mutable image. In MicroEmulator its pixels are swapped for an ARGB buffer filled with argb,
     * so it starts transparent as on the device; elsewhere it is MIDP's opaque white.
     */
    public static final Image createImage(int w, int h, int argb) {
        Image img = Image.createImage(w, h);
        try {
            BufferedImage buf = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            int[] pixels = new int[w * h];
            java.util.Arrays.fill(pixels, argb);
            buf.setRGB(0, 0, w, h, pixels, 0, w);
            Field f = img.getClass().getDeclaredField("img");
            f.setAccessible(true);
            f.set(img, buf);
        } catch (Throwable e) {
        }
        return img;
    }
}
