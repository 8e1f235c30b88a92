/*
 * Collects one animation set piece by piece and serializes it. Builder methods append slots,
 * modules, cells, animations, boxes and motions to lists and return the new entry's index, which
 * later calls pass back in: a part names a module, a cell names its boxes and parts, and an
 * animation names a motion and its cells. block ties the sprite to its Images table, creating a
 * colour image, a slot and a module per block size on first use and reusing them afterwards.
 * bytes() writes every list in one pass, so each stored index must point at an entry by then.
 * actor builds a whole actor sprite from Anim specs and shares identical cells, boxes and motions.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds one MapData record (an animation set: image slots, modules, frame cells, animations,
 * boxes and motion records) in the byte layout MapData.readFrom reads. Part of the hand-run data
 * program MakeData.
 */
final class Sprite {
    /**
     * Image ids in slots and module values are indices into this table, which other Sprites may
     * use as well.
     */
    final Images images;
    final List<short[]> slots = new ArrayList<>();      // {imageId, link...}
    final List<Integer> modules = new ArrayList<>();    // (imageId << 16) | module in image
    final List<int[]> cells = new ArrayList<>();        // {bodyBox, attackBox, part...}
    final List<short[]> anims = new ArrayList<>();      // {motion, frameCount, p0, p1, p0, p1...}
    final List<short[]> bodyBoxes = new ArrayList<>();
    final List<short[]> attackBoxes = new ArrayList<>();
    final List<byte[]> motions = new ArrayList<>();

    Sprite(Images images) {
        this.images = images;
    }

    /**
     * Ids are cast to short, so only values from -32768 to 32767 survive; the returned index is
     * the slot's position.
     */
    int slot(int imageId, int... links) {
        short[] s = new short[1 + links.length];
        s[0] = (short) imageId;
        for (int i = 0; i < links.length; i++) {
            s[i + 1] = (short) links[i];
        }
        slots.add(s);
        return slots.size() - 1;
    }

    int body(int l, int t, int r, int b) {
        bodyBoxes.add(new short[] {(short) l, (short) t, (short) r, (short) b});
        return bodyBoxes.size() - 1;
    }

    int attack(int l, int t, int r, int b) {
        attackBoxes.add(new short[] {(short) l, (short) t, (short) r, (short) b});
        return attackBoxes.size() - 1;
    }

    /**
     * Each value is cast to a byte, so only -128 to 127 survive; the fifth byte is always 0.
     */
    int motion(int vx, int vy, int ax, int ay) {
        motions.add(new byte[] {(byte) vx, (byte) vy, (byte) ax, (byte) ay, 0});
        return motions.size() - 1;
    }

    /** A part: a w x h block of one colour, its top-left corner at (x, y) from the origin. */
    int block(int argb, int x, int y, int w, int h) {
        // image() never returns a twin, so the slot searched for below holds a plain colour image.
        int image = images.image(argb);
        boolean found = false;
        for (short[] s : slots) {
            found |= s[0] == image;
        }
        // A slot is added only if no slot yet starts with this image, so every block of one colour
        // shares one slot.
        if (!found) {
            slot(image);
        }
        // The module value packs the image id above bit 16 and the per-image module index below
        // it; indexOf reuses an equal value, so two 4 x 4 blocks of one colour share one module
        // entry.
        int value = (image << 16) | images.module(image, w, h);
        int m = modules.indexOf(value);
        if (m < 0) {
            modules.add(value);
            m = modules.size() - 1;
        }
        return part(m, x, y, 0);
    }

    /** A part word: transform, module, x and y offsets (signed 9 bits each). */
    static int part(int module, int x, int y, int transform) {
        // Module takes bits 18-27 and transform bits 28 and up. For example, module 3 at x -4, y 2
        // packs as (3 << 18) | (0x1FC << 9) | 2 = 1046530.
        return (transform << 28) | (module << 18) | ((x & 0x1FF) << 9) | (y & 0x1FF);
    }

    /**
     * The two box indices come ahead of the part words; bytes() writes them as single bytes, so
     * only their low 8 bits are kept.
     */
    int cell(int bodyBox, int attackBox, int... parts) {
        int[] c = new int[2 + parts.length];
        c[0] = bodyBox;
        c[1] = attackBox;
        System.arraycopy(parts, 0, c, 2, parts.length);
        cells.add(c);
        return cells.size() - 1;
    }

