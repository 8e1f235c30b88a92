/*
 * Drives Names' scene scripting on a two-actor stage: the player in slot 0 and a guard in slot 1,
 * each with a one-frame sprite. The tests cover a touch-started dialog scene, a choice that steers
 * jumps, push and animation waits, and reading name.bin and then saving and loading its banks
 * through a record store. All the state involved is static (MainCanvas' actors, slots and state,
 * Names' variables and dialogs, ActorStates.scripts), so stage() rebuilds it before each test and
 * each test sets its own scripts. Progress is read from MainCanvas.state: 15 while a dialog page
 * waits, 18 while a choice waits and 4 once the scene is over, and 16 is set before Names.tick to
 * move on.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import game.MainCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import game.TestDevice;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

public class NamesTest {

    /**
     * Actor 1, rebuilt before each test at x 44, close enough to the player at x 40 for their
     * boxes to overlap.
     */
    private Actor guard;

    /** Animations 0 and 1: one frame each, box {-8, -16, 8, 0}; every advance ends a loop. */
    private static EffectSprite sprite(int x) {
        MapData model = new MapData();
        model.entryKinds = new byte[2];
        model.entryValues = new byte[] {1, 1};
        model.entryOffsets = new short[] {0, 2, 4};
        model.pairs = new short[4];
        model.cellTiles = new byte[2];
        model.groups = new short[] {-8, -16, 8, 0};
        model.altGroups = model.groups;
        model.records = new byte[5];
        // Built at the same (x, 100) that place gives the actor.
        return new EffectSprite(model, x, 100, 0);
    }

    private static void place(Actor actor, int id, int x) {
        actor.actorId = id;
        actor.setPosition(x, 100);
        actor.animation = sprite(x);
        // Slot id holds actor id, so slots and actors line up one to one.
        MainCanvas.actors[id] = actor;
        MainCanvas.actorSlots[id] = (short) id;
    }

    private static DataInputStream in(ByteArrayOutputStream bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @BeforeClass
    public static void device() throws Exception {
        // This class has no TestDevice runner, so the device is set up once here by hand.
        TestDevice.init();
    }

    @Before
    public void stage() {
        MainCanvas.actorSlots = new short[2];
        MainCanvas.player = new Player2();
        place(MainCanvas.player, 0, 40);
        guard = new Actor();
        place(guard, 1, 44);
        guard.spawnMode = 0;
        // As loadLevel resets the player: no scene left over from another test.
        Names.register(MainCanvas.player);
        // Two variables and two dialog texts without signs, a base that tests replace when they
        // need more.
        Names.varValues = new short[2];
        Names.dialogTexts = new String[] {"a", "b"};
        Names.dialogSignData = new short[][] {{}, {}};
        MainCanvas.setState(4);
    }

    /** Plays out a scene's dialog: the last page confirmed goes back to state 16. */
    private static void confirm() {
        // A dialog page must be waiting; setting 16 and ticking ends the scene when that page is
        // the last one.
        assertEquals(15, MainCanvas.state);
        MainCanvas.setState(16);
        Names.tick();
    }

    @Test
    public void touchStartsTheSceneOnceAndItsDialogShowsTheStagesText() throws IOException {
        // dialog.bin, 2 stages; the offsets count from 50.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Each stage's block holds a short count and then, per text, a UTF string, a count of 1
        // and three sign shorts each. Stage 0 takes 2 + 3 + 2 = 7 bytes (50 to 57) and stage 1
        // takes 2 + 4 + 2 + 11 + 2 + 6 = 27 bytes (57 to 84).
        out.writeShort(2);
        out.writeInt(50);
        out.writeInt(57);
        out.writeInt(84);
        out.writeShort(1);
        out.writeUTF("x");
        out.writeShort(0);
        out.writeShort(2);
        out.writeUTF("hi");
        out.writeShort(0);
        out.writeUTF("you there");
        out.writeShort(1);
        out.writeShort(3);
        out.writeShort(0);
        out.writeShort(0);
        // Stage 1 is selected, so text 1 is "you there" with the sign row {3, 0, 0}.
        Names.readDialogs(in(bytes), 1);
        // Variable 1 remembers the scene: dialog(type 0, speaker 1, left, no portrait, text 1); end.
        ActorStates.scripts = new short[][] {{1, 1, 0, 1, 0, -1, 1, 0}};

        // At x 200 the guard's box spans 192-208 against the player's 32-48, so nothing starts; at
        // 44 it spans 36-52 and overlaps.
        guard.setPosition(200, 100);
        Names.process(guard);
        assertEquals(4, MainCanvas.state);
        guard.setPosition(44, 100);
        Names.process(guard);
        assertEquals(16, MainCanvas.state);
        // The tick runs the scene's dialog command, which shows page 1 and names the guard as the
        // speaker.
        Names.tick();
        assertEquals(15, MainCanvas.state);
        assertEquals("you there", Names.dialogTexts[MainCanvas.dialogIndex]);
        assertArrayEquals(new short[] {3, 0, 0}, Names.dialogSignData[MainCanvas.dialogIndex]);
        assertSame(guard, Names.findActor(MainCanvas.dialogSpeaker));
        confirm();
        assertEquals(4, MainCanvas.state);
        assertFalse(guard.removed);
        // A second touch starts nothing.
        Names.process(guard);
        assertEquals(4, MainCanvas.state);
    }

    @Test
    public void choiceAnswerSteersTheJumps() {
        ActorStates.optionTexts = new String[] {"?"};
        ActorStates.optionSigns = new short[][] {{}};
        ActorStates.optionLists = new String[][] {{"yes", "no"}};
        ActorStates.optionSelections = new int[1];
        ActorStates.scripts = new short[][] {{0,
            2, 0,           // 1: choice 0
            10, 0, 1, 10,   // 3: answer 1 -> 10
            8, 1, 5,        // 7: set var 1 = 5
            9, 1, 5, 21,    // 10: var 1 == 5 -> 21
            1, 0, -1, 0, -1, 0, 0,
            1, 0, -1, 0, -1, 1, 0}};
        for (int answer = 0; answer <= 1; answer++) {
            // Both variables are reset, otherwise the 5 stored on the first pass would force the
            // jump to 21 on the second.
            Names.varValues[0] = 0;
            Names.varValues[1] = 0;
            Names.process(guard);
            // The tick stops at the choice, with state 18 and option 0.
            Names.tick();
            assertEquals(18, MainCanvas.state);
            assertEquals(0, MainCanvas.optionIndex);
            // What state 18 does on fire.
            ActorStates.optionSelections[MainCanvas.optionIndex] = answer;
            MainCanvas.setState(16);
            Names.tick();
            // Answer 1 takes the jump to 10 with variable 1 still 0, so it falls to the dialog at
            // 14 with text 0; answer 0 sets the variable to 5 and jumps to 21, which shows text 1.
            assertEquals(answer == 0 ? 1 : 0, MainCanvas.dialogIndex);
            confirm();
            assertEquals(4, MainCanvas.state);
        }
    }

    /** What MainCanvas.updateSprites does each frame for a pushed or animated actor. */
    private static void frame(Actor actor) {
        // A push wait (timerA) is handled before an animation wait (timerB); state 16 is set only
        // while the wait has not run out and its target actor is flagged removed.
        if (Names.timerA > 0 && actor.pushed) {
            actor.updateAnim();
            actor.updatePush();
            if (!Names.isTimedOut() && Names.targetActor != null && Names.targetActor.removed) {
                MainCanvas.setState(16);
            }
        }
        else if (Names.timerB > 0 && actor.active) {
            actor.updateSequence();
            if (!Names.isFinished() && Names.targetActor != null && Names.targetActor.removed) {
                MainCanvas.setState(16);
            }
        }
    }

    @Test
    public void pushAndAnimationWaitsEndWhenTheActorIsDone() {
        // push actor 1 by (2, 0) for 3 frames; anim 1 after 2 frames, once, then anim 0; end.
        ActorStates.scripts = new short[][] {{0, 6, 1, 2, 0, 3, 7, 1, 1, 2, 1, 0, 0}};
        Names.process(guard);
        Names.tick();
        assertEquals(4, MainCanvas.state);
        int frames = 0;
        // The bound of 10 frames stops a wait that never ends from hanging the test.
        while (MainCanvas.state == 4 && frames < 10) {
            frame(guard);
            frames++;
        }
        assertEquals(4, frames);
        // The guard starts at x 44 and is pushed 2 pixels on each of 3 frames, ending at 50, in
        // 1/256 pixels.
        assertEquals(50 << 8, guard.posX);
        assertEquals(0, Names.activePushes);
        Names.tick();
        assertEquals(4, MainCanvas.state);
        frames = 0;
        while (MainCanvas.state == 4 && frames < 10) {
            frame(guard);
            frames++;
        }
        assertEquals(3, frames);
        assertEquals(0, guard.animFrame);
        assertEquals(0, Names.activeScripts);
        Names.tick();
        assertEquals(4, MainCanvas.state);
        // Both timers are zero once the script has run to its end.
        assertEquals(0, Names.timerA + Names.timerB);
        assertFalse(guard.removed);
    }

    @Test
    public void nameFileMarksTheStageVariablesAndItsBanksSurviveASaveAndALoad() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The count of variables, then for each one a type byte and a short value, here (0, 7) and
        // (2, 9); then 3 banks, each a short length followed by its shorts.
        out.writeShort(2);
        out.writeByte(0);
        out.writeShort(7);
        out.writeByte(2);
        out.writeShort(9);
        out.writeShort(3);
        for (int[] bank : new int[][] {{4}, {}, {5, 6}}) {
            out.writeShort(bank.length);
            for (int v : bank) {
                out.writeShort(v);
            }
        }
        Names.readNames(in(bytes));
        assertArrayEquals(new short[] {7, 9}, Names.varValues);
        // MainCanvas.reloadActors clears the variables of type 2 on each stage entry.
        assertArrayEquals(new byte[] {0, 2}, Names.varTypes);
        assertEquals(3, Names.varFlags.length);

        final MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
        // A proxy MicroEmulator that answers getRecordStoreManager with the in-memory store and
        // returns null for every other method, so that saving and loading run with no device.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MicroEmulator.class},
                (proxy, method, args) -> method.getName().equals("getRecordStoreManager") ? stores : null));
        RecordPersistence.saveRecord("HOURS24_GAME", 2);
        // The banks are cleared, so the assertions can pass only if loadRecord restores them.
        Names.nameFirst = Names.nameSecond = Names.nameThird = null;
        RecordPersistence.loadRecord("HOURS24_GAME", 2);
        assertArrayEquals(new short[] {4}, Names.nameFirst);
        assertArrayEquals(new short[] {}, Names.nameSecond);
        assertArrayEquals(new short[] {5, 6}, Names.nameThird);
    }
}
