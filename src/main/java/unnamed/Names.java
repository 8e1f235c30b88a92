package unnamed;

import game.Geometry;
import game.MainCanvas;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The script engine: the script variables, the stage's dialog texts, and the interpreter that
 * runs a scripted actor's scene while MainCanvas is in state 16.
 *
 * A script is ActorStates.scripts[actor.spawnMode]. Entry 0 is the variable that remembers the
 * scene has run; commands follow, each an opcode and its fixed operands (all shorts). Actors are
 * stage actor indexes and must be active (in view, or flag 0x4) when the command runs.
 *   0 end                                    the scene ends and play resumes (state 4)
 *   1 dialog type, speaker, side, portrait, text
 *                                            MainCanvas.dialogType, dialogSpeaker (actor or -1),
 *                                            dialogSide (0 left, 1 right), dialogPortrait
 *                                            (portrait animation or -1), dialogIndex; state 15
 *   2 choice option                          optionIndex; state 18 stores the answer in
 *                                            ActorStates.optionSelections[option]
 *   3 pan x, y                               the camera pans to centre on map pixel (x, y); state 17
 *   4 sequence actor                         actor.engage(): its group's sequence plays in state 19
 *   5 area stage, x, y, facing               MainCanvas.enterArea to another area (facing 1
 *                                            right, else left); the scene ends here
 *   6 push actor, vx, vy, frames             moves the actor (vx, vy) pixels a frame for frames
 *                                            frames, and waits for it
 *   7 anim actor, anim, delay, repeats, after
 *                                            after delay frames plays anim (1 or more) repeats
 *                                            times, then after (-1: stays on its last frame), and
 *                                            waits for it
 *   8 set var, value                         varValues[var] = value
 *   9 ifvar var, value, target               goes to index target of the script when
 *                                            varValues[var] == value
 *  10 ifchoice option, value, target         the same with ActorStates.optionSelections[option]
 *  11 clear                                  the game's last mission ends: its results (state 5)
 *                                            lead to the main menu and open character 3
 */
public final class Names {
    // Variables of type 2 are cleared on every stage entry (MainCanvas.reloadActors).
    public static short[] varValues;
    public static byte[] varTypes;
    public static short[] varFlags;
    // Saved and restored with the game (RecordPersistence).
    public static short[] nameFirst;
    public static short[] nameSecond;
    public static short[] nameThird;
    // The current stage's dialogs: text, and sign triples {text position, type, argument}.
    public static String[] dialogTexts;
    public static short[][] dialogSignData;
    // Per-stage tables no stage uses; MainCanvas releases them with the stage.
    public static short[] stageTiles;
    public static short[] stageCells;
    // Set while state 16 runs a scene; MainCanvas clears it as state 16 ends.
    public static boolean inScene;
    // True while a scene runs, so no other actor starts one.
    public static boolean blocked;
    // Set while the scene waits for a push (A) or an animation (B) in state 4.
    public static int timerA;
    public static int timerB;
    // The actor whose scene runs; its removed flag is set meanwhile.
    public static Actor targetActor;
    // Running scripted animations and pushes; Actor lowers them as each one ends.
    public static int activeScripts;
    public static int activePushes;
    private static short[] script;
    private static int pc;

