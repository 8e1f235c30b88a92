/*
 * Reads the flyer binary resource once into five static tables, in stream order, so later code can
 * index them directly. Four sections are lists of fixed-width short records, grouped by a count
 * per group; the fourth section is instead a flat run of bytes per group. load must run before any
 * field is read, since each field stays null until its section is reached.
 */
package unnamed;

import java.io.DataInputStream;

public final class FlyerData {
    /**
     * Per group, records of three shorts, copied as read.
     */
    public static short[][][] moveAngleFans;
    /**
     * Per group, records of fourteen shorts; the fifth value is converted from degrees while
     * loading.
     */
    public static short[][][] rotateFans;
    public static short[][][] expandFans;
    /**
     * Per group, a flat array twice the stored count long, each byte widened to a signed short.
     */
    public static short[][] backHairs;
    public static short[][][] transformFans;

    /**
     * The file holds five sections in a fixed order, each starting with a short count and kept
     * in the field of its name. A read failure abandons every section after it.
     */
    public static void load() {
        DataInputStream input = null;
        try {
            input = new DataInputStream("".getClass().getResourceAsStream("/bin/flyer.bin"));

            short angleFanCount, angleCount;
            angleFanCount = input.readShort();
            // The field is set before its groups are read, so a failure part way through leaves it
            // holding the groups read so far, with null slots after them.
            moveAngleFans = new short[angleFanCount][][];
            for (int m = 0; m < angleFanCount; m++) {
                angleCount = input.readShort();
                short[][] entries = new short[angleCount][];
                for (int i = 0; i < angleCount; i++) {
                    entries[i] = new short[3];
                    entries[i][0] = input.readShort();
                    entries[i][1] = input.readShort();
                    entries[i][2] = input.readShort();
                }
                moveAngleFans[m] = entries;
            }

            angleFanCount = input.readShort();
            rotateFans = new short[angleFanCount][][];
            for (int m = 0; m < angleFanCount; m++) {
                angleCount = input.readShort();
                short[][] entries = new short[angleCount][];
                for (int i = 0; i < angleCount; i++) {
                    entries[i] = new short[14];
                    entries[i][0] = input.readShort();
                    entries[i][1] = input.readShort();
                    entries[i][2] = input.readShort();
                    entries[i][3] = input.readShort();
                    entries[i][4] = input.readShort();
                    // Negative degrees are first wrapped into 0 to 359, so the shift and division
                    // below work on a non-negative value.
                    if (entries[i][4] < 0) {
                        entries[i][4] += 360;
                    }
                    // Maps degrees onto a 256-step circle that runs the other way. For example,
                    // -90 becomes 270, then (270 << 8) / 360 = 192, and 256 - 192 = 64. An input
                    // of 0 gives 256, and 90 gives 192.
                    entries[i][4] = (short) (256 - (entries[i][4] << 8) / 360);
                    // The remaining nine values are stored exactly as read.
                    entries[i][5] = input.readShort();
                    entries[i][6] = input.readShort();
                    entries[i][7] = input.readShort();
                    entries[i][8] = input.readShort();
                    entries[i][9] = input.readShort();
                    entries[i][10] = input.readShort();
                    entries[i][11] = input.readShort();
                    entries[i][12] = input.readShort();
                    entries[i][13] = input.readShort();
                }
                rotateFans[m] = entries;
            }

            angleFanCount = input.readShort();
            expandFans = new short[angleFanCount][][];
            for (int m = 0; m < angleFanCount; m++) {
                angleCount = input.readShort();
                short[][] entries = new short[angleCount][];
                for (int i = 0; i < angleCount; i++) {
                    entries[i] = new short[5];
                    entries[i][0] = input.readShort();
                    entries[i][1] = input.readShort();
                    entries[i][2] = input.readShort();
                    entries[i][3] = input.readShort();
                    entries[i][4] = input.readShort();
                }
                expandFans[m] = entries;
            }

            angleFanCount = input.readShort();
            backHairs = new short[angleFanCount][];
            for (int m = 0; m < angleFanCount; m++) {
                angleCount = input.readShort();
                // The stored count stands for pairs, so a count of 3 reads six bytes. readByte
                // keeps the sign, so a byte 0xFF is stored as -1.
                short[] entries = new short[angleCount << 1];
                for (int i = 0; i < entries.length; i++) {
                    entries[i] = input.readByte();
                }
                backHairs[m] = entries;
            }

            angleFanCount = input.readShort();
            transformFans = new short[angleFanCount][][];
            for (int m = 0; m < angleFanCount; m++) {
                angleCount = input.readShort();
                short[][] entries = new short[angleCount][];
                for (int i = 0; i < angleCount; i++) {
                    System.out.println("");
                    entries[i] = new short[3];
                    entries[i][0] = input.readShort();
                    entries[i][1] = input.readShort();
                    entries[i][2] = input.readShort();
                }
                transformFans[m] = entries;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // This runs after both success and failure, so the stream is closed even when a
                // section stops part way.
                input.close();
            } catch (Exception e) {
                // no stream was opened
            }
        }
    }
}
