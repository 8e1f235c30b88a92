import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes every file under src/main/resources/bin/ in its plainest working form: flat-colour
 * placeholder images, silent sounds and the game's tables. Run by hand from the project root:
 *   mkdir -p /tmp/mk && javac -d /tmp/mk tools/*.java && java -cp /tmp/mk MakeData
 */
public final class MakeData {
    static final String BIN = "src/main/resources/bin/";

    public static void main(String[] args) throws IOException {
        new File(BIN).mkdirs();
        write("Sound.bin", sounds());
        write("flyer.bin", new byte[10]);
        images();
        ui();
        sprites();
        missions();
    }

    // ---------------------------------------------------------------- colours

    static final int BG = 0xFF101828;
    static final int PANEL = 0xFF283850;
    static final int BAND = 0xFF3A5A8C;
    static final int DIM = 0xFF607080;
    static final int LIT = 0xFFFFD040;
    static final int WHITE = 0xFFFFFFFF;
    static final int RED = 0xFFC03030;
    static final int GREEN = 0xFF30B040;
    static final int DARK = 0xFF000000;
    /** Twelve hues that tell items, missions and characters apart. */
    static final int[] HUES = new int[12];

    static {
        for (int i = 0; i < HUES.length; i++) {
            HUES[i] = 0xFF000000 | java.awt.Color.HSBtoRGB(i / 12f, 0.65f, 0.9f);
        }
    }

    // ---------------------------------------------------------------- images

    /** The images loaded by name (Geometry.loadImage) or by path. */
    static void images() throws IOException {
        write("logo.png", png(160, 80, BAND));
        write("needSound.png", png(200, 100, PANEL));
        write("menu.png", png(240, 320, BG));
        write("border.png", png(8, 8, LIT));
        write("scrollbar.png", png(6, 40, DIM));
        write("blood.png", png(80, 8, RED));
        // 11 cells of 8 x 12: the digits 0-9 and then '/', as Geometry.drawDigitString reads them.
        write("digit_1.png", png(88, 12, WHITE));
        // The damage pop-up digits (MainCanvas.fontImages): 10 columns, each glyph a tenth of the
        // width and of the height, as Actor.drawPopups measures them.
        write("digit_2.png", png(100, 140, RED));
        write("digit_3.png", png(70, 100, WHITE));
        // Only the corner (124, 13, 52, 52) is drawn, as the scope's see-through quarter.
        write("aim.png", png(176, 65, 0));
    }

    // ---------------------------------------------------------------- animation.bin, res.bin

    /**
     * Boxes {left, top, right, bottom} around the feet. Bodies are 15 pixels wide, so that on a
     * ladder (x = column * 16 + 8) they stay inside its column whichever way they face.
     */
    static final int[] STAND = {-7, -40, 7, 0};
    static final int[] CROUCH = {-7, -24, 7, 0};
    /** Where a shooter's bullet starts (the attack box's centre) and a fighter's blow lands. */
    static final int[] MUZZLE = {10, -32, 30, -24};
    static final int[] BLOW = {4, -36, 28, -8};
    static final int[] BLAST = {-32, -48, 32, 8};

    /**
     * A frame's second word: link (the victim's hurt animation), hold (ticks added to the
     * victim's frame), step (pixels the attacker moves and the victim is pushed) and damage (added
     * to the attacker's attributes[5]). Any non-zero word makes a trigger frame.
     */
    static int event(int link, int hold, int step, int damage) {
        return damage << 12 | step << 8 | hold << 4 | link;
    }

    /**
     * animation.bin, by sprite id: 0-2 the three player characters, 3 shots and blasts (the
     * PlayerController classes), 4 the soldier (CombatUnit), 5 zones (camera, grab, brace and
     * wind zones, unseen; animation = grab kind, and a shown pole or beam is drawn), 6 the public
     * sprite (portraits and effects), 7-19 level objects (ScriptedActor types, see
     * objectSprites), 20-22 one-animation stand-ins, 23 the shared effects. res.bin: the intro,
     * whose animation 8 grows a banner.
     */
    static void sprites() throws IOException {
        Sprite.Images images = new Sprite.Images();
        List<Sprite> sprites = new ArrayList<>();
        for (int c = 0; c < 3; c++) {
            sprites.add(Sprite.actor(images, HUES[1 + 4 * c], STAND, 180, playerAnims(), true));
        }
        sprites.add(Sprite.actor(images, LIT, new int[] {-2, -2, 2, 2}, 180, shotAnims(), false));
        sprites.add(Sprite.actor(images, RED, STAND, 180, soldierAnims(), false));
        // The pole (1) rises from its origin; the beam's plank (3) lies under the feet.
        Map<Integer, Sprite.Anim> grabs = new HashMap<>();
        grabs.put(1, new Sprite.Anim().body(new int[] {-2, -140, 2, 0}).colour(LIT));
        grabs.put(3, new Sprite.Anim().body(new int[] {-40, 1, 40, 5}).colour(0xFFA06030));
        sprites.add(Sprite.actor(images, DIM, new int[] {-8, -8, 8, 8}, 8, grabs, false));
        Map<Integer, Sprite.Anim> portraits = new HashMap<>();
        for (int a = 0; a < 180; a++) {
            portraits.put(a, new Sprite.Anim().frames(1, 3).colour(HUES[a % 12]));
        }
        sprites.add(Sprite.actor(images, WHITE, new int[] {-20, -48, 20, 0}, 180, portraits, false));
        objectSprites(images, sprites);
        while (sprites.size() < 23) {
            sprites.add(Sprite.actor(images, DIM, new int[] {-4, -4, 4, 4}, 1, new HashMap<>(), false));
        }
        Map<Integer, Sprite.Anim> flashes = new HashMap<>();
        for (int a = 0; a < 64; a++) {
            flashes.put(a, new Sprite.Anim().frames(3, 1));
        }
        sprites.add(Sprite.actor(images, LIT, new int[] {-6, -6, 6, 6}, 64, flashes, false));
        List<byte[]> maps = new ArrayList<>();
        for (Sprite sprite : sprites) {
            maps.add(sprite.bytes());
        }
        write("animation.bin", container(maps, images.records()));

        Sprite.Images introImages = new Sprite.Images();
        Sprite intro = new Sprite(introImages);
        intro.body(-1, -1, 1, 1);
        intro.attack(0, 0, 0, 0);
        intro.motion(0, 0, 0, 0);
        for (int a = 0; a < 8; a++) {
            intro.solid(BAND, 40, 40);
        }
        int[] grow = new int[6];
        for (int k = 0; k < grow.length; k++) {
            grow[k] = intro.compose(intro.centred(BAND, 0, 0, 40 + 32 * k, 40 + 16 * k));
        }
        intro.frames(4, grow);
        write("res.bin", container(Arrays.asList(intro.bytes()), introImages.records()));
    }

