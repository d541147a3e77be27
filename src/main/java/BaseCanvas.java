/*
 * Abstract full-screen canvas that holds the current paint's Graphics with its Nokia
 * DirectGraphics wrapper, plus a default medium system font, for subclasses to draw with.
 */
import com.nokia.mid.ui.DirectGraphics;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas: the game draws its 208x208 screen itself and reads the soft keys raw.
 */
public abstract class BaseCanvas extends Canvas {
    /**
     * The screen Graphics of the current paint, and its Nokia wrapper; both set by BattleScreen.paint.
     */
    protected Graphics graphics;
    protected DirectGraphics directGraphics;
    /**
     * Set from the start, since text layout may run on the game thread before the first paint.
     */
    protected Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    protected BaseCanvas() {
        // Run in the constructor, so the canvas is full-screen before it is first shown.
        setFullScreenMode(true);
    }
}
