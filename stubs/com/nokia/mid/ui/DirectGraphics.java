// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: only what the game
// calls.
package com.nokia.mid.ui;

public interface DirectGraphics {
    /** Fills the polygon (xs[i] + xOffset, ys[i] + yOffset) with an ARGB colour, alpha included. */
    void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int count, int argb);
}
