package game;

import static game.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Jobs 12 (level objects) and 13 (pickups and tips) of jobs.md section 7, played in mission 1. */
public class ObjectJobsTest {
    /** Where the feet rest on mission 1's floor. */
    private static final int FEET = 335;

    /** New game, first character, mission 1, into play. */
    @Before
    public void setUp() {
        restart();
        toMissionOne(0);
    }

    /**
     * Job 12: the pipe is hung from and left with 8; the rope is climbed and let go with 5, also
     * when it was taken with no rope held.
     */
    @Test
    public void pipeAndRopeHoldThePlayerUntilLetGo() {
        standAt(640);
        press(UP);
        waitFor(() -> action() == 18, 15);
        assertEquals(264, y());
        hold(RIGHT, 20);
        assertTrue(x() > 660);
        press(DOWN);
        waitFor(() -> y() == FEET, 20);
        assertNotEquals(18, action());

        standAt(2048);
        press(UP);
        waitFor(() -> action() == 24, 5);
        final int depth = (Integer) get(player(), "distance");
        hold(UP, 5);
        assertTrue((Integer) get(player(), "distance") < depth);
        press(FIRE);
        assertEquals(6, action());
        frames(5);
        assertEquals(6, action());
        assertTrue(x() > 2060);

        set(player(), "carrier", null);
        call(player(), "setAction", 24);
        press(LEFT);
        assertEquals(24, action());
        press(FIRE);
        assertEquals(6, action());
    }

    /**
     * Job 12's push ends by setting the player out of a wall cell: with only the box's left top
     * corner in the wall (the top of the hanging wall), the player moves right of it.
     */
    @Test(timeout = 20000)
    public void alignToTileLeavesAWallOnTheLeft() {
        teleport(540, FEET);
        final short[] box = new short[4];
        call(player(), "getBox", 1, box);
        assertEquals(true, call(player(), "alignToTile", null, box));
        assertEquals(544, box[0]);
        assertEquals(551, x());
    }

    /**
     * Job 12, walked from past the laser: a pushed box stops with the push and, pushed on up to
     * the kerb, stays in play (a box that left play left its pusher pushing nothing); 2 climbs it.
     * Leaving the box wakes the drum, which rolls at the player and breaks on them; the wind past
     * the kerb drifts the player; jumped onto, the lift carries the player up.
     */
    @Test
    public void boxWindDrumAndLift() {
        standAt(1676);
        final Object box = actorAt(15, 1712);
        final Object lift = actorAt(23, 1960);
        hold(RIGHT, 20);
        final int pushed = (Integer) get(box, "posX") >> 8;
        assertTrue(pushed > 1720);
        frames(5);
        assertEquals(pushed, (Integer) get(box, "posX") >> 8);
        hold(RIGHT, 20);
        assertEquals(1759, (Integer) get(box, "posX") >> 8);
        assertTrue((Integer) get(box, "slot") >= 0);
        assertEquals(0, action());
        press(UP);
        assertEquals(30, action());
        waitFor(() -> action() == 0, 20);
        assertEquals(FEET - 32, y());

        hold(RIGHT, 8);
        final Object drum = actorAt(20, 1900);
        assertTrue((Integer) get(drum, "posX") >> 8 < 1900);
        hold(RIGHT, 12);
        waitFor(() -> y() == FEET, 10);
        final int x = x();
        frames(5);
        assertEquals(x + 10, x());
        assertEquals(1, get(drum, "animFrame"));
        assertTrue((Integer) get(drum, "slot") < 0);

        call(canvas(), "keyPressed", RIGHT);
        waitFor(() -> x() >= 1950, 60);
        call(canvas(), "keyReleased", RIGHT);
        press(UP);
        waitFor(() -> get(player(), "carrier") == lift, 30);
        final int landed = y();
        waitFor(() -> y() == FEET - 40, 20);
        assertTrue(landed > FEET - 40);
        assertSame(lift, get(player(), "carrier"));
    }

