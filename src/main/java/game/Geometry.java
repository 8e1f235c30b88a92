package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.TextBank;

/**
 * Static helpers: random numbers, boxes, angles, text and drawing.
 *
 * Boxes are short[4] {left, top, right, bottom} with inclusive edges. A box of zero width is
 * "no box" (an unused attack box) and overlaps nothing.
 *
 * Angles run on a 256-step circle in screen axes: 0 points to +x, 64 down (+y), 128 to -x and
 * 192 up. angleOf(dx, dy) is the direction of the vector (dx, dy), so angleOf(to - from) points
 * from "from" towards "to", and cosScaled/sinScaled of that angle step towards "to".
 */
public final class Geometry {
    private static final Random random = new Random();

    /** 1024 * sin of steps 0..64, a quarter of the 256-step circle. */
    private static final short[] SINES = { 0, 25, 50, 75, 100, 125, 150, 175, 200, 224, 249, 273, 297, 321, 345, 369,
        392, 415, 438, 460, 483, 505, 526, 548, 569, 590, 610, 630, 650, 669, 688, 706, 724, 742, 759, 775, 792, 807,
        822, 837, 851, 865, 878, 891, 903, 915, 926, 936, 946, 955, 964, 972, 980, 987, 993, 999, 1004, 1009, 1013,
        1016, 1019, 1021, 1023, 1024, 1024 };

    /**
     * A random number from min to max, both included: randomInt(0, 1) gives 0 or 1.
     */
    public static int randomInt(final int min, final int max) {
        return min + random.nextInt(max - min + 1);
    }

    public static boolean boxesOverlap(final short[] a, final short[] b) {
        if (a[0] == a[2] || b[0] == b[2]) {
            return false;
        }
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    public static boolean inBounds(final short[] box, final int x, final int y) {
        return x >= box[0] && x <= box[2] && y >= box[1] && y <= box[3];
    }

    /**
     * Moves a box by (dx, dy), from actor-local to world pixels.
     */
    public static void transformBox(final short[] box, final int dx, final int dy) {
        box[0] = (short) (box[0] + dx);
        box[1] = (short) (box[1] + dy);
        box[2] = (short) (box[2] + dx);
        box[3] = (short) (box[3] + dy);
    }

    /**
     * Big-endian signed 16-bit value from two bytes.
     */
    public static short readShort(final byte hi, final byte lo) {
        return (short) (hi << 8 | lo & 0xFF);
    }

    /**
     * Length of (dx, dy), rounded down.
     */
    public static int distance(final int dx, final int dy) {
        long rest = (long) dx * dx + (long) dy * dy;
        long root = 0;
        long bit = 1L << 62;
        while (bit > rest) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (rest >= root + bit) {
                rest -= root + bit;
                root = (root >> 1) + bit;
            }
            else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return (int) root;
    }

    /**
     * Direction of (dx, dy) on the 256-step circle (64 = down). (0, 0) gives 0.
     */
    public static int angleOf(final int dx, final int dy) {
        final long ax = Math.abs(dx);
        final long ay = Math.abs(dy);
        int angle = 0;
        // The first step whose tangent reaches ay / ax.
        while (angle < 64 && ax * SINES[angle] < ay * SINES[64 - angle]) {
            ++angle;
        }
        if (dx < 0) {
            angle = 128 - angle;
        }
        if (dy < 0) {
            angle = 256 - angle;
        }
        return angle & 0xFF;
    }

    private static int sine(int angle) {
        angle &= 0xFF;
        if (angle < 64) {
            return SINES[angle];
        }
        if (angle < 128) {
            return SINES[128 - angle];
        }
        if (angle < 192) {
            return -SINES[angle - 128];
        }
        return -SINES[256 - angle];
    }

    /** len * cos(angle), angle on the 256-step circle. */
    public static int cosScaled(final int len, final int angle) {
        return len * sine(angle + 64) >> 10;
    }

    /** len * sin(angle); positive is down, so sinScaled(len, 64) = len. */
    public static int sinScaled(final int len, final int angle) {
        return len * sine(angle) >> 10;
    }

    /**
     * Axis 0 gives the x and axis 1 the y part of a 1024-long vector at degrees (0 = +x, 90 = +y,
     * down). ScriptedActor passes (axis 1, -axis 0), so its degree 0 points up and 90 right.
     */
    public static int angleComponent(final int axis, final int degrees) {
        if (axis == 0) {
            return cosScaled(1024, degrees * 256 / 360);
        }
        return sinScaled(1024, degrees * 256 / 360);
    }

    /**
     * True when no tile of collision id 10 or more lies under the line, sampled once per pixel
     * along its longer axis. Coordinates are pixels; tiles are 16 pixels.
     */
    public static boolean isLineClear(final int x0, final int y0, final int x1, final int y1) {
        final int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int i = 0; i <= steps; ++i) {
            final int x = (steps == 0) ? x0 : x0 + (x1 - x0) * i / steps;
            final int y = (steps == 0) ? y0 : y0 + (y1 - y0) * i / steps;
            if (MainCanvas.mapScene.map.getTile(x >> 4, y >> 4) >= 10) {
                return false;
            }
        }
        return true;
    }

