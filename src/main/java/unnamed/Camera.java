/*
 * Turns the requested view centre (viewX, viewY) into a top-left camera position for a 240x320
 * screen. updateCamera clamps it to the bounds rectangle when clamped is set, and always to the
 * map's pixel size. It then jumps or eases toward that position and publishes the result in
 * viewRect. Under canvas flag 2 or 4 it also shifts MapRenderer.scrollX, which drawMap uses to
 * place the background.
 */
package unnamed;

import game.MainCanvas;

public final class Camera {

    public static int viewX = 120;
    public static int viewY = 160;
    public static int cameraX;
    public static int cameraY;
    public static short[] viewRect = new short[4];
    /**
     * Left, top, right and bottom in map pixels.
     */
    public static short[] bounds = new short[4];
    public static boolean clamped;
    public static Actor target;

    public static void updateCamera(boolean smooth) {

        final int SCREEN_WIDTH = 240;
        final int SCREEN_HEIGHT = 320;
        final int HALF_WIDTH = 120;
        final int HALF_HEIGHT = 160;

        final int SMOOTH_LIMIT = 30;
        final int SHIFT = 8;

        int targetX = viewX - HALF_WIDTH;
        int targetY = viewY - HALF_HEIGHT;
        // Saved before moving so the background scroll below uses this call's horizontal change.
        int lastCX = cameraX;

        if (clamped) {

            if (targetX < bounds[0]) {
                targetX = bounds[0];
            }
            if (targetX >= bounds[2] - SCREEN_WIDTH) {
                // The far edge lands one pixel inside: bounds[2] = 480 stops the camera at x =
                // 239.
                targetX = bounds[2] - SCREEN_WIDTH - 1;
            }
            if (targetY < bounds[1]) {
                targetY = bounds[1];
            }
            if (targetY >= bounds[3] - SCREEN_HEIGHT) {
                targetY = bounds[3] - SCREEN_HEIGHT - 1;
            }

            // Map limits are applied after bounds, so where the two disagree the map edges win.
            if (targetX < 0) {
                targetX = 0;
            }
            if (targetX >= MainCanvas.mapScene.map.pixelWidth - SCREEN_WIDTH) {
                targetX = MainCanvas.mapScene.map.pixelWidth - SCREEN_WIDTH - 1;
            }
            if (targetY < 0) {
                targetY = 0;
            }
            if (targetY >= MainCanvas.mapScene.map.pixelHeight - SCREEN_HEIGHT) {
                targetY = MainCanvas.mapScene.map.pixelHeight - SCREEN_HEIGHT - 1;
            }

        } else {

            if (targetX < 0) {
                targetX = 0;
            }
            if (targetX >= MainCanvas.mapScene.map.pixelWidth - SCREEN_WIDTH) {
                targetX = MainCanvas.mapScene.map.pixelWidth - SCREEN_WIDTH - 1;
            }
            if (targetY < 0) {
                targetY = 0;
            }
            if (targetY >= MainCanvas.mapScene.map.pixelHeight - SCREEN_HEIGHT) {
                targetY = MainCanvas.mapScene.map.pixelHeight - SCREEN_HEIGHT - 1;
            }
        }

        if (smooth) {
            int dx = targetX - cameraX;
            int dy = targetY - cameraY;

            int absDx = dx >= 0 ? dx : -dx;
            int absDy = dy >= 0 ? dy : -dy;

            // limit the step along the dominant axis, scaling the other axis in 8-bit fixed point
            if (absDx > absDy) {
                if (absDx > SMOOTH_LIMIT) {
                    // Example: dx = 100 and dy = 40 give slope 10240 / 100 = 102, so dx becomes 30
                    // and dy becomes (102 * 30) >> 8 = 11, roughly keeping the direction.
                    int slope = (dy << SHIFT) / dx;
                    dx = dx > 0 ? SMOOTH_LIMIT : -SMOOTH_LIMIT;
                    dy = (slope * dx) >> SHIFT;
                }
            } else if (absDx <= absDy) {
                if (absDy > SMOOTH_LIMIT) {
                    int slope = (dx << SHIFT) / dy;
                    dy = dy > 0 ? SMOOTH_LIMIT : -SMOOTH_LIMIT;
                    dx = (slope * dy) >> SHIFT;
                }
            }

            // Half the limited step is applied, at most 15 pixels per axis; integer division
            // leaves a remaining 1-pixel gap unclosed.
            cameraX += dx / 2;
            cameraY += dy / 2;

        } else {
            // Only the snap path writes the clamped centre back into viewX and viewY.
            cameraX = targetX;
            cameraY = targetY;
            viewX = targetX + HALF_WIDTH;
            viewY = targetY + HALF_HEIGHT;
        }

        viewRect[0] = (short) cameraX;
        viewRect[1] = (short) cameraY;
        viewRect[2] = (short) (cameraX + SCREEN_WIDTH);
        viewRect[3] = (short) (cameraY + SCREEN_HEIGHT);

        if (MainCanvas.hasFlag((byte) 2) || MainCanvas.hasFlag((byte) 4)) {
            // Moving right by 10 gives cameraShift -10 and a step of -5; a shift of ±1 is applied
            // whole so slow moves still scroll.
            int cameraShift = lastCX - cameraX;
            int scrollStep;

            // background scrolls at half the camera speed
            if (Math.abs(cameraShift) < 2) {
                scrollStep = cameraShift;
            } else {
                scrollStep = cameraShift / 2;
            }

            MapRenderer.scrollX += scrollStep;

            if (MapRenderer.backgroundImage != null) {
                int imgW = MapRenderer.backgroundImage.getWidth();
                // Java's % keeps the sign, so scrollX stays strictly between -imgW and imgW.
                MapRenderer.scrollX %= imgW;
            }
        }
    }

    public static void setView(int x, int y) {
        viewX = x;
        viewY = y;
    }
}
