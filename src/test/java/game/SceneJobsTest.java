package game;

import static game.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Jobs 15, 16 and 19-22 of jobs.md section 7, played on mission 1 from the start through the keys. */
public class SceneJobsTest {
    /** start/stop and the sound index of each music or effect player, in order. */
    private StringBuilder sounds;

    @Before
    public void setUp() {
        restart();
        sounds = fakePlayers();
    }

    /** Job 15: RSK shows the briefing over a frozen scene; LSK/5 do nothing; RSK resumes with the music. */
    @Test
    public void briefingFreezesPlayUntilRsk() {
        toMissionOne(0);
        press(RSK);
        assertEquals(11, menu());
        final int x = x();
        final Object frames = get("MainCanvas", "frameCount");
        hold(RIGHT, 3);
        press(FIRE);
        press(LSK);
        assertEquals(11, menu());
        assertEquals(x, x());
        assertEquals(frames, get("MainCanvas", "frameCount"));
        sounds.setLength(0);
        press(RSK);
        assertEquals(7, menu());
        assertEquals("start1 ", sounds.toString());
    }

    /**
     * Job 16: LSK pauses (frozen, music off) and RSK does nothing there; settings and help come
     * back to it, No keeps it; continue resumes with the music; end mission's Yes leaves.
     */
    @Test
    public void pauseMenuResumesOrEndsTheMission() {
        toMissionOne(0);
        sounds.setLength(0);
        press(LSK);
        assertEquals(10, menu());
        assertEquals("stop1 ", sounds.toString());
        final int x = x();
        hold(RIGHT, 3);
        press(RSK);
        assertEquals(10, menu());
        assertEquals(x, x());
        press(DOWN);
        press(FIRE);
        assertEquals(12, menu());
        press(FIRE);
        assertEquals(10, menu());
        press(DOWN);
        press(FIRE);
        assertEquals(13, menu());
        press(RSK);
        assertEquals(10, menu());
        press(DOWN);
        press(FIRE);
        assertEquals(18, menu());
        press(RSK);
        assertEquals(10, menu());
        sounds.setLength(0);
        press(DOWN);
        press(FIRE);
        assertEquals(7, menu());
        assertEquals("start1 ", sounds.toString());
        press(LSK);
        press(UP);
        press(FIRE);
        press(LSK);
        assertEquals(2, state());
        assertEquals(0, menu());
    }

    /**
     * Job 19: past the checkpoint, in the camera lock, a fatal fall fades to the retry prompt,
     * which ignores other keys; LSK/5 plays on from the checkpoint with its health and a free
     * camera; RSK goes to the main menu.
     */
    @Test
    public void deathOffersARetryFromTheCheckpoint() {
        toMissionOne(0);
        final short[] data = (short[]) get("ActorStates", "actorData");
        final int mark = row(33, 7, 10);
        teleport(data[mark + 12] + 30, 335);
        while (x() > data[mark + 10]) {
            press(LEFT);
        }
        final short full = ((short[]) get(get("MainCanvas", "player"), "attributes"))[1];
        while (!(Boolean) get("Camera", "clamped")) {
            press(RIGHT);
        }
        teleport(x(), 100);
        waitFor(() -> menu() == 17, 100);
        assertEquals(5, state());
        assertEquals(0, ((short[]) get(get("MainCanvas", "player"), "attributes"))[1]);
        press(DOWN);
        press(UP);
        assertEquals(17, menu());
        press(FIRE);
        assertEquals(4, state());
        assertEquals(7, menu());
        assertEquals(data[mark + 8], x());
        assertEquals(full, ((short[]) get(get("MainCanvas", "player"), "attributes"))[1]);
        for (int i = 0; i < 5; i++) {
            press(LEFT);
        }
        assertTrue(x() < data[mark + 10] - 20);
        teleport(x(), 100);
        waitFor(() -> menu() == 17, 100);
        press(RSK);
        assertEquals(2, state());
        assertEquals(0, menu());
    }

