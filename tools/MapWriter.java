import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Encodes /bin/map.bin in the layout TileMap.load reads: short stageCount; int
 * offsets[stageCount + 1]; the stage records. Part of the hand-run data program MakeData.
 */
final class MapWriter {

    /** The whole file from stage records made by stage(). */
    static byte[] map(List<byte[]> stages) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(stages.size());
        int offset = 0;
        out.writeInt(0);
        for (byte[] s : stages) {
            offset += s.length;
            out.writeInt(offset);
        }
        for (byte[] s : stages) {
            out.write(s);
        }
        return bytes.toByteArray();
    }

    /**
     * One stage, rows cells wide and cols cells high. collision, layerA and layerB hold rows * cols
     * cells, row by row: collision ids (10 and up block; keep a solid border), drawn tile indices
     * (-1 for none). typeA/B hold {frame, transform} per tile, kindA/B {image, module} per frame,
     * images Effect records from EffectWriter (TileMap.tileSprites). flags is only the start value
     * of TileMap.flags, which getTile overwrites.
     */
    static byte[] stage(int rows, int cols, int flags, byte[] collision, byte[] layerA, byte[] layerB,
            byte[] typeA, byte[] kindA, byte[] typeB, byte[] kindB, List<byte[]> images) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(rows);
        out.writeShort(cols);
        out.writeByte(flags);
        out.write(collision);
        out.write(layerA);
        out.write(layerB);
        for (byte[] pairs : new byte[][] {typeA, kindA, typeB, kindB}) {
            out.writeShort(pairs.length / 2);
            out.write(pairs);
        }
        out.writeShort(images.size());
        for (byte[] image : images) {
            out.write(image);
        }
        return bytes.toByteArray();
    }
}