    /**
     * /bin/name.bin: short v; v x {byte type; short initial value}; short varFlags size; then the
     * three saved banks, each short n; short[n].
     */
    public static void loadNames() {
        final DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/bin/name.bin"));
        try {
            readNames(stream);
            stream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static void readNames(final DataInputStream stream) throws IOException {
        final int count = stream.readShort();
        Names.varTypes = new byte[count];
        Names.varValues = new short[count];
        for (int i = 0; i < count; ++i) {
            Names.varTypes[i] = stream.readByte();
            Names.varValues[i] = stream.readShort();
        }
        Names.varFlags = new short[stream.readShort()];
        Names.nameFirst = Geometry.readData(stream);
        Names.nameSecond = Geometry.readData(stream);
        Names.nameThird = Geometry.readData(stream);
    }

    /**
     * Loader step 80. /bin/dialog.bin: short stageCount; int offsets[stageCount + 1] (only
     * differences count); per stage short d; d x {UTF text; short s; short signs[3 s]}.
     */
    public static void setLevel(final int stage) {
        final DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/bin/dialog.bin"));
        try {
            readDialogs(stream, stage);
            stream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static void readDialogs(final DataInputStream stream, final int stage) throws IOException {
        TileMap.skipToStage(stream, stage);
        final int count = stream.readShort();
        Names.dialogTexts = new String[count];
        Names.dialogSignData = new short[count][];
        for (int i = 0; i < count; ++i) {
            Names.dialogTexts[i] = stream.readUTF();
            Names.dialogSignData[i] = ActorStates.readShorts(stream, stream.readShort() * 3);
        }
    }

    /**
     * The player is reset only when a level starts (a stage, an area arrival or a retry after
     * death); a scene left unfinished then is dropped, with the pushes and animations it waited
     * for.
     */
    public static void register(final Actor actor) {
        if (actor == MainCanvas.player) {
            Names.script = null;
            Names.blocked = false;
            Names.targetActor = null;
            Names.activeScripts = 0;
            Names.activePushes = 0;
        }
    }

    /**
     * The actor holding stage actor index id's slot, or null when it is not active.
     */
    public static Actor findActor(final int id) {
        if (id < 0 || MainCanvas.actorSlots[id] < 0) {
            return null;
        }
        return MainCanvas.actors[MainCanvas.actorSlots[id]];
    }

    /**
     * Starts the actor's scene once the player touches it, if its variable says it has not run.
     * Only during play: the loader's first update runs before the stage entry clears type-2
     * variables.
     */
    public static void process(final Actor actor) {
        final short[] code = ActorStates.scripts[actor.spawnMode];
        if (MainCanvas.state == 4 && Names.varValues[code[0]] == 0 && actor.overlaps(MainCanvas.player)) {
            Names.varValues[code[0]] = 1;
            Names.script = code;
            Names.pc = 1;
            Names.targetActor = actor;
            actor.removed = true;
            Names.blocked = true;
            Names.inScene = true;
            MainCanvas.setState(16);
        }
    }

    /**
     * State 16: runs commands until one opens a state or a wait, or the scene ends. Without a
     * scene (an area arrival) play resumes at once.
     */
    public static void tick() {
        Names.timerA = 0;
        Names.timerB = 0;
        if (Names.script == null) {
            MainCanvas.setState(4);
            return;
        }
        Names.inScene = true;
        final short[] code = Names.script;
        while (true) {
            final int at = Names.pc;
            switch (code[at]) {
                case 1: {
                    MainCanvas.dialogType = code[at + 1];
                    MainCanvas.dialogSpeaker = code[at + 2];
                    MainCanvas.dialogSide = code[at + 3];
                    MainCanvas.dialogPortrait = code[at + 4];
                    MainCanvas.dialogIndex = code[at + 5];
                    Names.pc = at + 6;
                    MainCanvas.setState(15);
                    return;
                }
                case 2: {
                    MainCanvas.optionIndex = (byte)code[at + 1];
                    Names.pc = at + 2;
                    MainCanvas.setState(18);
                    return;
                }
                case 3: {
                    // State 17 steps MainCanvas.cameraX/Y, the view centre in 1/256 pixels, to
                    // (Camera.viewX + 120, Camera.viewY + 160).
                    MainCanvas.cameraX = Camera.cameraX + 120 << 8;
                    MainCanvas.cameraY = Camera.cameraY + 160 << 8;
                    Camera.setView(code[at + 1] - 120, code[at + 2] - 160);
                    Names.pc = at + 3;
                    MainCanvas.setState(17);
                    return;
                }
                case 4: {
                    final Actor actor = findActor(code[at + 1]);
                    Names.pc = at + 2;
                    // engage refuses while the player has no health or the actor is in no group.
                    if (actor != null) {
                        actor.engage();
                        if (MainCanvas.sequenceGroup >= 0) {
                            MainCanvas.setState(19);
                            return;
                        }
                    }
                    break;
                }
                case 5: {
                    endScene();
                    MainCanvas.enterArea(code[at + 1], code[at + 2], code[at + 3], code[at + 4], false);
                    return;
                }
                case 6: {
                    final Actor actor = findActor(code[at + 1]);
                    Names.pc = at + 5;
                    if (actor != null) {
                        // updatePush spends the budget before it moves, so one frame more than
                        // the moves: the actor moves frames times and stops on the next.
                        final int frames = code[at + 4] + 1;
                        actor.velX = code[at + 2] << 8;
                        actor.velY = code[at + 3] << 8;
                        actor.pushX = Math.abs(code[at + 2]) * frames << 8;
                        actor.pushY = Math.abs(code[at + 3]) * frames << 8;
                        actor.pushed = true;
                        ++Names.activePushes;
                        Names.timerA = 1;
                        MainCanvas.setState(4);
                        return;
                    }
                    break;
                }
                case 7: {
                    final Actor actor = findActor(code[at + 1]);
                    Names.pc = at + 6;
                    if (actor != null) {
                        actor.pendingAnim = code[at + 2];
                        actor.animDelay = code[at + 3];
                        actor.repeatCount = code[at + 4];
                        actor.afterAnim = code[at + 5];
                        actor.loops = actor.afterAnim >= 0;
                        actor.active = true;
                        ++Names.activeScripts;
                        Names.timerB = 1;
                        MainCanvas.setState(4);
                        return;
                    }
                    break;
                }
                case 8: {
                    Names.varValues[code[at + 1]] = code[at + 2];
                    Names.pc = at + 3;
                    break;
                }
                case 9: {
                    Names.pc = (Names.varValues[code[at + 1]] == code[at + 2]) ? code[at + 3] : (at + 4);
                    break;
                }
                case 10: {
                    Names.pc = (ActorStates.optionSelections[code[at + 1]] == code[at + 2]) ? code[at + 3] : (at + 4);
                    break;
                }
                case 11: {
                    endScene();
                    MainCanvas.setDialogFlags(true, true);
                    MainCanvas.setState(5);
                    return;
                }
                default: {
                    // 0 (end), and any code past the commands above.
                    endScene();
                    MainCanvas.setState(4);
                    return;
                }
            }
        }
    }

    private static void endScene() {
        Names.script = null;
        Names.blocked = false;
        Names.targetActor.removed = false;
        Names.targetActor = null;
    }

    /**
     * Push wait, read by MainCanvas.updateSprites after each pushed actor moves: true while a
     * scripted push still runs. Once the last one ends it is false and the scene goes on (state 16).
     */
    public static boolean isTimedOut() {
        return Names.activePushes > 0;
    }

    /**
     * Animation wait, read the same way: true while a scripted animation still runs.
     */
    public static boolean isFinished() {
        return Names.activeScripts > 0;
    }
}
