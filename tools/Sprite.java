import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds one MapData record (an animation set: image slots, modules, frame cells, animations,
 * boxes and motion records) in the byte layout MapData.readFrom reads. Part of the hand-run data
 * program MakeData.
 */
final class Sprite {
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

    int slot(int imageId, int... links) {
        short[] s = new short[1 + links.length];
        s[0] = (short) imageId;
        for (int i = 0; i < links.length; i++) {
            s[i + 1] = (short) links[i];
        }
        slots.add(s);
        return slots.size() - 1;
    }

    int module(int imageId, int moduleInImage) {
        modules.add((imageId << 16) | moduleInImage);
        return modules.size() - 1;
    }

    int body(int l, int t, int r, int b) {
        bodyBoxes.add(new short[] {(short) l, (short) t, (short) r, (short) b});
        return bodyBoxes.size() - 1;
    }

    int attack(int l, int t, int r, int b) {
        attackBoxes.add(new short[] {(short) l, (short) t, (short) r, (short) b});
        return attackBoxes.size() - 1;
    }

    int motion(int vx, int vy, int ax, int ay) {
        motions.add(new byte[] {(byte) vx, (byte) vy, (byte) ax, (byte) ay, 0});
        return motions.size() - 1;
    }

    /** A part: a w x h block of one colour, its top-left corner at (x, y) from the origin. */
    int block(int argb, int x, int y, int w, int h) {
        int image = images.image(argb);
        boolean found = false;
        for (short[] s : slots) {
            found |= s[0] == image;
        }
        if (!found) {
            slot(image);
        }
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
        return (transform << 28) | (module << 18) | ((x & 0x1FF) << 9) | (y & 0x1FF);
    }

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
        int n = frames.length / 3;
        short[] a = new short[2 + 2 * n];
        a[0] = (short) motion;
        a[1] = (short) n;
        for (int f = 0; f < n; f++) {
            a[2 + 2 * f] = (short) ((frames[3 * f] & 0x3FF) | ((frames[3 * f + 1] & 0x1F) << 10));
            a[3 + 2 * f] = (short) frames[3 * f + 2];
        }
        anims.add(a);
        return anims.size() - 1;
    }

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

    /**
     * The flat-colour images of one container, in its resource table: one image per colour, with
     * one module (all at 0,0) per block size used. A twin has its source's modules in another
     * colour, so it can stand in for it as a slot link.
     */
    static final class Images {
        final List<Integer> colours = new ArrayList<>();
        final List<List<int[]>> sizes = new ArrayList<>();
        final List<Integer> twinOf = new ArrayList<>();

        int image(int argb) {
            for (int i = 0; i < colours.size(); i++) {
                if (colours.get(i) == argb && twinOf.get(i) < 0) {
                    return i;
                }
            }
            return add(argb, -1);
        }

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
                List<int[]> list = sizes.get(twinOf.get(i) < 0 ? i : twinOf.get(i));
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
