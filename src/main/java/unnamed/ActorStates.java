package unnamed;

import game.Geometry;
import game.MainCanvas;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The game's tables (per actor class, per stage sprite lists, text styles, choices, scripts) and
 * the current stage's actor rows and sequence groups. All files are big-endian and sit under
 * /bin/. A failed load is only printed, which leaves the tables null or partly filled.
 */
public final class ActorStates {

    private static final ActorStates instance = new ActorStates();

    // Sprite banks; loadMap fills only the slots it is given, so each array spans its file.
    public static MapData[] introMaps;
    public static Effect[] introEffects;
    public static MapData[] stageMaps;
    public static Effect[] stageEffects;
    // Same array as stageEffects: the in-game HUD restores MapData.resources to it.
    public static Effect[] sprites;
    public static int spriteCount;

    // Per actor class, indexed by the class id in field 0 of an actor row.
    private static short[] classTypes;
    private static short[] categories;
    public static short[] animIds;
    public static short[] frameSets;
    public static short[] flagMasks;

    public static short[][] stageSpriteIds;
    public static short spriteId;
    public static short[][] textStyles;
    public static String[] optionTexts;
    public static short[][] optionSigns;
    public static String[][] optionLists;
    public static int[] optionSelections;
    public static short[][] scripts;

    // Current stage: actor i's row starts at actorData[actorOffsets[i]].
    public static short[] actorData;
    public static int[] actorOffsets;
    public static int actorCount;
    public static int groupCount;
    public static short[] groupSizes;
    public static short[][] groupMembers;
    public static short[] groupSteps;
    // [group][member]: 9-byte entries {frame hi, frame lo, anim, 0, x hi, x lo, y hi, y lo, flags}.
    public static byte[][][] sequenceTables;
    public static short[] extraData;
    public static byte flags;

    public static ActorStates getInstance() {
        return ActorStates.instance;
    }

    /**
     * Sizes the sprite bank arrays from the map and resource counts at the head of res.bin and
     * animation.bin.
     */
    public static void loadSprites() {
        short[] counts = readCounts("/bin/res.bin");
        ActorStates.introMaps = new MapData[counts[0]];
        ActorStates.introEffects = new Effect[counts[1]];
        counts = readCounts("/bin/animation.bin");
        ActorStates.spriteCount = counts[0];
        ActorStates.stageMaps = new MapData[counts[0]];
        ActorStates.sprites = (ActorStates.stageEffects = new Effect[counts[1]]);
    }

    private static short[] readCounts(final String path) {
        final short[] counts = new short[2];
        final DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(path));
        try {
            counts[0] = stream.readShort();
            counts[1] = stream.readShort();
            stream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return counts;
    }

