package game;

import static game.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Jobs 8-11 and 14 of jobs.md section 7, played from the start through the keys (mission 1, and 6 for character 3). */
public class PlayJobsTest {
    private static final int ONE = '1', THREE = '3', NINE = '9', ZERO = '0', STAR = '*', HASH = '#';

    @Before
    public void setUp() {
        restart();
    }

    /**
     * Job 8: walk, run, roll, crawl, jump onto a thin platform and drop through it, hang from a
     * ledge and climb onto it, climb a ladder.
     */
    @Test
    public void movesJumpsAndClimbs() {
        toMission(0);
        hold(RIGHT, 10);
        assertEquals(70, x());
        press(RIGHT);
        press(RIGHT);
        assertEquals(2, player("action"));
        assertTrue(x() > 82);
        walkTo(300);
        press(NINE);
        frames(3);
        assertEquals(9, player("action"));
        assertTrue(x() > 315);
        press(DOWN);
        final int crouched = x();
        hold(RIGHT, 5);
        assertEquals(9, player("action"));
        assertTrue(x() > crouched + 6);
        press(UP);
        walkTo(372);
        call(canvas(), "keyPressed", RIGHT);
        hold(UP, 1);
        frames(16);
        call(canvas(), "keyReleased", RIGHT);
        frames(8);
        assertEquals(271, y());
        press(DOWN);
        press(DOWN);
        frames(16);
        assertEquals(335, y());
        walkTo(470);
        hold(RIGHT, 8);
        press(UP);
        assertEquals(14, player("action"));
        press(UP);
        frames(8);
        assertEquals(0, player("action"));
        assertEquals(287, y());
        walkTo(584);
        press(UP);
        assertEquals(23, player("action"));
        hold(UP, 10);
        assertTrue(y() < 240);
    }

    /**
     * Job 9: in the first camera lock, shots use the magazine and kill a foe (money +100); 1
     * reloads from the reserve, 3 swaps to the pistol and back.
     */
    @Test
    public void gunsKillAFoeReloadAndSwitch() {
        toArena(0);
        final Object first = foe(5);
        final Object second = foe(6);
        final int money = (Integer) get("MainCanvas", "money");
        press(FIRE);
        waitFor(() -> attribute(38) == 29, 3);
        for (int i = 0; i < 30 && hp(first) > 0 && hp(second) > 0; i++) {
            press(FIRE);
            frames(2);
        }
        final Object foe = hp(first) > 0 ? second : first;
        assertEquals(0, hp(foe));
        assertEquals(money + 100, get("MainCanvas", "money"));
        assertEquals(1, ((int[]) get("MainCanvas", "stats"))[2]);
        frames(30);
        assertFalse(alive(foe));
        final int mag = attribute(38);
        assertTrue(mag < 30);
        press(ONE);
        assertEquals(30, attribute(38));
        assertEquals(90 - (30 - mag), attribute(35));
        press(THREE);
        assertEquals(4, attribute(37));
        assertEquals(15, attribute(38));
        press(THREE);
        assertEquals(8, attribute(37));
    }

    /** Job 9, the knife: 5 close to a foe that faces the player cuts it, without a shot; the damage shows over it. */
    @Test
    public void knifeCutsAFoeAtCloseRange() {
        toArena(0);
        final Object foe = foe(5);
        walkTo(((Integer) get(foe, "posX") >> 8) - 22);
        for (int i = 0; i < 10 && hp(foe) == 60; i++) {
            press(FIRE);
        }
        assertEquals(40, hp(foe));
        assertEquals(3, player("action"));
        assertEquals(30, attribute(38));
        assertEquals("-20", ((String[]) ((java.util.Vector<?>) get(foe, "popups")).elementAt(0))[0]);
    }

    /**
     * A shot whose start lies in a wall cell (the player fires into the wall he walked up to), or
     * that finds no free actor slot, spends its round and spawns nothing; the game plays on.
     */
    @Test
    public void shotsIntoAWallOrWithoutAFreeSlotSpawnNothing() {
        toMission(0);
        teleport(470, 335);
        hold(RIGHT, 20);
        call(canvas(), "keyPressed", FIRE);
        waitFor(() -> attribute(38) == 29, 10);
        assertNull(call(get("MainCanvas", "player"), "castSkill"));
        assertEquals(28, attribute(38));
        call(canvas(), "keyReleased", FIRE);
        restart();
        toArena(0);
        set("MainCanvas", "actorFreeHead", -1);
        hold(FIRE, 4);
        frames(10);
        assertEquals(29, attribute(38));
        assertEquals(4, state());
    }

