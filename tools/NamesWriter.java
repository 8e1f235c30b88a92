import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Encodes /bin/name.bin and /bin/dialog.bin in the layouts Names reads, and the script code
 * Names runs (the scripts go into /bin/script.bin through TableWriter.scripts). Part of the
 * hand-run data program MakeData.
 */
final class NamesWriter {

    /**
     * types[v] and values[v] = each script variable's type (2: cleared on every stage entry) and
     * first value; flagCount = the size of varFlags; first, second, third = the saved banks.
     */
    static byte[] names(int[] types, int[] values, int flagCount, int[] first, int[] second, int[] third)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(types.length);
        for (int i = 0; i < types.length; i++) {
            out.writeByte(types[i]);
            out.writeShort(values[i]);
        }
        out.writeShort(flagCount);
        for (int[] bank : new int[][] {first, second, third}) {
            out.writeShort(bank.length);
            writeShorts(out, bank);
        }
        return bytes.toByteArray();
    }

    /**
     * texts[stage][d] = the stage's dialog texts (a dialog command's text operand is d);
     * signs[stage][d] = its sign triples {text position, type, argument}, 3 values each: type 0
     * breaks the line, 1 gives the speaker effect argument - 1, 2 text style argument, 3 style 0.
     */
    static byte[] dialogs(String[][] texts, int[][][] signs) throws IOException {
        byte[][] stages = new byte[texts.length][];
        for (int s = 0; s < stages.length; s++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(texts[s].length);
            for (int d = 0; d < texts[s].length; d++) {
                out.writeUTF(texts[s][d]);
                out.writeShort(signs[s][d].length / 3);
                writeShorts(out, signs[s][d]);
            }
            stages[s] = bytes.toByteArray();
        }
        // The same offset table as map.bin's.
        return MapWriter.map(Arrays.asList(stages));
    }

    /**
     * One script: the variable that remembers it has run (its scene starts when the player
     * touches the actor and the variable is 0), then the commands below. The jump commands take
     * a command number here (0 = the first command); it becomes the index Names jumps to.
     */
    static int[] script(int onceVar, int[]... commands) {
        int[] starts = new int[commands.length];
        int length = 1;
        for (int c = 0; c < commands.length; c++) {
            starts[c] = length;
            length += commands[c].length;
        }
        int[] code = new int[length];
        code[0] = onceVar;
        for (int c = 0; c < commands.length; c++) {
            System.arraycopy(commands[c], 0, code, starts[c], commands[c].length);
            if (commands[c][0] == 9 || commands[c][0] == 10) {
                code[starts[c] + 3] = starts[commands[c][3]];
            }
        }
        return code;
    }

    /** The scene ends and play resumes. */
    static int[] end() {
        return new int[] {0};
    }

    /**
     * type 0 or 3 bottom window, 1 middle window, 2 bottom window with no text that pages by
     * itself; speaker = the actor index whose effects the text's type-1 signs play (-1 none);
     * side 0 portrait left, 1 right; portrait = animation in the public sprite, or -1; text =
     * index in the stage's dialog texts.
     */
    static int[] dialog(int type, int speaker, int side, int portrait, int text) {
        return new int[] {1, type, speaker, side, portrait, text};
    }

    /** The question and answers of ActorStates option set option; the answer is kept there. */
    static int[] choice(int option) {
        return new int[] {2, option};
    }

    /** The camera pans (5 pixels a frame) until the view centres on map pixel (x, y). */
    static int[] pan(int x, int y) {
        return new int[] {3, x, y};
    }

    /** The group sequence of the group that lists actor (its field 15 picks skip and camera). */
    static int[] sequence(int actor) {
        return new int[] {4, actor};
    }

    /** Moves to area stage of the mission, the player at (x, y) facing right (1) or left. */
    static int[] area(int stage, int x, int y, int facing) {
        return new int[] {5, stage, x, y, facing};
    }

    /** Moves actor (vx, vy) pixels a frame for frames frames; the scene waits. */
    static int[] push(int actor, int vx, int vy, int frames) {
        return new int[] {6, actor, vx, vy, frames};
    }

    /**
     * After delay frames, actor plays anim (1 or more) repeats times, then anim after, or stays on
     * the last frame when after is -1; the scene waits.
     */
    static int[] anim(int actor, int anim, int delay, int repeats, int after) {
        return new int[] {7, actor, anim, delay, repeats, after};
    }

    static int[] set(int var, int value) {
        return new int[] {8, var, value};
    }

    /** Goes on at command number command when variable var holds value. */
    static int[] ifVar(int var, int value, int command) {
        return new int[] {9, var, value, command};
    }

    /** Goes on at command number command when option set option was answered with value. */
    static int[] ifChoice(int option, int value, int command) {
        return new int[] {10, option, value, command};
    }

    /** The game's last mission ends here: its results lead to the main menu and open character 3. */
    static int[] clear() {
        return new int[] {11};
    }

    private static void writeShorts(DataOutputStream out, int[] values) throws IOException {
        for (int v : values) {
            out.writeShort(v);
        }
    }
}