    /**
     * Sprites 7-19, one per ScriptedActor kind, with the boxes each type's code reads: 7 moving
     * platform (21, stands on its top), 8 falling block (22: 1 shakes, 2 falls), 9 laser emitter
     * (24), 10 push box (26), 11 rope (30: box height = one segment), 12 rolling object (34: 1
     * breaks), 13 damage zone (35: hurts with its attack box), 14 timed damage zone (36: 1 hurts),
     * 15 lift (37: the body rises and sinks frame by frame, carrying the player), 16 pickups (39:
     * 0 ammo, 2 medkit, 4 cash, 6 weapon crate, each followed by its taken animation), 17 tip (38),
     * 18 checkpoint and exit (33: animations 10 and 11), 19 people (scene actors).
     */
    static void objectSprites(Sprite.Images images, List<Sprite> sprites) {
        Map<Integer, Sprite.Anim> none = new HashMap<>();
        sprites.add(Sprite.actor(images, BAND, new int[] {-24, -8, 24, 0}, 4, none, false));
        Map<Integer, Sprite.Anim> block = new HashMap<>();
        block.put(2, new Sprite.Anim().motion(0, 4, 0, 0));
        // Boxes are inclusive: the block's 32 x 32 body fills two cells each way (type 22).
        sprites.add(Sprite.actor(images, DIM, new int[] {-16, -31, 15, 0}, 3, block, false));
        sprites.add(Sprite.actor(images, RED, new int[] {-4, -8, 4, 0}, 4, none, false));
        sprites.add(Sprite.actor(images, 0xFF8B5A2B, new int[] {-16, -32, 16, 0}, 2, none, false));
        sprites.add(Sprite.actor(images, GREEN, new int[] {-2, 0, 2, 16}, 2, none, false));
        Map<Integer, Sprite.Anim> drum = new HashMap<>();
        drum.put(1, new Sprite.Anim().frames(3, 2).body(new int[] {-16, -28, 16, 0}).colour(RED));
        sprites.add(Sprite.actor(images, 0xFF806040, new int[] {-12, -24, 12, 0}, 2, drum, false));
        Map<Integer, Sprite.Anim> zone = new HashMap<>();
        zone.put(0, new Sprite.Anim().always(new int[] {-16, -16, 16, 0}));
        sprites.add(Sprite.actor(images, RED, new int[] {-16, -16, 16, 0}, 2, zone, false));
        Map<Integer, Sprite.Anim> timed = new HashMap<>();
        timed.put(0, new Sprite.Anim().frames(2, 8).colour(DIM));
        timed.put(1, new Sprite.Anim().always(new int[] {-16, -16, 16, 0}));
        timed.put(2, new Sprite.Anim().frames(2, 4).colour(DIM));
        sprites.add(Sprite.actor(images, RED, new int[] {-16, -16, 16, 0}, 3, timed, false));
        Sprite lift = new Sprite(images);
        lift.motion(0, 0, 0, 0);
        lift.attack(0, 0, 0, 0);
        int[] heights = {0, 8, 16, 24, 32, 24, 16, 8};
        int[] rise = new int[3 * heights.length];
        for (int f = 0; f < heights.length; f++) {
            int h = heights[f];
            rise[3 * f] = lift.cell(lift.body(-24, -8 - h, 24, -h), 0, lift.block(BAND, -24, -8 - h, 48, 8));
            rise[3 * f + 1] = 4;
        }
        lift.anim(0, rise);
        sprites.add(lift);
        Map<Integer, Sprite.Anim> pickups = new HashMap<>();
        int[] kinds = {LIT, GREEN, 0xFFE0E040, 0xFF4060E0};
        for (int a = 0; a < 8; a++) {
            pickups.put(a, new Sprite.Anim().colour(kinds[a / 2]));
        }
        sprites.add(Sprite.actor(images, LIT, new int[] {-8, -16, 8, 0}, 8, pickups, false));
        sprites.add(Sprite.actor(images, LIT, new int[] {-4, -12, 4, 0}, 9, none, false));
        Map<Integer, Sprite.Anim> marks = new HashMap<>();
        marks.put(10, new Sprite.Anim().colour(GREEN));
        marks.put(11, new Sprite.Anim().colour(WHITE));
        sprites.add(Sprite.actor(images, DIM, new int[] {-8, -48, 8, 0}, 12, marks, false));
        sprites.add(Sprite.actor(images, HUES[6], STAND, 4, none, false));
    }

    /**
     * The player's animations by id (UiTables.frameCodes and the weapon rows of
     * StageData.itemSlots): motion for walking, running, crawling, rolling, jumping and falling;
     * the crouching body; the shot on frame 1 of every fire animation (the attack box only:
     * updateShooting fires while it is not empty); the blow of the unarmed combo and the ladder
     * attack; the throw that shootArrow waits for.
     */
    static Map<Integer, Sprite.Anim> playerAnims() {
        Map<Integer, Sprite.Anim> a = new HashMap<>();
        a.put(6, new Sprite.Anim().motion(3, 0, 0, 0));
        a.put(9, new Sprite.Anim().motion(6, 0, 0, 0));
        a.put(10, new Sprite.Anim().motion(2, 0, 0, 0));
        a.put(16, new Sprite.Anim().motion(0, -12, 0, 1));
        a.put(20, new Sprite.Anim().motion(0, -8, 0, 1));
        a.put(21, new Sprite.Anim().motion(5, -12, 0, 1));
        for (int id : new int[] {2, 17, 22, 25}) {
            a.put(id, new Sprite.Anim().motion(0, 0, 0, 1));
        }
        // Dying rises out of the cell that killed it: on spikes (14) Player2 restarts this
        // animation every tick until the body has left that cell, and only a finished one ends
        // the life.
        a.put(31, new Sprite.Anim().frames(2, 2).motion(0, -4, 0, 0));
        // The aim poses (standing 4, crouching 11) hold the throw's hand box: drawBulletTrail
        // starts the grenade arc there.
        a.put(4, new Sprite.Anim().always(new int[] {10, -44, 18, -36}));
        a.put(11, new Sprite.Anim().body(CROUCH).always(new int[] {10, -28, 18, -20}));
        a.put(12, new Sprite.Anim().body(CROUCH).motion(2, 0, 0, 0));
        a.put(13, new Sprite.Anim().body(CROUCH).motion(6, 0, 0, 0));
        a.put(46, new Sprite.Anim().motion(0, 6, 0, 0));
        a.put(48, new Sprite.Anim().motion(3, -4, 0, 1));
        for (int id : new int[] {52, 59, 64, 86, 87}) {
            a.put(id, new Sprite.Anim().motion(2, 0, 0, 0));
        }
        a.put(69, new Sprite.Anim().motion(0, -2, 0, 0));
        a.put(70, new Sprite.Anim().motion(0, 2, 0, 0));
        int[] crouchMuzzle = {10, -22, 30, -14};
        for (short[] row : ITEM_SLOTS) {
            a.put((int) row[0], new Sprite.Anim().hit(MUZZLE, 0));
            a.put((int) row[1], new Sprite.Anim().hit(crouchMuzzle, 0).body(CROUCH));
            a.put((int) row[3], new Sprite.Anim().body(CROUCH));
        }
        for (int id : new int[] {174, 175, 176, 47}) {
            a.put(id, new Sprite.Anim().hit(BLOW, event(1, 2, 4, 5)));
        }
        a.put(169, new Sprite.Anim().hit(new int[] {10, -44, 18, -36}, event(0, 0, 0, 1)));
        a.put(170, new Sprite.Anim().hit(new int[] {10, -28, 18, -20}, event(0, 0, 0, 1)).body(CROUCH));
        return a;
    }

