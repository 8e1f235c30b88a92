/*
 * Checks that ActorStates turns hand-built binary records into the static arrays that actors and
 * MainCanvas read. The stage and row helpers write actor.bin stage records with DataOutputStream,
 * and readTables sends a table.bin stream straight to ActorStates.readTables. Each test then reads
 * the static fields back. Those fields are shared between tests, so each test loads the data it
 * checks before asserting. The last test repeats the loader's sprite-id step and checks that the
 * ids stay strictly rising for every character.
 */
package unnamed;

import org.junit.runner.RunWith;
import game.TestDevice;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.MainCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import org.junit.Test;

/**
 * The runner loads this class and the game classes through the MIDlet class loader, so the
 * ActorStates and MainCanvas seen here are the same classes the game uses.
 */
@RunWith(TestDevice.class)
public class ActorStatesTest {

    private static DataInputStream in(ByteArrayOutputStream bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    private static void shorts(DataOutputStream out, int... values) throws IOException {
        for (int v : values) {
            out.writeShort(v);
        }
    }

    /** actor.bin stage record: flags, rows, one group of one member, extra. */
    private static byte[] stage(int flags, int[][] rows, int member, int... extra) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(flags);
        out.writeShort(rows.length);
        for (int[] row : rows) {
            out.writeShort(row.length);
            shorts(out, row);
        }
        // Group block: one group of 20 steps with a single member, whose track has two entries;
        // the 18 raw bytes that follow are those two 9-byte entries.
        shorts(out, 1, 20, 1, member, 2);
        out.write(new byte[] {0, 3, 5, 0, 0, 40, 0, (byte) 200, 0, 0, 9, 6, 0, 0, 60, 0, (byte) 200, 8});
        out.writeShort(extra.length);
        shorts(out, extra);
        return bytes.toByteArray();
    }

    /**
     * Builds one actor row of the given length. The script field is set to -1, and the box is 32
     * by 32 with the position at its bottom centre. For example, x 40 and y 200 give the box 24,
     * 168, 56, 200. Any params are copied from field 15 on, so they must fit within the length.
     */
    private static int[] row(int length, int classId, int flags, int x, int y, int... params) {
        int[] row = new int[length];
        row[0] = classId;
        row[2] = flags;
        row[5] = -1;
        row[8] = x;
        row[9] = y;
        row[10] = x - 16;
        row[11] = y - 32;
        row[12] = x + 16;
        row[13] = y;
        System.arraycopy(params, 0, row, 15, params.length);
        return row;
    }

    @Test
    public void stageRowsLandWhereActorAndMainCanvasReadThem() throws IOException {
        byte[] first = stage(0, new int[][] {row(30, 1, 4, 10, 10)}, 0);
        byte[] second = stage(4, new int[][] {row(30, 0, 0x4 | 0x8, 40, 200, 7, 8, 9),
                row(32, 41, 0x8, 300, 180, 0, 120, 96)}, 1, 5);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header: a stage count, then one int offset more than there are stages. The record bytes
        // follow, so the last offset marks where the second record ends.
        out.writeShort(2);
        out.writeInt(100);
        out.writeInt(100 + first.length);
        out.writeInt(100 + first.length + second.length);
        out.write(first);
        out.write(second);

        // Index 1 asks for the second record, so the checks below only pass if readStage uses the
        // offsets to get past the first record.
        ActorStates.readStage(in(bytes), 1);

        assertEquals(2, ActorStates.actorCount);
        assertEquals(4, ActorStates.flags);
        assertEquals(2, MainCanvas.actorSlots.length);
        assertEquals(2, MainCanvas.actorMasks.length);
        // The two row lengths, 30 and 32, are stored back to back in one array, which gives 62
        // entries. Each actor's start is kept in actorOffsets.
        assertEquals(62, ActorStates.actorData.length);
        int a = ActorStates.actorOffsets[0];
        int b = ActorStates.actorOffsets[1];
        // Field 0 class, 2 flags, 5 script, 8/9 position, 10-13 box, 15.. parameters (16399 + k).
        assertEquals(41, ActorStates.actorData[b]);
        assertEquals(0x8, ActorStates.actorData[b + 2]);
        assertEquals(0x4 | 0x8, ActorStates.actorData[a + 2]);
        assertEquals(-1, ActorStates.actorData[b + 5]);
        assertEquals(300, ActorStates.actorData[b + 8]);
        assertEquals(180, ActorStates.actorData[b + 9]);
        // Field 5 can hold -1 because the stored values are signed shorts.
        assertArrayEquals(new short[] {24, 168, 56, 200}, Arrays.copyOfRange(ActorStates.actorData, a + 10, a + 14));
        assertEquals(7, ActorStates.actorData[a + 15]);
        assertEquals(120, ActorStates.actorData[b + 16]);
        assertEquals(96, ActorStates.actorData[b + 17]);
        // One group: 20 steps, actor 1, a track of two 9-byte entries at frames 3 and 9.
        assertEquals(1, ActorStates.groupCount);
        assertEquals(20, ActorStates.groupSteps[0]);
        assertEquals(1, ActorStates.groupSizes[0]);
        assertEquals(1, ActorStates.groupMembers[0][0]);
        byte[] track = ActorStates.sequenceTables[0][0];
        assertEquals(18, track.length);
        assertEquals(9, track[10]);
        assertEquals(60, track[14]);
        assertArrayEquals(new short[] {5}, ActorStates.extraData);
    }

