/*
 * Checks Geometry's static helpers: angles on a circle of 256 steps, fixed-point steps toward a
 * target, inclusive box tests, inclusive random ranges, text wrapping, and short arrays saved
 * behind a count. Font widths come from MicroEmulator's current device, so the class swaps in a
 * fake device before any test and puts the old one back after all of them. Text wrapping then sees
 * every character as 10 pixels wide, which makes its line breaks exact. The other tests do not
 * touch fonts.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Font;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;

public class GeometryTest {
    /**
     * The device in place before the swap; if there was none, restoreDevice leaves the fake device
     * in place.
     */
    private static Device previousDevice;

    /** MicroEmulator measures fonts through its device; this one makes every character 10 wide. */
    @BeforeClass
    public static void useTenPixelFont() {
        previousDevice = DeviceFactory.getDevice();
        // Every character measures 10 pixels in any font; every other FontManager method answers
        // 0.
        final FontManager fonts = (FontManager) Proxy.newProxyInstance(GeometryTest.class.getClassLoader(),
                new Class[] { FontManager.class }, (proxy, method, args) -> method.getName().equals("charWidth") ? 10 : 0);
        // Any device call other than getFontManager returns null, so only font measuring works
        // while these tests run.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(GeometryTest.class.getClassLoader(),
                new Class[] { Device.class }, (proxy, method, args) -> method.getName().equals("getFontManager") ? fonts : null));
    }

    @AfterClass
    public static void restoreDevice() {
        if (previousDevice != null) {
            DeviceFactory.setDevice(previousDevice);
        }
    }

    @Test
    public void anglesTurnFromRightThroughDown() {
        assertEquals(0, Geometry.angleOf(10, 0));
        assertEquals(32, Geometry.angleOf(10, 10));
        assertEquals(64, Geometry.angleOf(0, 10));
        assertEquals(128, Geometry.angleOf(-10, 0));
        assertEquals(192, Geometry.angleOf(0, -10));
        // CombatUnit: a target below shoots with frame 16 (21..107), one above with frame 15 (149..235).
        final int below = Geometry.angleOf(-100, 200);
        final int above = Geometry.angleOf(100, -200);
        assertTrue(below > 20 && below < 108);
        assertTrue(above > 148 && above < 236);
        // The rope rests at 64, straight down.
        assertEquals(0, Geometry.cosScaled(5120, 64));
        assertEquals(5120, Geometry.sinScaled(5120, 64));
        // Degrees run the same way: 90 is down.
        assertEquals(0, Geometry.angleComponent(0, 90));
        assertEquals(1024, Geometry.angleComponent(1, 90));
    }

    /** MainCanvas's camera pan adds cos/sin of angleOf(target - camera) to the camera. */
    @Test
    public void stepAlongAngleOfDifferenceMovesTowardTarget() {
        final int[][] targets = { { 300, 40 }, { -250, 90 }, { -20, -310 }, { 150, -150 }, { 0, 77 } };
        for (int i = 0; i < targets.length; ++i) {
            // Targets are shifted into 8-bit fixed point, so a step of 1280 is 5 pixels.
            final int dx = targets[i][0] << 8;
            final int dy = targets[i][1] << 8;
            final int angle = Geometry.angleOf(dx, dy);
            final int stepX = Geometry.cosScaled(1280, angle);
            final int stepY = Geometry.sinScaled(1280, angle);
            // The step may be off by about 2% in length, and it must shorten the distance by
            // nearly its full length, which only holds if it points at the target.
            assertTrue(Math.abs(Geometry.distance(stepX, stepY) - 1280) < 26);
            assertTrue(Geometry.distance(dx - stepX, dy - stepY) <= Geometry.distance(dx, dy) - 1250);
        }
    }

    @Test
    public void boxesOverlapOnSharedEdgesButNeverWhenEmpty() {
        final short[] box = { 0, 0, 10, 10 };
        // Edges count: a single shared corner at (10, 10) overlaps, while a box starting one pixel
        // further away does not.
        assertTrue(Geometry.boxesOverlap(box, new short[] { 10, 10, 20, 20 }));
        assertFalse(Geometry.boxesOverlap(box, new short[] { 11, 0, 20, 10 }));
        assertFalse(Geometry.boxesOverlap(box, new short[] { 0, 11, 10, 20 }));
        // A zero-width box is an unused attack box, even inside another.
        assertFalse(Geometry.boxesOverlap(box, new short[] { 5, 5, 5, 5 }));
        assertFalse(Geometry.boxesOverlap(new short[] { 5, 5, 5, 5 }, box));
        assertTrue(Geometry.inBounds(box, 10, 10));
        assertFalse(Geometry.inBounds(box, 11, 5));
    }

    /** randomInt(1, helpLines.length - 1) must reach the last tip; random(0, 1) must give 1. */
    @Test
    public void randomIntIncludesBothEnds() {
        final boolean[] seen = new boolean[3];
        // With 300 draws, the chance that any of the three values never shows up is about 3 ×
        // (2/3)^300, so a failure means an end value is never drawn.
        for (int i = 0; i < 300; ++i) {
            seen[Geometry.randomInt(1, 3) - 1] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
    }

    @Test
    public void wrapTextBreaksAtBarsAmpersandsAndWidth() {
        // Under the fake device each character is 10 wide, so a 40-pixel width holds four
        // characters: "abcdefg" splits into "abcd" and "efg".
        final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // A leading '|' gives an empty first line (the About text).
        assertArrayEquals(new String[] { "", "ab", "cd" }, Geometry.wrapText("|ab|cd", font, 100));
        // A shop entry: price, '&', description segments; a trailing '&' adds no line.
        assertArrayEquals(new String[] { "$500", "abcd", "efg", "h" }, Geometry.wrapText("$500&abcdefg&h&", font, 40));
    }

    @Test
    public void savedArraysRoundTripBehindAShortCount() throws IOException {
        final short[] data = { 0, -1, 32767, -32768, 300 };
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        Geometry.writeData(data, out);
        Geometry.writeData(new short[0], out);
        out.writeInt(7);
        // 18 bytes: a 2-byte count and five 2-byte shorts, a 2-byte count for the empty array, and
        // the int. The trailing int shows readData reads exactly its own bytes.
        assertEquals(2 + 10 + 2 + 4, bytes.size());
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertArrayEquals(data, Geometry.readData(in));
        assertEquals(0, Geometry.readData(in).length);
        assertEquals(7, in.readInt());
        // Sequence tracks store signed big-endian shorts the same way.
        assertEquals(0x1234, Geometry.readShort((byte) 0x12, (byte) 0x34));
        // The high byte comes first and carries the sign: 0xFF then 0xFE gives 0xFFFE, which is
        // -2.
        assertEquals(-2, Geometry.readShort((byte) 0xFF, (byte) 0xFE));
    }
}
