/*
 * Parses a binary map pack through DataInputStream, so all values are big-endian. loadMap reads
 * the header and the per-map offset table, loads the requested maps with readFrom and skips the
 * others. It then reads the resource offset table and loads only the Effects whose ids the loaded
 * maps reference, using a bitmask filled by markUsed. readFrom reads count-prefixed sections in a
 * fixed order, so any change must match the file layout exactly. After loading, getResource maps a
 * tile id to its Effect through baseIds.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class MapData {

    private short tileCount;
    protected short[] tileIds;
    private short[][] tileRefs;
    protected short[][] tileLinks;
    private short valueCount;
    protected int[] values;
    private short cellCount;
    /**
     * Two bytes per cell.
     */
    protected byte[] cellTiles;
    protected byte[] cellFlags;
    protected short[] cellOffsets;
    private short extraCount;
    protected int[] extras;
    public short entryCount;
    protected byte[] entryKinds;
    protected byte[] entryValues;
    protected short[] entryOffsets;
    private short pairCount;
    protected short[] pairs;
    private short groupCount;
    private short altGroupCount;
    /**
     * groups and altGroups hold four shorts per group; records holds five bytes per record.
     */
    protected short[] groups;
    protected short[] altGroups;
    private short recordCount;
    protected byte[] records;
    /**
     * Starts as a copy of tileIds; getResource indexes resources through it.
     */
    protected short[] baseIds;
    protected short[] mapState;

    public static Effect[] resources;

    /**
     * Keeps tileIds, baseIds, tileLinks and the offset tables, so markUsed and getResource still
     * work after the bulk arrays are dropped.
     */
    public final void clearArrays() {
        values = null;
        cellTiles = null;
        cellFlags = null;
        extras = null;
        entryKinds = null;
        entryValues = null;
        pairs = null;
        groups = null;
        altGroups = null;
        records = null;
    }

    private void readFrom(DataInputStream stream) throws IOException {
        tileCount = stream.readShort();

        tileIds = new short[tileCount];
        baseIds = new short[tileCount];
        tileRefs = new short[tileCount][];
        tileLinks = new short[tileCount][];

        for (int i = 0; i < tileCount; i++) {
            tileIds[i] = stream.readShort();
            baseIds[i] = tileIds[i];
        }

        for (int i = 0; i < tileCount; i++) {
            short count = stream.readShort();
            tileRefs[i] = new short[count];
            for (int j = 0; j < count; j++) {
                tileRefs[i][j] = stream.readShort();
            }
        }

        for (int i = 0; i < tileCount; i++) {
            // Link counts are one signed byte, so a tile has at most 127 links; a negative count
            // makes the allocation throw.
            byte count = stream.readByte();
            tileLinks[i] = new short[count];
            for (int j = 0; j < count; j++) {
                tileLinks[i][j] = stream.readShort();
            }
        }

        valueCount = stream.readShort();
        values = new int[valueCount];
        for (int i = 0; i < valueCount; i++) {
            values[i] = stream.readInt();
        }

        cellCount = stream.readShort();
        cellTiles = new byte[cellCount << 1];
        stream.readFully(cellTiles);

        cellFlags = new byte[cellCount];
        stream.readFully(cellFlags);

        // Like entryOffsets, this table holds one entry more than its count.
        cellOffsets = new short[cellCount + 1];
        for (int i = 0; i < cellOffsets.length; i++) {
            cellOffsets[i] = stream.readShort();
        }

        extraCount = stream.readShort();
        extras = new int[extraCount];
        for (int i = 0; i < extraCount; i++) {
            extras[i] = stream.readInt();
        }

        entryCount = stream.readShort();
        entryKinds = new byte[entryCount];
        stream.readFully(entryKinds);

        entryValues = new byte[entryCount];
        stream.readFully(entryValues);

        entryOffsets = new short[entryCount + 1];
        for (int i = 0; i < entryOffsets.length; i++) {
            entryOffsets[i] = stream.readShort();
        }

        pairCount = stream.readShort();
        pairs = new short[pairCount << 1];
        for (int i = 0; i < pairs.length; i++) {
            pairs[i] = stream.readShort();
        }

        groupCount = stream.readShort();
        altGroupCount = stream.readShort();
        groups = new short[groupCount << 2];
        altGroups = new short[altGroupCount << 2];

        for (int i = 0; i < groups.length; i++) {
            groups[i] = stream.readShort();
        }
        for (int i = 0; i < altGroups.length; i++) {
            altGroups[i] = stream.readShort();
        }

        recordCount = stream.readShort();
        records = new byte[recordCount * 5];
        stream.readFully(records);

        // Creates the zeroed mapState on first load; the returned copy is discarded here.
        copyState();
    }

    protected final Effect getResource(int tileId) {
        int index = 0;
        // Linear search; tileId must be present, otherwise index reaches tileCount and
        // baseIds[index] throws.
        while (index < tileCount && tileIds[index] != tileId) {
            index++;
        }
        return resources[baseIds[index]];
    }

    public final short[] copyState() {
        if (mapState == null) {
            mapState = new short[tileCount];
        }

        // Callers get a copy, so changing it leaves mapState untouched.
        short[] snapshot = new short[tileCount];
        System.arraycopy(mapState, 0, snapshot, 0, tileCount);
        return snapshot;
    }

    // sets one bit per resource id referenced by this map
    public final void markUsed(long[] used) {
        for (int i = 0; i < tileIds.length; i++) {
            // Sets bit id % 64 of word id / 64: id 70 sets bit 6 of used[1]. Ids must be
            // non-negative and below used.length * 64.
            used[tileIds[i] / 64] |= 1L << (tileIds[i] % 64);

            for (int j = 0; j < tileLinks[i].length; j++) {
                used[tileLinks[i][j] / 64] |= 1L << (tileLinks[i][j] % 64);
            }
        }
    }

    public static MapData[] loadMap(String path, int[] selected, MapData[] output, Effect[] resourceOut) {
        // A missing resource gives a null stream, so the first read throws and the catch below
        // reports it.
        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(path));

        try {
            // One bit per resource slot, rounded up by a word: 100 slots give 2 words, or 128
            // bits.
            long[] usedMask = new long[(resourceOut.length / 64 + 1)];
            short mapCount = stream.readShort();
            short resourceCount = stream.readShort();

            int[] mapOffsets = new int[mapCount + 1];
            for (int i = 0; i < mapOffsets.length; i++) {
                mapOffsets[i] = stream.readInt();
            }

            // Sorts the caller's array in place.
            sortIndices(selected);

            int selectIndex = 0;
            for (int i = 0; i < output.length; i++) {
                // The stream is read forward only, hence the sorted order. selectIndex moves past
                // every copy of the index just read and stops at the last entry, so a duplicate
                // index is read once.
                if (selected.length > 0 && i == selected[selectIndex]) {
                    output[i] = new MapData();
                    output[i].readFrom(stream);

                    while (selectIndex < selected.length - 1 && selected[selectIndex] == i) {
                        selectIndex++;
                    }
                } else if (i < mapCount) {
                    // An unselected map is skipped by the distance between neighbouring offsets,
                    // so mapOffsets needs mapCount + 1 entries.
                    stream.skip(mapOffsets[i + 1] - mapOffsets[i]);
                }
            }

            int[] resourceOffsets = new int[resourceCount + 1];
            for (int i = 0; i < resourceOffsets.length; i++) {
                resourceOffsets[i] = stream.readInt();
            }

            for (int i = 0; i < selected.length; i++) {
                // Example: selected {3,1,1} becomes {1,1,3}; maps 1 and 3 are read, and map 1 is
                // marked twice, which only sets the same bits again.
                output[selected[i]].markUsed(usedMask);
            }

            // only resources referenced by the loaded maps are read, the rest is skipped
            for (int i = 0; i < resourceOut.length && i < resourceOffsets.length - 1; i++) {
                if ((usedMask[i / 64] & (1L << (i % 64))) != 0) {
                    resourceOut[i] = Effect.readEffect(stream);
                } else {
                    stream.skip(resourceOffsets[i + 1] - resourceOffsets[i]);
                }
            }

            stream.close();
        } catch (Exception ex) {
            // Errors are only printed; output is returned with whatever maps were read before the
            // failure.
            ex.printStackTrace();
        }

        return output;
    }

    private static void sortIndices(int[] array) {
        // Ascending bubble sort: each pass moves the smallest remaining value down to index i - 1.
        for (int i = 1; i < array.length; i++) {
            for (int j = array.length - 1; j >= i; j--) {
                if (array[j] < array[j - 1]) {
                    int temp = array[j - 1];
                    array[j - 1] = array[j];
                    array[j] = temp;
                }
            }
        }
    }

    public final int getCount() {
        return tileCount;
    }
}
