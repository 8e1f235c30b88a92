/*
 * Drives every menu screen of the game as a static state machine. setState swaps the single base
 * screen, calling exitState on the old screen before initState on the new one, so that shared
 * fields such as layoutRects, panelLines and selectedIndex are cleared first and then rebuilt. A
 * two-slot stack lets a modal dialog sit above the base screen, and paint draws each stack entry
 * in order so the dialog lands on top. updateState hands input only to currentState. The dialog
 * handler passes on any press that MainCanvas.updateDialog does not consume to the screen below,
 * which is why several screens have a separate branch for stackDepth above 1. Most screens share
 * one small set of static cursor, scroll and layout fields, so what those fields mean depends on
 * which state is current.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ActorStates;
import unnamed.KeyInput;
import unnamed.MapData;
import unnamed.Player2;
import unnamed.RecordPersistence;
import unnamed.SceneEffects;
import unnamed.SoundPlayer;
import unnamed.StageData;
import unnamed.TextBank;
import unnamed.Texts;
import unnamed.UiData;

public final class MenuController {

    // ── Menu state constants ──────────────────────────────────────────

    private static final byte MENU_MAIN             = 0;
    /**
     * Each state's value doubles as its UiData layout group (uiFrames[state], getRect(state,
     * ...)), so renumbering a constant moves it onto other widgets. The three running states must
     * stay consecutive, because MENU_LOAD_SAVE enters 7 + characterId.
     */
    private static final byte MENU_GAME_MODE        = 1;
    private static final byte MENU_SHOP             = 3;
    private static final byte MENU_PROPERTIES       = 4;
    private static final byte MENU_MISSION_SELECT   = 5;
    private static final byte MENU_PROGRESS         = 6;
    /**
     * The running screen for character 0, entered from MENU_PROGRESS, MENU_LOAD_SAVE or
     * enterGameMode. The _2D and _3D states that follow serve characters 1 and 2, and each of the
     * three uses its own UiData widget group.
     */
    private static final byte MENU_GAME_RUNNING_SF  = 7;
    private static final byte MENU_GAME_RUNNING_2D  = 8;
    private static final byte MENU_GAME_RUNNING_3D  = 9;
    private static final byte MENU_OPTIONS          = 10;
    private static final byte MENU_TASK_AGENCY      = 11;
    private static final byte MENU_SETTINGS         = 12;
    private static final byte MENU_HELP             = 13;
    private static final byte MENU_ABOUT            = 14;
    private static final byte MENU_MISSION_OVER     = 15;
    private static final byte MENU_MISSION_CLEAR    = 16;
    private static final byte MENU_LOAD_SAVE        = 17;
    /**
     * Never passed to setState in this class; pushState puts it in stack slot 1 above a base
     * screen, and its text and buttons come from a showDialog call made just before.
     */
    private static final byte MENU_DIALOG           = 18;

    // ── Class fields ──────────────────────────────────────────────────

    private static int                    prevState;
    /**
     * The screen that receives input: the base screen, or MENU_DIALOG while a dialog is stacked
     * above it.
     */
    private static int                    currentState;
    /**
     * Slot 0 holds the base screen and slot 1 the dialog. paint walks slots 0 to stackDepth - 1 in
     * that order, so slot 1 is drawn last.
     */
    private static int[]                  stateStack;
    /**
     * 1 for a plain screen and 2 while a dialog is open; setState and popState both set it back to
     * 1. Handlers test stackDepth == 1 to tell whether a dialog sits above them.
     */
    private static int                    stackDepth;
    private static int                    tickCount;
    /**
     * Loaded by initState(MENU_MAIN) and set to null by exitState, so the image is held only while
     * the main menu is up.
     */
    private static Image                  menuBackground;
    private static boolean                toggleOn;
    /**
     * Cursor of the current screen. In MENU_PROGRESS it holds the load percentage that
     * drawProgress prints instead, and in MENU_GAME_MODE it is combined with scrollOffset into a
     * widget frame.
     */
    private static byte                   selectedIndex;
    /**
     * Working copies of the sound and vibration flags while MENU_SETTINGS is open; toggling writes
     * them straight to SoundPlayer, and confirm writes them again with difficulty.
     */
    private static boolean                soundEnabled;
    private static boolean                vibrateEnabled;
    /**
     * Difficulty being chosen in MENU_SETTINGS, wrapping within 0..2 and copied to
     * MainCanvas.difficulty on confirm.
     */
    private static int                    levelOption;
    /**
     * Rectangle {x, y, width, height} for whichever panel screen is open: loading tip, task text,
     * help, about, mission result, mission clear or load prompt. Each of these screens sets it in
     * initState and clears it on exit.
     */
    private static short[]                panelRect;
    /**
     * Wrapped text lines for the panel screens; MENU_MISSION_OVER stores its three result values
     * here instead, one per label in taskTimeLabels.
     */
    private static String[]               panelLines;

    /**
     * First visible row of a scrolling list or panel. MENU_GAME_MODE reuses it as a 0..5 tick
     * counter that times the blink of the selected choice.
     */
    private static byte                   scrollOffset;
    /**
     * Number of text lines that fit in the description or panel box, computed as box height / font
     * height - 1. For a 100 px box and a 16 px font that is 6 - 1 = 5.
     */
    private static short                  visibleLines;
    /**
     * Per-screen rectangles from UiData.getRect, each {x, y, width, height}. Each screen fills its
     * own layout in initState and the matching exitState releases it, so what an index means
     * depends on the screen.
     */
    private static short[][]              layoutRects;
    /**
     * Wrapped description for each list row, indexed by the same row number as shopItems in
     * MENU_PROPERTIES or Texts.missionTable in MENU_MISSION_SELECT.
     */
    private static String[][]             wrappedLines;
    /**
     * First visible line of the selected row's description; key handling resets it to 0 whenever
     * the selection moves, so each new row starts at its top.
     */
    private static short                  lineScroll;

    /**
     * Dialog text as wrapped by showDialog; dialogScroll is the index of its first visible line.
     */
    private static String[]               dialogLines;
    private static byte                   dialogScroll;
    /**
     * Lines that fit in dialogRect with the title font, minus one; computed once, together with
     * dialogRect, on the first showDialog call.
     */
    private static short                  dialogVisibleLines;
    /**
     * Dialog text box and button rectangles. They are fetched on the first showDialog and kept,
     * because exitState(MENU_DIALOG) clears only the text and label fields.
     */
    private static short[]                dialogRect;
    private static short[][]              dialogButtonRects;
    /**
     * A null label hides that button in paint; several dialogs pass null as the left label so that
     * only the right label is shown.
     */
    private static String                 dialogButton1Text;
    private static String                 dialogButton2Text;
    /**
     * Layout value given to showDialog. 17 centres each line in dialogRect and 20 starts it 3 px
     * from the left; for any other value the paint switch draws no text. The value is also passed
     * on as the last argument of drawShadowText.
     */
    private static int                    dialogKind;

    /**
     * Shared carry-over value. It holds the shop category chosen (0..3), which MENU_PROPERTIES
     * lists and the shop cursor returns to, and also the pause-menu cursor saved by
     * exitState(MENU_OPTIONS).
     */
    private static byte                   savedSelection;
    /**
     * Shop blink phase, advanced once per paint through 1, 2, 3, 4, 0; only its parity is used.
     */
    private static byte                   blinkFrame;
    /**
     * Width of the scrollbar sheet. Text boxes are wrapped to their width minus this value so that
     * no line runs under the bar.
     */
    private static final short            scrollbarWidth;
    /**
     * Thumb image, cut from the top 17 px of the scrollbar sheet.
     */
    private static final Image            scrollbarTop;
    /**
     * Track tile made of the rest of the sheet below the thumb; drawScrollbar repeats it down the
     * full bar height.
     */
    private static final Image            scrollbarBottom;
    /**
     * Drawn in drawHud, clipped to a width proportional to player attributes[1] / attributes[2].
     */
    private static final Image            bloodImage;
    /**
     * Item rows for the chosen category. Column 0 is the item id, which is also its sprite frame,
     * and column 2 is the status 0, 1 or 2 that picks both the tag shown and the confirm action.
     */
    private static short[][]              shopItems;
    /**
     * Row labels for the three values that MENU_MISSION_OVER puts in panelLines, drawn in the same
     * order.
     */
    private static final String[]         taskTimeLabels;
    /**
     * Frame pair {0, 1} handed to UiData.paintFrame for the highlighted row in MENU_PROPERTIES and
     * MENU_MISSION_SELECT; both initState branches reset it.
     */
    private static short[]                highlightFrame;
    /**
     * Equipment slot shown in the running HUD, 0 for primary and 1 for secondary. handleCommonKeys
     * recomputes it on every update, and paint uses focusSlot << 1 as the frame of widget 7.
     */
    private static byte                   focusSlot;
    /**
     * 0 means idle, 1 slides back to offset 0 and 2 slides out to offset 120. A key press starts a
     * slide only while idle, so a slide always finishes before a new one begins.
     */
    private static byte                   slideState;
    /**
     * Vertical translation in pixels applied to the HUD panel. It goes 0 to 120 in steps of 15 and
     * back in steps of 20, so it never leaves 0..120 and fits a byte.
     */
    private static byte                   slideOffset;
    /**
     * Digit sprite sheet used by Geometry.drawNumber and drawDigitString for the HUD counter, the
     * attribute text and the tertiary count.
     */
    private static Image                  digitsImage;

    // ── Static initialiser ────────────────────────────────────────────

    static {
        // Splits one scrollbar sheet into two images: a 17 px thumb and a track tile made of all
        // remaining rows. Both keep the sheet's full width.
        Image sheet = Geometry.loadImage("scrollbar");
        scrollbarWidth = (short) sheet.getWidth();
        scrollbarTop = Image.createImage(sheet, 0, 0,
                scrollbarWidth, 17, 0);
        scrollbarBottom = Image.createImage(sheet, 0, scrollbarTop.getHeight(),
                scrollbarWidth, sheet.getHeight() - scrollbarTop.getHeight(), 0);
        bloodImage = Geometry.loadImage("blood");
        // Two slots only, the base screen plus one dialog; pushState does nothing once both are in
        // use.
        stateStack = new int[2];
        stackDepth = 0;
        toggleOn = false;
        selectedIndex = 0;
        panelRect = null;
        panelLines = null;
        scrollOffset = 0;
        visibleLines = 0;
        layoutRects = null;
        wrappedLines = null;
        lineScroll = 0;
        dialogLines = null;
        dialogScroll = 0;
        dialogVisibleLines = 0;
        dialogRect = null;
        dialogButtonRects = null;
        dialogButton1Text = null;
        dialogButton2Text = null;
        dialogKind = 0;
        savedSelection = 0;
        shopItems = null;
        highlightFrame = new short[2];
        // -1 until the first running-state update sets it from the equipped item; with -1,
        // drawEquipSlots draws neither the primary nor the secondary slot.
        focusSlot = -1;
        slideState = 0;
        slideOffset = 0;
        digitsImage = Geometry.loadImage("digit_1");
        taskTimeLabels = new String[]{"任务时间：", "近身杀敌：", "远程杀敌："};
    }

    // ── State transitions ─────────────────────────────────────────────

    public static void setState(int newState) {
        // Resets the stack to the single entry newState. Exit runs before init so that fields both
        // screens share, such as layoutRects and selectedIndex, are cleared by the old screen and
        // then refilled by the new one; in the other order exitState would wipe what initState had
        // just built. Example: leaving MENU_GAME_MODE zeroes savedSelection, and
        // initState(MENU_SHOP) then copies it, so the shop starts on entry 0.
        prevState = currentState;
        currentState = newState;
        stateStack[0] = currentState;
        stackDepth = 1;
        exitState(prevState);
        initState(currentState);
    }

    public static int getState() {
        return currentState;
    }

    // ── Main paint ────────────────────────────────────────────────────

    public static void paint(Graphics g) {
        // Draws from the bottom of the stack up, so a dialog in slot 1 is painted over the base
        // screen, which keeps drawing its last state.
        for (int depth = 0; depth < stackDepth; ++depth) {
            int state = stateStack[depth];
            // UiData widgets are drawn from UiData.effects. It is set again on each pass because
            // drawTarget leaves MapData.resources on ActorStates.sprites.
            MapData.resources = UiData.effects;
            switch (state) {
                // Widget 2 uses MainCanvas.menuCursor as its frame, so the highlight follows the
                // main-menu cursor. The fade is drawn last so that it covers every widget.
                case MENU_MAIN: {
                    g.drawImage(menuBackground, 0, 0, 0);
                    UiData.paintWidget(g, 0, 4, -1);
                    UiData.paintWidget(g, 0, 5, -1);
                    UiData.paintWidget(g, 0, 2, MainCanvas.menuCursor);
                    UiData.paintWidget(g, 0, 6, -1);
                    UiData.paintWidget(g, 0, 7, -1);
                    SceneEffects.drawFade(g);
                    break;
                }
                case MENU_GAME_MODE: {
                    MapData.resources = UiData.effects;
                    for (int w = 0; w < UiData.uiFrames[1].length; ++w) {
                        // Widget 2 frame is choice * 2, plus 1 while the tick counter in
                        // scrollOffset is 0. With choice 1 the frame is 3 for one update in every
                        // six and 2 for the other five.
                        if (w == 2) {
                            UiData.paintWidget(g, 1, w,
                                    (selectedIndex << 1) + (scrollOffset == 0 ? 1 : 0));
                        } else {
                            UiData.paintWidget(g, 1, w, -1);
                        }
                    }
                    // The hint and locked widget stay until gameCleared is set, which happens only
                    // when MENU_MISSION_OVER ends with gameClearPending on.
                    if (!MainCanvas.gameCleared) {
                        Geometry.drawBorderedText(g, "通关后开启", 70, 240, 33, 16711680, 16777215);
                        UiData.paintWidget(g, 5, 24, 0);
                    }
                    break;
                }
                case MENU_SHOP: {
                    // The blink phase advances in paint, not in handleInput, so its speed follows
                    // the paint rate.
                    if (++blinkFrame > 4) {
                        blinkFrame = 0;
                    }
                    for (int w = 0; w < UiData.uiFrames[3].length; ++w) {
                        // Widget 10 + choice blinks between frames 0 and 1 through blinkFrame % 2,
                        // except for entry 4, which is drawn with frame 0 like the others. Widget
                        // 15 + choice is lit with frame 1. With choice 2, widget 12 blinks and
                        // widget 17 is lit.
                        if (w != 10 + selectedIndex || selectedIndex == 4) {
                            if (w == 15 + selectedIndex) {
                                UiData.paintWidget(g, 3, w, 1);
                            } else {
                                UiData.paintWidget(g, 3, w, 0);
                            }
                        } else {
                            UiData.paintWidget(g, 3, w, blinkFrame % 2);
                        }
                    }
                    // Previews the four equipped items, each centred in its layoutRects box at x +
                    // width / 2, y + height / 2. A slot value of -1 means empty and draws nothing.
                    int previewX = layoutRects[0][0] + layoutRects[0][2] / 2;
                    int previewY = layoutRects[0][1] + layoutRects[0][3] / 2;
                    if (Player2.primaryWeapon != -1) {
                        UiData.views[4].setPosition(previewX, previewY);
                        UiData.views[4].drawFrame(g, Player2.primaryWeapon,
                                UiData.animStates[4][Player2.primaryWeapon]);
                    }
                    previewX = layoutRects[1][0] + layoutRects[1][2] / 2;
                    previewY = layoutRects[1][1] + layoutRects[1][3] / 2;
                    if (Player2.secondaryWeapon != -1) {
                        UiData.views[4].setPosition(previewX, previewY);
                        UiData.views[4].drawFrame(g, Player2.secondaryWeapon,
                                UiData.animStates[4][Player2.secondaryWeapon]);
                    }
                    previewX = layoutRects[2][0] + layoutRects[2][2] / 2;
                    previewY = layoutRects[2][1] + layoutRects[2][3] / 2;
                    if (Player2.tertiaryWeapon != -1) {
                        UiData.views[4].setPosition(previewX, previewY);
                        UiData.views[4].drawFrame(g, Player2.tertiaryWeapon,
                                UiData.animStates[4][Player2.tertiaryWeapon]);
                    }
                    previewX = layoutRects[3][0] + layoutRects[3][2] / 2;
                    previewY = layoutRects[3][1] + layoutRects[3][3] / 2;
                    if (Player2.bodyArmor != -1) {
                        UiData.views[4].setPosition(previewX, previewY);
                        UiData.views[4].drawFrame(g, Player2.bodyArmor,
                                UiData.animStates[4][Player2.bodyArmor]);
                    }
                    break;
                }
                case MENU_PROPERTIES: {
                    for (int w = 0; w < UiData.uiFrames[4].length; ++w) {
                        // The list window shows three rows, so selectedIndex - scrollOffset is
                        // 0..2 and only widgets 7..9 take the highlight. Selection 4 with
                        // scrollOffset 2 highlights widget 9.
                        if (w == 7 + selectedIndex - scrollOffset) {
                            UiData.paintFrame(g, 4, w, highlightFrame);
                        } else {
                            UiData.paintWidget(g, 4, w, 0);
                        }
                    }
                    // Money text is placed at the bottom-right corner of box 3 (x + width, y +
                    // height).
                    String moneyText = "$ " + MainCanvas.money;
                    Geometry.drawBorderedText(g, moneyText, layoutRects[3][0] + layoutRects[3][2],
                            layoutRects[3][1] + layoutRects[3][3], 40, 16770143, 4473924);
                    // Draws up to three rows starting at scrollOffset; the break ends the loop
                    // early when fewer items remain in the list.
                    for (int w = 0; w < 3; ++w) {
                        if (w + scrollOffset >= shopItems.length) {
                            break;
                        }
                        int cx = layoutRects[w][0] + layoutRects[w][2] / 2;
                        int cy = layoutRects[w][1] + layoutRects[w][3] / 2;
                        UiData.views[4].setPosition(cx, cy);
                        UiData.views[4].drawFrame(g, shopItems[w + scrollOffset][0],
                                UiData.animStates[4][shopItems[w + scrollOffset][0]]);
                        // Status column 2 picks the tag. Statuses 0 and 1 each have a fixed tag;
                        // status 2 shows one of two tags, depending on whether the item id is in
                        // any of the four equipped slots.
                        switch (shopItems[w + scrollOffset][2]) {
                            case 0:
                                Geometry.drawBorderedText(g, "未激活",
                                        layoutRects[w][0] + layoutRects[w][2],
                                        layoutRects[w][1] + layoutRects[w][3] - 5,
                                        40, 16711680, 4473924);
                                break;
                            case 1:
                                Geometry.drawBorderedText(g, "未购买",
                                        layoutRects[w][0] + layoutRects[w][2],
                                        layoutRects[w][1] + layoutRects[w][3] - 5,
                                        40, 16770143, 4473924);
                                break;
                            case 2:
                                if (shopItems[w + scrollOffset][0] != Player2.primaryWeapon
                                        && shopItems[w + scrollOffset][0] != Player2.secondaryWeapon
                                        && shopItems[w + scrollOffset][0] != Player2.tertiaryWeapon
                                        && shopItems[w + scrollOffset][0] != Player2.bodyArmor) {
                                    Geometry.drawBorderedText(g, "未装备",
                                            layoutRects[w][0] + layoutRects[w][2],
                                            layoutRects[w][1] + layoutRects[w][3] - 5,
                                            40, 65535, 4473924);
                                } else {
                                    Geometry.drawBorderedText(g, "已装备",
                                            layoutRects[w][0] + layoutRects[w][2],
                                            layoutRects[w][1] + layoutRects[w][3] - 5,
                                            40, 16776960, 4473924);
                                }
                                break;
                        }
                    }
                    // Clips to the description box so that lines past its bottom are cut off; the
                    // loop draws every line from lineScroll onward and relies on the clip.
                    // Afterwards the clip goes back to the full 240 x 320 screen.
                    g.setClip(layoutRects[4][0], layoutRects[4][1],
                            layoutRects[4][2], layoutRects[4][3]);
                    for (int w = lineScroll; w < wrappedLines[selectedIndex].length; ++w) {
                        Geometry.drawBorderedText(g, wrappedLines[selectedIndex][w],
                                layoutRects[4][0] + 3,
                                layoutRects[4][1]
                                        + (TextBank.lineHeight + 2) * (w - lineScroll),
                                20, 16770143, 4473924);
                    }
                    // A scrollbar is drawn only when the text is longer than the box. Its range is
                    // lines - visibleLines, at least 1 here, so drawScrollbar never divides by
                    // zero.
                    if (wrappedLines[selectedIndex].length > visibleLines) {
                        drawScrollbar(g, layoutRects[4][0] + layoutRects[4][2],
                                layoutRects[4][1], layoutRects[4][3],
                                lineScroll,
                                wrappedLines[selectedIndex].length - visibleLines);
                    }
                    g.setClip(0, 0, 240, 320);
                    // Four stat bars scale weaponStats columns 7, 10, 5 and 4 to a frame number; a
                    // column 7 value of 90 gives 90 * 6 / 180 = 3. Item ids 22 to 30 show frame 0
                    // on all four bars.
                    if (shopItems[selectedIndex][0] < 22
                            || shopItems[selectedIndex][0] > 30) {
                        UiData.paintWidget(g, 4, 16,
                                StageData.weaponStats[shopItems[selectedIndex][0]][7] * 6 / 180);
                        UiData.paintWidget(g, 4, 17,
                                StageData.weaponStats[shopItems[selectedIndex][0]][10] * 6 / 10);
                        UiData.paintWidget(g, 4, 18,
                                StageData.weaponStats[shopItems[selectedIndex][0]][5] * 6 / 121);
                        UiData.paintWidget(g, 4, 19,
                                StageData.weaponStats[shopItems[selectedIndex][0]][4] * 6 / 101);
                    } else {
                        UiData.paintWidget(g, 4, 16, 0);
                        UiData.paintWidget(g, 4, 17, 0);
                        UiData.paintWidget(g, 4, 18, 0);
                        UiData.paintWidget(g, 4, 19, 0);
                    }
                    break;
                }
                case MENU_MISSION_SELECT: {
                    // Widgets 14 and 24 are skipped here and drawn below with frames that depend
                    // on the selection and its unlock state.
                    for (int w = 0; w < UiData.uiFrames[5].length; ++w) {
                        if (w != 14 && w != 24) {
                            UiData.paintWidget(g, 5, w, 0);
                        }
                    }
                    // Highlights row widget 9 + (selectedIndex - scrollOffset). The four-row
                    // window keeps that difference within 0..3.
                    UiData.paintFrame(g, 5, 9 + selectedIndex - scrollOffset,
                            highlightFrame);
                    g.setFont(TextBank.bodyFont);
                    // Draws exactly four mission titles from scrollOffset, each centred on its row
                    // box, so the table must hold at least four missions. initState clamps
                    // scrollOffset to length - 4 so that the last window ends on the last mission.
                    for (int w = scrollOffset; w < scrollOffset + 4; ++w) {
                        Geometry.drawShadowText(g, Texts.missionTable[w][0],
                                layoutRects[w - scrollOffset][0]
                                        + layoutRects[w - scrollOffset][2] / 2,
                                layoutRects[w - scrollOffset][1],
                                16770143, 4473924, 17);
                    }
                    // Widget 14 takes the selected mission index as its frame, giving each mission
                    // its own picture.
                    UiData.paintWidget(g, 5, 14, selectedIndex);
                    g.setClip(layoutRects[4][0], layoutRects[4][1],
                            layoutRects[4][2], layoutRects[4][3]);
                    g.setFont(TextBank.bodyFont);
                    // Mission text is centred in box 4, with lines spaced by body-font height + 2
                    // and clipped to the box like the shop description.
                    for (int w = lineScroll; w < wrappedLines[selectedIndex].length; ++w) {
                        Geometry.drawShadowText(g, wrappedLines[selectedIndex][w],
                                layoutRects[4][0] + layoutRects[4][2] / 2,
                                layoutRects[4][1]
                                        + (TextBank.bodyFont.getHeight() + 2)
                                        * (w - lineScroll),
                                16770143, 4473924, 17);
                    }
                    if (wrappedLines[selectedIndex].length > visibleLines) {
                        drawScrollbar(g, layoutRects[4][0] + layoutRects[4][2],
                                layoutRects[4][1], layoutRects[4][3],
                                lineScroll,
                                wrappedLines[selectedIndex].length - visibleLines);
                    }
                    g.setClip(0, 0, 240, 320);
                    // Widget 24 shows frame 1 for an unlocked mission and frame 0 for a locked
                    // one; confirm checks the same Player2.isStageUnlocked call.
                    if (Player2.isStageUnlocked(selectedIndex)) {
                        UiData.paintWidget(g, 5, 24, 1);
                    } else {
                        UiData.paintWidget(g, 5, 24, 0);
                    }
                    break;
                }
                case MENU_PROGRESS:
                    drawProgress(g);
                    break;
                case MENU_GAME_RUNNING_SF: {
                    UiData.paintWidget(g, 7, 1, 0);
                    UiData.paintWidget(g, 7, 15, 0);
                    drawHud(g);
                    g.translate(0, slideOffset);
                    UiData.paintWidget(g, 7, 3, 0);
                    UiData.paintWidget(g, 7, 5, 0);
                    UiData.paintWidget(g, 7, 6, 0);
                    UiData.paintWidget(g, 7, 4, 0);
                    UiData.paintWidget(g, 7, 13, 1);
                    UiData.paintWidget(g, 7, 14, 1);
                    UiData.paintWidget(g, 7, 7, focusSlot << 1);
                    drawEquipSlots(g);
                    g.translate(0, -slideOffset);
                    break;
                }
                case MENU_GAME_RUNNING_2D:
                    drawMenuScene(g);
                    break;
                case MENU_GAME_RUNNING_3D:
                    drawMainScene(g);
                    break;
                case MENU_OPTIONS:
                    drawOptionsForm(g);
                    break;
                case MENU_TASK_AGENCY:
                    drawTaskForm(g);
                    break;
                case MENU_SETTINGS: {
                    for (int w = 0; w < UiData.uiFrames[12].length; ++w) {
                        if (w == 7 || w == 10) {
                            continue;
                        }
                        UiData.paintWidget(g, 12, w, 0);
                    }
                    UiData.paintWidget(g, 12, 12 + (selectedIndex << 2), 1);
                    UiData.paintWidget(g, 12, 25 + (soundEnabled ? 0 : 1), 1);
                    UiData.paintWidget(g, 12, 27 + (vibrateEnabled ? 0 : 1), 1);
                    UiData.paintWidget(g, 12, 29 + levelOption, 1);
                    break;
                }
                case MENU_HELP:
                case MENU_ABOUT: {
                    for (int w = 0; w < UiData.uiFrames[state].length; ++w) {
                        UiData.paintWidget(g, state, w, -1);
                    }
                    // Help and About share this branch: every widget of their group is drawn, then
                    // the wrapped text is clipped to panelRect.
                    g.setClip(panelRect[0], panelRect[1],
                            panelRect[2], panelRect[3]);
                    // Draws at most visibleLines lines from scrollOffset. handleScrollInput keeps
                    // scrollOffset at or below panelLines.length - visibleLines, so the window
                    // never runs past the end.
                    for (int w = 0; w < visibleLines; ++w) {
                        if (w + scrollOffset >= panelLines.length) {
                            break;
                        }
                        Geometry.drawBorderedText(g, panelLines[w + scrollOffset],
                                panelRect[0] + 3,
                                panelRect[1] + (TextBank.lineHeight + 2) * w,
                                20, 16770143, 4473924);
                    }
                    if (panelLines.length > visibleLines) {
                        drawScrollbar(g, panelRect[0] + panelRect[2], panelRect[1],
                                panelRect[3], scrollOffset, panelLines.length - visibleLines);
                    }
                    break;
                }
                case MENU_MISSION_OVER:
                    drawResultForm(g);
                    break;
                case MENU_MISSION_CLEAR: {
                    for (int w = 0; w < UiData.uiFrames[16].length; ++w) {
                        UiData.paintWidget(g, 16, w, -1);
                    }
                    break;
                }

                case MENU_LOAD_SAVE: {
                    for (int w = 0; w < UiData.uiFrames[17].length; ++w) {
                        UiData.paintWidget(g, 17, w, -1);
                    }
                    g.setFont(TextBank.titleFont);
                    // The prompt is centred in the panel, with its top one title-font line plus 20
                    // px above the panel's bottom edge.
                    Geometry.drawShadowText(g, "需要继续游戏吗？",
                            panelRect[0] + panelRect[2] / 2,
                            panelRect[1] + panelRect[3]
                                    - TextBank.titleFont.getHeight() - 20,
                            16770143, 4473924, 17);
                    break;
                }
                case MENU_DIALOG: {
                    for (int w = 0; w < UiData.uiFrames[18].length; ++w) {
                        UiData.paintWidget(g, 18, w, 0);
                    }
                    g.setClip(dialogRect[0], dialogRect[1],
                            dialogRect[2], dialogRect[3]);
                    g.setFont(TextBank.titleFont);
                    // Draws at most five lines from dialogScroll; the break handles shorter texts.
                    for (int w = 0; w < 5; ++w) {
                        if (w + dialogScroll >= dialogLines.length) {
                            break;
                        }
                        switch (dialogKind) {
                            case 17:
                                Geometry.drawShadowText(g, dialogLines[w + dialogScroll],
                                        dialogRect[0] + dialogRect[2] / 2,
                                        dialogRect[1] + (TextBank.lineHeight + 2) * w,
                                        65535, 4473924, dialogKind);
                                break;
                            case 20:
                                Geometry.drawShadowText(g, dialogLines[w + dialogScroll],
                                        dialogRect[0] + 3,
                                        dialogRect[1] + (TextBank.lineHeight + 2) * w,
                                        65535, 4473924, dialogKind);
                                break;
                        }
                    }
                    // The scrollbar needs more lines than fit and more than two lines, the same
                    // condition the dialog's scroll keys test before moving.
                    if (dialogLines.length > dialogVisibleLines
                            && dialogLines.length > 2) {
                        drawScrollbar(g, dialogRect[0] + dialogRect[2],
                                dialogRect[1], dialogRect[3],
                                dialogScroll,
                                dialogLines.length - dialogVisibleLines);
                    }
                    g.setClip(0, 0, 240, 320);
                    // The left label starts at its button rect's top-left corner, while the right
                    // label is given the right edge (x + width) of its rect as x.
                    if (dialogButton1Text != null) {
                        Geometry.drawBorderedText(g, dialogButton1Text,
                                dialogButtonRects[0][0], dialogButtonRects[0][1],
                                20, 16770143, 4473924);
                    }
                    if (dialogButton2Text != null) {
                        Geometry.drawBorderedText(g, dialogButton2Text,
                                dialogButtonRects[1][0] + dialogButtonRects[1][2],
                                dialogButtonRects[1][1],
                                24, 16770143, 4473924);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    // ── Main update ───────────────────────────────────────────────────

    public static void updateState() {
        // Input goes only to currentState. While a dialog is stacked that is MENU_DIALOG, which
        // forwards unconsumed presses to the screen below.
        handleInput(currentState);
    }

    // ── State enter ───────────────────────────────────────────────────

    private static void initState(int state) {
        switch (state) {
            case MENU_MAIN:
                // The background is loaded on each entry and dropped on exit; the fade starts over
                // 800 with startFade's other arguments 0.
                menuBackground = Geometry.loadImage("menu");
                SceneEffects.startFade((byte) 0, 0, 800);
                return;
            case MENU_GAME_MODE:
                // Resets the choice and the blink counter so the mode list always opens on choice
                // 0.
                selectedIndex = 0;
                scrollOffset = 0;
                toggleOn = false;
                return;
            case MENU_SHOP:
                // Restores the shop cursor from savedSelection, so coming back from
                // MENU_PROPERTIES lands on the category just browsed. Boxes 22..25 hold the four
                // equipped-item previews.
                selectedIndex = savedSelection;
                layoutRects = new short[4][];
                layoutRects[0] = UiData.getRect(3, 22);
                layoutRects[1] = UiData.getRect(3, 23);
                layoutRects[2] = UiData.getRect(3, 24);
                layoutRects[3] = UiData.getRect(3, 25);
                return;
            case MENU_PROPERTIES:
                // The rows are boxes 26..28, the money corner is box 22 and the description is box
                // 15; visibleLines comes from box 15.
                highlightFrame[0] = 0;
                highlightFrame[1] = 1;
                scrollOffset = 0;
                layoutRects = new short[5][];
                layoutRects[0] = UiData.getRect(4, 26);
                layoutRects[1] = UiData.getRect(4, 27);
                layoutRects[2] = UiData.getRect(4, 28);
                layoutRects[3] = UiData.getRect(4, 22);
                layoutRects[4] = UiData.getRect(4, 15);
                visibleLines = (short) (layoutRects[4][3] / TextBank.bodyFont.getHeight() - 1);
                // The same array goes to Player2.shopEntries, and
                // Player2.getShopItemPrice/getShopItemId are called with row indexes into it.
                // refreshShopItems updates both together for that reason.
                Player2.shopEntries = shopItems = Player2.itemsOfType((byte) (savedSelection + 1));
                // Each row gets its own description: "$" + price + "&" + weapon description,
                // wrapped to the box width minus the scrollbar.
                wrappedLines = new String[shopItems.length][];
                for (int w = 0; w < wrappedLines.length; ++w) {
                    wrappedLines[w] = Geometry.wrapText("$" + Player2.getShopItemPrice(w)
                                    + "&" + StageData.weaponDescriptions[Player2.getShopItemId(w)],
                            TextBank.bodyFont, layoutRects[4][2] - scrollbarWidth);
                }
                return;
            case MENU_MISSION_SELECT:
                // Row boxes 20..23 hold the four visible titles and box 15 the description; column
                // 2 of each missionTable row is wrapped as its text.
                highlightFrame[0] = 0;
                highlightFrame[1] = 1;
                layoutRects = new short[5][];
                layoutRects[0] = UiData.getRect(5, 20);
                layoutRects[1] = UiData.getRect(5, 21);
                layoutRects[2] = UiData.getRect(5, 22);
                layoutRects[3] = UiData.getRect(5, 23);
                layoutRects[4] = UiData.getRect(5, 15);
                visibleLines = (short) (layoutRects[4][3] / TextBank.bodyFont.getHeight() - 1);
                wrappedLines = new String[Texts.missionTable.length][];
                for (int w = 0; w < Texts.missionTable.length; ++w) {
                    wrappedLines[w] = Geometry.wrapText(Texts.missionTable[w][2],
                            TextBank.bodyFont, layoutRects[4][2] - scrollbarWidth);
                }
                // Starts on the mission from Player2.highestUnlockedStage(), capped to the last row. It
                // then scrolls so that row is on top, unless that would leave fewer than four rows
                // below; with 10 missions and index 8, scrollOffset is 6.
                selectedIndex = (byte) Player2.highestUnlockedStage();
                if (selectedIndex > Texts.missionTable.length - 1) {
                    selectedIndex = (byte) (Texts.missionTable.length - 1);
                }
                scrollOffset = selectedIndex;
                if (scrollOffset > Texts.missionTable.length - 4) {
                    scrollOffset = (byte) (Texts.missionTable.length - 4);
                }
                return;
            case MENU_PROGRESS:
                selectedIndex = 0;
                // Wraps one tip picked by Geometry.randomInt(1, length - 1) to 200 px.
                // helpLines[0] is not picked, because drawProgress always shows it as the heading.
                panelLines = Geometry.wrapText(Texts.helpLines[Geometry.randomInt(1, Texts.helpLines.length - 1)],
                        TextBank.bodyFont, 200);
                panelRect = UiData.getRect(6, 1);
                return;
            case MENU_GAME_RUNNING_SF:
                // All three running states start sound 1 with -1 and fill the same seven-box
                // layout. Box 0 is the clipped bar, 1 the frameCount counter, 2 the attribute
                // text, 3 the tertiary sprite, 4 its count, 5 the primary slot and 6 the secondary
                // slot. Only the widget ids behind boxes 2 to 4 differ from one group to another.
                SoundPlayer.playSound(1, -1);
                layoutRects = new short[7][];
                layoutRects[0] = UiData.getRect(7, 2);
                layoutRects[1] = UiData.getRect(7, 12);
                layoutRects[2] = UiData.getRect(7, 16);
                layoutRects[3] = UiData.getRect(7, 11);
                layoutRects[4] = UiData.getRect(7, 10);
                layoutRects[5] = UiData.getRect(7, 9);
                layoutRects[6] = UiData.getRect(7, 8);
                return;
            case MENU_GAME_RUNNING_2D:
                SoundPlayer.playSound(1, -1);
                layoutRects = new short[7][];
                layoutRects[0] = UiData.getRect(8, 2);
                layoutRects[1] = UiData.getRect(8, 12);
                layoutRects[2] = UiData.getRect(8, 14);
                layoutRects[3] = UiData.getRect(8, 10);
                layoutRects[4] = UiData.getRect(8, 11);
                layoutRects[5] = UiData.getRect(8, 9);
                layoutRects[6] = UiData.getRect(8, 8);
                return;
            case MENU_GAME_RUNNING_3D:
                SoundPlayer.playSound(1, -1);
                layoutRects = new short[7][];
                layoutRects[0] = UiData.getRect(9, 2);
                layoutRects[1] = UiData.getRect(9, 12);
                layoutRects[2] = UiData.getRect(9, 14);
                layoutRects[3] = UiData.getRect(9, 10);
                layoutRects[4] = UiData.getRect(9, 11);
                layoutRects[5] = UiData.getRect(9, 9);
                layoutRects[6] = UiData.getRect(9, 8);
                return;
            case MENU_OPTIONS:
                // Stops whatever music is playing and restores the pause cursor saved by the last
                // exitState(MENU_OPTIONS).
                SoundPlayer.stopSound(SoundPlayer.getCurrentMusic());
                selectedIndex = savedSelection;
                return;
            case MENU_TASK_AGENCY:
                // Shows the current stage's mission text, column 2 of its missionTable row,
                // wrapped to the panel width minus the scrollbar.
                panelRect = UiData.getRect(11, 5);
                panelLines = Geometry.wrapText(Texts.missionTable[MainCanvas.currentStage][2],
                        TextBank.bodyFont, panelRect[2] - scrollbarWidth);
                visibleLines = (short) (panelRect[3] / TextBank.bodyFont.getHeight() - 1);
                return;
            case MENU_SETTINGS:
                // Always opens on the first row (sound).
                selectedIndex = 0;
                // vibrateEnabled mirrors SoundPlayer.vibrateOn and soundEnabled mirrors soundOn.
                // The confirm branch writes them back to the same flags, and soundEnabled also to
                // musicOn.
                vibrateEnabled = SoundPlayer.vibrateOn;
                soundEnabled = SoundPlayer.soundOn;
                levelOption = MainCanvas.difficulty;
                return;
            case MENU_HELP:
                // The panel is built only when the fields are null; clearPanel on exit nulls them,
                // so each visit builds them again.
                if (panelRect == null) {
                    panelRect = UiData.getRect(13, 5);
                }
                if (panelLines == null) {
                    panelLines = Geometry.wrapText("    菜单中左，右，上，下方向键（2，4，6，8键）：移动选项，中间键：确定，左软键：确定，右软键：返回。游戏中方向上键（2键）：当角色在平地上时为跳，在绳子上时为沿绳子上爬，攀在平台边沿(箱子)时为翻上平台(箱子)，站在门边时为进门躲藏。|    方向下键（8键）：蹲下，攀在平台边沿时为从平台落下。|蹲下时双击方向左右键（4,6键）：左右滚动、闪避。|    方向左右键（4,6键）：控制角色左右移动，双击方向键切换为奔跑状态。|    中间键（5键）：对话，攻击，射击|    1键：更换弹夹|    3键：切换武器|    7键：向左滚动、闪避|    9键：向右滚动、闪避|    0键:调整扔雷轨迹，5键扔雷|    *键：开启/关闭狙击枪瞄准镜, 加血|    左软键：调出游戏菜单|    右软键：任务说明|    4、6键：武器购买时可滚动武器的介绍信息|    #键：游戏时可以显示/隐藏底部的信息栏",
                            TextBank.bodyFont, panelRect[2] - scrollbarWidth);
                    visibleLines = (short) (panelRect[3] / TextBank.bodyFont.getHeight() - 1);
                }
                return;
            case MENU_ABOUT:
                if (panelRect == null) {
                    panelRect = UiData.getRect(14, 4);
                }
                if (panelLines == null) {
                    panelLines = Geometry.wrapText("|示例工作室|000-00000000|www.studio.example|service@studio.example",
                            TextBank.bodyFont, panelRect[2] - scrollbarWidth);
                    visibleLines = (short) (panelRect[3] / TextBank.bodyFont.getHeight() - 1);
                }
                return;
            case MENU_MISSION_OVER: {
                panelRect = UiData.getRect(15, 2);
                panelLines = new String[3];
                // each frame lasts 70 ms; round up to whole seconds
                int elapsedMs = MainCanvas.frameCount * 70;
                // Example: frameCount 15 is 1050 ms, so 1 s plus 1 for the 50 ms remainder gives 2
                // s. frameCount 1000 is 70000 ms, shown as 1 minute 10 seconds.
                int seconds = elapsedMs / 1000 + (elapsedMs % 1000 > 0 ? 1 : 0);
                panelLines[0] = seconds / 60 + "分" + seconds % 60 + "秒";
                panelLines[1] = String.valueOf(MainCanvas.getCloseKills());
                panelLines[2] = String.valueOf(MainCanvas.getRangedKills());
                return;
            }
            case MENU_MISSION_CLEAR:
                // Restarts animation 1 of group 16 (with argument 8) each time the screen opens;
                // exitState stops it.
                UiData.resetAnim(16, 1, 8);
                panelRect = UiData.getRect(16, 4);
                return;
            case MENU_LOAD_SAVE:
                // Restarts animation 1 of group 17 (with argument 8); exitState stops it.
                UiData.resetAnim(17, 1, 8);
                panelRect = UiData.getRect(17, 1);
                return;

            case MENU_DIALOG:
                // dialog already set up by caller
        }
    }

    private static void exitState(int state) {
        switch (state) {
            case MENU_MAIN:
                // Releases the main-menu background.
                menuBackground = null;
                return;
            case MENU_GAME_MODE:
                // Also clears savedSelection, so the shop entered next starts on entry 0.
                selectedIndex = 0;
                toggleOn = false;
                scrollOffset = 0;
                savedSelection = 0;
                return;
            case MENU_SHOP:
                // savedSelection is left alone here, so MENU_PROPERTIES can list the chosen
                // category and the shop cursor can come back to it.
                selectedIndex = 0;
                layoutRects = null;
                return;
            case MENU_PROPERTIES:
                // Drops the item list, descriptions and layout, and zeroes the cursor and scroll
                // values.
                selectedIndex = 0;
                scrollOffset = 0;
                layoutRects = null;
                shopItems = null;
                wrappedLines = null;
                lineScroll = 0;
                visibleLines = 0;
                return;
            case MENU_MISSION_SELECT:
                scrollOffset = 0;
                layoutRects = null;
                selectedIndex = 0;
                wrappedLines = null;
                lineScroll = 0;
                visibleLines = 0;
                return;
            case MENU_PROGRESS:
                // Falls through to the next case, so the loading screen also drops its tip panel,
                // exactly like the result screen.
                selectedIndex = 0;
            case MENU_MISSION_OVER:
                panelLines = null;
                panelRect = null;
                return;
            case MENU_GAME_RUNNING_SF:
                // Clears the HUD layout and sets focusSlot and slideState to 0; slideOffset is
                // kept, so the panel reopens where it was last slid.
                resetSelectionAndClear();
                return;
            case MENU_GAME_RUNNING_2D:
                resetSelectionAndClear();
                return;
            case MENU_GAME_RUNNING_3D:
                resetSelectionAndClear();
                return;
            case MENU_OPTIONS:
                KeyInput.reset();
                // Saves the pause cursor so that initState(MENU_OPTIONS) restores it after a trip
                // to settings or help.
                savedSelection = selectedIndex;
                selectedIndex = 0;
                return;
            case MENU_TASK_AGENCY:
                // Drops the task panel and resets its scroll; initState builds it again from the
                // current stage on the next visit.
                KeyInput.reset();
                panelRect = null;
                panelLines = null;
                scrollOffset = 0;
                visibleLines = 0;
                return;
            case MENU_SETTINGS:
                return;
            case MENU_HELP:
                clearPanel();
                return;
            case MENU_ABOUT:
                clearPanel();
                return;
            case MENU_MISSION_CLEAR:
                // Stops the animation that initState started with resetAnim before the panel is
                // released.
                UiData.stopAnim(16, 1);
                panelRect = null;
                return;
            case MENU_LOAD_SAVE:
                UiData.stopAnim(17, 1);
                panelRect = null;
                return;
            case MENU_DIALOG:
                // Clears only text, labels, scroll and kind; dialogRect and the button rects stay
                // cached for the next showDialog.
                dialogButton1Text = null;
                dialogButton2Text = null;
                dialogLines = null;
                dialogScroll = 0;
                dialogKind = 0;
                return;
        }
    }

    // ── Input handling ────────────────────────────────────────────────

    private static void handleInput(int state) {
        switch (state) {
            case MENU_MAIN:
                ++tickCount;
                // The main menu's cursor movement and selection are handled by MainCanvas using
                // the mainMenuItems count.
                MainCanvas.navigateMenu(MainCanvas.mainMenuItems.length, 0);
                MainCanvas.handleSoftKey(MainCanvas.menuCursor);
                return;
            case MENU_GAME_MODE:
                // Without gameCleared only choices 0 and 1 cycle. Once gameCleared is set, choice
                // 2 joins the cycle and paint drops the locked hint.
                if (!MainCanvas.gameCleared) {
                    if (KeyInput.isJustPressed(1)) {
                        if (selectedIndex > 0) {
                            --selectedIndex;
                        } else {
                            selectedIndex = 1;
                        }
                        scrollOffset = 0;
                    } else if (KeyInput.isJustPressed(2)) {
                        if (selectedIndex <= 0) {
                            ++selectedIndex;
                        } else {
                            selectedIndex = 0;
                        }
                        scrollOffset = 0;
                    } else if (KeyInput.isJustPressed(20480)) {
                        // Confirm stores the chosen character, applies stage defaults and opens
                        // the shop; the move keys only cycle between choices 0 and 1 here.
                        MainCanvas.setCharacter(selectedIndex);
                        Player2.applyStageDefaults();
                        setState(MENU_SHOP);
                    } else if (KeyInput.isJustPressed(8192)) {
                        setState(MENU_MAIN);
                        return;
                    }
                    // Advances the blink counter on every update, wrapping from 5 to 0. Cursor
                    // moves set it to 0 first, so after a move the count restarts at 1.
                    ++scrollOffset;
                    if (scrollOffset > 5) {
                        scrollOffset = 0;
                    }
                    return;
                }
                // Same as the branch above, but with three choices: 0 wraps back to 2 and 2 wraps
                // forward to 0.
                if (KeyInput.isJustPressed(1)) {
                    if (selectedIndex > 0) {
                        --selectedIndex;
                    } else {
                        selectedIndex = 2;
                    }
                    scrollOffset = 0;
                } else if (KeyInput.isJustPressed(2)) {
                    if (selectedIndex < 2) {
                        ++selectedIndex;
                    } else {
                        selectedIndex = 0;
                    }
                    scrollOffset = 0;
                } else if (KeyInput.isJustPressed(20480)) {
                    MainCanvas.setCharacter(selectedIndex);
                    Player2.applyStageDefaults();
                    setState(MENU_SHOP);
                } else if (KeyInput.isJustPressed(8192)) {
                    setState(MENU_MAIN);
                    return;
                }
                ++scrollOffset;
                if (scrollOffset > 5) {
                    scrollOffset = 0;
                }
                return;
            case MENU_SHOP:
                // With a dialog above the shop, only the back press is handled, and it closes the
                // dialog.
                if (stackDepth == 1) {
                    if (KeyInput.isJustPressed(1)) {
                        if (selectedIndex > 0) {
                            --selectedIndex;
                        } else {
                            selectedIndex = 4;
                        }
                        return;
                    }
                    if (KeyInput.isJustPressed(2)) {
                        if (selectedIndex < 4) {
                            ++selectedIndex;
                        } else {
                            selectedIndex = 0;
                        }
                        return;
                    }
                    if (KeyInput.isJustPressed(20480)) {
                        // savedSelection records the category (0..3). MENU_PROPERTIES lists
                        // itemsOfType(savedSelection + 1), and the shop cursor returns to
                        // this entry. Entry 4 opens mission select with savedSelection cleared.
                        savedSelection = selectedIndex;
                        switch (selectedIndex) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                                setState(MENU_PROPERTIES);
                                return;
                            case 4:
                                savedSelection = 0;
                                setState(MENU_MISSION_SELECT);
                                return;
                            default:
                                return;
                        }
                    } else if (KeyInput.isJustPressed(8192)) {
                        setState(MENU_GAME_MODE);
                        return;
                    }
                } else if (KeyInput.isJustPressed(8192)) {
                    popState();
                    return;
                }
                return;
            case MENU_PROPERTIES:
                if (stackDepth == 1) {
                    // Up moves the cursor and the three-row window follows, keeping scrollOffset
                    // within selectedIndex - 2 .. selectedIndex. Wrapping from the top jumps to
                    // the last row with the window ending there: 5 items give selectedIndex 4 and
                    // scrollOffset 2, while 2 items give -1, clamped to 0.
                    if (KeyInput.isJustPressed(1)) {
                        if (selectedIndex > 0) {
                            --selectedIndex;
                            if (scrollOffset > selectedIndex) {
                                scrollOffset = selectedIndex;
                            }
                        } else {
                            selectedIndex = (byte) (shopItems.length - 1);
                            scrollOffset = (byte) (selectedIndex - 2);
                            if (scrollOffset < 0) {
                                scrollOffset = 0;
                            }
                        }
                        lineScroll = 0;
                        return;
                    } else if (KeyInput.isJustPressed(2)) {
                        // Down moves the window only once the cursor passes its third row; from
                        // the last row it wraps to row 0 with scrollOffset 0.
                        if (selectedIndex < shopItems.length - 1) {
                            ++selectedIndex;
                            if (scrollOffset < selectedIndex - 2) {
                                scrollOffset = (byte) (selectedIndex - 2);
                            }
                        } else {
                            selectedIndex = 0;
                            scrollOffset = 0;
                        }
                        lineScroll = 0;
                        return;
                    } else if (KeyInput.isJustPressed(4) || KeyInput.isDown(4)) {
                        if (lineScroll > 0) {
                            --lineScroll;
                        }
                        return;
                    } else if (KeyInput.isJustPressed(8) || KeyInput.isDown(8)) {
                        if (lineScroll < wrappedLines[selectedIndex].length - visibleLines) {
                            ++lineScroll;
                        }
                        return;
                    } else if (KeyInput.isJustPressed(20480)) {
                        // Confirm only opens a dialog that fits the row's status. The purchase or
                        // equip itself runs later, in the branch for stackDepth above 1, when the
                        // dialog passes a confirm press down.
                        switch (shopItems[selectedIndex][2]) {
                            case 0:
                                showDialog("|尚未激活 [" + StageData.weaponNames[Player2.getShopItemId(selectedIndex)] + "]!",
                                        null, "返回", 17);
                                pushState(MENU_DIALOG);
                                return;
                            case 1:
                                if (MainCanvas.money >= Player2.getShopItemPrice(selectedIndex)) {
                                    String message = "确认要购买 [" + StageData.weaponNames[Player2.getShopItemId(selectedIndex)]
                                            + "] 吗？将会花费你$" + Player2.getShopItemPrice(selectedIndex) + "的钱币。";
                                    String backLabel = "返回";
                                    String confirmLabel = "确定";
                                    showDialog(message, confirmLabel, backLabel, 20);
                                    pushState(MENU_DIALOG);
                                    return;
                                } else {
                                    showDialog("|你还买不起这件装备!", null, "返回", 17);
                                    pushState(MENU_DIALOG);
                                    return;
                                }
                            case 2:
                                if (shopItems[selectedIndex][0] != Player2.primaryWeapon
                                        && shopItems[selectedIndex][0] != Player2.secondaryWeapon
                                        && shopItems[selectedIndex][0] != Player2.tertiaryWeapon
                                        && shopItems[selectedIndex][0] != Player2.bodyArmor) {
                                    // For character 2, the first category and category-0 items are
                                    // refused with a message. The confirm branch below repeats the
                                    // same checks.
                                    if (MainCanvas.getCharacter() == 2
                                            && (savedSelection == 0 || Player2.typeOfSpecial((short) Player2.getShopItemId(selectedIndex)) == 0)) {
                                        showDialog("|此角色禁止携带暴力武器以及管制刀具!", null, "返回", 17);
                                        pushState(MENU_DIALOG);
                                        return;
                                    } else {
                                        showDialog("|现在装配 [" + StageData.weaponNames[Player2.getShopItemId(selectedIndex)] + "] 吗?", "确定", "返回", 17);
                                        pushState(MENU_DIALOG);
                                        return;
                                    }
                                } else {
                                    showDialog("|已经装配过 [" + StageData.weaponNames[Player2.getShopItemId(selectedIndex)] + "]!",
                                            null, "返回", 17);
                                    pushState(MENU_DIALOG);
                                    return;
                                }
                        }
                        return;
                    } else if (KeyInput.isJustPressed(8192)) {
                        setState(MENU_SHOP);
                        return;
                    }
                } else if (KeyInput.isJustPressed(20480)) {
                    // Acts on the row that was selected when the dialog opened, since the cursor
                    // cannot move while the dialog is stacked.
                    switch (shopItems[selectedIndex][2]) {
                        // Status 0 has no action, so the dialog stays open until back closes it.
                        case 0:
                            return;
                        case 1:
                            // Money is checked again because it may have changed since the dialog
                            // opened. On success the price is deducted and the item goes into the
                            // slot chosen by savedSelection. It is then flagged in itemFlags and
                            // the list refiltered so its status reads as owned.
                            if (MainCanvas.money >= Player2.getShopItemPrice(selectedIndex)) {
                                // Example: with 500 money and a price of 300, money drops to 200.
                                // For character 2, categories 0 and 2 can still take the money
                                // without filling the slot when the same limits as the first
                                // dialog apply.
                                MainCanvas.money -= Player2.getShopItemPrice(selectedIndex);
                                if (savedSelection == 0) {
                                    if (MainCanvas.getCharacter() != 2) {
                                        Player2.primaryWeapon = (byte) shopItems[selectedIndex][0];
                                    }
                                } else if (savedSelection == 1) {
                                    Player2.secondaryWeapon = (byte) shopItems[selectedIndex][0];
                                } else if (savedSelection == 2) {
                                    if (MainCanvas.getCharacter() != 2
                                            || Player2.typeOfSpecial(
                                            (short) Player2.getShopItemId(selectedIndex)) != 0) {
                                        Player2.tertiaryWeapon = (byte) shopItems[selectedIndex][0];
                                    }
                                } else if (savedSelection == 3) {
                                    Player2.bodyArmor = (byte) shopItems[selectedIndex][0];
                                } else {
                                    throw new RuntimeException("Error In doForm_shop s_focusMenu="
                                            + savedSelection);
                                }
                                // Flags the item id as owned in Player2.itemFlags, then refreshes
                                // the rows and closes the dialog.
                                int itemId = Player2.getShopItemId(selectedIndex);
                                Player2.markItemOwned(Player2.itemFlags, itemId);
                                refreshShopItems();
                                popState();
                            }
                            return;
                        // Equips the row's item into the slot of the current category unless it is
                        // already the primary, secondary or tertiary item. In both cases the item
                        // is flagged, the list refreshed and the dialog closed. Character 2
                        // returns early, leaving the dialog open, for category 0 and for category
                        // 2 items of special type 0.
                        case 2: {
                            if (shopItems[selectedIndex][0] != Player2.primaryWeapon
                                    && shopItems[selectedIndex][0] != Player2.secondaryWeapon
                                    && shopItems[selectedIndex][0] != Player2.tertiaryWeapon) {
                                if (savedSelection == 0) {
                                    if (MainCanvas.getCharacter() == 2) {
                                        return;
                                    }
                                    Player2.primaryWeapon = (byte) shopItems[selectedIndex][0];
                                } else if (savedSelection == 1) {
                                    Player2.secondaryWeapon = (byte) shopItems[selectedIndex][0];
                                } else if (savedSelection == 2) {
                                    if (MainCanvas.getCharacter() == 2
                                            && Player2.typeOfSpecial((short) Player2.getShopItemId(selectedIndex)) == 0) {
                                        return;
                                    }
                                    Player2.tertiaryWeapon = (byte) shopItems[selectedIndex][0];
                                } else if (savedSelection == 3) {
                                    Player2.bodyArmor = (byte) shopItems[selectedIndex][0];
                                } else {
                                    throw new RuntimeException("Error In doForm_shop s_focusMenu="
                                            + savedSelection);
                                }
                            }
                            int itemId = Player2.getShopItemId(selectedIndex);
                            Player2.markItemOwned(Player2.itemFlags, itemId);
                            refreshShopItems();
                            popState();
                            return;
                        }
                        default:
                            return;
                    }
                } else if (KeyInput.isJustPressed(8192)) {
                    popState();
                    return;
                }
                return;
            case MENU_MISSION_SELECT:
                if (stackDepth == 1) {
                    // Wrapping up from row 0 selects the last row, taking the length from
                    // Player2.taskNames, and sets scrollOffset to that row - 3 so the final four
                    // rows fill the window.
                    if (KeyInput.isJustPressed(1)) {
                        if (selectedIndex <= 0) {
                            selectedIndex = (byte) (Player2.taskNames.length - 1);
                            scrollOffset = (byte) (selectedIndex - 3);
                            return;
                        }
                        // The four-row window keeps scrollOffset within selectedIndex - 3 ..
                        // selectedIndex; moving above the window's top row pulls the window up
                        // with it.
                        --selectedIndex;
                        if (scrollOffset > selectedIndex) {
                            scrollOffset = selectedIndex;
                            return;
                        }
                    } else if (KeyInput.isJustPressed(2)) {
                        if (selectedIndex >= Texts.missionTable.length - 1) {
                            selectedIndex = 0;
                            scrollOffset = 0;
                            return;
                        }
                        ++selectedIndex;
                        // Example: scrollOffset 2 with the cursor moving from 5 to 6 gives 6 - 3 =
                        // 3, so row 6 becomes the window's fourth row.
                        if (scrollOffset < selectedIndex - 3) {
                            scrollOffset = (byte) (selectedIndex - 3);
                            return;
                        }
                    } else if (KeyInput.isJustPressed(4) || KeyInput.isDown(4)) {
                        if (lineScroll > 0) {
                            --lineScroll;
                        }
                        return;
                    } else if (KeyInput.isJustPressed(8) || KeyInput.isDown(8)) {
                        if (lineScroll < wrappedLines[selectedIndex].length - visibleLines) {
                            ++lineScroll;
                        }
                        return;
                    } else if (KeyInput.isJustPressed(20480)) {
                        // An unlocked mission sets MainCanvas.mode to 0 and the next stage, then
                        // opens the loading screen; a locked one shows a one-button dialog.
                        if (Player2.isStageUnlocked(selectedIndex)) {
                            MainCanvas.mode = 0;
                            MainCanvas.setNextStage(selectedIndex);
                            setState(MENU_PROGRESS);
                            return;
                        }
                        showDialog("|本关卡未开启!", null, "返回", 17);
                        pushState(MENU_DIALOG);
                        return;
                    } else if (KeyInput.isJustPressed(8192)) {
                        setState(MENU_SHOP);
                        return;
                    }
                } else if (KeyInput.isJustPressed(8192)) {
                    popState();
                    return;
                }
                return;
            case MENU_PROGRESS:
                // loadSubStep is counted up once per update here and set to 0 when loading
                // finishes.
                ++MainCanvas.loadSubStep;
                // Once MainCanvas.loadStep reaches 100, actors are reloaded and the running state
                // for the current character (0, 1 or 2) opens. Below that, selectedIndex carries
                // the percentage that drawProgress prints.
                if (MainCanvas.loadStep >= 100) {
                    selectedIndex = 100;
                    if (100 != 100) {
                        selectedIndex = 100;
                        return;
                    } else {
                        // Actors are reloaded before the running screen opens; a character id
                        // outside 0..2 leaves the loading screen in place.
                        MainCanvas.loadSubStep = 0;
                        MainCanvas.reloadActors();
                        int character = MainCanvas.getCharacter();
                        if (character == 0) {
                            setState(MENU_GAME_RUNNING_SF);
                        } else if (character == 1) {
                            setState(MENU_GAME_RUNNING_2D);
                        } else {
                            if (character != 2) {
                                return;
                            }
                            setState(MENU_GAME_RUNNING_3D);
                        }
                    }
                } else {
                    // Example: loadStep 37 gives 100 * 37 / 100 = 37, so drawProgress shows 37%.
                    selectedIndex = (byte) (100 * MainCanvas.loadStep / 100);
                }
                return;
            case MENU_GAME_RUNNING_SF:
                // handleCommonKeys returns true when it has changed state; all three running
                // states return either way.
                if (handleCommonKeys()) {
                    return;
                }
                return;
            case MENU_GAME_RUNNING_2D:
                if (handleCommonKeys()) {
                    return;
                }
                return;
            case MENU_GAME_RUNNING_3D:
                if (handleCommonKeys()) {
                    return;
                }
                return;
            case MENU_OPTIONS:
                if (stackDepth == 1) {
                    if (KeyInput.isJustPressed(1)) {
                        if (selectedIndex > 0) {
                            --selectedIndex;
                            return;
                        }
                        // Wraps within MainCanvas.pauseMenuItems: from entry 0, up selects the
                        // last entry.
                        selectedIndex = (byte) (MainCanvas.pauseMenuItems.length - 1);
                        return;
                    }
                    if (KeyInput.isJustPressed(2)) {
                        if (selectedIndex < MainCanvas.pauseMenuItems.length - 1) {
                            ++selectedIndex;
                            return;
                        }
                        selectedIndex = 0;
                        return;
                    }
                    if (KeyInput.isJustPressed(20480)) {
                        // Entry 0 goes back to the running screen, 1 opens settings, 2 opens help
                        // and 3 asks to end the mission with a yes/no dialog.
                        switch (selectedIndex) {
                            case 0:
                                enterGameMode();
                                return;
                            case 1:
                                setState(MENU_SETTINGS);
                                return;
                            case 2:
                                setState(MENU_HELP);
                                return;
                            case 3:
                                showDialog("|确认结束任务？", Texts.yesNoLabels[0],
                                        Texts.yesNoLabels[1], 17);
                                pushState(MENU_DIALOG);
                                return;
                            default:
                                return;
                        }
                    } else {
                        return;
                    }
                } else if (KeyInput.isJustPressed(20480)) {
                    savedSelection = 0;
                    MainCanvas.unloadResources(true);
                    MainCanvas.setState(2);
                    popState();
                    return;
                } else if (KeyInput.isJustPressed(8192)) {
                    popState();
                    return;
                }
                return;
            case MENU_TASK_AGENCY:
                // Up and down scroll the mission text one line per press, between 0 and
                // panelLines.length - visibleLines.
                if (KeyInput.isJustPressed(1)) {
                    if (scrollOffset > 0) {
                        --scrollOffset;
                        return;
                    }
                } else if (KeyInput.isJustPressed(2)) {
                    if (scrollOffset < panelLines.length - visibleLines) {
                        ++scrollOffset;
                        return;
                    }
                } else {
                    // Confirm does nothing here; back returns to the running screen for the
                    // current character.
                    if (KeyInput.isJustPressed(20480)) {
                        return;
                    }
                    if (KeyInput.isJustPressed(8192)) {
                        enterGameMode();
                        return;
                    }
                }
                return;
            case MENU_SETTINGS:
                if (KeyInput.isJustPressed(1)) {
                    if (selectedIndex > 0) {
                        --selectedIndex;
                        return;
                    }
                    selectedIndex = 2;
                    return;
                }
                if (KeyInput.isJustPressed(2)) {
                    if (selectedIndex < 2) {
                        ++selectedIndex;
                        return;
                    }
                    selectedIndex = 0;
                    return;
                }
                // For sound and vibration, left and right do the same toggle. For difficulty they
                // step in opposite directions with wrap: from 0, left gives 2 and right gives 1.
                if (KeyInput.isJustPressed(4)) {
                    if (selectedIndex == 0) {
                        soundEnabled = !soundEnabled;
                        // Music follows the toggle at once, and sound 3 plays once when it is
                        // switched on; soundOn is written only on confirm.
                        SoundPlayer.musicOn = soundEnabled;
                        if (soundEnabled) {
                            SoundPlayer.playSound(3, 1);
                        }
                        return;
                    } else if (selectedIndex == 1) {
                        vibrateEnabled = !vibrateEnabled;
                        // Vibration follows the toggle at once, and turning it on vibrates for 300
                        // ms as a sample.
                        SoundPlayer.vibrateOn = vibrateEnabled;
                        if (vibrateEnabled) {
                            SoundPlayer.vibrate(CMIDlet.instance, 300);
                        }
                        return;
                    } else if (selectedIndex == 2) {
                        // levelOption wraps within 0..2 and becomes MainCanvas.difficulty on
                        // confirm.
                        if (levelOption > 0) {
                            --levelOption;
                            return;
                        }
                        levelOption = 2;
                        return;
                    } else {
                        return;
                    }
                } else if (KeyInput.isJustPressed(8)) {
                    if (selectedIndex == 0) {
                        soundEnabled = !soundEnabled;
                        SoundPlayer.musicOn = soundEnabled;
                        if (soundEnabled) {
                            SoundPlayer.playSound(3, 1);
                        }
                        return;
                    } else if (selectedIndex == 1) {
                        vibrateEnabled = !vibrateEnabled;
                        SoundPlayer.vibrateOn = vibrateEnabled;
                        if (vibrateEnabled) {
                            SoundPlayer.vibrate(CMIDlet.instance, 300);
                        }
                        return;
                    } else if (selectedIndex == 2) {
                        if (levelOption < 2) {
                            ++levelOption;
                            return;
                        }
                        levelOption = 0;
                        return;
                    } else {
                        return;
                    }
                } else if (KeyInput.isJustPressed(20480)) {
                    // Confirm writes all three settings and saves record 1, and stops the music if
                    // it is off. It then returns to the pause menu when MainCanvas.state is 4,
                    // otherwise calls MainCanvas.setState(2).
                    SoundPlayer.vibrateOn = vibrateEnabled;
                    SoundPlayer.musicOn = soundEnabled;
                    SoundPlayer.soundOn = soundEnabled;
                    MainCanvas.difficulty = (byte) levelOption;
                    RecordPersistence.saveRecord("HOURS24_GAME_CONFIG", 1);
                    if (!SoundPlayer.musicOn) {
                        SoundPlayer.stopSound(SoundPlayer.getCurrentMusic());
                    }
                    if (MainCanvas.state == 4) {
                        setState(MENU_OPTIONS);
                        return;
                    } else {
                        MainCanvas.setState(2);
                        return;
                    }
                } else {
                    return;
                }
            case MENU_HELP:
            case MENU_ABOUT:
                handleScrollInput();
                return;
            case MENU_MISSION_OVER:
                // Any new key press leaves the result screen.
                if (!KeyInput.hasNewPress()) {
                    break;
                }
                // On both paths the current stage's unlockFlags entry is set to 6 and the record
                // saved before leaving. With gameClearPending on, gameCleared is also set, which
                // opens choice 2 in MENU_GAME_MODE.
                if (MainCanvas.gameClearPending) {
                    MainCanvas.gameCleared = true;
                    Player2.unlockFlags[MainCanvas.currentStage] = 6;
                    RecordPersistence.saveRecord("HOURS24_GAME", 2);
                    MainCanvas.setState(6);
                    return;
                }
                Player2.unlockFlags[MainCanvas.currentStage] = 6;
                RecordPersistence.saveRecord("HOURS24_GAME", 2);
                // Without a pending clear, resources are unloaded, MainCanvas goes to state 2 and
                // the shop reopens for the next mission.
                MainCanvas.unloadResources(true);
                MainCanvas.setState(2);
                setState(MENU_SHOP);
                break;

            case MENU_MISSION_CLEAR:
                // Confirm moves from the mission-clear picture to the result screen.
                if (KeyInput.isJustPressed(20480)) {
                    setState(MENU_MISSION_OVER);
                }
                return;
            case MENU_LOAD_SAVE:
                if (KeyInput.isJustPressed(20480)) {
                    // Confirm sets MainCanvas state 4, opens the running screen, restores saved
                    // actor states, loads the level and starts a 600 fade. Back unloads resources
                    // and calls MainCanvas.setState(2).
                    MainCanvas.setState(4);
                    // Relies on MENU_GAME_RUNNING_SF, _2D and _3D being 7, 8 and 9, matching
                    // character ids 0, 1 and 2 as enterGameMode maps them.
                    setState(MENU_GAME_RUNNING_SF + MainCanvas.characterId);
                    MainCanvas.restoreActorStates();
                    MainCanvas.loadLevel();
                    SceneEffects.startFade((byte) 0, 0, 600);
                } else if (KeyInput.isJustPressed(8192)) {
                    MainCanvas.unloadResources(true);
                    MainCanvas.setState(2);
                }
                return;
            case MENU_DIALOG:
                // Held up and down scroll the dialog text, using the same bounds as the scrollbar
                // and only for texts longer than two lines.
                if (KeyInput.isDown(1)) {
                    if (dialogScroll > 0 && dialogLines.length > 2) {
                        --dialogScroll;
                    }
                    return;
                } else if (KeyInput.isDown(2)) {
                    if (dialogScroll < dialogLines.length - dialogVisibleLines && dialogLines.length > 2) {
                        ++dialogScroll;
                    }
                    return;
                } else if (!MainCanvas.updateDialog()) {
                    // stateStack[stackDepth - 2] is the screen under the dialog, slot 0 at depth
                    // 2. It runs while stackDepth is still 2, so it takes its dialog branch rather
                    // than its normal one.
                    handleInput(stateStack[stackDepth - 2]);
                }
                return;
        }
    }

    // ── Scrollbar drawing ─────────────────────────────────────────────

    private static void drawScrollbar(Graphics g, int x, int y, int height,
                                      int position, int range) {
        // The caller's clip is saved so that the box clip it set is still in place after the bar
        // is drawn.
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        int barX = x - scrollbarWidth;
        g.setClip(barX, y, scrollbarWidth, height);
        // Tiles the track image from the top of the bar down until it covers the full height; the
        // clip cuts the last tile.
        int py = 0;
        while (py < height) {
            g.drawImage(scrollbarBottom, barX, y + py, 20);
            py += scrollbarBottom.getHeight();
        }
        int topHeight = scrollbarTop.getHeight();
        // Thumb top is y + (height - 17) * position / range. With height 100, position 3 and range
        // 6 that is y + 83 * 3 / 6 = y + 41; at position == range the thumb touches the bottom.
        // range must be above 0, which every caller ensures.
        g.drawImage(scrollbarTop, barX,
                y + (height - scrollbarTop.getHeight()) * position / range, 20);
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    // ── Stack management ──────────────────────────────────────────────

    public static void pushState(int state) {
        // Only one dialog can be stacked, so at depth 2 the call changes nothing. The entry
        // written is always MENU_DIALOG, and initState does nothing for it, so showDialog must
        // come first, as every caller here does.
        if (stackDepth < 2) {
            stateStack[stackDepth] = MENU_DIALOG;
            ++stackDepth;
            currentState = MENU_DIALOG;
            initState(MENU_DIALOG);
        }
    }

    public static void popState() {
        if (stackDepth > 0) {
            // Runs exitState for every entry above the base, then makes the base current again
            // without calling initState, so the base screen keeps its cursor, lists and layout.
            for (int w = 1; w < stackDepth; ++w) {
                exitState(stateStack[w]);
            }
            stackDepth = 1;
            currentState = stateStack[0];
        }
    }

    // ── Panel helpers ─────────────────────────────────────────────────

    private static void clearPanel() {
        // Shared exit step for Help and About, which forces their panels to be rebuilt on the next
        // visit.
        panelRect = null;
        panelLines = null;
        visibleLines = 0;
        scrollOffset = 0;
    }

    private static void handleScrollInput() {
        // Held keys 1 and 2 scroll one line per update between 0 and panelLines.length -
        // visibleLines.
        if (KeyInput.isDown(1)) {
            if (scrollOffset > 0) {
                --scrollOffset;
            }
            return;
        } else if (KeyInput.isDown(2)) {
            if (scrollOffset < panelLines.length - visibleLines) {
                ++scrollOffset;
            }
            return;
        } else if (KeyInput.isJustPressed(20480)) {
            return;
        } else if (KeyInput.isJustPressed(8192)) {
            // Back returns to the pause menu when MainCanvas.state is 4, otherwise calls
            // MainCanvas.setState(2).
            if (MainCanvas.state == 4) {
                setState(MENU_OPTIONS);
            } else {
                MainCanvas.setState(2);
            }
        }
    }

    public static void showDialog(String text, String leftLabel, String rightLabel, int align) {
        // The text box and visible-line count are fetched once and reused by every later dialog.
        if (dialogRect == null) {
            dialogRect = UiData.getRect(18, 2);
            dialogVisibleLines = (short) (dialogRect[3] / TextBank.titleFont.getHeight() - 1);
        }
        if (dialogButtonRects == null) {
            dialogButtonRects = new short[2][];
            dialogButtonRects[0] = UiData.getRect(18, 3);
            dialogButtonRects[1] = UiData.getRect(18, 4);
        }
        // Wraps to the box width minus the scrollbar, so a long text leaves room for the bar that
        // paint may add.
        dialogLines = Geometry.wrapText(text, TextBank.titleFont, dialogRect[2] - scrollbarWidth);
        dialogButton1Text = leftLabel;
        dialogButton2Text = rightLabel;
        dialogKind = align;
    }

    private static void refreshShopItems() {
        // Refilters the current category and hands the same array to Player2.shopEntries, keeping
        // their row numbers aligned; the description lines built on entry are left as they are.
        Player2.shopEntries = shopItems = Player2.itemsOfType((byte) (savedSelection + 1));
    }

    // ── Draw helpers ──────────────────────────────────────────────────

    private static void drawProgress(Graphics g) {
        // Clears the screen with 0 before drawing anything, since this screen has no background
        // widgets.
        MainCanvas.clearScreen(g, 0);
        g.setFont(TextBank.bodyFont);
        for (int w = 0; w < panelLines.length; ++w) {
            // Tip lines are centred on x 120, the middle of the 240 px screen, and start eight
            // title-font lines above the 320 px bottom. The heading sits one more line plus 5 px
            // higher at x 20, and the percentage is drawn at y 290.
            Geometry.drawShadowText(g, panelLines[w], 120,
                    320 - 8 * TextBank.titleFont.getHeight() + w * TextBank.lineHeight,
                    16770143, 4473924, 17);
        }
        g.setFont(TextBank.titleFont);
        Geometry.drawShadowText(g, Texts.helpLines[0], 20,
                320 - 9 * TextBank.titleFont.getHeight() - 5,
                16770143, 4473924, 20);
        g.setFont(TextBank.bodyFont);
        Geometry.drawShadowText(g, selectedIndex + "%", 120, 290,
                16770143, 4473924, 17);
    }

    private static void drawMenuScene(Graphics g) {
        // Widgets 1 and 13 and the HUD numbers are drawn before the translate, so they stay fixed
        // while the rest moves down by slideOffset. The loop skips 1 and 13, which are already
        // drawn.
        UiData.paintWidget(g, 8, 1, 0);
        UiData.paintWidget(g, 8, 13, 0);
        drawHud(g);
        g.translate(0, slideOffset);
        for (int w = 0; w < UiData.uiFrames[8].length; ++w) {
            if (w == 1 || w == 13) {
                continue;
            }
            if (w == 15 || w == 16) {
                UiData.paintWidget(g, 8, w, 1);
            } else {
                UiData.paintWidget(g, 8, w, 0);
            }
        }
        UiData.paintWidget(g, 8, 7, focusSlot << 1);
        drawEquipSlots(g);
        // The translate is undone so the dialog overlay and later drawing are not shifted.
        g.translate(0, -slideOffset);
    }

    private static void drawMainScene(Graphics g) {
        // Same order and sliding as drawMenuScene, on widget group 9.
        UiData.paintWidget(g, 9, 1, 0);
        UiData.paintWidget(g, 9, 13, 0);
        drawHud(g);
        g.translate(0, slideOffset);
        for (int w = 0; w < UiData.uiFrames[9].length; ++w) {
            if (w == 1 || w == 13) {
                continue;
            }
            if (w == 15 || w == 16) {
                UiData.paintWidget(g, 9, w, 1);
            } else {
                UiData.paintWidget(g, 9, w, 0);
            }
        }
        UiData.paintWidget(g, 9, 7, focusSlot << 1);
        drawEquipSlots(g);
        g.translate(0, -slideOffset);
    }

    private static void resetSelectionAndClear() {
        // Shared exit step for the three running screens.
        layoutRects = null;
        focusSlot = 0;
        slideState = 0;
    }

    private static boolean handleCommonKeys() {
        // Recomputed on every update from column 0 of weaponStats, minus 1, for the item in player
        // attribute 37. Values 0 and 1 pick which slot drawEquipSlots shows, and focusSlot << 1 is
        // the widget frame.
        focusSlot = (byte) StageData.weaponStats[MainCanvas.player.attributes[37]][0];
        --focusSlot;
        // Key 4096 opens the pause menu and 8192 the mission text; both return true because the
        // state has changed.
        if (KeyInput.isJustPressed(4096)) {
            setState(MENU_OPTIONS);
            return true;
        }
        if (KeyInput.isJustPressed(8192)) {
            setState(MENU_TASK_AGENCY);
            return true;
        }
        // Key 2048 starts a slide while idle: out toward 120 when the panel is at 0, otherwise
        // back toward 0.
        if (KeyInput.isJustPressed(2048)) {
            if (slideState == 0) {
                if (slideOffset == 0) {
                    slideState = 2;
                } else {
                    slideState = 1;
                }
            }
        }
        // Sliding out goes 0, 15, ..., 120 in eight updates and then stops at the next update;
        // sliding back goes 120, 100, ..., 0 in six updates. A slide started partway through the
        // other direction still ends exactly on 0 or 120.
        if (slideState == 1) {
            if (slideOffset > 0) {
                slideOffset -= 20;
            } else {
                slideState = 0;
                slideOffset = 0;
            }
        } else if (slideState == 2) {
            if (slideOffset < 120) {
                slideOffset += 15;
            } else {
                slideOffset = 120;
                slideState = 0;
            }
        }
        return false;
    }

    public static void drawTarget(Graphics g, int[] rect) {
        // A negative pendingValue draws nothing. Otherwise frame pendingValue is drawn at the
        // rect's centre with anim state {0, 0}.
        if (MainCanvas.pendingValue < 0) {
            return;
        }
        MapData.resources = UiData.effects;
        UiData.views[4].setPosition(rect[0] + rect[2] / 2,
                rect[1] + rect[3] / 2);
        UiData.views[4].drawFrame(g, MainCanvas.pendingValue, new short[]{0, 0});
        // MapData.resources is left on ActorStates.sprites when this returns.
        MapData.resources = ActorStates.sprites;
    }

    private static void drawHud(Graphics g) {
        // Copies each layout box into an int[] for the Geometry calls; box 2 is raised by 5 px.
        int[] rect = new int[4];
        rect[0] = layoutRects[1][0];
        rect[1] = layoutRects[1][1];
        rect[2] = layoutRects[1][2];
        rect[3] = layoutRects[1][3];
        Geometry.drawNumber(g, digitsImage, MainCanvas.frameCount, rect);
        rect[0] = layoutRects[2][0];
        rect[1] = layoutRects[2][1] - 5;
        rect[2] = layoutRects[2][2];
        rect[3] = layoutRects[2][3];
        Geometry.drawDigitString(g, digitsImage, MainCanvas.player.attributes[38] + "/" + MainCanvas.player.attributes[35], rect);
        // Bar width is box width * attributes[1] / attributes[2]. With width 80 and 30 / 120 that
        // is 20 px, and attributes[2] must not be zero.
        int barWidth = layoutRects[0][2] * MainCanvas.player.attributes[1] / MainCanvas.player.attributes[2];
        g.setClip(layoutRects[0][0], layoutRects[0][1],
                barWidth, layoutRects[0][3]);
        g.drawImage(bloodImage, layoutRects[0][0], layoutRects[0][1], 20);
        g.setClip(0, 0, 240, 320);
    }

    private static void drawEquipSlots(Graphics g) {
        // Only the focused slot among primary and secondary is drawn; a negative slot value means
        // empty.
        if (focusSlot == 0) {
            if (Player2.primaryWeapon >= 0) {
                UiData.views[4].setPosition(layoutRects[5][0] + layoutRects[5][2] / 2,
                        layoutRects[5][1] + layoutRects[5][3] / 2);
                UiData.views[4].drawFrame(g, Player2.primaryWeapon,
                        UiData.animStates[4][Player2.primaryWeapon]);
            }
        } else if (focusSlot == 1 && Player2.secondaryWeapon >= 0) {
            UiData.views[4].setPosition(layoutRects[6][0] + layoutRects[6][2] / 2,
                    layoutRects[6][1] + layoutRects[6][3] / 2);
            UiData.views[4].drawFrame(g, Player2.secondaryWeapon,
                    UiData.animStates[4][Player2.secondaryWeapon]);
        }
        int[] rect = new int[4];
        // The tertiary item and its count box are used only when tertiaryWeapon is 0 or above.
        if (Player2.tertiaryWeapon >= 0) {
            UiData.views[4].setPosition(layoutRects[3][0] + layoutRects[3][2] / 2,
                    layoutRects[3][1] + layoutRects[3][3] / 2);
            UiData.views[4].drawFrame(g, Player2.tertiaryWeapon,
                    UiData.animStates[4][Player2.tertiaryWeapon]);
            rect[0] = layoutRects[4][0];
            rect[1] = layoutRects[4][1];
            rect[2] = layoutRects[4][2];
            rect[3] = layoutRects[4][3];
            // The tertiary ammo count is shown only when Player2.tertiaryType is nonzero.
            if (Player2.tertiaryType != 0) {
                Geometry.drawDigitString(g, digitsImage, String.valueOf(Player2.tertiaryCount), rect);
            }
        }
    }

    private static void enterGameMode() {
        // Maps character 0, 1 and 2 to the three running screens; any other id keeps the current
        // state.
        switch (MainCanvas.getCharacter()) {
            case 0:
                setState(MENU_GAME_RUNNING_SF);
                return;
            case 1:
                setState(MENU_GAME_RUNNING_2D);
                return;
            case 2:
                setState(MENU_GAME_RUNNING_3D);
                return;
            default:
                return;
        }
    }

    private static void drawOptionsForm(Graphics g) {
        // Every widget is drawn with frame 0, then widget 8 + selectedIndex again with frame 1 to
        // mark the chosen entry.
        for (int w = 0; w < UiData.uiFrames[10].length; ++w) {
            UiData.paintWidget(g, 10, w, 0);
        }
        UiData.paintWidget(g, 10, 8 + selectedIndex, 1);
    }

    private static void drawTaskForm(Graphics g) {
        // Widget 4 takes the current stage as its frame; the other widgets use frame 0.
        for (int w = 0; w < UiData.uiFrames[11].length; ++w) {
            if (w != 4) {
                UiData.paintWidget(g, 11, w, 0);
            }
        }
        UiData.paintWidget(g, 11, 4, MainCanvas.currentStage);
        g.setClip(panelRect[0], panelRect[1],
                panelRect[2], panelRect[3]);
        g.setFont(TextBank.titleFont);
        Geometry.drawShadowText(g, Texts.missionTable[MainCanvas.currentStage][0],
                panelRect[0] + panelRect[2] / 2, panelRect[1], 16770143, 4473924, 17);
        // Body lines start 25 px below the title and are spaced by title-font height + 2, centred
        // in the panel.
        for (int w = 0; w < visibleLines; ++w) {
            if (w + scrollOffset >= panelLines.length) {
                break;
            }
            Geometry.drawShadowText(g, panelLines[w + scrollOffset],
                    panelRect[0] + panelRect[2] / 2,
                    panelRect[1] + (TextBank.titleFont.getHeight() + 2) * w + 25,
                    16770143, 4473924, 17);
        }
        if (panelLines.length > visibleLines) {
            drawScrollbar(g, panelRect[0] + panelRect[2],
                    panelRect[1], panelRect[3],
                    scrollOffset, panelLines.length - visibleLines);
        }
    }

    private static void drawResultForm(Graphics g) {
        for (int w = 0; w < UiData.uiFrames[15].length; ++w) {
            UiData.paintWidget(g, 15, w, 0);
        }
        g.setClip(panelRect[0], panelRect[1],
                panelRect[2], panelRect[3]);
        g.setFont(TextBank.titleFont);
        Geometry.drawShadowText(g, Texts.missionTable[MainCanvas.currentStage][0],
                panelRect[0] + panelRect[2] / 2, panelRect[1] + 2,
                16770143, 4473924, 17);
        // Each of the three rows draws its label 5 px in from the left and its value five
        // character widths plus 10 px further in, with rows spaced by lineHeight + 6 from 40 px
        // down.
        for (int w = 0; w < taskTimeLabels.length; ++w) {
            g.setFont(TextBank.bodyFont);
            Geometry.drawShadowText(g, taskTimeLabels[w], panelRect[0] + 5,
                    panelRect[1] + (TextBank.lineHeight + 6) * w + 40,
                    16770143, 4473924, 20);
            g.setFont(TextBank.bodyFont);
            Geometry.drawShadowText(g, panelLines[w], panelRect[0] + TextBank.charWidth * 5 + 10,
                    panelRect[1] + (TextBank.lineHeight + 6) * w + 41,
                    65535, 4473924, 20);
        }
        g.setFont(TextBank.titleFont);
        Geometry.drawShadowText(g, "任意键继续", panelRect[0] + panelRect[2] / 2,
                panelRect[1] + panelRect[3] - TextBank.titleFont.getHeight() - 5,
                16770143, 4473924, 17);
    }
}