    /**
     * Job 12: 5 lets go of the swinging rope and the pole catches the jump; 8 climbs down (its
     * animation played backward and looped) and lets go at its bottom, where the beam's tip
     * shows; jumped onto, the beam wobbles and a double 2 regains balance.
     */
    @Test
    public void ropeJumpToThePoleThenTheBeam() {
        final int[][] codes = (int[][]) get("UiTables", "frameCodes");
        standAt(2000);
        hold(RIGHT, 12);
        press(UP);
        assertEquals(24, action());
        hold(RIGHT, 10);
        press(FIRE);
        waitFor(() -> action() == 26, 20);
        final int caught = y();
        final Object pose = get(player(), "animation");
        call(canvas(), "keyPressed", DOWN);
        for (int i = 0; i < 8; i++) {
            frames(1);
            final int count = ((byte[]) get(get(pose, "model"), "entryValues"))[(Integer) get(pose, "animId")];
            assertTrue((Integer) get(pose, "frameIndex") < count);
        }
        call(canvas(), "keyReleased", DOWN);
        frames(1);
        assertTrue(y() > caught + 20);
        hold(DOWN, 30);
        assertEquals(FEET, y());
        assertNotEquals(26, action());
        final String[] tip = (String[]) get("SceneEffects", "menuTitles");
        assertEquals(((String[]) get("Texts", "tipLines"))[4], String.join("", tip));

        call(canvas(), "keyPressed", RIGHT);
        waitFor(() -> x() >= 2136, 20);
        press(UP);
        waitFor(() -> action() == 27, 30);
        call(canvas(), "keyReleased", RIGHT);
        assertEquals(codes[27][4], get(player(), "animFrame"));
        press(UP);
        press(UP);
        assertEquals(codes[27][5], get(player(), "animFrame"));
    }

    /** Job 12: in the bracing shaft 2/8 climb, and 8 at the bottom lets go. */
    @Test
    public void wallBraceClimbsAndLetsGoAtTheBottom() {
        standAt(2367);
        press(UP);
        waitFor(() -> action() == 28, 5);
        assertEquals(303, y());
        hold(UP, 8);
        assertTrue(y() < 290);
        hold(DOWN, 20);
        assertEquals(FEET, y());
        assertNotEquals(28, action());
    }

    /** Job 12: a door hides the player from harm until 8. */
    @Test
    public void doorHidesThePlayer() {
        standAt(2448);
        press(UP);
        assertEquals(29, action());
        frames(10);
        final short hp = health();
        assertEquals(false, call(player(), "takeHit", 10));
        assertEquals(hp, health());
        press(DOWN);
        waitFor(() -> action() == 0, 20);
        frames(1);
        assertEquals(true, call(player(), "takeHit", 10));
        assertEquals(hp - 10, health());
    }

    /**
     * Job 12, walked from past camera lock 1: the platform carries the player over the pit; the
     * blinking laser hurts in front of it, but not behind it; the block falls and goes back up
     * over a player who walked into it while it was down, and the other laser sweeps.
     */
    @Test
    public void platformFallingBlockAndLasers() {
        standAt(1140);
        walkTo(1290);
        standAt(1290);
        final Object platform = actorAt(11, 1304);
        hold(RIGHT, 5);
        frames(20);
        assertEquals(FEET + 1, y());
        assertTrue((Integer) get(platform, "posX") >> 8 > 1320);
        waitFor(() -> x() > 1380, 40);
        hold(RIGHT, 8);
        assertTrue(x() > 1400);
        assertEquals(FEET, y());

        final short hp = health();
        walkTo(1510);
        waitFor(() -> health() < hp, 70);
        standAt(1570);
        final short behind = health();
        frames(70);
        assertEquals(behind, health());

        final Object block = actorAt(12, 1616);
        waitFor(() -> (Integer) get(block, "posY") >> 8 == 159, 80);
        waitFor(() -> (Integer) get(block, "posY") >> 8 == FEET, 80);
        walkTo(1616);
        assertEquals(FEET, (Integer) get(block, "posY") >> 8);
        waitFor(() -> (Integer) get(block, "posY") >> 8 == 159, 40);
        frames(5);
        assertEquals(1616, x(), 3);
        assertEquals(FEET, y());
        assertEquals(0, action());
        assertEquals(behind, health());
        final Object sweeper = actorAt(13, 1568);
        final int angle = ((int[]) get(sweeper, "extraValues"))[4];
        frames(5);
        assertNotEquals(angle, ((int[]) get(sweeper, "extraValues"))[4]);
    }

