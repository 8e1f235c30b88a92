import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Encodes /bin/table.bin, /bin/actor.bin and /bin/script.bin in the layouts ActorStates reads
 * (big-endian). Part of the hand-run data program MakeData.
 */
final class TableWriter {

    /**
     * classes[c] = {type, sprite id, draw order, class flags, category}; stageSpriteIds[stage] =
     * the stage's sprite ids (smallest 0, and no 1 or 2: the character takes the smallest's
     * place); textStyles[n] = {colour index, font index}; optionSigns[i] = sign triples
     * {text position, type, argument}, 3 shorts each; optionLists[i] = the answers (at least 2).
     */
    static byte[] tables(int[][] classes, int[][] stageSpriteIds, int publicSpriteId, int[][] textStyles,
            String[] optionTexts, int[][] optionSigns, String[][] optionLists) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(classes.length);
        for (int[] c : classes) {
            writeShorts(out, c, 5);
        }
        out.writeShort(stageSpriteIds.length);
        for (int[] ids : stageSpriteIds) {
            out.writeShort(ids.length);
            writeShorts(out, ids, ids.length);
        }
        out.writeShort(publicSpriteId);
        out.writeShort(textStyles.length);
        for (int[] style : textStyles) {
            writeShorts(out, style, 2);
        }
        out.writeShort(optionTexts.length);
        for (int i = 0; i < optionTexts.length; i++) {
            out.writeUTF(optionTexts[i]);
            out.writeShort(optionSigns[i].length / 3);
            writeShorts(out, optionSigns[i], optionSigns[i].length);
            out.writeShort(optionLists[i].length);
            for (String option : optionLists[i]) {
                out.writeUTF(option);
            }
        }
        return bytes.toByteArray();
    }

    /**
     * One entry per stage in each array: flags (2 and 4 ask for a background image);
     * rows[stage][actor] = the actor's fields (at least 30: 0 class, 2 flags, 3 action, 5 script
     * or -1, 7 animation, 8-9 x and y, 10-13 activation box, 15-29 type parameters);
     * steps[stage][group]; members[stage][group] = actor indexes; tracks[stage][group][member] =
     * its entries, 5 values each {frame, anim, x, y, flags}; extra[stage] = extra shorts.
     */
    static byte[] actors(int[] flags, int[][][] rows, int[][] steps, int[][][] members, int[][][][] tracks,
            int[][] extra) throws IOException {
        byte[][] stages = new byte[flags.length][];
        for (int s = 0; s < stages.length; s++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(flags[s]);
            out.writeShort(rows[s].length);
            for (int[] row : rows[s]) {
                out.writeShort(row.length);
                writeShorts(out, row, row.length);
            }
            out.writeShort(steps[s].length);
            for (int g = 0; g < steps[s].length; g++) {
                out.writeShort(steps[s][g]);
                out.writeShort(members[s][g].length);
                for (int m = 0; m < members[s][g].length; m++) {
                    out.writeShort(members[s][g][m]);
                    int[] e = tracks[s][g][m];
                    out.writeShort(e.length / 5);
                    for (int i = 0; i < e.length; i += 5) {
                        out.writeShort(e[i]);
                        out.writeByte(e[i + 1]);
                        out.writeByte(0);
                        out.writeShort(e[i + 2]);
                        out.writeShort(e[i + 3]);
                        out.writeByte(e[i + 4]);
                    }
                }
            }
            out.writeShort(extra[s].length);
            writeShorts(out, extra[s], extra[s].length);
            stages[s] = bytes.toByteArray();
        }
        // The same offset table as map.bin's.
        return MapWriter.map(Arrays.asList(stages));
    }

    /** scripts[i] = the code of script i (an actor row's field 5 picks it). */
    static byte[] scripts(int[][] scripts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(scripts.length);
        for (int[] code : scripts) {
            out.writeShort(code.length);
            writeShorts(out, code, code.length);
        }
        return bytes.toByteArray();
    }

    private static void writeShorts(DataOutputStream out, int[] values, int count) throws IOException {
        for (int i = 0; i < count; i++) {
            out.writeShort(values[i]);
        }
    }
}
