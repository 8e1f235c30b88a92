package game;

import static game.GameHarness.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1-7, 17, 18, 23 and 24 of jobs.md section 7, played from the start through the keys. */
public class MenuJobsTest {

    @Before
    public void setUp() {
        restart();
    }

    /** Job 1: the logo ignores keys, then the sound prompt; LSK turns sound on and opens the main menu. */
    @Test
    public void startShowsLogoThenSoundPromptThenMainMenu() {
        assertEquals(0, state());
        press(FIRE);
        assertEquals(0, state());
        waitFor(() -> state() == 22, 20);
        press(LSK);
        assertEquals(2, state());
        assertEquals(0, menu());
        assertEquals(0, get("MainCanvas", "menuCursor"));
        assertEquals(true, get("SoundPlayer", "soundOn"));
        assertEquals(true, get("SoundPlayer", "musicOn"));
    }

    /** Job 2: Left/Right step through the six items and wrap; Up/Down do nothing. */
    @Test
    public void mainMenuCursorWrapsWithLeftAndRight() {
        toMainMenu(LSK);
        press(LEFT);
        assertEquals(5, get("MainCanvas", "menuCursor"));
        press(RIGHT);
        press(RIGHT);
        assertEquals(1, get("MainCanvas", "menuCursor"));
        press(UP);
        press(DOWN);
        assertEquals(1, get("MainCanvas", "menuCursor"));
        assertEquals(0, menu());
    }

    /**
     * Job 3: new game without a save (whose check leaves the store closed, so it can be deleted),
     * two open characters, equipment screen, RSK back to the menu.
     */
    @Test
    public void newGameOpensCharacterSelectThenEquipment() throws Exception {
        toMainMenu(LSK);
        press(FIRE);
        RecordStore.deleteRecordStore("HOURS24_GAME");
        assertEquals(1, menu());
        assertEquals(30000, get("MainCanvas", "money"));
        press(DOWN);
        press(DOWN);
        assertEquals((byte) 0, get("MenuController", "selectedIndex"));
        press(UP);
        assertEquals((byte) 1, get("MenuController", "selectedIndex"));
        press(FIRE);
        assertEquals(3, menu());
        assertEquals(1, get("MainCanvas", "characterId"));
        assertEquals((byte) 17, get("Player2", "primaryWeapon"));
        press(RSK);
        assertEquals(1, menu());
        press(RSK);
        assertEquals(0, menu());
        assertEquals(2, state());
    }

    /** Job 4: over a save, New game asks; 5 does not confirm, RSK keeps the save, LSK deletes it. */
    @Test
    public void newGameOverASaveAsksBeforeDeletingIt() throws Exception {
        toMainMenu(LSK);
        playMissionOneAndLeave();
        press(FIRE);
        assertEquals(18, menu());
        press(FIRE);
        assertEquals(18, menu());
        press(RSK);
        assertEquals(0, menu());
        assertNotNull(record("_GAME", 2));
        set("MainCanvas", "money", 5);
        press(FIRE);
        press(LSK);
        assertEquals(1, menu());
        assertNull(record("_GAME", 2));
        assertEquals(30000, get("MainCanvas", "money"));
    }

    /** Job 5: Continue without a save shows a notice; with one it restores the save at the mission list. */
    @Test
    public void continueLoadsTheSaveOrSaysThereIsNone() {
        toMainMenu(LSK);
        press(RIGHT);
        press(FIRE);
        assertEquals(18, menu());
        press(FIRE);
        assertEquals(0, menu());
        press(LEFT);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        assertEquals(27000, get("MainCanvas", "money"));
        ((byte[]) get("Player2", "unlockFlags"))[0] = 6;
        press(RSK);
        press(UP);
        press(FIRE);
        press(UP);
        press(FIRE);
        waitFor(() -> state() == 4, 300);
        leaveMission();
        set("MainCanvas", "money", 0);
        set("Player2", "primaryWeapon", (byte) -1);
        ((byte[]) get("Player2", "unlockFlags"))[0] = -1;
        press(RIGHT);
        press(FIRE);
        assertEquals(30, state());
        assertEquals(5, menu());
        assertEquals((byte) 1, get("MenuController", "selectedIndex"));
        assertEquals(27000, get("MainCanvas", "money"));
        press(RSK);
        assertEquals(3, menu());
        assertEquals((byte) 7, get("Player2", "primaryWeapon"));
    }

