/*
 * Writes a two-stage map.bin into a test resource, loads stage 1 into the TileMap singleton, and
 * checks getTile inside and outside the map, and setTileRect. Both tests share the singleton;
 * setTileRect changes only cells (1, 1) and (2, 1), which the other test never reads, so the order
 * of the tests does not matter.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import game.TestDevice;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(TestDevice.class)
public class TileMapTest {

    private static TileMap map;

    /** A stage record without tiles or images; every cell holds cell. */
    private static byte[] stage(int rows, int cols, int cell) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The first short is read as the width: stage(5, 3, 10) gives pixelWidth 80, that is 5 x
        // 16.
        out.writeShort(rows);
        out.writeShort(cols);
        out.writeByte(0);
        for (int i = 0; i < rows * cols; i++) {
            out.writeByte(cell);
        }
        out.write(new byte[rows * cols * 2 + 10]);
        return bytes.toByteArray();
    }

    /** Stage 1 of map.bin is 5 cells wide and 3 high: a border of 10, an inner row of 0x80 | 24. */
    @BeforeClass
    public static void load() throws IOException {
        byte[] first = stage(3, 3, 0);
        byte[] second = stage(5, 3, 10);
        for (int col = 1; col < 4; col++) {
            // The header takes 2 + 2 + 1 = 5 bytes and row 1 starts 5 cells later, so 10 + col
            // addresses columns 1-3 of row 1.
            second[5 + 5 + col] = (byte) (0x80 | 24);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(2);
        // Cumulative offsets of the two stages, starting at 0.
        out.writeInt(0);
        out.writeInt(first.length);
        out.writeInt(first.length + second.length);
        out.write(first);
        out.write(second);
        TestDevice.resource("map-test.bin", bytes.toByteArray());
        map = TileMap.getInstance();
        map.load(1, "/map-test.bin");
    }

    @Test
    public void getTileReadsCellsAndEmptyOutsideTheMap() {
        assertEquals(80, map.pixelWidth);
        assertEquals(10, map.getTile(4, 2));
        assertEquals(24, map.getTile(3, 1));
        assertNotEquals(0, TileMap.flags & 0x80);
        // Coordinates one past the edge, or negative, read as empty.
        assertEquals(0, map.getTile(5, 0));
        assertEquals(0, map.getTile(0, 3));
        assertEquals(0, map.getTile(-1, 1));
        assertEquals(0, map.getTile(1, -1));
        // Actor.castSkill passes a box centre in 1/256 pixels.
        assertEquals(0, map.getTile(24 << 8, 24 << 8));
    }

    @Test
    public void setTileRectChangesWhatCollisionSees() {
        // In pixels {left, top, right, bottom}: x 17 to 40 covers columns 1 and 2, and y 20 to 31
        // covers row 1, so column 3 keeps its 24.
        short[] box = {17, 20, 40, 31};
        map.setTileRect(box, 10, true);
        assertEquals(10, map.getTile(1, 1));
        assertEquals(10, map.getTile(2, 1));
        assertEquals(24, map.getTile(3, 1));
        // The second call, with -1 and false, leaves those cells reading 0 and not their original
        // 10.
        map.setTileRect(box, -1, false);
        assertEquals(0, map.getTile(1, 1));
        assertEquals(0, map.getTile(2, 1));
    }
}
