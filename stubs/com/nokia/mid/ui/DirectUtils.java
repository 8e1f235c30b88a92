// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: only what the game
// calls. The DirectGraphics it hands out fills polygons with alpha by drawing an ARGB image
// (MicroEmulator's drawRGB copies alpha pixels without blending).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int count, int argb) {
                int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
                for (int i = 0; i < count; i++) {
                    left = Math.min(left, xs[i] + xOffset);
                    right = Math.max(right, xs[i] + xOffset);
                    top = Math.min(top, ys[i] + yOffset);
                    bottom = Math.max(bottom, ys[i] + yOffset);
                }
                int w = right - left, h = bottom - top;
                // A fully transparent fill leaves the screen as it is.
                if (w <= 0 || h <= 0 || (argb >>> 24) == 0) {
                    return;
                }
                int[] rgb = new int[w * h];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        if (inside(xs, xOffset - left, ys, yOffset - top, count, x, y)) {
                            rgb[y * w + x] = argb;
                        }
                    }
                }
                g.drawImage(Image.createRGBImage(rgb, w, h, true), left, top, Graphics.TOP | Graphics.LEFT);
            }
        };
    }

    /** Even-odd rule at the pixel centre (x + 0.5, y + 0.5). */
    static boolean inside(int[] xs, int dx, int[] ys, int dy, int count, int x, int y) {
        boolean in = false;
        int px = 2 * x + 1, py = 2 * y + 1;
        for (int i = 0, j = count - 1; i < count; j = i++) {
            int xi = 2 * (xs[i] + dx), yi = 2 * (ys[i] + dy), xj = 2 * (xs[j] + dx), yj = 2 * (ys[j] + dy);
            if ((yi > py) != (yj > py) && px < (long) (xj - xi) * (py - yi) / (yj - yi) + xi) {
                in = !in;
            }
        }
        return in;
    }
}
