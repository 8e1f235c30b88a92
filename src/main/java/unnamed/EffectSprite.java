/*
 * Places a SpriteAnimator at fixed coordinates and keeps a ten-slot pool of transient effects.
 * acquire fills the first empty slot and records it in lastIndex. updateSlot then sets that slot's
 * animation, direction and position, and drawAll advances, draws and frees the pooled sprites each
 * frame. Pooled sprites are drawn relative to Camera.cameraX and cameraY, while draw, drawFrame
 * and drawAt use posX and posY unchanged.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EffectSprite extends SpriteAnimator {

    private int posX;
    private int posY;

    /**
     * A slot set back to null by drawAll is reused by the next acquire.
     */
    private static EffectSprite[] pool = new EffectSprite[10];

    public static int lastIndex = 0;

    public EffectSprite(MapData map) {
        super(map);
    }

    public EffectSprite(MapData map, int x, int y) {
        super(map);
        this.posX = x;
        this.posY = y;
    }

    public EffectSprite(MapData map, int x, int y, int animType) {
        super(map);
        this.posX = x;
        this.posY = y;
        setAnimation(animType);
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public final void drawScrolled(Graphics g, short[] slotStates) {
        // Direction -1 selects the mirrored pose.
        boolean flipped = getDirection() == -1;
        int renderX = posX - Camera.cameraX;
        int renderY = posY - Camera.cameraY;
        drawPose(g, getAnimId(), getFrameIndex(), renderX, renderY, flipped, slotStates);
    }

    public final void draw(Graphics g) {
        boolean flipped = getDirection() == -1;
        drawPose(g, getAnimId(), getFrameIndex(), posX, posY, flipped, null);
    }

    /**
     * type is not used; every slot gets ActorStates.stageMaps[23]. Returns null when all 10 slots are
     * taken. lastIndex names the slot for updateSlot.
     */
    public static EffectSprite acquire(int type) {
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] == null) {
                pool[i] = new EffectSprite(ActorStates.stageMaps[23]);
                lastIndex = i;
                return pool[i];
            }
        }
        return null;
    }

    public static void updateSlot(int slot, int animType, int x, int y, int direction) {
        // A freed slot is ignored; slot must still be 0..9 or the indexing throws.
        if (pool[slot] == null) return;
        pool[slot].setAnimation(animType);
        pool[slot].setDirection(direction);
        pool[slot].setPosition(x, y);
    }

    // advances and draws every pooled effect, freeing those whose animation has finished
    public static void drawAll(Graphics g) {
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] != null) {
                pool[i].advanceFrame();
                pool[i].drawScrolled(g, null);

                // Checked after drawing, so the finished frame is still shown once before the slot
                // is released.
                if (pool[i].hasFlags(4)) {
                    pool[i].reset();
                    pool[i] = null;
                }
            }
        }
    }

    public final void drawFrame(Graphics g, int anim, short[] state) {
        boolean flipped = getDirection() == -1;
        // state must not be null; its first element is passed to drawParts.
        drawParts(g, anim, state[0], posX, posY, flipped);
        // advanceFrameOf runs after drawing, so the frame drawn is the one in state[0] on entry.
        advanceFrameOf((short) anim, state);
    }

    public final void drawAt(Graphics g, int cell) {
        boolean flipped = getDirection() == -1;
        drawPartsSimple(g, cell, posX, posY, flipped);
    }
}