    /**
     * Splits text into lines no wider than width. '|' and '&' end a line ('&' separates the
     * segments of item descriptions); an empty segment gives an empty line, except after the
     * last break. Other characters, '$' included, are kept as they are.
     */
    public static String[] wrapText(final String text, final Font font, final int width) {
        final Vector lines = new Vector();
        int start = 0;
        int lineWidth = 0;
        for (int i = 0; i < text.length(); ++i) {
            final char c = text.charAt(i);
            if (c == '|' || c == '&') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                lineWidth = 0;
                continue;
            }
            final int w = font.charWidth(c);
            if (lineWidth + w > width && i > start) {
                lines.addElement(text.substring(start, i));
                start = i;
                lineWidth = 0;
            }
            lineWidth += w;
        }
        if (start < text.length()) {
            lines.addElement(text.substring(start));
        }
        final String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Reads /bin/name.png; null when it cannot be read.
     */
    public static Image loadImage(final String name) {
        try {
            return Image.createImage("/bin/" + name + ".png");
        }
        catch (IOException e) {
            return null;
        }
    }

    /** Writes a short count and then the shorts. */
    public static void writeData(final short[] data, final DataOutputStream out) throws IOException {
        out.writeShort(data.length);
        for (int i = 0; i < data.length; ++i) {
            out.writeShort(data[i]);
        }
    }

    public static short[] readData(final DataInputStream in) throws IOException {
        final short[] data = new short[in.readShort()];
        for (int i = 0; i < data.length; ++i) {
            data[i] = in.readShort();
        }
        return data;
    }

    /**
     * Text with a 1-pixel outline: the four neighbours in the outline colour, then the centre.
     */
    public static void drawBorderedText(final Graphics g, final String s, final int x, final int y, final int anchor, final int color, final int outline) {
        g.setColor(outline);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Text over its shadow, which is 1 pixel right and down.
     */
    public static void drawShadowText(final Graphics g, final String s, final int x, final int y, final int color, final int shadow, final int anchor) {
        g.setColor(shadow);
        g.drawString(s, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Outlined lines on MainCanvas.graphics, TextBank.lineHeight apart.
     */
    public static void drawStrings(final String[] lines, final int x, final int y, final int color, final int outline, final int anchor) {
        for (int i = 0; i < lines.length; ++i) {
            drawBorderedText(MainCanvas.graphics, lines[i], x, y + TextBank.lineHeight * i, anchor, color, outline);
        }
    }

    /**
     * One option row: outlined text centred in a row w wide and lineH high.
     */
    public static void drawTextRow(final Graphics g, final String s, final int x, final int y, final int w, final int lineH, final int color, final int outline) {
        drawBorderedText(g, s, x + w / 2, y + (lineH - g.getFont().getHeight()) / 2, 17, color, outline);
    }

    /**
     * Actor's pop-up numbers. rect is {unused, x, y, w, h}. The image is 10 glyph columns,
     * '0' to '9', each a tenth of its width; glyphs are h high, from the top of the image.
     * Other characters, such as a leading '-', leave their cell empty.
     */
    public static void drawNumber(final Graphics g, final Image digits, final String s, final int[] rect) {
        drawGlyphs(g, digits, s, 10, rect[4], rect[1], rect[2], rect[3], rect[4]);
    }

    /**
     * A number in a {x, y, w, h} rect, laid out as drawDigitString.
     */
    public static void drawNumber(final Graphics g, final Image digits, final int n, final int[] rect) {
        drawDigitString(g, digits, String.valueOf(n), rect);
    }

    /**
     * Digits and '/' centred in a {x, y, w, h} rect. The image (digit_1) is one row of 11 equal
     * cells, '0' to '9' and then '/', each its full height.
     */
    public static void drawDigitString(final Graphics g, final Image digits, final String s, final int[] rect) {
        drawGlyphs(g, digits, s, 11, digits.getHeight(), rect[0], rect[1], rect[2], rect[3]);
    }

    private static void drawGlyphs(final Graphics g, final Image digits, final String s, final int cells, final int cellH, final int x, final int y, final int w, final int h) {
        final int cellW = digits.getWidth() / cells;
        final int left = x + (w - s.length() * cellW) / 2;
        final int top = y + (h - cellH) / 2;
        for (int i = 0; i < s.length(); ++i) {
            final int glyph = (s.charAt(i) == '/') ? 10 : s.charAt(i) - '0';
            if (glyph >= 0 && glyph < cells) {
                g.drawRegion(digits, glyph * cellW, 0, cellW, cellH, 0, left + i * cellW, top, 20);
            }
        }
    }

    /**
     * Fills a rect with a translucent ARGB colour (0x60404040 darkens the scene).
     */
    public static void fillTranslucentRect(final Graphics g, final int x, final int y, final int w, final int h, final int argb) {
        final int[] row = new int[w];
        for (int i = 0; i < w; ++i) {
            row[i] = argb;
        }
        // An ARGB image is blended when drawn. MicroEmulator's drawRGB would copy the pixels
        // unblended and unclipped, so the row goes through an image, once per line.
        final Image line = Image.createRGBImage(row, w, 1, true);
        for (int i = 0; i < h; ++i) {
            g.drawImage(line, x, y + i, 20);
        }
    }
}
