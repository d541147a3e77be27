/**
 * Keeps a grid position (col, row) inside a cols by rows grid, plus a vertical window of
 * windowSize rows starting at windowStart. move steps one cell per direction code. configure
 * resizes the grid and then makes one move, without pulling an existing position back inside the
 * new size. move never touches the window, so windowStart follows row only when updateWindow runs
 * afterwards.
 */
public class Cursor implements Updatable {
    byte cols = 3;
    byte rows = 3;
    short flags = 17;
    boolean wrapX = true;
    boolean wrapY = true;
    byte col;
    byte row;
    byte windowStart;
    byte windowSize;

    /**
     * Each (byte) cast keeps only the low 8 bits, so a size of 200 becomes -56, while flags keeps
     * 16 bits.
     */
    public Cursor(int cols, int rows, int flags, boolean wrapX, boolean wrapY) {
        this.cols = (byte)cols;
        this.rows = (byte)rows;
        this.flags = (short)flags;
        this.wrapX = wrapX;
        this.wrapY = wrapY;
    }

    /**
     * Leaves flags at 17, which sets both 0x10 and 0x01, so moves on both axes pass the gate in
     * move.
     */
    public Cursor(int cols, int rows, boolean wrapX, boolean wrapY) {
        this.cols = (byte)cols;
        this.rows = (byte)rows;
        this.wrapX = wrapX;
        this.wrapY = wrapY;
    }

    public boolean isAt(int col, int row) {
        return (this.col == col && this.row == row);
    }

    public void configure(int dir, int cols, int rows) {
        this.cols = (byte)cols;
        this.rows = (byte)rows;
        this.move(dir);
    }

    public void resetPosition() {
        this.col = 0;
        this.row = 0;
    }

    public void updateWindow() {
        // Scrolls just far enough to show row. With windowStart 0, windowSize 4 and row 5,
        // windowStart becomes 5 - 4 + 1 = 2, so rows 2 to 5 are shown.
        if (this.row >= this.windowStart + this.windowSize) {
            this.windowStart = (byte)(this.row - this.windowSize + 1);
        } else if (this.row < this.windowStart) {
            this.windowStart = this.row;
        }
    }

    public void move(int dir) {
        // Flag bit 0x10 enables horizontal moves, bit 0x01 vertical moves
        switch (dir) {
            case -4:
            case -3:
                if ((this.flags & 16) == 0) {
                    return;
                }
                break;
            case -2:
            case -1:
                if ((this.flags & 1) == 0) {
                    return;
                }
                break;
        }

        // -4/-3 step col up/down, -2/-1 step row; each axis wraps at its edges when wrapX or wrapY is set.
        switch (dir) {
            case -4:
                if (this.col < this.cols - 1) {
                    ++this.col;
                } else if (this.col == this.cols - 1 && this.wrapX) {
                    this.col = 0;
                }
                break;
            case -3:
                if (this.col > 0) {
                    --this.col;
                    break;
                }

                if (this.col == 0 && this.wrapX) {
                    this.col = (byte)(this.cols - 1);
                }
                break;
            case -2:
                if (this.row < this.rows - 1) {
                    ++this.row;
                } else if (this.wrapY) {
                    this.row = 0;
                }
                break;
            case -1:
                if (this.row > 0) {
                    --this.row;
                } else if (this.wrapY && this.rows > 0) {
                    this.row = (byte)(this.rows - 1);
                }
                break;
        }

    }
}