    /** frames: {cell, duration, event word} triples. */
    int anim(int motion, int... frames) {
        // Values left over after the last full triple are dropped by the integer division.
        int n = frames.length / 3;
        short[] a = new short[2 + 2 * n];
        a[0] = (short) motion;
        a[1] = (short) n;
        for (int f = 0; f < n; f++) {
            // The cell goes in the low 10 bits and the duration in the next 5. For example, cell 5
            // for 3 ticks gives 5 | (3 << 10) = 3077.
            a[2 + 2 * f] = (short) ((frames[3 * f] & 0x3FF) | ((frames[3 * f + 1] & 0x1F) << 10));
            a[3 + 2 * f] = (short) frames[3 * f + 2];
        }
        anims.add(a);
        return anims.size() - 1;
    }

    // Widgets: a UI widget is drawn at the centre of its row's rectangle.

    int[] centred(int argb, int x, int y, int w, int h) {
        // Integer halving puts an odd width's extra pixel on the right. For example, w 5 at x 0
        // starts at -2.
        return new int[] {block(argb, x - w / 2, y - h / 2, w, h)};
    }

    int[] outline(int argb, int x, int y, int w, int h) {
        int l = x - w / 2;
        int t = y - h / 2;
        // Top, bottom, left and right edges, each 2 pixels thick; the corners are covered twice.
        return new int[] {block(argb, l, t, w, 2), block(argb, l, t + h - 2, w, 2), block(argb, l, t, 2, h),
            block(argb, l + w - 2, t, 2, h)};
    }

    /**
     * Joins the part arrays in the order given into one cell that uses box index 0 for both boxes.
     */
    int compose(int[]... parts) {
        int count = 0;
        for (int[] p : parts) {
            count += p.length;
        }
        int[] all = new int[count];
        count = 0;
        for (int[] p : parts) {
            System.arraycopy(p, 0, all, count, p.length);
            count += p.length;
        }
        return cell(0, 0, all);
    }

    /** An animation showing the cells in turn, each for duration ticks. */
    int frames(int duration, int... cells) {
        // Event words stay 0 from the array default, and the animation uses motion 0.
        int[] triples = new int[3 * cells.length];
        for (int i = 0; i < cells.length; i++) {
            triples[3 * i] = cells[i];
            triples[3 * i + 1] = duration;
        }
        return anim(0, triples);
    }

    int solid(int argb, int w, int h) {
        return frames(1, compose(centred(argb, 0, 0, w, h)));
    }

    /** Frame 0 off, frame 1 on; colour 0 leaves that frame empty. */
    int toggle(int off, int on, int w, int h) {
        return toggle(off, on, w, h, false);
    }

    int toggle(int off, int on, int w, int h, boolean hollow) {
        int[] cells = new int[2];
        int[] colours = {off, on};
        for (int i = 0; i < 2; i++) {
            // Colour 0 yields a cell with no parts, so that frame draws nothing.
            cells[i] = colours[i] == 0 ? cell(0, 0)
                : compose(hollow ? outline(colours[i], 0, 0, w, h) : centred(colours[i], 0, 0, w, h));
        }
        return frames(1, cells);
    }

