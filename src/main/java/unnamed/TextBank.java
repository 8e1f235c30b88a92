package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Fonts and text colours.
 */
public final class TextBank {
    /** Dialog fonts by style index 0, 1 and 2. */
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    /** Menu text, menu titles, and tips (drawn in the dialog's font). */
    public static final Font bodyFont = mediumFont;
    public static final Font titleFont = largeFont;
    public static final Font font = smallFont;
    public static final int lineHeight = bodyFont.getHeight();
    /** Width of one CJK character in the body font. */
    public static final int charWidth = bodyFont.charWidth('\u4e00');
    /** Dialog colours by index; MainCanvas draws index 0 white itself. */
    public static final int[] colors = { 255, 255, 65280, 16711680, 16777215 };
}