    /**
     * Job 20: the exit fades to the mission-clear banner with the health bonus; 5 shows the
     * results; any key saves and opens the equipment; the save has mission 2 open.
     */
    @Test
    public void exitClearsTheMissionAndOpensTheNext() {
        toMissionOne(0);
        final short[] data = (short[]) get("ActorStates", "actorData");
        teleport(data[row(33, 7, 11) + 10] - 40, 335);
        while (state() == 4) {
            press(RIGHT);
        }
        assertEquals(5, state());
        waitFor(() -> menu() == 16, 30);
        assertEquals(31000, get("MainCanvas", "money"));
        press(FIRE);
        assertEquals(15, menu());
        assertTrue(((String[]) get("MenuController", "panelLines"))[0].matches("\\d+分\\d+秒"));
        press(DOWN);
        assertEquals(2, state());
        assertEquals(3, menu());
        press(RSK);
        press(RSK);
        ((byte[]) get("Player2", "unlockFlags"))[0] = -1;
        set("MainCanvas", "money", 0);
        press(RIGHT);
        press(FIRE);
        assertEquals(5, menu());
        assertEquals((byte) 1, get("MenuController", "selectedIndex"));
        assertEquals(31000, get("MainCanvas", "money"));
    }

    /**
     * Job 20, mission 5: its type-44 soldier blows itself up as the player walks into its camera
     * lock, and the results count that one ranged kill once.
     */
    @Test
    public void resultsCountASelfBlastOnce() {
        toMissionAfter(4);
        call(canvas(), "keyPressed", RIGHT);
        waitFor(() -> menu() == 16, 400);
        press(FIRE);
        assertEquals(15, menu());
        assertEquals("1", ((String[]) get("MenuController", "panelLines"))[2]);
    }

    /**
     * Job 20, the last mission: its person's scene clears the game; after the results the main
     * menu opens, the save keeps the unlock, and character select offers the third character.
     */
    @Test
    public void lastMissionOpensCharacterThree() {
        clearLastMission();
        assertEquals(5, get("MainCanvas", "currentStage"));
        assertEquals(2, state());
        assertEquals(0, menu());
        set("MainCanvas", "gameCleared", false);
        press(RIGHT);
        press(FIRE);
        assertEquals(true, get("MainCanvas", "gameCleared"));
        press(RSK);
        press(RSK);
        assertEquals(1, menu());
        press(UP);
        press(FIRE);
        assertEquals(3, menu());
        assertEquals(2, get("MainCanvas", "characterId"));
    }

    /**
     * Job 21: the guide's dialog and choice ("not yet" gives its own line); the watcher's middle
     * dialog, the walker's group sequence under the bars and the move to the exit's area, whose
     * entry clears the scene variables (type 2), so the guide's scene plays again: "ready" gives
     * the other line and the camera pan.
     */
    @Test
    public void scenesPlayDialogsChoicePanSequenceAndAreaMove() {
        toMissionOne(0);
        final short[] data = (short[]) get("ActorStates", "actorData");
        final int guide = row(0, 5, 0);
        meet(data[guide + 8]);
        assertEquals((short) 0, get("MainCanvas", "dialogIndex"));
        press(FIRE);
        assertEquals(18, state());
        window();
        press(DOWN);
        press(FIRE);
        assertEquals(15, state());
        assertEquals((short) 2, get("MainCanvas", "dialogIndex"));
        window();
        press(FIRE);
        assertEquals(4, state());

        final int watcher = row(0, 5, 1);
        meet(data[watcher + 8]);
        assertEquals((short) 1, get("MainCanvas", "dialogType"));
        press(FIRE);
        assertEquals(19, state());
        final int walker = ((short[][]) get("ActorStates", "groupMembers"))[0][0];
        frames(10);
        assertTrue(((int[]) get("SceneEffects", "activeEffects"))[8] > 0);
        final Object walking = ((Object[]) get("MainCanvas", "actors"))[((short[]) get("MainCanvas", "actorSlots"))[walker]];
        assertTrue(((Integer) get(walking, "posX") >> 8) > data[((int[]) get("ActorStates", "actorOffsets"))[walker] + 8]);
        waitFor(() -> state() != 19, 30);
        assertTrue(((short[]) get("MainCanvas", "actorSlots"))[walker] < 0);
        window();
        assertEquals((short) 4, get("MainCanvas", "dialogIndex"));
        assertEquals(1, ((short[]) get("Names", "varValues"))[1]);
        press(FIRE);
        assertEquals(3, state());
        assertEquals(6, menu());
        toPlay();
        assertEquals(3090, x());
        assertEquals(0, ((short[]) get("Names", "varValues"))[1]);

        meet(data[guide + 8]);
        press(FIRE);
        window();
        press(FIRE);
        assertEquals((short) 1, get("MainCanvas", "dialogIndex"));
        window();
        press(FIRE);
        assertEquals(17, state());
        waitFor(() -> state() != 17, 300);
        assertEquals(1150, (Integer) get("Camera", "viewX"), 5);
        frames(1);
        assertEquals(4, state());
    }