    /** table.bin: classes {type, sprite, draw order, flags, category}, stage lists, no choices. */
    private static void readTables(int[] types, int[]... stageIds) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(types.length);
        for (int i = 0; i < types.length; i++) {
            // Each class gets sprite 30 + i, draw order i, flags 1 and category 4, so the test can
            // check every column by its index.
            shorts(out, types[i], 30 + i, i, 1, 4);
        }
        out.writeShort(stageIds.length);
        for (int[] ids : stageIds) {
            out.writeShort(ids.length);
            shorts(out, ids);
        }
        // The remaining fields come after the stage lists. The 23 is read back as spriteId, and
        // the last strings become option list 0, which is {"a", "b"}.
        shorts(out, 23, 1, 0, 0, 1);
        out.writeUTF("?");
        shorts(out, 1, 0, 2, 0, 2);
        out.writeUTF("a");
        out.writeUTF("b");
        ActorStates.readTables(in(bytes));
    }

    @Test
    public void getCategoryGivesEachClassItsType() throws IOException {
        int[] types = {0, 5, 21, 39, 41, 45, 60, 63, 23};
        readTables(types, new int[] {0});
        for (int c = 0; c < types.length; c++) {
            assertEquals(types[c], ActorStates.getCategory(c));
            assertEquals(30 + c, ActorStates.animIds[c]);
            assertEquals(c, ActorStates.frameSets[c]);
        }
        // An index outside the class table, such as -1, gives a negative category instead of a
        // type.
        assertTrue(ActorStates.getCategory(-1) < 0);
        assertEquals(1, ActorStates.flagMasks[8]);
        assertEquals(4, ActorStates.categoryOf(8));
        assertEquals(23, ActorStates.spriteId);
        assertArrayEquals(new String[] {"a", "b"}, ActorStates.optionLists[0]);
        assertEquals(1, ActorStates.optionSelections.length);
    }

    @Test
    public void characterTakesTheSmallestSpriteIdsPlaceAndIdsStayDistinct() throws IOException {
        readTables(new int[] {0}, new int[] {23, 0, 7, 23}, new int[] {40, 0, 3});
        // 64 is the width of the long bitmask, so every id from 0 to 63 has its own bit.
        ActorStates.spriteCount = 64;
        for (int stage = 0; stage < 2; stage++) {
            for (int character = 0; character <= 2; character++) {
                // MainCanvas loader step 25: the stage's distinct ids in order, the first replaced.
                long used = 0;
                for (short id : ActorStates.stageSpriteIds[stage]) {
                    // The bitmask drops repeated ids. In stage 0 the list 23, 0, 7, 23 becomes the
                    // sorted distinct set 0, 7, 23.
                    used |= 1L << id;
                }
                int[] ids = new int[Long.bitCount(used)];
                for (int i = 0, k = 0; i < ActorStates.spriteCount; i++) {
                    if ((used & 1L << i) != 0) {
                        ids[k++] = i;
                    }
                }
                // The smallest id is replaced by the character index 0 to 2. Stage 0 gives c, 7,
                // 23 and stage 1 gives c, 3, 40, and both stay rising because c is never larger
                // than 2.
                ids[0] = character;
                // MapData.loadMap stalls on a repeated id, so they must stay strictly rising.
                for (int k = 1; k < ids.length; k++) {
                    assertTrue(ids[k - 1] < ids[k]);
                }
            }
        }
    }
}