    /**
     * What the fight refuses: 1 with a full magazine, 0 with a knife for the third item, * without
     * a sniper rifle, 3 with one firearm; 5 on an empty magazine reloads instead of firing.
     */
    @Test
    public void refusedReloadsAimsAndSwitches() {
        toMission(0);
        press(ZERO);
        press(STAR);
        assertEquals(0, player("action"));
        assertNull(get("Player2", "scopeCursor"));
        press(ONE);
        assertEquals(30, attribute(38));
        assertEquals(90, attribute(35));
        setAttribute(38, 0);
        press(FIRE);
        assertEquals(30, attribute(38));
        assertEquals(60, attribute(35));
        setAttribute(36, 1);
        press(THREE);
        assertEquals(8, attribute(37));
    }

    /**
     * Job 10, walked in as a player does: at each camera lock the soldiers show and the player
     * closes in and throws at them. 0 aims (the red arc shows), 2 raises the arc, 5 throws; the
     * grenade bounces, then explodes, hurts the soldiers and counts each kill once; a second
     * throw within 5 s is ignored and 0 leaves the aim.
     */
    @Test
    public void grenadeBouncesExplodesAndHurts() {
        toMission(1);
        set(get("MainCanvas", "player"), "posX", 950 << 8);
        frames(80);
        final Object foe = approach(5);
        final Object other = foe(6);
        press(ZERO);
        assertEquals(32, player("action"));
        final int hand = y() - (Integer) get("Camera", "cameraY") - 20;
        assertTrue(count(screen(), 0xFF0000, hand) > 0);
        final int low = (Integer) get("Player2", "lookOffset");
        hold(UP, 2);
        assertTrue((Integer) get("Player2", "lookOffset") > low);
        press(FIRE);
        frames(2);
        assertEquals(4, attribute(42));
        waitFor(() -> hp(foe) <= 0 && hp(other) <= 0, 60);
        frames(10);
        assertEquals(2, ((int[]) get("MainCanvas", "stats"))[2]);
        press(ZERO);
        assertEquals(32, player("action"));
        press(FIRE);
        frames(4);
        assertEquals(4, attribute(42));
        press(ZERO);
        assertEquals(0, player("action"));

        walkTo(1200);
        set(get("MainCanvas", "player"), "posX", 2420 << 8);
        frames(80);
        final Object third = approach(9);
        set("MainCanvas", "frameTime", (Long) get("MainCanvas", "frameTime") + 5001);
        press(ZERO);
        press(FIRE);
        waitFor(() -> hp(third) < 60, 60);
    }

    /**
     * Job 10, camera lock 2: between shots the type-45 soldier (class 9) waits until its counter
     * reaches three times its attribute 16404, in action 1.
     */
    @Test
    public void rangedSoldierWaitsBetweenShots() {
        toMission(0);
        set(get("MainCanvas", "player"), "posX", 2420 << 8);
        frames(80);
        call(canvas(), "keyPressed", RIGHT);
        waitFor(() -> foe(9) != null, 200);
        call(canvas(), "keyReleased", RIGHT);
        final Object foe = foe(9);
        waitFor(() -> (Integer) get(foe, "action") == 3, 100);
        waitFor(() -> (Integer) get(foe, "action") == 1, 50);
        final int waited = waitFor(() -> (Integer) get(foe, "action") == 3, 100);
        assertTrue(waited * (Integer) call(foe, "getFrameStep") >= ((int[]) get(foe, "extraValues"))[4] * 3);
    }

    /**
     * Job 11: * opens the scope around the crosshair over a black mask; the crosshair moves onto a
     * foe and 5 spends a round and kills it; * closes the scope.
     */
    @Test
    public void sniperScopeAimsAndKills() {
        toArena(1);
        final Object first = foe(5);
        final Object second = foe(6);
        press(STAR);
        frames(6);
        final Object cursor = get("Player2", "scopeCursor");
        assertEquals((byte) 1, get("PlayerController", "mode"));
        final int[] rgb = screen();
        final int cx = (Integer) get(cursor, "posX") / 256 - (Integer) get("Camera", "cameraX");
        final int cy = (Integer) get(cursor, "posY") / 256 - (Integer) get("Camera", "cameraY");
        assertEquals(0, rgb[(cy - 70) * 240 + cx] & 0xFFFFFF);
        assertNotEquals(0, rgb[cy * 240 + cx - 30] & 0xFFFFFF);
        hold(DOWN, 3);
        for (int i = 0; i < 30 && (Integer) get(cursor, "animFrame") != 81; i++) {
            press(LEFT);
        }
        press(FIRE);
        assertEquals(9, attribute(38));
        assertEquals(60, hp(first) + hp(second));
        press(STAR);
        assertEquals((byte) 0, get("PlayerController", "mode"));
        assertNull(get("Player2", "scopeCursor"));
    }

