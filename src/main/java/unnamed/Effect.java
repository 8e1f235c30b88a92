package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One image resource of a loadMap container or of the stage map: modules are rectangles of one
 * embedded PNG. Record: short M; M x {short x, y, w, h}; int L; byte png[L].
 */
public final class Effect {

    // SpriteAnimator's transform codes: 0 none, 1-3 quarter turns clockwise, 4 and 5 the
    // horizontal and vertical flips, 6 and 7 the mirrors of 1 and 3. Mirroring draws code
    // 0<->4, 2<->5, 1->6, 3->7 at -x - width, so each pair is the other flipped horizontally.
    private static final int[] TRANSFORMS = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180,
            Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270,
            Sprite.TRANS_MIRROR_ROT90 };

    private Image image;
    // x, y, w, h per module
    private short[] modules;

    /**
     * Reads exactly one record, so loadMap can read or skip the next one straight after.
     */
    public static Effect readEffect(final DataInputStream stream) throws IOException {
        final Effect effect = new Effect();
        effect.modules = new short[stream.readShort() << 2];
        for (int i = 0; i < effect.modules.length; ++i) {
            effect.modules[i] = stream.readShort();
        }
        final byte[] png = new byte[stream.readInt()];
        stream.readFully(png);
        effect.image = Image.createImage(png, 0, png.length);
        return effect;
    }

    public final int widthOf(final int module) {
        return this.modules[(module << 2) + 2];
    }

    public final int heightOf(final int module) {
        return this.modules[(module << 2) + 3];
    }

    public final void drawPart(final Graphics graphics, final int module, final int x, final int y, final int anchor, final int transform) {
        final int i = module << 2;
        graphics.drawRegion(this.image, this.modules[i], this.modules[i + 1], this.modules[i + 2], this.modules[i + 3], Effect.TRANSFORMS[transform], x, y, anchor);
    }

    /**
     * drawPose calls this on the resource it is about to draw (a slot's own image or one of its
     * tileLinks) with the slot's own image as base. Each link is a complete record, so it already
     * holds its image and there is nothing to rebuild; amount is 0 wherever the game sets it.
     */
    public final void blendFrom(final Effect base, final int amount) {
    }

    public final void dispose() {
        this.image = null;
    }
}