    /**
     * The PlayerController classes' animations: bullets (34, 36, 39-41) test their attack box
     * every tick, as do the standing blasts (74, 8) and the area blasts (27-31); impacts, debris
     * (76, 77) and the scope cursor (80, 81) are short and harmless.
     */
    static Map<Integer, Sprite.Anim> shotAnims() {
        Map<Integer, Sprite.Anim> a = new HashMap<>();
        for (int id = 0; id < 180; id++) {
            a.put(id, new Sprite.Anim().frames(2, 2));
        }
        for (int id : new int[] {34, 36, 39, 40, 41}) {
            a.put(id, new Sprite.Anim().frames(1, 3).always(new int[] {-4, -3, 4, 3}));
        }
        for (int id : new int[] {74, 8}) {
            a.put(id, new Sprite.Anim().frames(2, 2).always(new int[] {0, -10, 40, 10}));
        }
        for (int id = 27; id <= 31; id++) {
            a.put(id, new Sprite.Anim().frames(3, 2).always(BLAST).colour(RED));
        }
        a.put(76, new Sprite.Anim().body(new int[] {-3, -6, 3, 0}));
        a.put(77, new Sprite.Anim().body(new int[] {-3, -6, 3, 0}));
        a.put(80, new Sprite.Anim().frames(1, 3).colour(DIM));
        a.put(81, new Sprite.Anim().frames(1, 3).colour(RED));
        return a;
    }

    /**
     * The soldier (CombatUnit 41-45): the animations the attack actions play (13-18, 20, 21)
     * carry the attack box and a trigger on frame 1, which is where castSkill fires a bullet and
     * checkPlayerContact lands a blow; walking (12, 15, 16) and falling (5) move.
     */
    static Map<Integer, Sprite.Anim> soldierAnims() {
        Map<Integer, Sprite.Anim> a = new HashMap<>();
        for (int id : new int[] {13, 14, 15, 16, 17, 18, 20, 21}) {
            a.put(id, new Sprite.Anim().hit(MUZZLE, event(1, 2, 0, 2)));
        }
        a.get(15).motion(1, 0, 0, 0);
        a.get(16).motion(2, 0, 0, 0);
        a.put(12, new Sprite.Anim().motion(1, 0, 0, 0));
        a.put(5, new Sprite.Anim().motion(0, 6, 0, 0));
        return a;
    }

    /** StageData.itemSlots columns 4-7 (fire, crouched fire, reload, crouched reload) per weapon row. */
    static final short[][] ITEM_SLOTS = {{102, 104, 105, 106}, {138, 140, 141, 142}, {152, 154, 155, 156},
        {122, 124, 125, 126}, {107, 109, 105, 106}, {110, 112, 105, 106}};

    // ---------------------------------------------------------------- missions

    /**
     * The six missions of Texts.missionTable: table.bin, actor.bin, script.bin, name.bin,
     * dialog.bin and map.bin. Mission 1 (stage 0) is the proving ground described in
     * firstMission; missions 2-6 each hold the player, one soldier behind a camera lock and the
     * exit (in mission 6 a person whose scene clears the game), and mission 2 also asks for its
     * background bj2.png.
     */
    static void missions() throws IOException {
        List<Stage> stages = new ArrayList<>();
        stages.add(firstMission());
        for (int m = 1; m < 6; m++) {
            Stage s = new Stage(60, 24, 40);
            s.arena(20, 21);
            s.soldier(41 + m - 1, 420, 320, 600);
            if (m < 5) {
                s.actor(MARK, SHOWN, 11, 56 * 16, Stage.feet(), new int[] {55 * 16, 0, 57 * 16 + 15, 24 * 16 - 1});
            } else {
                // Mission 6, the last, ends where the others exit: a person whose scene clears the game.
                s.script(s.actor(PERSON, SHOWN, 0, 56 * 16, Stage.feet(), null), SCRIPTS.size());
                SCRIPTS.add(NamesWriter.script(0, NamesWriter.clear()));
            }
            stages.add(s);
        }
        stages.get(1).flags = 4;
        write("bj2.png", png(256, 352, 0xFF203040));

        int[][] spriteIds = new int[6][];
        spriteIds[0] = new int[] {0, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 23};
        for (int m = 1; m < 6; m++) {
            spriteIds[m] = new int[] {0, 3, 4, 5, 6, m < 5 ? 18 : 19, 23};
        }
        write("table.bin", TableWriter.tables(CLASSES, spriteIds, 6, new int[][] {{0, 1}, {3, 1}},
                new String[] {"准备好了吗？"}, new int[][] {{}}, new String[][] {{"准备好了", "还没有"}}));
        int[] flags = new int[6];
        int[][][] rows = new int[6][][];
        int[][] steps = new int[6][];
        int[][][] members = new int[6][][];
        int[][][][] tracks = new int[6][][][];
        for (int m = 0; m < 6; m++) {
            Stage s = stages.get(m);
            flags[m] = s.flags;
            rows[m] = s.actors.toArray(new int[0][]);
            steps[m] = s.steps;
            members[m] = s.members;
            tracks[m] = s.tracks;
            check(rows[m].length * 30 <= 4000, "too many actors for the checkpoint copy");
        }
        write("actor.bin", TableWriter.actors(flags, rows, steps, members, tracks, new int[6][0]));
        write("script.bin", TableWriter.scripts(SCRIPTS.toArray(new int[0][])));
        write("name.bin", NamesWriter.names(new int[] {2, 2}, new int[] {0, 0}, 8, new int[4], new int[4], new int[4]));
        String[][] texts = new String[6][];
        int[][][] signs = new int[6][][];
        texts[0] = new String[] {"前方就是海盗基地，小心行事。", "敌人就在前面，看好了。", "那就先熟悉一下装备吧。",
            "有人来了，先看看。", "他走了，出口就在前面。"};
        signs[0] = new int[][] {{0, 2, 1}, {}, {}, {}, {}};
        for (int m = 1; m < 6; m++) {
            texts[m] = new String[0];
            signs[m] = new int[0][];
        }
        write("dialog.bin", NamesWriter.dialogs(texts, signs));
        maps(stages);
    }

    /**
     * map.bin: the collision cells of each stage, and layer A drawing every cell as a 16 x 16
     * square in its kind's colour; empty cells and marks get the sky's, as nothing else clears the
     * screen, unless the stage has a background image behind them. Layer B is empty.
     */
    static void maps(List<Stage> stages) throws IOException {
        int[] kinds = {0, 10, 11, 17, 2, 4, 14, 22};
        int[] colours = {0xFF182430, 0xFF606870, 0xFF8890A0, 0xFFA06030, 0xFFD0B040, 0xFF304060, RED, 0xFF707880};
        byte[] tiles = new byte[2 * kinds.length];
        byte[] frames = new byte[2 * kinds.length];
        List<byte[]> images = new ArrayList<>();
        for (int t = 0; t < kinds.length; t++) {
            tiles[2 * t] = (byte) t;
            frames[2 * t] = (byte) t;
            images.add(EffectWriter.effect(new int[][] {{0, 0, 16, 16}}, png(16, 16, colours[t])));
        }
        List<byte[]> records = new ArrayList<>();
        for (Stage s : stages) {
            byte[] layerA = new byte[s.cells.length];
            byte[] layerB = new byte[s.cells.length];
            Arrays.fill(layerB, (byte) -1);
            for (int i = 0; i < layerA.length; i++) {
                layerA[i] = (byte) ((s.flags & 6) != 0 ? -1 : 0);
                for (int t = 1; t < kinds.length; t++) {
                    if ((s.cells[i] & 0x3F) == kinds[t]) {
                        layerA[i] = (byte) t;
                    }
                }
            }
            records.add(MapWriter.stage(s.cols, s.rows, 0, s.cells, layerA, layerB, tiles, frames, new byte[0],
                    new byte[0], images));
        }
        write("map.bin", MapWriter.map(records));
    }