    /**
     * Job 11, character 3, open once the last mission is cleared (Continue, back to character
     * select): * heals instead of opening a scope.
     */
    @Test
    public void characterThreeHealsWithStar() {
        clearLastMission();
        press(RIGHT);
        press(FIRE);
        press(RSK);
        press(RSK);
        press(UP);
        press(FIRE);
        press(UP);
        press(FIRE);
        press(FIRE);
        waitFor(() -> state() == 4 && (Integer) get("MainCanvas", "frameCount") > 1, 1000);
        assertEquals(2, get("MainCanvas", "characterId"));
        setAttribute(1, 100);
        press(STAR);
        assertEquals(200, attribute(1));
        assertNull(get("Player2", "scopeCursor"));
    }

    /** Job 11, refused: character 2 faces the bracing shaft's wall within 132 px; * shows the notice, no scope. */
    @Test
    public void scopeAtAWallShowsTheNotice() {
        toMission(1);
        teleport(2250, 335);
        frames(2);
        press(STAR);
        assertNull(get("Player2", "scopeCursor"));
        // The notice's colour 0xF3D55E, darkened by its outline's blend: 299 pixels on this font.
        int notice = 0;
        for (int p : screen()) {
            final int r = p >> 16 & 255;
            notice += r > 120 && Math.abs(r * 0xD5 / 0xF3 - (p >> 8 & 255)) < 6 && Math.abs(r * 0x5E / 0xF3 - (p & 255)) < 6 ? 1 : 0;
        }
        assertTrue(notice > 100);
    }

    /**
     * Job 14: the health bar follows the health; # slides the bottom panel out in 8 frames and
     * back in 6; # while sliding is ignored.
     */
    @Test
    public void hashSlidesTheBottomPanel() {
        toMission(0);
        final int panel = screen()[300 * 240 + 120];
        assertEquals(80 * 8, count(screen(), 0xC03030, 320));
        setAttribute(1, attribute(2) / 2);
        frames(1);
        assertEquals(40 * 8, count(screen(), 0xC03030, 320));
        press(HASH);
        press(HASH);
        frames(5);
        assertEquals((byte) 120, get("MenuController", "slideOffset"));
        assertNotEquals(panel, screen()[300 * 240 + 120]);
        press(HASH);
        frames(4);
        assertEquals((byte) 0, get("MenuController", "slideOffset"));
        assertEquals(panel, screen()[300 * 240 + 120]);
    }

    /** New game with character c, mission 1, into play. */
    private static void toMission(final int c) {
        toMissionOne(c);
        waitFor(() -> (Integer) get("MainCanvas", "frameCount") > 1, 10);
    }

    /** Mission 1 with character c, the player set down before camera lock 1 and walked into it. */
    private static void toArena(final int c) {
        toMission(c);
        set(get("MainCanvas", "player"), "posX", 950 << 8);
        frames(80);
        walkTo(1005);
        assertEquals(true, get("Camera", "clamped"));
    }

    /**
     * Walks right until a soldier of the class shows on screen, then 4 frames closer; returns it.
     */
    private static Object approach(final int classId) {
        call(canvas(), "keyPressed", RIGHT);
        waitFor(() -> foe(classId) != null && (Integer) get(foe(classId), "posX") >> 8 < (Integer) get("Camera", "cameraX") + 240, 100);
        frames(4);
        call(canvas(), "keyReleased", RIGHT);
        frames(1);
        return foe(classId);
    }

    /** The live actor of the class, or null. */
    private static Object foe(final int classId) {
        final Object[] all = (Object[]) get("MainCanvas", "actors");
        final int[] next = (int[]) get("MainCanvas", "actorNext");
        for (int i = (Integer) get("MainCanvas", "actorHead"); i != -1; i = next[i]) {
            if ((Integer) get(all[i], "classId") == classId) {
                return all[i];
            }
        }
        return null;
    }

    private static boolean alive(final Object actor) {
        return (Integer) get(actor, "slot") >= 0;
    }

    private static int hp(final Object actor) {
        return ((short[]) get(actor, "attributes"))[1];
    }

    private static int player(final String field) {
        return (Integer) get(get("MainCanvas", "player"), field);
    }

    private static int x() {
        return player("posX") >> 8;
    }

    private static int y() {
        return player("posY") >> 8;
    }

    private static int attribute(final int i) {
        return ((short[]) get(get("MainCanvas", "player"), "attributes"))[i];
    }

    private static void setAttribute(final int i, final int value) {
        ((short[]) get(get("MainCanvas", "player"), "attributes"))[i] = (short) value;
    }

    private static int[] screen() {
        final int[] rgb = new int[240 * 320];
        GameHarness.screen.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    /** Pixels of the colour above screen row end: 0xFF0000 the grenade arc, 0xC03030 the health bar. */
    private static int count(final int[] rgb, final int colour, final int end) {
        int n = 0;
        for (int i = 0; i < end * 240; i++) {
            n += (rgb[i] & 0xFFFFFF) == colour ? 1 : 0;
        }
        return n;
    }
}
