/*
 * Keeps a decoded ARGB pixel array with its width and height, and draws it by building a new Image
 * from them on each call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The backdrop of the intro's second stage (BattleScreen.drawIntro): image 15 of /10.dat, which
 * the loading bar's end decodes and hands in with its size.
 */
public class Backdrop {
    int[] pixels;
    short[] size;

    Backdrop(int[] pixels, short[] size) {
        this.pixels = pixels;
        this.size = size;
    }

    // The flag is createRGBImage's processAlpha, as in BattleScreen.drawSprite.
    void draw(Graphics g, int x, int y, boolean processAlpha) {
        // size[0] is the width, size[1] the height.
        g.drawImage(Image.createRGBImage(pixels, size[0], size[1], processAlpha), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