    /**
     * Mission 1, 200 x 24 cells (3200 x 384 px), the floor's top at y 336 (feet at 335). From
     * left to right (x in pixels): start and two tips; the guide (dialog, choice, pan); the
     * pickups; a one-way platform; a wall to hang from with a ledge mark; a ladder to an upper
     * floor with a pipe under it; spikes; a slope; the checkpoint; camera lock 1 with soldiers 41
     * and 42; the two damage zones; a pit crossed by a moving platform; a laser, a falling block,
     * a push box, wind, a rolling drum and a lift; a rope, a pole, a balance beam, a bracing shaft
     * and a door; camera lock 2 with soldiers 43-45; the watcher (dialog and the walker's group
     * sequence); the exit.
     */
    static Stage firstMission() {
        Stage s = new Stage(200, 24, 40);
        int feet = Stage.feet();
        s.tip(2, 6, 0, -1);
        s.tip(8, 9, 1, 14);
        // The guide: a dialog, then a choice; "ready" gets a second line and a pan over camera
        // lock 1, "not yet" another line.
        int guide = s.actor(PERSON, SHOWN | LEFT, 0, 200, feet, null);
        s.script(guide, SCRIPTS.size());
        SCRIPTS.add(NamesWriter.script(0, NamesWriter.dialog(0, guide, 1, 0, 0), NamesWriter.choice(0),
                NamesWriter.ifChoice(0, 1, 6), NamesWriter.dialog(0, guide, 1, 0, 1), NamesWriter.pan(1150, 250),
                NamesWriter.ifVar(0, 1, 7), NamesWriter.dialog(0, guide, 1, 0, 2), NamesWriter.end()));
        // Pickups: ammo, medkit (+50), cash (+500), weapon crate (opens item 13).
        s.tip(14, 15, 6, -1);
        s.actor(PICKUP, SHOWN, 0, 256, feet, null);
        s.actor(PICKUP, SHOWN, 2, 288, feet, null, 50);
        s.actor(PICKUP, SHOWN, 4, 320, feet, null, 0, 500);
        s.actor(PICKUP, SHOWN, 6, 352, feet, null, 0, 0, 0, 13);
        // One-way platform (17) at row 17, with cash on it.
        s.fill(24, 17, 28, 17, 17);
        s.actor(PICKUP, SHOWN, 4, 416, 17 * 16 - 1, null, 0, 200);
        // A wall of rows 18-20 whose top cells (11) can be hung from, the ledge mark (3) before it.
        s.tip(28, 29, 10, -1);
        s.fill(31, 18, 33, 20, 10);
        s.fill(31, 18, 33, 18, 11);
        s.fill(30, 20, 30, 20, 3);
        // Ladder (2) in col 36 from the floor to above the upper floor (row 13, cols 37-47): climb
        // up, then 6 jumps off onto it; from its left end 8 climbs down. A thin pipe zone under
        // it, which 8 drops out of.
        s.fill(36, 10, 36, 20, 2);
        s.fill(37, 13, 47, 13, 10);
        s.actor(PICKUP, SHOWN, 4, 680, 13 * 16 - 1, null, 0, 200);
        s.tip(38, 39, 3, -1);
        s.actor(GRAB, 0, 0, 672, 264, new int[] {592, 220, 752, 226});
        // Spikes (14) in the feet row, then a hill: slopes (22, bit 0x80 rising to the right) up
        // to a plateau and down again.
        s.fill(50, 20, 51, 20, 14);
        s.fill(52, 20, 52, 20, 22 | 0x80);
        s.fill(53, 20, 55, 20, 10);
        s.fill(56, 20, 56, 20, 22);
        s.actor(MARK, SHOWN, 10, 928, feet, new int[] {912, 0, 943, 383});
        // Camera lock 1: entered at cols 62-63, soldiers 41 and 42 inside the view it locks.
        // Shots and blasts live only inside the locked view, so the soldiers' boxes start at its
        // right edge (x 1131-1134 as the player walks, runs or steps in): they show only as the
        // lock shuts, not while a grenade thrown at them from outside would vanish unexploded.
        s.arena(62, 63);
        s.soldier(41, 1050, 1128, 1260);
        s.soldier(42, 1075, 1128, 1260);
        // A pit (cols 81-86, spikes at the bottom) and the platform that crosses it once ridden.
        s.fill(81, GROUND, 86, 22, 0);
        s.fill(81, 23, 86, 23, 14);
        s.actor(PLATFORM, SHOWN, 0, 1304, feet + 9, null, 0, 2, 80, 3, 0);
        // Falling block, behind the laser (blinks, fires left): its solid cells at home (cols
        // 100-101, rows 8-9) lie above the reach of a jump from the floor or from the box, so
        // that the cells it restores on its way back up never hold a player. The damage zone and
        // the timed damage zone lie before the pit, out of view from the beam: an active zone
        // takes the hit cooldown that it shares with the laser every 7 frames, touched or not.
        s.actor(FALLING, SHOWN, 0, 1616, 159, null, 0, 10, 70);
        s.tip(92, 93, 14, -1);
        s.actor(LASER, SHOWN | LEFT, 1, 1536, 320, null, 3, 0, 0, 0, 0, 0, 30, 20);
        s.actor(HARM, SHOWN, 0, 1180, feet, new int[] {1164, 0, 1196, 383}, 30, 5);
        s.actor(TIMED, SHOWN, 0, 1240, feet, new int[] {1224, 0, 1256, 383}, 5, 20);
        // Push box, always active (a box that left play would leave its pusher pushing nothing),
        // stopped by a kerb (col 111); wind (cols 112-115, 2 px a frame to the right); rolling
        // drum, woken once the view reaches it, so that it rolls at the player in sight (it breaks
        // on them or on the kerb); lift.
        s.tip(104, 105, 7, -1);
        s.actor(BOX, SHOWN | ALWAYS, 0, 1712, feet, null);
        s.fill(111, 20, 111, 20, 10);
        s.actor(WIND, 0, 0, 1824, feet, new int[] {1792, 0, 1855, 383}, 2);
        s.actor(ROLLING, SHOWN | LEFT, 0, 1900, feet, new int[] {1880, 0, 2060, 383}, SHOTS, 0, 2, 20, 10);
        s.actor(LIFT, SHOWN, 0, 1960, feet, null);
        // Rope (six 16-px segments from y 208), pole, balance beam, bracing shaft, door (4). The
        // pole and the shaft end above the floor, so that 8 lets go at their bottom; the pole
        // reaches up into the arc of a jump off the rope. The pole and the beam are drawn.
        s.tip(124, 125, 8, -1);
        s.actor(ROPE, SHOWN, 0, 2048, 208, new int[] {2040, 208, 2056, 304}, 1, 1);
        s.actor(GRAB, SHOWN, 1, 2120, 290, new int[] {2112, 150, 2128, 290});
        s.tip(132, 133, 4, -1);
        s.actor(GRAB, SHOWN, 3, 2200, feet, new int[] {2160, 300, 2240, 335});
        s.tip(143, 144, 13, -1);
        s.fill(146, 8, 146, 18, 10);
        s.fill(149, 8, 149, 18, 10);
        s.actor(BRACE, 0, 0, 2360, feet, new int[] {2352, 128, 2383, 303});
        s.tip(150, 151, 12, -1);
        s.fill(153, 20, 153, 20, 4);
        // Camera lock 2: soldiers 43, 44 and 45, shown as the lock shuts, as in lock 1 (its view's
        // right edge is at x 2666-2669). 44 blows up once its charge (13) ends, at once while the
        // player is in its box, so its box starts right of the entrance, and it charges in from
        // the view's edge.
        s.arena(158, 159);
        s.soldier(43, 2585, 2664, 2800);
        s.soldier(44, 2666, 2664, 2800);
        s.soldier(45, 2610, 2664, 2800);
        // The watcher: a dialog in the middle window, the walker's group sequence (3050 -> 3170
        // over 20 steps), a closing line, then the move to the exit's area (an area move).
        int watcher = s.actor(PERSON, SHOWN, 0, 2960, feet, null);
        int walker = s.actor(PERSON, ALWAYS, 0, 3050, feet, null);
        s.script(watcher, SCRIPTS.size());
        SCRIPTS.add(NamesWriter.script(1, NamesWriter.dialog(1, watcher, 0, 1, 3), NamesWriter.sequence(walker),
                NamesWriter.dialog(0, -1, 0, -1, 4), NamesWriter.area(0, 3090, feet, 1)));
        s.steps = new int[] {21};
        s.members = new int[][] {{walker}};
        s.tracks = new int[][][] {{{0, 0, 3050, feet, 0, 10, 0, 3110, feet, 0, 20, 0, 3170, feet, 0}}};
        s.actor(MARK, SHOWN, 11, 3150, feet, new int[] {3136, 0, 3183, 383});
        // A laser sweeping (mode 0) down over the blinking one; last, so no index above moves.
        s.actor(LASER, SHOWN, 1, 1568, 224, null, 0, 40, 10, 0, 60);
        return s;
    }