    /**
     * Job 21's choice window with five options: the three rows follow the cursor down to the last
     * option and back up to the first, shown on the top row.
     */
    @Test
    public void longChoiceScrollsBackToTheFirstOption() {
        toMissionOne(0);
        ((String[][]) get("ActorStates", "optionLists"))[0] = new String[] {"1", "2", "3", "4", "5"};
        meet(((short[]) get("ActorStates", "actorData"))[row(0, 5, 0) + 8]);
        press(FIRE);
        window();
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        assertEquals((byte) 2, get("MainCanvas", "menuTop"));
        for (int i = 0; i < 4; i++) {
            press(UP);
        }
        assertEquals(0, get("MainCanvas", "optionCursor"));
        assertEquals((byte) 0, get("MainCanvas", "menuTop"));
    }

    /**
     * Job 21's area move into the stage being left: the tiles changed there come back, also when
     * a saved actor of that stage is out of view on arrival.
     */
    @Test
    public void areaMoveRestoresTilesPastAnActorOutOfView() {
        toMissionOne(0);
        for (int col = 5; col < 8; col++) {
            call(get(get("MainCanvas", "mapScene"), "map"), "setTile", 1, col, 15, 10);
        }
        final short[] data = (short[]) get("ActorStates", "actorData");
        final int[] offsets = (int[]) get("ActorStates", "actorOffsets");
        int soldier = 0;
        while ((Integer) call("ActorStates", "getCategory", (int) data[offsets[soldier]]) != 41) {
            soldier++;
        }
        assertTrue(((short[]) get("MainCanvas", "actorSlots"))[soldier] < 0);
        call("MainCanvas", "storeActorState", 0, 0, soldier, new short[10]);
        call("MainCanvas", "enterArea", 0, 60, 335, 1, false);
        toPlay();
        for (int col = 5; col < 8; col++) {
            assertEquals(10, call(get(get("MainCanvas", "mapScene"), "map"), "getTile", col, 15));
        }
    }

    /**
     * Job 22: hidden in play, the pause menu opens and showing ends the sniper scope; hidden
     * elsewhere (the briefing), a prompt waits for any key, then the music plays again.
     */
    @Test
    public void hidingPausesPlayOrWaitsForAKey() {
        toMissionOne(1);
        press(42);
        assertEquals((byte) 1, get("PlayerController", "mode"));
        call(canvas(), "hideNotify");
        assertEquals(10, menu());
        call(canvas(), "showNotify");
        assertEquals((byte) 0, get("PlayerController", "mode"));
        frames(2);
        assertEquals(false, get("MainCanvas", "resumePending"));
        press(FIRE);
        assertEquals(8, menu());
        press(RSK);
        sounds.setLength(0);
        call(canvas(), "hideNotify");
        call(canvas(), "showNotify");
        frames(3);
        assertEquals(true, get("MainCanvas", "resumePending"));
        press(UP);
        assertEquals(false, get("MainCanvas", "resumePending"));
        assertEquals(11, menu());
        assertEquals("stop1 start1 ", sounds.toString());
    }

    /** Steps frames until play runs. */
    private static void toPlay() {
        waitFor(() -> state() == 4, 1000);
    }

    private static int x() {
        return (Integer) get(get("MainCanvas", "player"), "posX") >> 8;
    }

    /** Walks into the scene actor at x from 30 pixels to its left, until its first dialog shows. */
    private static void meet(final int x) {
        teleport(x - 30, 335);
        while (state() == 4) {
            press(RIGHT);
        }
        window();
    }

    /** Steps frames until the scene's window has opened (and takes keys). */
    private static void window() {
        frames(1);
        waitFor(() -> (Boolean) get("SceneEffects", "windowReady"), 20);
    }

    /** Offset in ActorStates.actorData of the first stage actor of this type whose field holds value. */
    private static int row(final int type, final int field, final int value) {
        final short[] data = (short[]) get("ActorStates", "actorData");
        final int[] offsets = (int[]) get("ActorStates", "actorOffsets");
        for (int i = 0; ; i++) {
            if ((Integer) call("ActorStates", "getCategory", (int) data[offsets[i]]) == type && data[offsets[i] + field] == value) {
                return offsets[i];
            }
        }
    }
}