    /**
     * Job 13: a tip holds the player until 5; the ammo box refills the magazine, the medkit heals
     * up to the maximum, cash adds money and the crate announces the new weapon and offers it.
     */
    @Test
    public void tipsHoldThePlayerAndPickupsGiveTheirGoods() {
        call(canvas(), "keyPressed", RIGHT);
        waitFor(() -> (Boolean) get("Player2", "paused"), 60);
        call(canvas(), "keyReleased", RIGHT);
        frames(10);
        final String[] tip = (String[]) get("SceneEffects", "menuTitles");
        assertEquals(((String[]) get("Texts", "tipLines"))[1], String.join("", tip));
        final int held = x();
        press(RIGHT);
        assertEquals(held, x());
        assertEquals(true, get("Player2", "paused"));
        press(FIRE);
        assertEquals(false, get("Player2", "paused"));
        frames(5);
        final short full = ((short[][]) get("StageData", "weaponStats"))[attributes()[37]][4];
        assertTrue(attributes()[38] < full);
        attributes()[1] = (short) (attributes()[2] - 30);

        standAt(236);
        hold(RIGHT, 44);
        assertEquals(full, attributes()[38]);
        assertEquals(attributes()[2], attributes()[1]);
        assertEquals(30500, get("MainCanvas", "money"));
        assertEquals(1, ((short[]) get("Player2", "itemFlags"))[13] >> 14);
        assertArrayEquals(new String[] {"激活新武器", ((String[]) get("StageData", "weaponNames"))[13]},
                (String[]) get("SceneEffects", "menuTitles"));
    }

    /** Job 13's refusal: without a weapon slot the ammo box stays where it is. */
    @Test
    public void ammoBoxStaysWithoutAWeaponSlot() {
        attributes()[36] = 0;
        standAt(236);
        final Object ammo = actorAt(25, 256);
        hold(RIGHT, 12);
        assertTrue(x() > 256);
        assertEquals(0, get(ammo, "animFrame"));
        assertEquals(false, get(ammo, "removed"));
    }

    private static Object player() {
        return get("MainCanvas", "player");
    }

    private static int x() {
        return (Integer) get(player(), "posX") >> 8;
    }

    private static int y() {
        return (Integer) get(player(), "posY") >> 8;
    }

    private static int action() {
        return (Integer) get(player(), "action");
    }

    private static short[] attributes() {
        return (short[]) get(player(), "attributes");
    }

    private static short health() {
        return attributes()[1];
    }

    /** Puts the player on the floor at x with the camera on it, as if walked there. */
    private static void standAt(final int x) {
        teleport(x, FEET);
        frames(1);
        waitFor(() -> action() == 0, 30);
    }

    /** The active actor of the given class that mission 1 places at x. */
    private static Object actorAt(final int classId, final int x) {
        final short[] data = (short[]) get("ActorStates", "actorData");
        final int[] offsets = (int[]) get("ActorStates", "actorOffsets");
        for (int i = 0; i < (Integer) get("ActorStates", "actorCount"); i++) {
            if (data[offsets[i]] == classId && data[offsets[i] + 8] == x) {
                return ((Object[]) get("MainCanvas", "actors"))[((short[]) get("MainCanvas", "actorSlots"))[i]];
            }
        }
        throw new AssertionError("no actor of class " + classId + " at " + x);
    }
}
