/*
 * Draws the visible part of a two-layer tile map, optionally over a horizontally wrapping
 * background image. drawMap first paints the background when canvas flag 2 or 4 is set and
 * loadBackground found an image, offsetting it by scrollX, which Camera.updateCamera maintains. It
 * then walks the cells under the screen and draws layer A, then layer B, so B lands on top.
 */
package unnamed;

import java.io.IOException;

import game.MainCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer {

    public TileMap map;

    public MapRenderer(TileMap tileMap) {
        this.map = tileMap;
    }

    private static int bgWidth;
    private static int bgHeight;

    public static void initSizes() {
        bgWidth = 256;
        bgHeight = 352;
    }

    public final void update(int cx, int cy, boolean lock) {
    }

    private static boolean flagA = false;
    private static byte kindA = 0;
    private static byte kindB = 1;
    private static byte kindC = 2;
    private static boolean flagB = false;

    public final void drawMap(Graphics g, int cx, int cy) {
        int cellHeight = 16;
        int cellWidth = 16;

        if ((MainCanvas.hasFlag((byte) 2) || MainCanvas.hasFlag((byte) 4)) && backgroundImage != null) {
            g.setClip(0, 0, 240, 320);
            // Flag 4 pins the background to the top of the screen; otherwise it follows the camera
            // vertically.
            int viewTop = MainCanvas.hasFlag((byte) 4) ? 0 : Camera.cameraY;
            g.drawImage(backgroundImage, 0 + scrollX, 0 - viewTop, 20);
            // second copy of the background fills the gap left by the horizontal scroll
            int s = (scrollX < 0) ? -1 : 1;
            g.drawImage(backgroundImage, 0 + scrollX - (s * backgroundImage.getWidth()), 0 - viewTop, 20);
        }

        // Camera x = 37 gives first column 2, drawn 5 pixels left of the screen edge.
        short firstRow = (short) (cy / cellHeight);
        short firstCol = (short) (cx / cellWidth);
        byte offsetY = (byte) (cy % cellHeight);
        byte offsetX = (byte) (cx % cellWidth);

        // Inclusive ends give 21 rows and 16 columns, enough to cover 320 by 240 pixels plus the
        // partial edge cells.
        int endRow = firstRow + 20;
        int endCol = firstCol + 15;

        for (int row = firstRow; row <= endRow; row++) {
            if (row < 0) continue;
            // Cells are stored row by row with map.rows as the stride; rows reach up to map.cols
            // and columns up to map.rows.
            if (row >= this.map.cols) break;
            for (int col = firstCol; col <= endCol; col++) {
                if (col < 0) continue;
                if (col >= this.map.rows) break;

                int px = (col - firstCol) * TileMap.tileSize - offsetX;
                int py = (row - firstRow) * TileMap.tileSize - offsetY;

                // -1 marks an empty cell; other values are unsigned tile indices
                int tileAIndex = this.map.cellA[row * this.map.rows + col];
                if (tileAIndex != -1) {
                    tileAIndex = tileAIndex & 0xFF;
                }
                if (tileAIndex >= 0) {
                    // Each table holds pairs: the tile index picks (frame, manager index) in
                    // tileTypeA, and the frame picks (sprite index, part) in tileKindA.
                    int frame = this.map.tileTypeA[tileAIndex << 1] & 0xFF;
                    byte managerIndex = this.map.tileTypeA[(tileAIndex << 1) + 1];
                    byte spriteIndex = this.map.tileKindA[frame << 1];
                    byte primitiveType = this.map.tileKindA[(frame << 1) + 1];
                    int v = primitiveType;
                    if (v < 0) v += 256;
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    TileMap.tileSprites[spriteIndex].drawPart(g, v, px, py, 20, managerIndex);
                }

                int tileBIndex = this.map.cellB[row * this.map.rows + col];
                if (tileBIndex != -1) {
                    tileBIndex = tileBIndex & 0xFF;
                }
                if (tileBIndex >= 0) {
                    int frame = this.map.tileTypeB[tileBIndex << 1] & 0xFF;
                    byte managerIndex = this.map.tileTypeB[(tileBIndex << 1) + 1];
                    byte spriteIndex = this.map.tileKindB[frame << 1];
                    byte primitiveType = this.map.tileKindB[(frame << 1) + 1];
                    int v = primitiveType;
                    if (v < 0) v += 256;
                    TileMap.tileSprites[spriteIndex].drawPart(g, v, px, py, 20, managerIndex);
                }
            }
        }
    }

    public static Image backgroundImage;
    public static int scrollX;

    public static void loadBackground(int index) {
        if (!MainCanvas.hasFlag((byte) 2) && !MainCanvas.hasFlag((byte) 4)) {
            return;
        }
        backgroundImage = null;
        try {
            // Index 0 loads bj1.png; on IOException backgroundImage stays null and drawMap skips
            // the background.
            backgroundImage = Image.createImage("/bin/bj" + (index + 1) + ".png");
        } catch (IOException e) {
        }
    }
}