    /** script.bin: the scenes of the actors (their field 5), filled by firstMission and missions. */
    static final List<int[]> SCRIPTS = new ArrayList<>();

    // Class ids (field 0 of an actor row); see CLASSES for their types and sprites.
    static final int PLAYER = 0, SHOT = 1, DEBRIS = 2, GRENADE = 3, CURSOR = 4, SOLDIER = 5, CAMERA = 10,
        PLATFORM = 11, FALLING = 12, LASER = 13, GRAB = 14, BOX = 15, ROPE = 16, BRACE = 17, WIND = 18, MARK = 19,
        ROLLING = 20, HARM = 21, TIMED = 22, LIFT = 23, TIP = 24, PICKUP = 25, PERSON = 26;
    /**
     * Per class {type, sprite, draw order, class flags, category}. Flags: 1 the player's shots
     * and blows hit it, 2 shots trace it, 8 it moves through the tile map, 16 it carries what
     * stands on it, 32 the player stands on it and rides along. No class is category 4 (sequence
     * commands).
     */
    static final int[][] CLASSES = {{0, 0, 10, 2 | 8, -1}, {60, 3, 20, 8, -1}, {62, 3, 20, 8, -1}, {61, 3, 20, 8, -1},
        {63, 3, 30, 0, -1}, {41, 4, 5, 1 | 2 | 8, -1}, {42, 4, 5, 1 | 2 | 8, -1}, {43, 4, 5, 1 | 2 | 8, -1},
        {44, 4, 5, 1 | 2 | 8, -1}, {45, 4, 5, 1 | 2 | 8, -1}, {5, 5, 0, 0, -1}, {21, 7, 2, 32, -1},
        {22, 8, 2, 8, -1}, {24, 9, 2, 0, -1}, {25, 5, 0, 0, -1}, {26, 10, 3, 8 | 16, -1}, {30, 11, 2, 0, -1},
        {31, 5, 0, 0, -1}, {32, 5, 0, 0, -1}, {33, 18, 1, 0, -1}, {34, 12, 4, 1 | 2 | 8, -1}, {35, 13, 2, 0, -1},
        {36, 14, 2, 0, -1}, {37, 15, 2, 32, -1}, {38, 17, 30, 0, -1}, {39, 16, 3, 0, -1}, {0, 19, 4, 0, -1}};
    /** The actor index of the shot template in every stage. */
    static final int SHOTS = 1;
    // Row flags (field 2).
    static final int LEFT = 0x1, ALWAYS = 0x4, SHOWN = 0x8, FROZEN = 0x20, HOLDS = 0x40;
    static final int GROUND = 21;

    /** One stage: the collision cells and the actor rows, groups and flags of actor.bin. */
    static final class Stage {
        final int cols;
        final int rows;
        final byte[] cells;
        final List<int[]> actors = new ArrayList<>();
        int flags;
        int[] steps = {};
        int[][] members = {};
        int[][][] tracks = {};

        /** A solid border, a floor from row GROUND down, and the fixed actors every stage needs. */
        Stage(int cols, int rows, int playerX) {
            this.cols = cols;
            this.rows = rows;
            cells = new byte[cols * rows];
            fill(0, 0, cols - 1, 0, 10);
            fill(0, 0, 0, rows - 1, 10);
            fill(cols - 1, 0, cols - 1, rows - 1, 10);
            fill(0, GROUND, cols - 1, rows - 1, 10);
            // 0 the player: always active; its fields 15-18 name the shot, debris, grenade and
            // scope templates, actors 1-4 (actor i of class i), always active, frozen and hidden.
            // Each template's field 15 names the shot template, which blasts are made from.
            actor(PLAYER, ALWAYS | SHOWN, 4, playerX, feet(), null, SHOTS, SHOTS + 1, SHOTS + 2, SHOTS + 3);
            for (int c = SHOT; c <= CURSOR; c++) {
                actor(c, ALWAYS | FROZEN, c == CURSOR ? 80 : 76, 24, 24, null, SHOTS);
            }
        }

        static int feet() {
            return GROUND * 16 - 1;
        }

        void fill(int c0, int r0, int c1, int r1, int tile) {
            for (int r = r0; r <= r1; r++) {
                for (int c = c0; c <= c1; c++) {
                    cells[r * cols + c] = (byte) tile;
                }
            }
        }