    /** Job 6: equip an owned item, buy one; money falls and the slot takes the item; dialogs name the chosen armour. */
    @Test
    public void shopEquipsAndBuys() {
        toMainMenu(LSK);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        assertEquals(4, menu());
        press(FIRE);
        assertEquals(18, menu());
        press(FIRE);
        assertEquals(4, menu());
        assertEquals((byte) 6, get("Player2", "primaryWeapon"));
        press(DOWN);
        assertEquals((short) 1, ((short[][]) get("MenuController", "shopItems"))[1][2]);
        press(FIRE);
        press(LSK);
        assertEquals(4, menu());
        assertEquals(27000, get("MainCanvas", "money"));
        assertEquals((byte) 7, get("Player2", "primaryWeapon"));
        assertEquals((short) 2, ((short[][]) get("MenuController", "shopItems"))[1][2]);
        press(RSK);
        assertEquals(3, menu());
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals("现在装配 [拦截者防弹衣] 吗?", String.join("", (String[]) get("MenuController", "dialogLines")));
    }

    /** Job 7: mission 1 loads through the loading screen into play with the HUD, and the save is written. */
    @Test
    public void missionSelectLoadsTheStageWithItsHud() throws Exception {
        toMainMenu(LSK);
        press(FIRE);
        press(FIRE);
        press(UP);
        press(FIRE);
        assertEquals(5, menu());
        assertEquals((byte) 0, get("MenuController", "selectedIndex"));
        assertNull(record("_GAME", 2));
        call(canvas(), "keyPressed", FIRE);
        frames(1);
        assertEquals(3, state());
        assertEquals(6, menu());
        call(canvas(), "keyReleased", FIRE);
        waitFor(() -> state() == 4, 300);
        assertEquals(7, menu());
        assertEquals(0, get("MainCanvas", "currentStage"));
        assertTrue(((short[]) get(get("MainCanvas", "player"), "attributes"))[1] > 0);
        assertTrue(record("_GAME", 2).length > 1);
    }

    /** Locked shop items, items beyond the money and locked missions are refused and change nothing. */
    @Test
    public void refusedChoicesChangeNothing() {
        toMainMenu(LSK);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        press(FIRE);
        assertEquals(18, menu());
        press(FIRE);
        assertEquals(18, menu());
        press(RSK);
        assertEquals((byte) 8, get("Player2", "primaryWeapon"));
        set("MainCanvas", "money", 100);
        press(UP);
        press(UP);
        press(UP);
        press(FIRE);
        press(FIRE);
        assertEquals(18, menu());
        assertEquals(100, get("MainCanvas", "money"));
        assertEquals((short) 1, ((short[][]) get("MenuController", "shopItems"))[1][2]);
        press(RSK);
        press(RSK);
        assertEquals(3, menu());
        press(UP);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        assertEquals(18, menu());
        press(RSK);
        assertEquals(5, menu());
        assertEquals(2, state());
    }

    /** Job 17: the toggles change, RSK does not leave, confirm applies and writes the config record. */
    @Test
    public void settingsApplyAndAreWrittenOnConfirm() throws Exception {
        toMainMenu(LSK);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        assertEquals(21, state());
        assertEquals(12, menu());
        press(DOWN);
        press(RIGHT);
        assertEquals(true, get("SoundPlayer", "vibrateOn"));
        press(DOWN);
        press(LEFT);
        press(RSK);
        assertEquals(12, menu());
        assertEquals((byte) 1, get("MainCanvas", "difficulty"));
        press(FIRE);
        assertEquals(2, state());
        assertEquals(0, menu());
        assertEquals((byte) 0, get("MainCanvas", "difficulty"));
        assertArrayEquals(new byte[] {1, 1, 1, 0}, record("_GAME_CONFIG", 1));
    }