    public static void loadTables() {
        final DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/bin/table.bin"));
        try {
            readTables(stream);
            stream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Classes {type, sprite id, draw order, class flags, category}, stage sprite lists, the
     * public sprite id, text styles {colour, font}, then the choices {question, sign triples,
     * answers}.
     */
    static void readTables(final DataInputStream stream) throws IOException {
        final int classCount = stream.readShort();
        ActorStates.classTypes = new short[classCount];
        ActorStates.animIds = new short[classCount];
        ActorStates.frameSets = new short[classCount];
        ActorStates.flagMasks = new short[classCount];
        ActorStates.categories = new short[classCount];
        for (int i = 0; i < classCount; ++i) {
            ActorStates.classTypes[i] = stream.readShort();
            ActorStates.animIds[i] = stream.readShort();
            ActorStates.frameSets[i] = stream.readShort();
            ActorStates.flagMasks[i] = stream.readShort();
            ActorStates.categories[i] = stream.readShort();
        }
        ActorStates.stageSpriteIds = new short[stream.readShort()][];
        for (int i = 0; i < ActorStates.stageSpriteIds.length; ++i) {
            ActorStates.stageSpriteIds[i] = Geometry.readData(stream);
        }
        ActorStates.spriteId = stream.readShort();
        ActorStates.textStyles = new short[stream.readShort()][];
        for (int i = 0; i < ActorStates.textStyles.length; ++i) {
            ActorStates.textStyles[i] = readShorts(stream, 2);
        }
        final int optionCount = stream.readShort();
        ActorStates.optionTexts = new String[optionCount];
        ActorStates.optionSigns = new short[optionCount][];
        ActorStates.optionLists = new String[optionCount][];
        ActorStates.optionSelections = new int[optionCount];
        for (int i = 0; i < optionCount; ++i) {
            ActorStates.optionTexts[i] = stream.readUTF();
            ActorStates.optionSigns[i] = readShorts(stream, stream.readShort() * 3);
            ActorStates.optionLists[i] = new String[stream.readShort()];
            for (int j = 0; j < ActorStates.optionLists[i].length; ++j) {
                ActorStates.optionLists[i][j] = stream.readUTF();
            }
        }
    }

    /**
     * The script engine's code: a count, then each script as a length and that many shorts.
     */
    public static void loadScripts() {
        final DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/bin/script.bin"));
        try {
            ActorStates.scripts = new short[stream.readShort()][];
            for (int i = 0; i < ActorStates.scripts.length; ++i) {
                ActorStates.scripts[i] = Geometry.readData(stream);
            }
            stream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void loadForStage(final int stage) {
        final DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/bin/actor.bin"));
        try {
            readStage(stream, stage);
            stream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stage count and offsets (only differences are used), then per stage: flags, the actor rows
     * (each a length and its shorts), the groups (steps, then per member its actor index and
     * track) and the extra shorts. Also sizes MainCanvas.actorSlots and actorMasks.
     */
    static void readStage(final DataInputStream stream, final int stage) throws IOException {
        TileMap.skipToStage(stream, stage);
        ActorStates.flags = stream.readByte();
        ActorStates.actorCount = stream.readShort();
        final short[][] rows = new short[ActorStates.actorCount][];
        int length = 0;
        for (int i = 0; i < rows.length; ++i) {
            rows[i] = Geometry.readData(stream);
            length += rows[i].length;
        }
        // One flat array, so the checkpoint can copy the whole stage at once.
        ActorStates.actorData = new short[length];
        ActorStates.actorOffsets = new int[rows.length];
        length = 0;
        for (int i = 0; i < rows.length; ++i) {
            ActorStates.actorOffsets[i] = length;
            System.arraycopy(rows[i], 0, ActorStates.actorData, length, rows[i].length);
            length += rows[i].length;
        }
        ActorStates.groupCount = stream.readShort();
        ActorStates.groupSteps = new short[ActorStates.groupCount];
        ActorStates.groupSizes = new short[ActorStates.groupCount];
        ActorStates.groupMembers = new short[ActorStates.groupCount][];
        ActorStates.sequenceTables = new byte[ActorStates.groupCount][][];
        for (int g = 0; g < ActorStates.groupCount; ++g) {
            ActorStates.groupSteps[g] = stream.readShort();
            ActorStates.groupSizes[g] = stream.readShort();
            ActorStates.groupMembers[g] = new short[ActorStates.groupSizes[g]];
            ActorStates.sequenceTables[g] = new byte[ActorStates.groupSizes[g]][];
            for (int m = 0; m < ActorStates.groupSizes[g]; ++m) {
                ActorStates.groupMembers[g][m] = stream.readShort();
                stream.readFully(ActorStates.sequenceTables[g][m] = new byte[stream.readShort() * 9]);
            }
        }
        ActorStates.extraData = Geometry.readData(stream);
        MainCanvas.actorSlots = new short[ActorStates.actorCount];
        MainCanvas.actorMasks = new long[ActorStates.actorCount];
    }

    static short[] readShorts(final DataInputStream stream, final int count) throws IOException {
        final short[] values = new short[count];
        for (int i = 0; i < count; ++i) {
            values[i] = stream.readShort();
        }
        return values;
    }

    /**
     * The behaviour type that picks an actor's Java class in MainCanvas.activateActor; a class
     * below 0 (a spawn without a row) gives -1.
     */
    public static int getCategory(final int classId) {
        if (classId < 0) {
            return -1;
        }
        return ActorStates.classTypes[classId];
    }

    /**
     * Compared with other actors' class ids by Actor.findNearestTarget; 4 marks a sequence
     * director, whose track anim bytes are also commands.
     */
    public static int categoryOf(final int classId) {
        return ActorStates.categories[classId];
    }
}