        /**
         * Adds a row: class, flags, first animation, the feet at (x, y), the activation box
         * {left, top, right, bottom} (null: 160 pixels around) and the type parameters from
         * field 15. Returns the actor index.
         */
        int actor(int cls, int flags, int anim, int x, int y, int[] box, int... params) {
            int[] row = new int[30];
            row[0] = cls;
            row[2] = flags;
            row[5] = -1;
            row[7] = anim;
            row[8] = x;
            row[9] = y;
            int[] b = box == null ? new int[] {x - 160, y - 160, x + 160, y + 160} : box;
            System.arraycopy(b, 0, row, 10, 4);
            System.arraycopy(params, 0, row, 15, params.length);
            actors.add(row);
            return actors.size() - 1;
        }

        /**
         * A soldier of type 41-45, facing left and holding the camera lock, active while its
         * x range is in view: field 15 the shot template, then 60 hp, 160 px sight, 10 damage,
         * 40 px reach, waits of 10 and 10, field 22 (no helpers for 41; 44's charge time, its
         * default 70) and 45.
         */
        int soldier(int type, int x, int left, int right) {
            return actor(SOLDIER + type - 41, SHOWN | LEFT | HOLDS, type == 44 || type == 45 ? 10 : 9, x, feet(),
                    new int[] {left, 0, right, rows * 16}, SHOTS, 60, 160, 10, 40, 10, 10, type == 44 ? 70 : 0, 45);
        }

        /** A camera lock (type 5) entered across cols c0-c1; it opens once no holder is in view. */
        void arena(int c0, int c1) {
            actor(CAMERA, 0, 0, c0 * 16, feet(), new int[] {c0 * 16, 0, c1 * 16 + 15, rows * 16 - 1},
                    0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);
        }

        /** A tip zone (type 38) over cols c0-c1 showing Texts.tipLines[tip]; key = bit to wait for. */
        void tip(int c0, int c1, int tip, int key) {
            actor(TIP, SHOWN, 0, c0 * 16 + 8, feet() - 48, new int[] {c0 * 16, feet() - 48, c1 * 16 + 15, feet()},
                    0, -1, key, tip);
        }

        void script(int actor, int script) {
            actors.get(actor)[5] = script;
        }
    }

    // ---------------------------------------------------------------- UI: uiform.bin, uires_1.bin

    /** uiform rows per layout group (= MenuController state); each row is 18 shorts. */
    static final List<List<short[]>> groups = new ArrayList<>();
    static final Sprite.Images uiImages = new Sprite.Images();
    /**
     * UI screens: 0 main menu and characters, 1 in game, 2 shop, items and missions, 3 settings,
     * help and about (both phases), 4 item icons (animation = item id), 5 the modal dialog (both).
     */
    static final Sprite[] screens = new Sprite[6];
    /** Rows each group must have (the highest row the code names, plus one). */
    static final int[] ROWS = {8, 3, 0, 26, 29, 25, 2, 17, 17, 17, 12, 6, 32, 6, 5, 3, 5, 2, 5};

    static void ui() throws IOException {
        for (int i = 0; i < screens.length; i++) {
            screens[i] = new Sprite(uiImages);
            screens[i].body(-1, -1, 1, 1);
            screens[i].attack(0, 0, 0, 0);
            screens[i].motion(0, 0, 0, 0);
        }
        rect(ROWS.length - 1, 0, 0, 0, 0, 0); // all 19 groups exist from here on
        mainMenus(screens[0], screens[2]);
        hud(screens[1]);
        texts(screens[3], screens[5]);
        for (int item = 0; item < 36; item++) {
            screens[4].solid(HUES[item % 12], 30, 22);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);
        out.writeShort(ROWS.length);
        for (int g = 0; g < ROWS.length; g++) {
            while (groups.get(g).size() < ROWS[g]) {
                rect(g, groups.get(g).size(), 0, 0, 0, 0);
            }
            out.writeShort(groups.get(g).size());
            for (short[] row : groups.get(g)) {
                for (short v : row) {
                    out.writeShort(v);
                }
            }
        }
        write("uiform.bin", bytes.toByteArray());
        List<byte[]> maps = new ArrayList<>();
        for (Sprite screen : screens) {
            maps.add(screen.bytes());
        }
        List<byte[]> records = uiImages.records();
        check(records.size() <= 50, "uires_1.bin has more images than UiData.effects holds");
        write("uires_1.bin", container(maps, records));
    }

    /** Groups 0 main menu, 1 characters (screen 0); 3 shop, 4 items, 5 missions (screen 2). */
    static void mainMenus(Sprite s0, Sprite s2) {
        // 0: widget 2 frame k = item k (new game, continue, settings, help, about, exit) in its
        // colour, over a strip of all six with k outlined.
        int[] items = new int[6];
        for (int k = 0; k < 6; k++) {
            List<int[]> parts = new ArrayList<>();
            parts.add(s0.centred(HUES[2 * k], 0, -20, 120, 36));
            for (int i = 0; i < 6; i++) {
                parts.add(s0.centred(HUES[2 * i], -75 + 30 * i, 22, 24, 16));
            }
            parts.add(s0.outline(LIT, -75 + 30 * k, 22, 30, 22));
            items[k] = s0.compose(parts.toArray(new int[0][]));
        }
        widget(0, 2, 0, s0.frames(1, items), 20, 230, 200, 70);
        widget(0, 4, 0, s0.solid(LIT, 12, 24), 34, 213, 16, 24);
        widget(0, 5, 0, s0.solid(LIT, 12, 24), 190, 213, 16, 24);
        widget(0, 6, 0, s0.solid(BAND, 200, 50), 20, 40, 200, 50);
        widget(0, 7, 0, hints(s0), 0, 300, 240, 20);
        // 1: three characters; frame 2k (+1 on the blink tick) outlines character k. The third
        // card holds the lock (group 5 row 24).
        int[] cards = new int[6];
        for (int k = 0; k < 6; k++) {
            List<int[]> parts = new ArrayList<>();
            for (int c = 0; c < 3; c++) {
                parts.add(s0.centred(HUES[4 * c], -80 + 80 * c, 0, 56, 116));
                parts.add(s0.outline(c == k / 2 ? (k % 2 == 0 ? LIT : WHITE) : DIM, -80 + 80 * c, 0, 62, 122));
            }
            cards[k] = s0.compose(parts.toArray(new int[0][]));
        }
        widget(1, 0, 0, s0.solid(BG, 240, 320), 0, 0, 240, 320);
        widget(1, 1, 0, s0.solid(BAND, 200, 36), 20, 20, 200, 36);
        widget(1, 2, 0, s0.frames(1, cards), 0, 80, 240, 140);
        // 3: categories 10-14 (primary, pistol, knife/grenade, armour, missions) blink when
        // focused, markers 15-19 show frame 1 beside the focused one; 22-25 hold the loadout.
        screenBack(3, s2);
        for (int k = 0; k < 5; k++) {
            widget(3, 10 + k, 2, s2.toggle(HUES[2 * k], WHITE, 110, 40), 30, 44 + 48 * k, 110, 40);
            widget(3, 15 + k, 2, s2.toggle(0, LIT, 14, 24), 8, 52 + 48 * k, 16, 24);
        }
        for (int k = 0; k < 4; k++) {
            widget(3, 22 + k, 2, panel(s2, 72, 48), 158, 44 + 56 * k, 72, 48);
        }
        // 4: three item rows (26-28, highlight 7-9), the money (22), the description (15, over
        // its backing in row 2) and four stat bars (16-19) of 7 steps; a stat can reach 29.
        screenBack(4, s2);
        for (int k = 0; k < 3; k++) {
            rect(4, 26 + k, 10, 36 + 44 * k, 220, 40);
            widget(4, 7 + k, 2, highlight(s2, 220, 40), 10, 36 + 44 * k, 220, 40);
        }
        rect(4, 22, 120, 168, 110, 20);
        widget(4, 2, 2, panel(s2, 228, 92), 6, 192, 228, 92);
        rect(4, 15, 10, 196, 220, 84);
        for (int k = 0; k < 4; k++) {
            widget(4, 16 + k, 2, bar(s2, 52, 6, 6, 30), 8 + 56 * (k % 2), 168 + 12 * (k / 2), 52, 6);
        }
        // 5: four visible missions (rects 20-23, highlight 9-12), the mission's picture (14,
        // one frame per mission), its lock (24: 0 locked, 1 open) and objectives (15).
        screenBack(5, s2);
        for (int k = 0; k < 4; k++) {
            rect(5, 20 + k, 10, 40 + 34 * k, 120, 30);
            widget(5, 9 + k, 2, highlight(s2, 120, 30), 10, 40 + 34 * k, 120, 30);
        }
        int[] pictures = new int[6];
        for (int k = 0; k < 6; k++) {
            pictures[k] = s2.compose(s2.centred(HUES[2 * k], 0, -12, 80, 64), marks(s2, 6, k, 36, 14, 10, 8));
        }
        widget(5, 14, 2, s2.frames(1, pictures), 140, 40, 90, 100);
        widget(5, 24, 2, s2.toggle(RED, GREEN, 40, 24), 180, 165, 40, 24);
        widget(5, 2, 2, panel(s2, 228, 100), 6, 194, 228, 100);
        rect(5, 15, 10, 198, 220, 92);
    }

