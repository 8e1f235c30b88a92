/*
 * Holds the UI layout table and the string table read from the form resource, plus the per-layer
 * sprites and animation state that reload builds. Each row of uiFrames gives a layer in column 2,
 * a widget in column 3, an animation in column 4 and a rectangle in columns 9 to 12. The paint
 * methods look up a row, centre that layer's view on the rectangle and draw it. The constructor
 * must run before any lookup, and reload before any paint, since views stay null until then. Every
 * paint or anim call overwrites the shared index fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class UiData {
    // ===================== 静态数据字段 =====================
    public static short[][][] uiFrames;        // 从uiform.bin加载的数据
    private static String[] strings;           // 字符串表
    private static short[][] stringIndexes;    // 字符串索引

    /**
     * screens, views and animStates each have ten slots, and reload walks them with one index, so
     * a layer number must stay below ten.
     */
    private static MapData[] screens = new MapData[10];   // 屏幕数组

    // 效果管理
    public static Effect[] effects = new Effect[50];
    public static EffectSprite[] views = new EffectSprite[10];
    public static short[][][] animStates = new short[10][][];

    // 通用索引（供 paintWidget 等方法使用）
    private static short layerIndex, widgetIndex, animIndex;

    // ===================== 构造函数（加载数据） =====================
    public UiData() {
        String path = "/bin/uiform.bin";
        DataInputStream input = null;
        try {
            input = new DataInputStream("".getClass().getResourceAsStream(path));
            // Strings come before frames in the stream, so the two loaders must run in this order.
            loadStrings(input);
            loadFrames(input);
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ===================== 私有加载逻辑 =====================

    private static void loadStrings(DataInputStream input) throws IOException {
        // Each record is a count, that many shorts, then a modified-UTF string; stringIndexes[i]
        // belongs to strings[i].
        short count = input.readShort();
        strings = new String[count];
        stringIndexes = new short[count][];
        for (int i = 0; i < count; i++) {
            short keyCount = input.readShort();
            stringIndexes[i] = new short[keyCount];
            for (int k = 0; k < keyCount; k++) {
                stringIndexes[i][k] = input.readShort();
            }
            strings[i] = input.readUTF();
        }
    }

    private static void loadFrames(DataInputStream input) throws IOException {
        short layerCount = input.readShort();
        uiFrames = new short[layerCount][][];
        for (int i = 0; i < layerCount; i++) {
            short frameCount = input.readShort();
            uiFrames[i] = new short[frameCount][];
            for (int j = 0; j < frameCount; j++) {
                // Every frame row is a fixed eighteen shorts.
                uiFrames[i][j] = new short[18];
                for (int k = 0; k < 18; k++) {
                    uiFrames[i][j][k] = input.readShort();
                }
            }
        }
    }

    public static void reload(int[] LevelResUID) {
        // These arrays are released and then handed to loadMap to refill in place, so other code
        // holding the same array objects sees the new contents.
        MapData[] oldScreens = screens;
        Effect[] oldEffects = effects;
        int i;
        // Old views are reset and dropped, and old screens and effects released, before the load
        // refills the arrays.
        for (i = 0; i < views.length; i++) {
            if (views[i] != null) {
                views[i].reset();
                views[i] = null;
            }
        }
        for (i = 0; i < oldScreens.length; i++) {
            if (oldScreens[i] != null) {
                oldScreens[i].clearArrays();
            }
        }
        for (i = 0; i < oldEffects.length; i++) {
            if (oldEffects[i] != null) {
                oldEffects[i].dispose();
            }
        }
        MapData.loadMap("/bin/uires_1.bin", LevelResUID, oldScreens, oldEffects);
        // A view, and a zeroed two-short state per entry, are built only for slots that loadMap
        // filled. For a null slot the view stays null and animStates keeps its earlier value.
        for (i = 0; i < oldScreens.length; i++) {
            if (oldScreens[i] != null) {
                views[i] = new EffectSprite(oldScreens[i]);
                animStates[i] = new short[oldScreens[i].entryCount][2];
                for (int j = 0; j < animStates[i].length; j++) {
                    animStates[i][j][0] = 0;
                    animStates[i][j][1] = 0;
                }
            }
        }
    }

    // ===================== 辅助方法 =====================
    private static short getLayerIndex(int type, int row) {
        return uiFrames[type][row][2];
    }

    private static short getWidgetIndex(int type, int row) {
        return uiFrames[type][row][3];
    }

    private static short getAnimIndex(int type, int row) {
        return uiFrames[type][row][4];
    }

    public static short[] getRect(int type, int row) {
        short[] rect = new short[4];
        // Copies columns 9 to 12 into a new array, so callers can change the result without
        // touching the table.
        System.arraycopy(uiFrames[type][row], 9, rect, 0, 4);
        return rect;
    }

    // ===================== 绘制方法 =====================

    /**
     * 绘制控件
     */
    public static void paintWidget(Graphics g, int type, int row, int index) {
        // A row of -1 marks a removed entry: a message is printed and nothing is drawn.
        if (row == -1) {
            System.out.println("ui数据已经被逻辑删除");
            return;
        }
        int layerIdx = getLayerIndex(type, row);
        if (layerIdx < 0) return;

        short[] rc = getRect(type, row);
        layerIndex = getLayerIndex(type, row);
        widgetIndex = getWidgetIndex(type, row);
        animIndex = getAnimIndex(type, row);
        if (layerIndex < 0 || widgetIndex < 0) return;

        // Centre of the rectangle; with rc = {10, 20, 40, 16} the view goes to (30, 28).
        int centerX = rc[0] + rc[2] / 2 ;
        int centerY = rc[1] + rc[3] / 2 ;
        views[layerIndex].setPosition(centerX, centerY);

        // An animation column of -1 means draw the widget with its stored state. A given index
        // replaces the state's first value and restarts its second at 0, while an index of -1
        // keeps the running state.
        if (animIndex == -1) {
            if (index != -1) {
                animStates[layerIndex][widgetIndex][0] = (short) index;
                animStates[layerIndex][widgetIndex][1] = 0;
            }
            views[layerIndex].drawFrame(g, widgetIndex, animStates[layerIndex][widgetIndex]);
        } else {
            // Otherwise the row's animation number is drawn directly, and the stored state is left
            // alone.
            views[layerIndex].drawAt(g, animIndex);
        }
    }

    /**
     * 绘制动画控件
     */
    public static void paintFrame(Graphics g, int type, int row, short[] state) {
        layerIndex = getLayerIndex(type, row);
        widgetIndex = getWidgetIndex(type, row);
        animIndex = getAnimIndex(type, row);

        short[] rc = getRect(type, row);
        // Draws with the caller's state array instead of animStates, so the caller owns and
        // advances it. Only the layer is checked for a negative value here.
        if (layerIndex < 0) return;

        int centerX = rc[0] + rc[2] / 2 ;
        int centerY = rc[1] + rc[3] / 2 ;
        views[layerIndex].setPosition(centerX, centerY);

        views[layerIndex].drawFrame(g, widgetIndex, state);
    }

    public static void resetAnim(int type, int sign, int index) {
        // Always reads row 1 of the given type. Both state values of that widget are zeroed, and
        // its layer's view gets offset 8.
        layerIndex = getLayerIndex(type, 1);
        widgetIndex = getWidgetIndex(type, 1);
        animStates[layerIndex][widgetIndex][0] = 0;
        animStates[layerIndex][widgetIndex][1] = 0;
        views[layerIndex].setOffset(8);
    }

    public static void stopAnim(int type, int row) {
        layerIndex = getLayerIndex(type, 1);
        // Like resetAnim, reads row 1 of the type, then calls expireTimer(15) on that layer's
        // view.
        views[layerIndex].expireTimer(15);
    }
}
