/*
 * Reads a tile map from a byte array through the read position shared on host.gameCore, advancing
 * it as bytes are consumed. loadMap marks every cell -1, loads the tile table with loadTiles and
 * decodeImages, then writes the cells of the given region. getTile turns the table index stored in
 * a cell into a tile id.
 */
import javax.microedition.lcdui.Image;

public class TileMap {
    byte[] tileIds;
    Image[] tileImages;
    byte[][] cells;
    MapScene host;

    public TileMap(MapScene host) {
        this.host = host;
    }

    byte getTile(int x, int y) {
        return this.tileIds[this.cells[x][y]];
    }

    /**
     * Consumes bytes at gameCore.mapReadPos, advancing it: startX, startY, regionW, regionH, two
     * skipped, count, a count*4-byte tile block, then regionW*regionH cells row by row.
     */
    void loadMap(byte[] data, int width, int height) {
        try {
            byte startX = data[this.host.gameCore.mapReadPos++];
            byte startY = data[this.host.gameCore.mapReadPos++];
            byte regionW = data[this.host.gameCore.mapReadPos++];
            byte regionH = data[this.host.gameCore.mapReadPos++];
            this.host.gameCore.mapReadPos += 2;
            this.cells = new byte[width][height];

            int x;
            int y;
            for(x = 0; x < width; ++x) {
                for(y = 0; y < height; ++y) {
                    this.cells[x][y] = -1;
                }
            }

            byte count = data[this.host.gameCore.mapReadPos++];
            // With count 0, reading stops after the count byte, leaving every cell -1 and no tile
            // table.
            if (count == 0) {
                return;
            }

            this.loadTiles(data, count, this.host.gameCore.mapReadPos);
            this.tileImages = this.host.gameCore.decodeImages(data, count, this.host.gameCore.mapReadPos);
            // Both loaders read from the same offset, and the position then skips count * 4 bytes,
            // so 3 tiles move it by 12.
            this.host.gameCore.mapReadPos += count * 4;

            for(y = startY; y < regionH + startY; ++y) {
                for(x = startX; x < regionW + startX; ++x) {
                    this.cells[x][y] = data[this.host.gameCore.mapReadPos++];
                }
            }
        } catch (Exception e) {
            // Errors are printed and swallowed, leaving cells partly filled and mapReadPos
            // wherever reading stopped.
            e.printStackTrace();
        }

    }

    void loadTiles(byte[] data, int count, int offset) {
        this.tileIds = new byte[count];

        for(int i = 0; i < count; ++i) {
            this.tileIds[i] = data[offset + i];
        }

    }
}