    /** Row 0 the full-screen background, row 1 the title band and rows 5-6 the soft-key hints. */
    static void screenBack(int group, Sprite s) {
        widget(group, 0, 2, s.solid(BG, 240, 320), 0, 0, 240, 320);
        widget(group, 1, 2, s.solid(BAND, 240, 30), 0, 0, 240, 30);
        widget(group, 5, 2, hints(s), 0, 300, 240, 20);
    }

    /**
     * Groups 6-11 and 15-17 (screen 1). The HUD keeps the health bar (rect 2), the counter (12)
     * and the ammo (16 in group 7, 14 in 8/9) at the top; the panel that # slides down holds
     * the primary (9), secondary (8) and third item (11 in group 7, 10 in 8/9) with its count
     * (10 in group 7, 11 in 8/9). Widget 7 frame 2k outlines slot k.
     */
    static void hud(Sprite s) {
        rect(6, 1, 20, 100, 200, 120);
        int[] slotX = {6, 66, 126, 184};
        int[] focus = new int[7];
        for (int k = 0; k < 7; k++) {
            focus[k] = s.compose(s.outline(k % 2 == 0 ? LIT : WHITE, slotX[k / 2] + 28 - 120, 0, 54, 44));
        }
        int focusAnim = s.frames(1, focus);
        int slotBack = panel(s, 56, 40);
        for (int g = 7; g <= 9; g++) {
            boolean first = g == 7;
            widget(g, 1, 1, s.solid(DARK, 88, 14), 4, 4, 88, 14);
            rect(g, 2, 8, 7, 80, 8);
            widget(g, first ? 15 : 13, 1, s.solid(DARK, 88, 36), 150, 2, 88, 36);
            rect(g, 12, 152, 4, 84, 14);
            rect(g, first ? 16 : 14, 152, 26, 84, 14);
            widget(g, 3, 1, s.solid(PANEL, 240, 48), 0, 272, 240, 48);
            widget(g, 5, 1, slotBack, slotX[0], 276, 56, 40);
            widget(g, 6, 1, slotBack, slotX[1], 276, 56, 40);
            widget(g, 4, 1, slotBack, slotX[2], 276, 56, 40);
            widget(g, 7, 1, focusAnim, 0, 274, 240, 44);
            rect(g, 9, slotX[0], 276, 56, 40);
            rect(g, 8, slotX[1], 276, 56, 40);
            rect(g, first ? 11 : 10, slotX[2], 276, 56, 40);
            rect(g, first ? 10 : 11, slotX[3], 286, 50, 20);
            widget(g, first ? 13 : 15, 1, s.toggle(DIM, GREEN, 18, 6), 190, 309, 20, 8);
            widget(g, first ? 14 : 16, 1, s.toggle(DIM, LIT, 18, 6), 214, 309, 20, 8);
        }
        // 10: pause items 8-11 (continue, settings, help, end mission), frame 1 when selected.
        widget(10, 0, 1, panel(s, 180, 180), 30, 70, 180, 180);
        widget(10, 1, 1, s.solid(BAND, 180, 24), 30, 70, 180, 24);
        for (int k = 0; k < 4; k++) {
            widget(10, 8 + k, 1, s.toggle(HUES[3 * k], WHITE, 140, 28), 50, 104 + 36 * k, 140, 28);
        }
        // 11: briefing text in rect 5; widget 4 frame = mission.
        widget(11, 0, 1, panel(s, 220, 280), 10, 20, 220, 280);
        widget(11, 4, 1, s.frames(1, marksCells(s, 6, 180, 14, 26)), 20, 24, 200, 20);
        rect(11, 5, 16, 50, 208, 240);
        // 15: results in rect 2; 16: the mission-clear banner (row 1 grows, then holds); 17: the
        // continue prompt, its panel in row 1.
        widget(15, 0, 1, panel(s, 200, 200), 20, 60, 200, 200);
        widget(15, 1, 1, s.solid(BAND, 200, 24), 20, 60, 200, 24);
        rect(15, 2, 24, 64, 192, 190);
        int[] grow = new int[6];
        for (int k = 0; k < 6; k++) {
            grow[k] = s.compose(s.centred(LIT, 0, 0, 40 * Math.min(k + 1, 5), 40));
        }
        widget(16, 1, 1, s.anim(0, grow[0], 2, 0, grow[1], 2, 0, grow[2], 2, 0, grow[3], 2, 0, grow[4], 2, 0,
                grow[5], 31, 0), 20, 120, 200, 40);
        widget(16, 2, 1, hints(s), 0, 300, 240, 20);
        rect(16, 4, 20, 100, 200, 120);
        widget(17, 1, 1, panel(s, 180, 120), 30, 100, 180, 120);
    }

