package unnamed;

import game.MainCanvas;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The stage map: a collision layer and two drawn layers of 16-pixel cells, from /bin/map.bin.
 * File: short stageCount; int offsets[stageCount + 1]; per stage: short rows (width in cells),
 * short cols (height in cells), byte flags, byte collision[rows * cols], byte layerA[rows * cols],
 * byte layerB[rows * cols], short n + byte tileTypeA[2n], short n + byte tileKindA[2n], the same
 * two for layer B, short n + n Effect records (tileSprites).
 */
public final class TileMap {

    private static final TileMap instance = new TileMap();

    public static final int tileSize = 16;
    public static Effect[] tileSprites;
    // The raw cell byte of the last getTile; bit 0x80 turns a slope the other way.
    public static byte flags;

    public int rows;
    public int cols;
    public int rowStride;
    public int pixelWidth;
    public int pixelHeight;
    // Collision ids in the low six bits; index row * rowStride + col.
    public byte[] cellTiles;
    // Drawn tiles, -1 for none; index row * rows + col.
    public byte[] cellA;
    public byte[] cellB;
    public byte[] tileTypeA;
    public byte[] tileTypeB;
    public byte[] tileKindA;
    public byte[] tileKindB;

    public static TileMap getInstance() {
        return TileMap.instance;
    }

    /**
     * Reads a short stage count and the int offsets (only their differences count), then skips to
     * the stage's record. map.bin, actor.bin and dialog.bin share this layout.
     */
    static void skipToStage(final DataInputStream stream, final int stage) throws IOException {
        final int[] offsets = new int[stream.readShort() + 1];
        for (int i = 0; i < offsets.length; ++i) {
            offsets[i] = stream.readInt();
        }
        stream.skipBytes(offsets[stage] - offsets[0]);
    }

    /**
     * A failed load is only printed, like the other loaders.
     */
    public final void load(final int stage, final String path) {
        final DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(path));
        try {
            skipToStage(stream, stage);
            this.rows = stream.readShort();
            this.cols = stream.readShort();
            TileMap.flags = stream.readByte();
            this.rowStride = this.rows;
            this.pixelWidth = this.rows * TileMap.tileSize;
            this.pixelHeight = this.cols * TileMap.tileSize;
            stream.readFully(this.cellTiles = new byte[this.rows * this.cols]);
            stream.readFully(this.cellA = new byte[this.rows * this.cols]);
            stream.readFully(this.cellB = new byte[this.rows * this.cols]);
            stream.readFully(this.tileTypeA = new byte[stream.readShort() << 1]);
            stream.readFully(this.tileKindA = new byte[stream.readShort() << 1]);
            stream.readFully(this.tileTypeB = new byte[stream.readShort() << 1]);
            stream.readFully(this.tileKindB = new byte[stream.readShort() << 1]);
            TileMap.tileSprites = new Effect[stream.readShort()];
            for (int i = 0; i < TileMap.tileSprites.length; ++i) {
                TileMap.tileSprites[i] = Effect.readEffect(stream);
            }
            stream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void unload(final boolean images) {
        this.cellTiles = null;
        this.cellA = null;
        this.cellB = null;
        this.tileTypeA = null;
        this.tileTypeB = null;
        this.tileKindA = null;
        this.tileKindB = null;
        if (images) {
            TileMap.tileSprites = null;
        }
    }

    /**
     * A cell outside the map reads as empty (0): Actor.castSkill passes fixed-point coordinates,
     * which land outside, and the map edges block through scanCollisions' own bounds tests.
     */
    public final int getTile(final int col, final int row) {
        if (col < 0 || row < 0 || col >= this.rows || row >= this.cols) {
            TileMap.flags = 0;
        }
        else {
            TileMap.flags = this.cellTiles[row * this.rowStride + col];
        }
        return TileMap.flags & 0x3F;
    }

    /**
     * Sets a collision cell to value (a != 0) or clears it (a == 0), and stores {a, value} under
     * the current stage as a kind-1 state, which reloadActors replays through here on return.
     */
    public final void setTile(final int a, final int x, final int y, final int value) {
        this.cellTiles[y * this.rowStride + x] = (byte)((a != 0) ? value : 0);
        MainCanvas.storeActorState(1, MainCanvas.currentStage, x << 12 | y, new short[] { (short)a, (short)value });
    }

    /**
     * Sets (flag true) or clears every cell under a pixel box {left, top, right, bottom}, edges
     * included as in Actor.scanCollisions.
     */
    public final void setTileRect(final short[] pixelBox, final int value, final boolean flag) {
        for (int y = pixelBox[1] / TileMap.tileSize; y <= pixelBox[3] / TileMap.tileSize; ++y) {
            for (int x = pixelBox[0] / TileMap.tileSize; x <= pixelBox[2] / TileMap.tileSize; ++x) {
                this.setTile(flag ? 1 : 0, x, y, value);
            }
        }
    }
}
