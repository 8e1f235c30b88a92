import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Encodes one Effect record (an image resource of a loadMap container or of map.bin) in the
 * layout Effect.readEffect reads: short M; M x {short x, y, w, h}; int L; byte png[L]. Part of
 * the hand-run data program MakeData.
 */
final class EffectWriter {

    /** modules[i] = {x, y, w, h}: a rectangle of the PNG, drawn as module i. */
    static byte[] effect(int[][] modules, byte[] png) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(modules.length);
        for (int[] m : modules) {
            for (int i = 0; i < 4; i++) {
                out.writeShort(m[i]);
            }
        }
        out.writeInt(png.length);
        out.write(png);
        return bytes.toByteArray();
    }
}
