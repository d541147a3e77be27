import javax.microedition.lcdui.Graphics;

/**
 * The backdrop of the intro's second stage (BattleScreen.updateScene). Nothing in the game creates
 * one: the intro is never started and has no data, so drawing leaves the cleared screen as it is.
 */
public class Backdrop {
    void draw(Graphics g, int x, int y, boolean lit) {
    }
}