    /**
     * Layout: slots (ids, one zero short per slot, then link counts and links), modules, cells,
     * animations, boxes, then motions. Each section is written as a count followed by
     * field-by-field runs rather than whole records.
     */
    byte[] bytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(slots.size());
        for (short[] s : slots) {
            out.writeShort(s[0]);
        }
        for (int i = 0; i < slots.size(); i++) {
            out.writeShort(0);
        }
        for (short[] s : slots) {
            out.writeByte(s.length - 1);
            for (int i = 1; i < s.length; i++) {
                out.writeShort(s[i]);
            }
        }
        out.writeShort(modules.size());
        for (int m : modules) {
            out.writeInt(m);
        }
        out.writeShort(cells.size());
        for (int[] c : cells) {
            out.writeByte(c[0]);
            out.writeByte(c[1]);
        }
        for (int[] c : cells) {
            out.writeByte(c.length - 2);
        }
        // Part offsets are running totals. For example, cells with 2 and 3 parts give offsets 0
        // and 2, then the total 5 written twice.
        int offset = 0;
        for (int[] c : cells) {
            out.writeShort(offset);
            offset += c.length - 2;
        }
        out.writeShort(offset);
        out.writeShort(offset);
        for (int[] c : cells) {
            for (int i = 2; i < c.length; i++) {
                out.writeInt(c[i]);
            }
        }
        out.writeShort(anims.size());
        for (short[] a : anims) {
            out.writeByte(a[0]);
        }
        for (short[] a : anims) {
            out.writeByte(a[1]);
        }
        // Offsets count shorts, two per frame, so offset / 2 is the frame total. For example,
        // animations of 2 and 3 frames give offsets 0 and 4, a total of 10 and 5 frames.
        offset = 0;
        for (short[] a : anims) {
            out.writeShort(offset);
            offset += a.length - 2;
        }
        out.writeShort(offset);
        out.writeShort(offset / 2);
        for (short[] a : anims) {
            for (int i = 2; i < a.length; i++) {
                out.writeShort(a[i]);
            }
        }
        // Both box counts come before both box lists.
        out.writeShort(bodyBoxes.size());
        out.writeShort(attackBoxes.size());
        for (short[] b : bodyBoxes) {
            for (short v : b) {
                out.writeShort(v);
            }
        }
        for (short[] b : attackBoxes) {
            for (short v : b) {
                out.writeShort(v);
            }
        }
        out.writeShort(motions.size());
        for (byte[] m : motions) {
            out.write(m);
        }
        return bytes.toByteArray();
    }

    /** One animation of an actor sprite; by default two frames of three ticks on the body box. */
    static final class Anim {
        int frames = 2;
        int duration = 3;
        int[] motion = {0, 0, 0, 0};
        int[] body;
        /**
         * -1 leaves every frame without the hit duration and event until hit() sets it; colour 0
         * below means the sprite's own colour.
         */
        int hitFrame = -1;
        int[] attack;
        int event;
        boolean always;
        int colour;

        Anim frames(int count, int ticks) {
            frames = count;
            duration = ticks;
            return this;
        }

        Anim motion(int vx, int vy, int ax, int ay) {
            motion = new int[] {vx, vy, ax, ay};
            return this;
        }

        Anim body(int[] box) {
            body = box;
            return this;
        }

        /** The attack box on every frame, with no event (shots and blasts test it each tick). */
        Anim always(int[] box) {
            attack = box;
            always = true;
            return this;
        }

        Anim colour(int argb) {
            colour = argb;
            return this;
        }

        /** The attack box and event on frame 1 of three, which lasts one tick. */
        Anim hit(int[] box, int word) {
            // This replaces any earlier frame count; ticks set by frames() still apply to frames 0
            // and 2.
            frames = 3;
            hitFrame = 1;
            attack = box;
            event = word;
            return this;
        }
    }

    /**
     * An actor sprite of count animations: each frame shows the body box in the body colour (and
     * a white flash on the attack box); slots 1-4 of a player hold the weapon marks whose images
     * the weapon table swaps for one of ten links.
     */
    static Sprite actor(Images images, int colour, int[] body, int count, Map<Integer, Anim> specials,
            boolean player) {
        Sprite s = new Sprite(images);
        // Motion 0 and attack box 0 are zero entries. Frames without a hit use attack index 0, and
        // the default Anim motion finds index 0.
        s.motion(0, 0, 0, 0);
        s.attack(0, 0, 0, 0);
        // Slot 0 holds the body colour image; because it exists first, block adds no second slot
        // for it.
        s.slot(images.image(colour));
        int[] marks = new int[5];
        if (player) {
            for (int k = 1; k <= 4; k++) {
                // Each mark is a red-channel step of 0x30: k 1 gives 0xFF302020, and k 4 gives
                // 0xFFC02020.
                marks[k] = 0xFF000000 | (0x30 * k) << 16 | 0x2020;
                int image = images.image(marks[k]);
                int[] links = new int[10];
                for (int i = 0; i < links.length; i++) {
                    // Link i uses hue (i + 3k) % 12. For k 1 that is hues 3 to 11, then 0.
                    links[i] = images.twin(image, MakeData.HUES[(i + 3 * k) % 12]);
                }
                s.slot(image, links);
            }
        }
        Map<String, Integer> cells = new HashMap<>();
        for (int a = 0; a < count; a++) {
            // Animations missing from specials get the defaults: two frames of three ticks, no
            // motion and no attack.
            Anim spec = specials.getOrDefault(a, new Anim());
            int[] box = spec.body == null ? body : spec.body;
            int[] triples = new int[3 * spec.frames];
            int paint = spec.colour == 0 ? colour : spec.colour;
            for (int f = 0; f < spec.frames; f++) {
                // always makes every frame show the attack box, but only hitFrame gets the
                // one-tick duration and the event.
                boolean hit = f == spec.hitFrame || spec.always;
                int[] attack = hit ? spec.attack : new int[4];
                // Frames with the same body box, attack box and paint share one cell.
                String key = Arrays.toString(box) + Arrays.toString(attack) + paint;
                Integer cell = cells.get(key);
                if (cell == null) {
                    List<Integer> parts = new ArrayList<>();
                    parts.add(s.block(paint, box[0], box[1], box[2] - box[0], box[3] - box[1]));
                    for (int k = 1; player && k <= 4; k++) {
                        // Each mark is 6 x 2 pixels, straddling the body's right edge at 8 + 3k
                        // pixels below its top.
                        parts.add(s.block(marks[k], box[2] - 2, box[1] + 8 + 3 * k, 6, 2));
                    }
                    if (hit) {
                        parts.add(s.block(MakeData.WHITE, attack[0], attack[1], attack[2] - attack[0], attack[3] - attack[1]));
                    }
                    // Boxes are reused by value, so equal boxes across animations share one index.
                    cell = s.cell(boxIndex(s.bodyBoxes, box), hit ? boxIndex(s.attackBoxes, attack) : 0,
                            parts.stream().mapToInt(Integer::intValue).toArray());
                    cells.put(key, cell);
                }
                triples[3 * f] = cell;
                triples[3 * f + 1] = f == spec.hitFrame ? 1 : spec.duration;
                triples[3 * f + 2] = f == spec.hitFrame ? spec.event : 0;
            }
            int[] m = spec.motion;
            s.anim(motionIndex(s, m), triples);
        }
        return s;
    }

    /**
     * A linear search by the four edges; an unseen box is appended, and its new index is returned.
     */
    static int boxIndex(List<short[]> boxes, int[] box) {
        for (int i = 0; i < boxes.size(); i++) {
            short[] b = boxes.get(i);
            if (b[0] == box[0] && b[1] == box[1] && b[2] == box[2] && b[3] == box[3]) {
                return i;
            }
        }
        boxes.add(new short[] {(short) box[0], (short) box[1], (short) box[2], (short) box[3]});
        return boxes.size() - 1;
    }

    /**
     * Reuses a motion whose four values match, otherwise appends one through motion().
     */
    static int motionIndex(Sprite s, int[] m) {
        for (int i = 0; i < s.motions.size(); i++) {
            byte[] r = s.motions.get(i);
            if (r[0] == m[0] && r[1] == m[1] && r[2] == m[2] && r[3] == m[3]) {
                return i;
            }
        }
        return s.motion(m[0], m[1], m[2], m[3]);
    }

    /**
     * The flat-colour images of one container, in its resource table: one image per colour, with
     * one module (all at 0,0) per block size used. A twin has its source's modules in another
     * colour, so it can stand in for it as a slot link.
     */
    static final class Images {
        /**
         * Parallel lists indexed by image id; twinOf is -1 for a plain image, otherwise the source
         * id.
         */
        final List<Integer> colours = new ArrayList<>();
        final List<List<int[]>> sizes = new ArrayList<>();
        final List<Integer> twinOf = new ArrayList<>();

        int image(int argb) {
            for (int i = 0; i < colours.size(); i++) {
                // Only plain images match, so a twin of the same colour is never returned here.
                if (colours.get(i) == argb && twinOf.get(i) < 0) {
                    return i;
                }
            }
            return add(argb, -1);
        }

        /**
         * Twins are keyed by source and colour together, so one colour can twin several sources.
         */
        int twin(int source, int argb) {
            for (int i = 0; i < colours.size(); i++) {
                if (colours.get(i) == argb && twinOf.get(i) == source) {
                    return i;
                }
            }
            return add(argb, source);
        }

        private int add(int argb, int source) {
            colours.add(argb);
            sizes.add(new ArrayList<>());
            twinOf.add(source);
            return colours.size() - 1;
        }

        /**
         * Returns the index of the w x h module within this image, adding it on first use.
         */
        int module(int image, int w, int h) {
            List<int[]> list = sizes.get(image);
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i)[0] == w && list.get(i)[1] == h) {
                    return i;
                }
            }
            list.add(new int[] {w, h});
            return list.size() - 1;
        }

        /** One Effect record per image. */
        List<byte[]> records() throws IOException {
            List<byte[]> records = new ArrayList<>();
            for (int i = 0; i < colours.size(); i++) {
                // A twin reads its source's size list when records() runs, so modules added to the
                // source after twin() still appear in the twin.
                List<int[]> list = sizes.get(twinOf.get(i) < 0 ? i : twinOf.get(i));
                // The image is as large as its widest and tallest module and at least 1 x 1. For
                // example, sizes 4 x 2 and 2 x 6 give a 4 x 6 image.
                int w = 1;
                int h = 1;
                for (int[] size : list) {
                    w = Math.max(w, size[0]);
                    h = Math.max(h, size[1]);
                }
                int[][] rects = new int[list.size()][];
                for (int m = 0; m < rects.length; m++) {
                    rects[m] = new int[] {0, 0, list.get(m)[0], list.get(m)[1]};
                }
                records.add(EffectWriter.effect(rects, MakeData.png(w, h, colours.get(i))));
            }
            return records;
        }
    }
}
