/*
 * Builds a small loadMap container in memory, holding one sprite map and two effect images, and
 * registers it as a test resource. It checks that the resource after an effect record is read
 * whole with its module rectangles. It also checks that SpriteAnimator draws a mirrored part as
 * the exact horizontal reflection of the plain one for six part codes. The map is loaded once in
 * load and shared, and the mirror test rewrites its part word on each pass.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import game.TestDevice;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(TestDevice.class)
public class EffectTest {

    /**
     * Loaded once in load; the mirror test overwrites extras[0] in place.
     */
    private static MapData map;

    /** An opaque PNG whose every pixel has its own colour. */
    private static byte[] png(int w, int h) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Red is x * 30 + 5 and green is y * 60 + 5, so for the 8 x 4 image they stay
                // within 215 and 185 and never spill into the next channel.
                image.setRGB(x, y, 0xFF000000 | (x * 30 + 5) << 16 | (y * 60 + 5) << 8 | 0x40);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Matches the layout of EffectWriter: the module count, that is rects.length / 4, then x, y, w
     * and h of each module, then the PNG's length and bytes.
     */
    private static byte[] effect(int[] rects, byte[] png) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(rects.length / 4);
        for (int v : rects) {
            out.writeShort(v);
        }
        out.writeInt(png.length);
        out.write(png);
        return bytes.toByteArray();
    }

    private static void shorts(DataOutputStream out, int... values) throws IOException {
        for (int v : values) {
            out.writeShort(v);
        }
    }

    /** A loadMap container: one map with slots for images 0 and 1, one part of image 1 module 1. */
    @BeforeClass
    public static void load() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        shorts(out, 2, 0, 1, 0, 0);             // slots for images 0 and 1, no refs
        out.write(new byte[] {0, 0});           // no links
        shorts(out, 1);
        out.writeInt(1 << 16 | 1);              // module 0: image 1, its module 1
        shorts(out, 1);
        out.write(new byte[] {0, 0, 1});        // one cell: boxes 0 and 0, one part
        shorts(out, 0, 1, 1);
        out.writeInt(0);                        // the part word, set by the mirror test
        shorts(out, 1);
        out.write(new byte[] {0, 1});           // one animation of one frame
        shorts(out, 0, 2, 1, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1);
        out.write(new byte[5]);                 // one empty motion record
        byte[] record = bytes.toByteArray();
        // The second image has module 0 covering the whole 8 x 4 PNG and module 1 covering the 5 x
        // 3 block at (1, 1).
        byte[] first = effect(new int[] {0, 0, 2, 2}, png(2, 2));
        byte[] second = effect(new int[] {0, 0, 8, 4, 1, 1, 5, 3}, png(8, 4));

        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        // The header gives 1 map and 2 resources; each offset table holds count + 1 cumulative
        // ends starting at 0, so the maps' table is 0 and record.length.
        shorts(out, 1, 2);
        out.writeInt(0);
        out.writeInt(record.length);
        out.write(record);
        out.writeInt(0);
        out.writeInt(first.length);
        out.writeInt(first.length + second.length);
        out.write(first);
        out.write(second);
        // Registers the bytes so that the path "/effect-test.bin" resolves when loadMap opens it.
        TestDevice.resource("effect-test.bin", bytes.toByteArray());
        // Passed in as the effect output array, so the tests can reach the loaded images through
        // MapData.resources.
        MapData.resources = new Effect[2];
        map = MapData.loadMap("/effect-test.bin", new int[] {0}, new MapData[1], MapData.resources)[0];
    }

    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void loadMapReadsTheResourceAfterAnEffect() throws IOException {
        assertNotNull(MapData.resources[0]);
        // These sizes come from module 1's rectangle {1, 1, 5, 3}.
        assertEquals(5, MapData.resources[1].widthOf(1));
        assertEquals(3, MapData.resources[1].heightOf(1));
        Image canvas = Image.createImage(5, 3);
        MapData.resources[1].drawPart(canvas.getGraphics(), 1, 0, 0, 20, 0);
        byte[] source = png(8, 4);
        int[] expected = new int[15];
        // Reads the 5 x 3 block at (1, 1) of the source, which is what module 1 must reproduce
        // pixel for pixel.
        Image.createImage(source, 0, source.length).getRGB(expected, 0, 5, 1, 1, 5, 3);
        assertArrayEquals(expected, pixels(canvas));
    }

    /** SpriteAnimator mirrors a part about the origin by remapping its code and moving it to -x - w. */
    @Test
    public void mirroredPartsLandFlippedAboutTheOrigin() {
        // An anonymous subclass, so that the animator can be constructed over the shared map.
        SpriteAnimator animator = new SpriteAnimator(map) {
        };
        for (int code = 0; code < 6; code++) {
            // Packs the code into bits 28 and up, 3 into the 9 bits from bit 9, and -2 as the
            // 9-bit value 0x1FE into the low bits.
            map.extras[0] = code << 28 | (3 & 0x1FF) << 9 | (-2 & 0x1FF);
            Image plain = Image.createImage(32, 32);
            Image mirrored = Image.createImage(32, 32);
            // Both draws use origin (16, 16) on a 32-pixel canvas, so mirroring about that origin
            // sends pixel column x to column 31 - x.
            animator.drawParts(plain.getGraphics(), 0, 0, 16, 16, false);
            animator.drawParts(mirrored.getGraphics(), 0, 0, 16, 16, true);
            int[] a = pixels(plain);
            int[] b = pixels(mirrored);
            int drawn = 0;
            for (int y = 0; y < 32; y++) {
                for (int x = 0; x < 32; x++) {
                    assertEquals("code " + code + " at " + x + "," + y, a[y * 32 + x], b[y * 32 + 31 - x]);
                    // Counts the pixels that differ from the corner's background; module 1 is
                    // opaque with distinct colours, so each code must show its 5 x 3 = 15 pixels.
                    drawn += a[y * 32 + x] != a[0] ? 1 : 0;
                }
            }
            assertEquals("code " + code, 15, drawn);
        }
    }
}