    /** Groups 12 settings, 13 help, 14 about (screen 3) and 18 the modal dialog (screen 5). */
    static void texts(Sprite s, Sprite s5) {
        int back = s.solid(BG, 240, 320);
        int band = s.solid(BAND, 240, 30);
        // 12: rows 12/16/20 (sound, vibration, difficulty) show frame 1 when selected; 25/26
        // sound on/off, 27/28 vibration on/off and 29-31 the difficulty show frame 1 when set.
        widget(12, 0, 3, back, 0, 0, 240, 320);
        widget(12, 1, 3, band, 0, 0, 240, 30);
        widget(12, 2, 3, hints(s), 0, 300, 240, 20);
        for (int k = 0; k < 3; k++) {
            widget(12, 12 + 4 * k, 3, s.toggle(0, LIT, 220, 70, true), 10, 50 + 80 * k, 220, 70);
            widget(12, 13 + 4 * k, 3, s.solid(HUES[4 * k], 40, 20), 20, 58 + 80 * k, 40, 20);
        }
        for (int k = 0; k < 2; k++) {
            widget(12, 25 + 2 * k, 3, s.toggle(DIM, GREEN, 60, 22), 50, 88 + 80 * k, 60, 22);
            widget(12, 26 + 2 * k, 3, s.toggle(DIM, RED, 60, 22), 130, 88 + 80 * k, 60, 22);
        }
        for (int k = 0; k < 3; k++) {
            widget(12, 29 + k, 3, s.toggle(DIM, LIT, 50, 22), 30 + 65 * k, 248, 50, 22);
        }
        // 13 and 14: scrolling text in rect 5 / rect 4 over a panel.
        for (int g = 13; g <= 14; g++) {
            int top = g == 13 ? 36 : 80;
            int height = g == 13 ? 256 : 160;
            widget(g, 0, 3, back, 0, 0, 240, 320);
            widget(g, 1, 3, band, 0, 0, 240, 30);
            widget(g, 2, 3, panel(s, 224, height + 8), 8, top - 4, 224, height + 8);
            widget(g, 3, 3, hints(s), 0, 300, 240, 20);
            rect(g, g == 13 ? 5 : 4, 12, top, 216, height);
        }
        // 18: text in rect 2 (at most 5 lines), button labels at rects 3 (left) and 4 (right).
        widget(18, 0, 5, panel(s5, 208, 136), 16, 96, 208, 136);
        widget(18, 1, 5, s5.frames(1, s5.compose(s5.outline(LIT, 0, 0, 212, 140))), 14, 94, 212, 140);
        rect(18, 2, 22, 102, 196, 92);
        widget(18, 3, 5, s5.solid(BAND, 80, 20), 22, 204, 80, 20);
        widget(18, 4, 5, s5.solid(BAND, 80, 20), 138, 204, 80, 20);
    }

    static void widget(int group, int row, int screen, int anim, int x, int y, int w, int h) {
        while (groups.size() <= group) {
            groups.add(new ArrayList<>());
        }
        List<short[]> rows = groups.get(group);
        while (rows.size() <= row) {
            short[] hidden = new short[18];
            hidden[2] = hidden[3] = hidden[4] = -1;
            rows.add(hidden);
        }
        if (screen == -1 && rows.get(row)[2] != -1) {
            return;
        }
        short[] r = rows.get(row);
        r[2] = (short) screen;
        r[3] = (short) anim;
        r[9] = (short) x;
        r[10] = (short) y;
        r[11] = (short) w;
        r[12] = (short) h;
    }

    /** A hidden row that the code reads only as a rectangle. */
    static void rect(int group, int row, int x, int y, int w, int h) {
        widget(group, row, -1, -1, x, y, w, h);
    }

    /** n boxes in a row, box k lit (k = -1 for none). */
    static int[] marks(Sprite s, int n, int k, int y, int gap, int w, int h) {
        int[] parts = new int[n];
        for (int i = 0; i < n; i++) {
            parts[i] = s.centred(i == k ? LIT : DIM, (2 * i - n + 1) * gap / 2, y, w, h)[0];
        }
        return parts;
    }

    static int[] marksCells(Sprite s, int n, int width, int w, int h) {
        int[] cells = new int[n];
        for (int k = 0; k < n; k++) {
            cells[k] = s.compose(marks(s, n, k, 0, width / n, w, h));
        }
        return cells;
    }

    static int panel(Sprite s, int w, int h) {
        return s.frames(1, s.compose(s.centred(PANEL, 0, 0, w, h), s.outline(DIM, 0, 0, w, h)));
    }

    /** A list row's highlight: a dim outline for a tick, then a lit one for six. */
    static int highlight(Sprite s, int w, int h) {
        return s.anim(0, s.compose(s.outline(DIM, 0, 0, w, h)), 1, 0, s.compose(s.outline(LIT, 0, 0, w, h)), 6, 0);
    }

    /** Frame k fills k of steps; frames past steps stay full. */
    static int bar(Sprite s, int w, int h, int steps, int count) {
        int[] cells = new int[count];
        for (int k = 0; k < count; k++) {
            int fill = w * Math.min(k, steps) / steps;
            cells[k] = fill == 0 ? s.compose(s.centred(DARK, 0, 0, w, h))
                : s.compose(s.centred(DARK, 0, 0, w, h), new int[] {s.block(LIT, -w / 2, -h / 2, fill, h)});
        }
        return s.frames(1, cells);
    }

    /** The soft keys: confirm (left, green) and back (right, red) in a 240 x 20 row. */
    static int hints(Sprite s) {
        return s.frames(1, s.compose(new int[] {s.block(GREEN, -118, -8, 44, 16), s.block(RED, 74, -8, 44, 16)}));
    }

    static void check(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(BIN + name)) {
            out.write(data);
        }
    }

    /** A flat-colour PNG of the given size; argb 0 is fully transparent. */
    static byte[] png(int w, int h, int argb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A loadMap container: maps, then resources, each behind an offset table. */
    static byte[] container(List<byte[]> maps, List<byte[]> resources) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(maps.size());
        out.writeShort(resources.size());
        offsets(out, maps);
        for (byte[] m : maps) {
            out.write(m);
        }
        offsets(out, resources);
        for (byte[] r : resources) {
            out.write(r);
        }
        return bytes.toByteArray();
    }

    static void offsets(DataOutputStream out, List<byte[]> parts) throws IOException {
        int offset = 0;
        out.writeInt(0);
        for (byte[] p : parts) {
            offset += p.length;
            out.writeInt(offset);
        }
    }

    /** Sound.bin: entries 0-1 silent MIDI songs, 2-6 silent WAV effects. */
    static byte[] sounds() throws IOException {
        byte[][] entries = new byte[7][];
        for (int i = 0; i < 7; i++) {
            entries[i] = i <= 1 ? silentMidi() : silentWav();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(entries.length);
        int end = 0;
        for (byte[] e : entries) {
            end += e.length;
            out.writeInt(end);
        }
        for (byte[] e : entries) {
            out.write(e);
        }
        return bytes.toByteArray();
    }

    /** A format-0 MIDI file holding one quiet note and the end of the track. */
    static byte[] silentMidi() throws IOException {
        byte[] track = {0, (byte) 0x90, 60, 0, 96, (byte) 0x80, 60, 0, 0, (byte) 0xFF, 0x2F, 0};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(track.length);
        out.write(track);
        return bytes.toByteArray();
    }

    /** A tenth of a second of 8 kHz 8-bit mono silence. */
    static byte[] silentWav() throws IOException {
        int samples = 800;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(36 + samples));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++) {
            out.writeByte(128);
        }
        return bytes.toByteArray();
    }
}