    /** Job 18: help scrolls between its ends, LSK/5 do nothing, RSK returns; about likewise. */
    @Test
    public void helpAndAboutScrollAndReturn() {
        toMainMenu(LSK);
        press(LEFT);
        press(LEFT);
        press(LEFT);
        press(FIRE);
        assertEquals(9, state());
        assertEquals(13, menu());
        press(FIRE);
        hold(DOWN, 40);
        final int end = ((String[]) get("MenuController", "panelLines")).length
                - (Short) get("MenuController", "visibleLines");
        assertTrue(end > 0);
        assertEquals((byte) end, get("MenuController", "scrollOffset"));
        hold(UP, 40);
        assertEquals((byte) 0, get("MenuController", "scrollOffset"));
        assertEquals(13, menu());
        press(RSK);
        assertEquals(2, state());
        assertEquals(0, menu());
        press(RIGHT);
        press(FIRE);
        assertEquals(10, state());
        assertEquals(14, menu());
        press(RSK);
        assertEquals(2, state());
    }

    /** Job 23: Exit asks; RSK goes back, LSK/5 ends the MIDlet. */
    @Test
    public void exitAsksThenEndsTheMidlet() {
        toMainMenu(LSK);
        press(LEFT);
        press(FIRE);
        assertEquals(8, state());
        press(RSK);
        assertEquals(2, state());
        assertEquals(0, menu());
        press(FIRE);
        assertEquals(8, state());
        press(FIRE);
        assertNotEquals("game.CMIDlet", MIDletBridge.getCurrentMIDlet().getClass().getName());
    }

    /**
     * Job 24: sound off at the prompt keeps play silent; turning it on in Settings plays the sample
     * and the mission music on resume, pause stops it, and turning it off again keeps it silent.
     */
    @Test
    public void soundChoiceHoldsThroughPlay() {
        final StringBuilder played = fakePlayers();
        toMainMenu(RSK);
        press(FIRE);
        press(FIRE);
        press(UP);
        press(FIRE);
        press(FIRE);
        waitFor(() -> state() == 4, 300);
        assertEquals("", played.toString());
        press(LSK);
        press(DOWN);
        press(FIRE);
        press(LEFT);
        press(FIRE);
        assertEquals(10, menu());
        assertEquals(true, get("SoundPlayer", "soundOn"));
        assertEquals(true, get("SoundPlayer", "musicOn"));
        press(UP);
        press(FIRE);
        assertEquals(7, menu());
        assertEquals("start3 start1 ", played.toString());
        press(LSK);
        assertEquals("start3 start1 stop1 ", played.toString());
        press(DOWN);
        press(FIRE);
        press(LEFT);
        press(FIRE);
        press(UP);
        press(FIRE);
        assertEquals(7, menu());
        assertEquals(false, get("SoundPlayer", "soundOn"));
        assertEquals(false, get("SoundPlayer", "musicOn"));
        assertEquals("start3 start1 stop1 ", played.toString());
    }

    private static void toMainMenu(final int promptKey) {
        waitFor(() -> state() == 22, 30);
        press(promptKey);
    }

    /** New game, first character, mission 1; then the pause menu's end mission back to the main menu. */
    private static void playMissionOneAndLeave() {
        press(FIRE);
        press(FIRE);
        press(UP);
        press(FIRE);
        press(FIRE);
        waitFor(() -> state() == 4, 300);
        leaveMission();
    }

    private static void leaveMission() {
        press(LSK);
        press(UP);
        press(FIRE);
        press(LSK);
        assertEquals(2, state());
        assertEquals(0, menu());
    }

    /** The game's RMS record of the store whose name ends with suffix, or null. */
    private static byte[] record(final String suffix, final int id) throws Exception {
        final String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].endsWith(suffix)) {
                final RecordStore rs = RecordStore.openRecordStore(names[i], false);
                try {
                    return rs.getNumRecords() >= id ? rs.getRecord(id) : null;
                } finally {
                    rs.closeRecordStore();
                }
            }
        }
        return null;
    }
}
