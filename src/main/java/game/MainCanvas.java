/*
 * Runs the game on one full-screen canvas whose frame thread repaints about every 80 ms, so each
 * paint call both advances and draws the top-level state held in state. setState changes that
 * state: it first releases what the old state held, then prepares the new one, and most paint
 * branches draw only if their update left the state unchanged. Actors live in a fixed pool of 200
 * slots kept as two doubly linked lists, active and free, and updateSprites moves scene actors
 * between them as the camera view covers or leaves their bounds. Stage loading is split into
 * numbered steps run one per call by advanceStateMachine, after which reloadActors builds the
 * level in one of three modes. enterArea stores actor attributes in savedStates under the stage
 * being left, and mode 2 of reloadActors writes back the entries for the stage being entered.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import unnamed.ActorStates;
import unnamed.Actor;
import unnamed.Camera;
import unnamed.CombatUnit;
import unnamed.Config;
import unnamed.Effect;
import unnamed.EffectSprite;
import unnamed.KeyInput;
import unnamed.MapData;
import unnamed.MapRenderer;
import unnamed.Names;
import unnamed.Player2;
import unnamed.PlayerController;
import unnamed.RecordPersistence;
import unnamed.SceneEffects;
import unnamed.SoundPlayer;
import unnamed.TextBank;
import unnamed.TileMap;
import unnamed.UiData;
import unnamed.ScriptedActor;

/**
 * All game state is kept in static fields, so the one instance serves as the displayable, as the
 * Runnable of the frame loop and as the listener for media player events.
 */
public final class MainCanvas extends FullCanvas implements Runnable, PlayerListener {
    public static int stateSelect = 0;
    /**
     * The player object survives level reloads: loadLevel creates it only when null and puts it in
     * pool slot 0 each time.
     */
    public static Player2 player;
    /**
     * Top-level state code read by paint. Among the values handled here: 0 shows the splash image
     * for 20 frames, 22 waits for a yes or no on sound, 1 plays the intro animation, 2 runs the
     * menu controller, 3 loads a stage, 4 is play, 5 the end-of-mission fade, 7 the pause list, 8
     * the quit prompt, 15 a dialog, 16 a script tick, 17 a camera pan, 18 an option choice and 19
     * a group sequence.
     */
    public static int state;
    /**
     * Set by setState to the state being left. State 19 goes back to it when a sequence ends, and
     * the quit prompt unloads stage data only when this is 7.
     */
    public static int prevState;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static boolean debugFlag = false;
    /**
     * Frames spent in the current state; setState zeroes it. Only state 0 reads it: at 80 ms per
     * frame, 20 frames keep the splash up for at least about 1.6 s.
     */
    private static int stateFrames;
    public static byte difficulty = 1;
    public static int frameCount;
    public static int characterId;
    public static boolean gameCleared = false;
    /**
     * Kept within 0 to 999999 by addMoney; resetGame sets its own starting amount.
     */
    public static int money = 3000;
    private static Config config = ConfigProvider.getInstance();
    public static ActorStates resources = ActorStates.getInstance();
    public static MapRenderer mapScene;
    private static Image splashImage;
    /**
     * Six labels; handleSoftKey handles item values 0 to 5.
     */
    static final String[] mainMenuItems = { "\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u8bbe\u7f6e", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa" };
    /**
     * State 7 draws these one per row and wraps menuCursor over their count.
     */
    static final String[] pauseMenuItems = { "\u7ee7\u7eed\u6e38\u620f", "\u7ed3\u675f\u4efb\u52a1", "\u8bbe\u7f6e", "\u5e2e\u52a9" };
    /**
     * Shared cursor for navigateMenu and the pause list; setState does not reset it, so a list
     * opens at the last position used.
     */
    public static int menuCursor;
    /**
     * While set, updateDialog takes all input until a key in mask 20480 closes the no-save popup.
     */
    private static boolean noSaveShown;
    private static String noSaveText = "\u6ca1 \u6709 \u5b58 \u6863\u3002";
    /**
     * While set, updateDialog waits for 4096 to delete the save or 8192 to back out.
     */
    private static boolean deleteSavePending;
    private static String deleteSaveText = "|\u65b0\u6e38\u620f\u5c06\u5220\u9664\u5b58\u6863!";
    /**
     * Once true, handleSoftKey treats the save as gone whatever hasStore reports.
     */
    public static boolean saveDeleted = false;
    /**
     * Loading counter: advanceStateMachine does real work only when it reads 1, 15, 25, 59 or 80,
     * and increments it on every call. Entering state 3 zeroes it.
     */
    public static int loadStep;
    public static int loadSubStep;
    public static int panSpeed = 1280;
    /**
     * Per-frame pan step for state 17 in 1/256 pixel, the panSpeed vector split along the pan
     * angle.
     */
    private static int cameraStepX;
    private static int cameraStepY;
    /**
     * Pan position in 1/256 pixel; updateScroll passes it to Camera.setView shifted down by 8.
     * Entering state 17 does not set it, so a pan starts from its last value.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Pan goal: the screen centre over the camera view at the moment state 17 is entered, in 1/256
     * pixel.
     */
    private static int cameraTargetX;
    private static int cameraTargetY;
    /**
     * Frames left in the pan; updateScroll switches to state 16 when it reaches zero.
     */
    private static int cameraSteps;
    /**
     * Selects how reloadActors builds the level: 0 starts fresh and saves, 1 copies the saved
     * player, 2 places the player at the transition point and restores savedStates. enterArea sets
     * 2.
     */
    public static byte mode;
    private static int idleCounter = 0;
    /**
     * dialogType, dialogSpeaker, dialogSide, dialogPortrait and dialogIndex must be set before
     * setState(15), which reads them to build the dialog.
     */
    public static short dialogType;
    public static short dialogSpeaker;
    public static short dialogSide;
    public static short dialogPortrait;
    public static short dialogIndex;
    /**
     * Actor found from dialogSpeaker; sign type 1 in the text calls setEffect on it.
     */
    private static Actor dialogActor;
    private static String dialogText;
    private static short[] dialogSigns;
    private static int dialogPrevColor;
    /**
     * Text colour in effect after the last character drawn; copied to dialogPrevColor when a page
     * turns, so a colour change carries over to the next page.
     */
    private static int dialogColor;
    /**
     * Character range from dialogStart up to, not including, dialogEnd for the current page.
     * Drawing shortens dialogEnd to where the page runs out of lines, and sets it to the text
     * length once the last character is drawn.
     */
    private static int dialogStart;
    private static int dialogEnd;
    /**
     * Window rectangle as {0, x, y, width, height}; drawing code reads indices 1 to 3.
     */
    private static int[] dialogLayout;
    /**
     * Rectangle of the option list window, same layout as dialogLayout.
     */
    private static int[] dialogLayoutB;
    /**
     * Frame counter for dialog type 2, which turns a page by itself after 19 frames without
     * confirm.
     */
    private static int pageTimer;
    public static int dialogResult;
    /**
     * Selected option, from 0 to dialogOptions.length - 1 between key presses.
     */
    private static int optionCursor;
    private static String[] dialogOptions;
    private static String optionText;
    public static byte optionIndex;
    private static short[] optionSigns;
    /**
     * Rows shown at once in the option list.
     */
    private static byte menuCount;
    /**
     * Total option count, the limit for scrolling.
     */
    private static byte menuEnd;
    /**
     * Index of the first option drawn in the list.
     */
    private static byte menuTop;
    /**
     * Portrait sprite for the dialog; created on entering state 15 only when null, and reset and
     * dropped on leaving it.
     */
    private static EffectSprite panelSprite;
    /**
     * Turns portrait panels on or off for dialogs.
     */
    public static boolean hasPanel;
    private static int renderTicks;
    /**
     * Time at the start of the current frame in ms, set by run.
     */
    public static long frameTime;
    /**
     * Keeps the frame loop in run going; the static initializer sets it.
     */
    private static boolean running;
    /**
     * Sorted sprite ids for the stage, found at load step 25 and read from file at step 59.
     */
    private static int[] usedSpriteIds;
    /**
     * Stage being loaded or played; -1 before any stage. Bits 24-29 of savedStates keys hold it,
     * so only stages 0 to 63 get distinct keys.
     */
    public static int currentStage;
    /**
     * Next link per pool slot: in the active list when the slot is used, in the free list
     * otherwise; -1 ends a list.
     */
    public static int[] actorNext;
    /**
     * Previous link per pool slot, -1 at a list head; lets deactivateActor unlink a slot without
     * walking the list.
     */
    private static int[] actorPrev;
    /**
     * First active slot, or -1 when none is active. Newly activated actors are pushed at the head.
     */
    public static int actorHead;
    /**
     * First free slot, or -1 when all 200 slots are in use.
     */
    private static int actorFreeHead;
    /**
     * Per-slot next link of the sorted draw list that drawActors rebuilds every frame.
     */
    private static int[] actorDrawNext;
    /**
     * Next slot to visit, read before an actor is updated or drawn, so the current actor may leave
     * the active list mid-loop without breaking the walk.
     */
    public static int actorIterNext;
    /**
     * Maps a scene actor index to its pool slot, or -1 while that actor is not active.
     */
    public static short[] actorSlots;
    /**
     * Per scene actor, the map cells its stored bounds touch, built by buildVisibilityMask in
     * loadLevel.
     */
    public static long[] actorMasks;
    /**
     * Pool of 200 actor objects indexed by slot.
     */
    public static Actor[] actors;
    /**
     * Category to use when activateActor is called with a negative index; -1 when none is pending.
     * initActorType sets it, and it is cleared once a typed object is made.
     */
    private static int actorPendingType;
    /**
     * When true, the next mapScene.update call is told the camera moved; the callers clear it
     * right after.
     */
    public static boolean cameraDirty;
    /**
     * Group of the running sequence, or -1 for none.
     */
    public static int sequenceGroup;
    /**
     * Step within the group, -1 before the sequence starts; advanceSequence sets it to 0 on its
     * first call.
     */
    public static int sequenceFrame;
    public static int sequenceTicks;
    /**
     * Scene actor index removed by endSequence; must be valid while a sequence runs.
     */
    public static int sequenceActorId;
    /**
     * Actor whose attribute 16399 picks how the camera behaves during the sequence.
     */
    public static Actor sequenceActor;
    /**
     * Arrival point and facing stored by enterArea and applied in mode 2 of reloadActors.
     */
    private static int transitionX;
    private static int transitionY;
    private static int transitionFacing;
    /**
     * Set by enterArea; after a transition reload it sends play to state 16 instead of 4.
     */
    private static boolean transitionPending;
    /**
     * Saved per-stage entries keyed by the decimal string of a packed int, as built in
     * storeActorState; values are short arrays.
     */
    private static Hashtable savedStates;
    /**
     * Two digit images loaded the first time stage loading starts and kept afterwards.
     */
    public static Image[] fontImages;
    /**
     * Four border images: the loaded one plus three transformed copies.
     */
    public static Image[] borderImages;
    private static boolean missionCleared;
    public static boolean gameClearPending;
    /**
     * 0 while the state 5 fade runs, 1 once the result menu has been started.
     */
    private static byte transitionStage;
    /**
     * Copy of ActorStates.actorData taken at level start; it holds 4000 shorts, so actorData must
     * not be longer.
     */
    private static short[] savedSceneData;
    /**
     * 48 ints: entries 0-44 mirror player.attributes, entries 45-47 mirror stats[0] to stats[2].
     */
    private static int[] savedVariables;
    /**
     * Six counters zeroed at each level start; entries 1 and 2 are returned by getCloseKills and
     * getRangedKills.
     */
    public static int[] stats;
    /**
     * Set when the canvas is hidden; paint then shows only a continue prompt until a new key
     * press.
     */
    private static boolean resumePending;
    /**
     * Set by setPendingValue together with hasPendingValue; entering state 15 clears the mark.
     */
    public static int pendingValue;
    public static boolean hasPendingValue;
    /**
     * Intro animation sprite; exists only during state 1.
     */
    private static EffectSprite introSprite;
    
    public static Config getConfig() {
        return MainCanvas.config;
    }
    
    /**
     * Construction order: full-screen mode, shared data and state 0's splash image load first,
     * sound starts off until state 22 asks, the config record is read, and the frame thread starts
     * last so the first paint finds everything loaded.
     */
    public MainCanvas() {
        this.setFullScreenMode(true);
        ActorStates.loadSprites();
        setState(0);
        Names.loadNames();
        ActorStates.loadTables();
        ActorStates.loadScripts();
        SoundPlayer.musicOn = false;
        SoundPlayer.soundOn = false;
        SoundPlayer.loadSounds("/bin/Sound.bin", (byte)1, this);
        RecordPersistence.loadRecord("HOURS24_GAME_CONFIG", 1);
        new UiData();
        new Thread(this).start();
    }
    
    /**
     * Exit work for the old state runs before state is assigned, entry work after. Calling it with
     * the current state runs both, for example reloading a splash image or rebuilding a dialog.
     */
    public static void setState(final int newState) {
        MainCanvas.prevState = MainCanvas.state;
        MainCanvas.stateFrames = 0;
        switch (MainCanvas.prevState) {
            case 0:
            case 3:
            case 22: {
                MainCanvas.splashImage = null;
                break;
            }
            case 1: {
                // Leaving the intro stops sound 0, then frees the intro map and only the effects
                // that map marked as used.
                SoundPlayer.stopSound(0);
                MainCanvas.introSprite = null;
                final int[] ids = { 0 };
                final MapData[] maps = ActorStates.introMaps;
                final Effect[] effectArr = ActorStates.introEffects;
                // One bit per effect in 64-bit words: for 100 effects that is 100/64 + 1 = 2
                // words, and effect 70 is bit 6 of word 1.
                final long[] usedBits = new long[effectArr.length / 64 + 1];
                for (int i = 0; i < ids.length; ++i) {
                    if (maps[ids[i]] != null) {
                        maps[ids[i]].markUsed(usedBits);
                        maps[ids[i]].clearArrays();
                    }
                }
                for (int i = 0; i < effectArr.length; ++i) {
                    if ((usedBits[i / 64] & 1L << i % 64) != 0x0L) {
                        effectArr[i].dispose();
                    }
                }
                break;
            }
            case 4: {
                // Leaving play restores and then clears all scene windows.
                SceneEffects.restoreWindows();
                SceneEffects.clearWindows();
                break;
            }
            case 15: {
                if (MainCanvas.dialogActor != null) {
                    MainCanvas.dialogActor = null;
                }
                MainCanvas.dialogText = null;
                MainCanvas.dialogSigns = null;
                MainCanvas.dialogLayout = null;
                // The portrait sprite is reset and dropped so the next dialog builds a new one at
                // its own side.
                if (MainCanvas.panelSprite != null) {
                    MainCanvas.panelSprite.reset();
                    MainCanvas.panelSprite = null;
                    break;
                }
                break;
            }
            case 16: {
                // Leaving a script tick clears Names.inScene and the keys, so a held key does not
                // carry into the next state.
                Names.inScene = false;
                KeyInput.reset();
                break;
            }
            case 18: {
                // Leaving the option choice closes both of its windows after clearing keys.
                KeyInput.reset();
                SceneEffects.restoreWindow(SceneEffects.mainWindow);
                SceneEffects.restoreWindow(SceneEffects.optionWindow);
                break;
            }
        }
        MainCanvas.state = newState;
        switch (newState) {
            case 0: {
                // Entering 0 or 22 loads the image paint draws centred; leaving either state drops
                // it.
                MainCanvas.splashImage = Geometry.loadImage("logo");
                return;
            }
            case 1: {
                // The intro map is read from res.bin only while slot 0 is still empty.
                if (ActorStates.introMaps[0] == null) {
                    MapData.loadMap("/bin/res.bin", new int[] { 0 }, ActorStates.introMaps, ActorStates.introEffects);
                }
                (MainCanvas.introSprite = new EffectSprite(ActorStates.introMaps[0])).setPosition(120, 160);
                // The sprite was just centred on the 240x320 screen; animation 8 plays until the
                // sprite reports flag 4, which ends state 1.
                MainCanvas.introSprite.setAnimation(8);
                break;
            }
            case 2: {
                // Menu UI data is reloaded except when the menu controller is in state 12, 13 or
                // 14, or when coming back from state 8.
                if (MenuController.getState() != 12 && MenuController.getState() != 13 && MenuController.getState() != 14 && MainCanvas.prevState != 8) {
                    UiData.reload(new int[] { 0, 2, 3, 4, 5 });
                }
                // Music stops and the menu controller restarts at its state 0.
                SoundPlayer.stopSound(SoundPlayer.getCurrentMusic());
                MenuController.setState(0);
                return;
            }
            case 3: {
                SceneEffects.clearWindows();
                // Digit and border images are loaded once and kept across later loads.
                if (MainCanvas.fontImages == null) {
                    MainCanvas.fontImages = new Image[2];
                    MainCanvas.fontImages[0] = Geometry.loadImage("digit_2");
                    MainCanvas.fontImages[1] = Geometry.loadImage("digit_3");
                }
                if (MainCanvas.borderImages == null) {
                    MainCanvas.borderImages = new Image[4];
                }
                if (MainCanvas.borderImages[0] == null) {
                    MainCanvas.borderImages[0] = Geometry.loadImage("border");
                    final int width = MainCanvas.borderImages[0].getWidth();
                    final int height = MainCanvas.borderImages[0].getHeight();
                    // The copies use the standard image transforms 6, 5 and 7: rotate 270, rotate
                    // 90, and mirror plus rotate 90.
                    MainCanvas.borderImages[1] = Image.createImage(MainCanvas.borderImages[0], 0, 0, width, height, 6);
                    MainCanvas.borderImages[2] = Image.createImage(MainCanvas.borderImages[0], 0, 0, width, height, 5);
                    MainCanvas.borderImages[3] = Image.createImage(MainCanvas.borderImages[0], 0, 0, width, height, 7);
                }
                // The load counter starts at zero before the loader thread starts, so the steps
                // run from the first one.
                MainCanvas.loadStep = 0;
                MainCanvas.loadSubStep = 0;
                new LoadThread().start();
                return;
            }
            case 4: {
                // Play draws from stage effects; the intro uses introEffects, so many draw paths
                // set this again before drawing.
                MapData.resources = ActorStates.stageEffects;
                return;
            }
            case 5: {
                // The result menu opens only after the fade started here reports done.
                MainCanvas.transitionStage = 0;
                SceneEffects.startFade((byte)1, 0, 200);
                return;
            }
            case 6: {
                KeyInput.reset();
                // Entering 6 drops stage data; paint then moves straight on to the main menu.
                unloadResources(true);
                return;
            }
            case 7: {
                // Pausing stops the current music.
                SoundPlayer.stopSound(SoundPlayer.getCurrentMusic());
                return;
            }
            case 8: {
                return;
            }
            case 9: {
                // States 9, 10, 21 and 30 hand the screen to the menu controller in its states 13,
                // 14, 12 and 5.
                MenuController.setState(13);
                return;
            }
            case 10: {
                MenuController.setState(14);
                return;
            }
            case 15: {
                // Entering a dialog clears hasPendingValue, closes any older windows and turns off
                // the scene menu before the new window is added.
                MainCanvas.hasPendingValue = false;
                SceneEffects.restoreWindows();
                SceneEffects.clearWindows();
                SceneEffects.mainWindow = -1;
                SceneEffects.menuTitles = null;
                SceneEffects.menuTimer = -1;
                SceneEffects.setEffect(0, 9);
                // Speaker, text and sign data are picked by dialogSpeaker and dialogIndex, set
                // beforehand.
                MainCanvas.dialogActor = Names.findActor(MainCanvas.dialogSpeaker);
                MainCanvas.dialogText = Names.dialogTexts[MainCanvas.dialogIndex];
                MainCanvas.dialogSigns = Names.dialogSignData[MainCanvas.dialogIndex];
                final short portrait = MainCanvas.dialogPortrait;
                // A portrait panel is built only when panels are on and the dialog has a portrait
                // animation. It is placed at x 200 when dialogSide is 1, otherwise at x 30.
                if (MainCanvas.hasPanel && portrait != -1) {
                    // ActorStates.spriteId selects the stage map that holds the portrait
                    // animation.
                    final short spriteId = ActorStates.spriteId;
                    int panelX = 30;
                    if (MainCanvas.dialogSide == 1) {
                        panelX = 200;
                    }
                    if (MainCanvas.panelSprite == null) {
                        // y 242 is the top edge of the bottom dialog window used by types 0, 2 and
                        // 3.
                        MainCanvas.panelSprite = new EffectSprite(ActorStates.stageMaps[spriteId], panelX, 242, portrait);
                    }
                }
                // The first page spans the whole text and starts white (0xFFFFFF); drawing then
                // cuts it to two lines.
                MainCanvas.dialogStart = 0;
                MainCanvas.dialogEnd = MainCanvas.dialogText.length();
                MainCanvas.dialogPrevColor = 16777215;
                switch (MainCanvas.dialogType) {
                    case 0:
                    case 2:
                    case 3: {
                        // Types 0, 2 and 3 use a 220 by 64 box at the bottom, type 1 a 200 by 53
                        // box near the screen centre.
                        SceneEffects.mainWindow = SceneEffects.addWindow(10, 242, 220, 64, 6, SceneEffects.overlayColor, 3);
                        MainCanvas.dialogLayout = new int[] { 0, 10, 242, 220, 64 };
                        return;
                    }
                    case 1: {
                        SceneEffects.mainWindow = SceneEffects.addWindow(20, 134, 200, 53, 6, SceneEffects.overlayColor, 3);
                        MainCanvas.dialogLayout = new int[] { 0, 20, 134, 200, 53 };
                        break;
                    }
                }
                return;
            }
            case 16: {
                return;
            }
            case 17: {
                // + binds before <<, so this is (viewX + 120) shifted by 8; with viewX 100 the
                // target is 220 * 256 = 56320.
                MainCanvas.cameraTargetX = Camera.viewX + 120 << 8;
                MainCanvas.cameraTargetY = Camera.viewY + 160 << 8;
                final int angle = Geometry.angleOf(MainCanvas.cameraTargetX - MainCanvas.cameraX, MainCanvas.cameraTargetY - MainCanvas.cameraY);
                // panSpeed is the step length in 1/256 pixels. 1280 moves 5 pixels per frame.
                MainCanvas.cameraStepX = Geometry.cosScaled(MainCanvas.panSpeed, angle);
                MainCanvas.cameraStepY = Geometry.sinScaled(MainCanvas.panSpeed, angle);
                if (MainCanvas.panSpeed <= 0) {
                    MainCanvas.panSpeed = 1280;
                }
                // Frames needed = pixel distance / pixels per frame; a 100 pixel pan at 1280 (5 px
                // per frame) takes 20 frames. Both axes move together along one angle.
                MainCanvas.cameraSteps = Geometry.distance(Math.abs(MainCanvas.cameraTargetX - MainCanvas.cameraX) >> 8, Math.abs(MainCanvas.cameraTargetY - MainCanvas.cameraY) >> 8) / (MainCanvas.panSpeed >> 8);
                return;
            }
            case 18: {
                // All three come from tables indexed by optionIndex, which must be set before this
                // state is entered.
                MainCanvas.optionText = ActorStates.optionTexts[MainCanvas.optionIndex];
                MainCanvas.optionSigns = ActorStates.optionSigns[MainCanvas.optionIndex];
                MainCanvas.dialogOptions = ActorStates.optionLists[MainCanvas.optionIndex];
                MainCanvas.dialogStart = 0;
                MainCanvas.dialogEnd = MainCanvas.optionText.length();
                // Three rows are shown when there are three or more options, otherwise two; 5
                // options give menuCount 3 and menuEnd 5.
                if (MainCanvas.dialogOptions.length >= 3) {
                    setMenuRange((byte)3, (byte)MainCanvas.dialogOptions.length);
                }
                else {
                    setMenuRange((byte)2, (byte)MainCanvas.dialogOptions.length);
                }
                // The question text sits in a 220 by 80 box at the bottom, the choices in a 140 by
                // 64 box in the middle.
                SceneEffects.mainWindow = SceneEffects.addWindow(10, 230, 220, 80, 6, SceneEffects.overlayColor, 3);
                MainCanvas.dialogLayout = new int[] { 0, 10, 230, 220, 80 };
                SceneEffects.optionWindow = SceneEffects.addWindow(50, 128, 140, 64, 6, SceneEffects.overlayColor, 3);
                MainCanvas.dialogLayoutB = new int[] { 0, 50, 128, 140, 64 };
                KeyInput.reset();
                return;
            }
            case 20: {
                return;
            }
            case 21: {
                MenuController.setState(12);
                return;
            }
            case 22: {
                MainCanvas.splashImage = Geometry.loadImage("needSound");
                return;
            }
            case 30: {
                MenuController.setState(5);
                return;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * count is the number of entries; direction 0 reads key bits 4 and 8, direction 1 bits 1 and
     * 2. Both wrap: with count 6, going back from 0 gives 5 and going forward from 5 gives 0. The
     * return value is true only for the backward move.
     */
    public static boolean navigateMenu(final int count, final int direction) {
        switch (direction) {
            case 0: {
                if (KeyInput.isDown(4)) {
                    MainCanvas.menuCursor = ((MainCanvas.menuCursor == 0) ? (count - 1) : (--MainCanvas.menuCursor));
                    return true;
                }
                if (KeyInput.isDown(8)) {
                    MainCanvas.menuCursor = ((MainCanvas.menuCursor == count - 1) ? 0 : (++MainCanvas.menuCursor));
                    break;
                }
                break;
            }
            case 1: {
                if (KeyInput.isDown(1)) {
                    MainCanvas.menuCursor = ((MainCanvas.menuCursor == 0) ? (count - 1) : (--MainCanvas.menuCursor));
                    return true;
                }
                if (KeyInput.isDown(2)) {
                    MainCanvas.menuCursor = ((MainCanvas.menuCursor == count - 1) ? 0 : (++MainCanvas.menuCursor));
                    break;
                }
                break;
            }
        }
        return false;
    }
    
    /**
     * Clears the cleared flag and stage, sets the starting money and resets the player's loadout
     * and item flags; shared by both new-game paths.
     */
    private static void resetGame() {
        MainCanvas.gameCleared = false;
        MainCanvas.currentStage = -1;
        MainCanvas.money = 30000;
        Player2.resetLoadout();
        Player2.resetItemFlags();
    }
    
    /**
     * Acts only on a frame where a key in mask 20480 is down; that mask is 4096 | 16384, the two
     * keys other code in this class treats as confirm.
     */
    public static void handleSoftKey(final int item) {
        if (KeyInput.isDown(20480)) {
            switch (item) {
                case 0: {
                    // A save counts only if the store exists and was not deleted in this session;
                    // then the overwrite warning is shown and the menu controller pushes state 18
                    // while it is up.
                    if (RecordPersistence.hasStore("HOURS24_GAME", (byte)2) && !MainCanvas.saveDeleted) {
                        MainCanvas.deleteSavePending = true;
                        MenuController.showDialog(MainCanvas.deleteSaveText, "\u786e\u5b9a", "\u8fd4\u56de", 17);
                        MenuController.pushState(18);
                        return;
                    }
                    // No save: wipe variables and savedStates, reset the run and go to menu state
                    // 1.
                    clearSaveData();
                    resetGame();
                    MenuController.setState(1);
                    return;
                }
                case 1: {
                    if (RecordPersistence.hasStore("HOURS24_GAME", (byte)2) && !MainCanvas.saveDeleted) {
                        // Record 2 is read before state 30 hands over to the menu controller.
                        RecordPersistence.loadRecord("HOURS24_GAME", 2);
                        setState(30);
                        return;
                    }
                    // No save: a one-button popup is shown, and updateDialog closes it.
                    MainCanvas.noSaveShown = true;
                    MenuController.showDialog(MainCanvas.noSaveText, "\u786e\u5b9a", "", 17);
                    MenuController.pushState(18);
                    return;
                }
                case 2: {
                    setState(21);
                    return;
                }
                case 3: {
                    setState(9);
                    return;
                }
                case 4: {
                    setState(10);
                    return;
                }
                case 5: {
                    // Item 5 opens the quit prompt.
                    setState(8);
                    break;
                }
                default: {}
            }
        }
    }
    
    /**
     * Returns true whenever one of these two popups is open, meaning the popup took this frame's
     * input. Both close with popState, undoing the pushState(18) from handleSoftKey.
     */
    public static boolean updateDialog() {
        if (MainCanvas.noSaveShown) {
            if (KeyInput.isDown(20480)) {
                MenuController.popState();
                MainCanvas.noSaveShown = false;
            }
            return true;
        }
        if (MainCanvas.deleteSavePending) {
            // 4096 confirms: the store is deleted, saveDeleted is set and a fresh game starts.
            // 8192 only closes the popup.
            if (KeyInput.isDown(4096)) {
                MainCanvas.saveDeleted = true;
                RecordPersistence.deleteStore("HOURS24_GAME");
                clearSaveData();
                resetGame();
                MainCanvas.deleteSavePending = false;
                MenuController.popState();
                MenuController.setState(1);
            }
            else if (KeyInput.isDown(8192)) {
                MainCanvas.deleteSavePending = false;
                MenuController.popState();
            }
            return true;
        }
        return false;
    }
    
    /**
     * Fills a full-width black band from y to y + height, then restores the 240x320 clip.
     */
    public static void fillRegion(final Graphics graphics, final int layer, final int y, final int height) {
        graphics.setClip(0, y, 240, height);
        graphics.setColor(0);
        graphics.fillRect(0, y, 240, height);
        graphics.setClip(0, 0, 240, 320);
    }
    
    /**
     * One pan frame: when no steps remain, state 16 takes over; otherwise the fixed-point position
     * moves one step, the view follows in whole pixels, and the world is advanced.
     */
    private static void updateScroll() {
        if (MainCanvas.cameraSteps == 0) {
            setState(16);
            return;
        }
        --MainCanvas.cameraSteps;
        MainCanvas.cameraX += MainCanvas.cameraStepX;
        MainCanvas.cameraY += MainCanvas.cameraStepY;
        Camera.setView(MainCanvas.cameraX >> 8, MainCanvas.cameraY >> 8);
        advanceCamera();
    }
    
    /**
     * Rebuilds the actor pool for the loaded stage: fresh objects in every slot, the player in
     * slot 0, both lists reset, and each scene actor marked inactive with its cell mask computed.
     * The player is then activated by force as scene actor 0 and the camera and map are set from
     * its position.
     */
    public static void loadLevel() {
        for (int i = 0; i < MainCanvas.actors.length; ++i) {
            MainCanvas.actors[i] = new Actor();
            if (MainCanvas.actors[i].animation != null) {
                MainCanvas.actors[i].animation.reset();
                MainCanvas.actors[i].animation = null;
            }
        }
        if (MainCanvas.player == null) {
            MainCanvas.player = new Player2();
        }
        MainCanvas.player.animation = null;
        MainCanvas.actors[0] = MainCanvas.player;
        // initActorPool runs after the player is placed so its slot field is reset like all
        // others.
        initActorPool();
        for (int i = 0; i < ActorStates.actorCount; ++i) {
            MainCanvas.actorSlots[i] = -1;
            // readActorBounds fills the shared tmpBoxA, which is used at once before the next call
            // overwrites it.
            readActorBounds(i, Actor.tmpBoxA);
            MainCanvas.actorMasks[i] = buildVisibilityMask(Actor.tmpBoxA);
        }
        SceneEffects.clearEffectFlags();
        // Scene actor 0 is the player; force bypasses the record's activation block.
        activateActor(0, true);
        MainCanvas.player.reset();
        Actor.inputFlags = 0;
        Names.inScene = false;
        Camera.clamped = false;
        MainCanvas.player.applyCamera();
        Camera.updateCamera(false);
        Names.timerB = 0;
        Names.timerA = 0;
        // Dirty, so the first map update draws the whole view.
        MainCanvas.cameraDirty = true;
        SceneEffects.curtainMode = 0;
        SceneEffects.curtainStep = 0;
        KeyInput.reset();
        MainCanvas.mapScene.update(Camera.viewX, Camera.viewY, MainCanvas.cameraDirty);
        System.gc();
    }
    
    /**
     * Each mode builds the level with loadLevel and picks the next state; the common tail below
     * resets per-level counters and snapshots the start state.
     */
    public static void reloadActors() {
        switch (MainCanvas.mode) {
            case 0: {
                loadLevel();
                MainCanvas.player.resetAttributes();
                setState(4);
                // A new game writes record 2 right after its level is built.
                RecordPersistence.saveRecord("HOURS24_GAME", 2);
                break;
            }
            case 1: {
                loadLevel();
                // Restoring a save copies the stored player over the fresh one, then re-centres
                // the camera on it.
                MainCanvas.player.copyFrom(RecordPersistence.savedPlayer);
                MainCanvas.player.applyCamera();
                Camera.updateCamera(false);
                setState(4);
                break;
            }
            case 2: {
                loadLevel();
                // Area transition: the player starts at the stored point and facing, and
                // updateSprites activates the actors near it before saved entries are applied.
                MainCanvas.player.setPosition(MainCanvas.transitionX, MainCanvas.transitionY);
                MainCanvas.player.turn(Actor.toDirection(MainCanvas.transitionFacing));
                MainCanvas.player.startAction(0, -1, true);
                updateSprites();
                final int current = MainCanvas.currentStage;
                final Enumeration enumeration = MainCanvas.savedStates.keys();
                while (enumeration.hasMoreElements()) {
                    int packed;
                    final String key = (String)enumeration.nextElement();
                    // Keys decode as in storeActorState, and only entries saved for the stage
                    // being entered apply. For example key 33554449 is kind 0, stage 2, index 17.
                    if (current != ((packed = Integer.parseInt(key)) >> 24 & 0x3F)) {
                        continue;
                    }
                    // Kind 2 or 3 makes the int negative, yet >> 30 & 3 still yields 2 or 3
                    // because the mask drops the sign-extended bits.
                    final int kind = packed >> 30 & 0x3;
                    final int slot = packed & 0xFFFFFF;
                    final short[] values = (short[])MainCanvas.savedStates.get(key);
                    switch (kind) {
                        case 0: {
                            // A kind-0 entry whose actor holds no slot is skipped: the break
                            // leaves the switch and the scan goes on with the next entry.
                            if (MainCanvas.actorSlots[slot] >= 0) {
                                Actor actor;
                                byte[][] masks;
                                // Same flag test as enterArea, so only actors of the saved kind
                                // are restored; the entry's index field is the scene actor index.
                                if ((actor = MainCanvas.actors[MainCanvas.actorSlots[slot]]) != null && actor.hasFlag(-2147483628) && (masks = actor.getTypeTables()) != null) {
                                    int valueIndex = 0;
                                    if (masks[0] != null) {
                                        for (int length = masks[0].length, j = 0; j < length; ++j) {
                                            // values must match the layout written in
                                            // enterArea: masks[0] entries first, then
                                            // masks[1].
                                            final short value = values[valueIndex++];
                                            Actor.setAttributeOf(actor.actorId, masks[0][j], value);
                                            // Attribute ids 2, 8, 9, 7 and 3 are also mirrored
                                            // into fields; positions come back in pixels and are
                                            // shifted to 1/256 units.
                                            if (masks[0][j] == 2) {
                                                actor.stateFlags = value;
                                            }
                                            else if (masks[0][j] == 8) {
                                                actor.posX = value << 8;
                                            }
                                            else if (masks[0][j] == 9) {
                                                actor.posY = value << 8;
                                            }
                                            else if (masks[0][j] == 7) {
                                                actor.animFrame = value;
                                                actor.setAnimFrame(actor.animFrame);
                                            }
                                            else if (masks[0][j] == 3) {
                                                actor.action = value;
                                                actor.setAction(actor.action);
                                            }
                                        }
                                    }
                                    // Raw attributes are written back only when the actor fails
                                    // this second flag test.
                                    if (!actor.hasFlag(-2147483392) && masks[1] != null) {
                                        for (int length = masks[1].length, j = 0; j < length; ++j) {
                                            actor.attributes[masks[1][j]] = values[valueIndex++];
                                        }
                                    }
                                }
                                continue;
                            }
                            break;
                        }
                        case 1: {
                            // Kind 1 entries change one map tile: the index field packs two 12-bit
                            // values, and values[0] and values[1] are the other setTile arguments.
                            MainCanvas.mapScene.map.setTile(values[0], slot >> 12 & 0xFFF, slot & 0xFFF, values[1]);
                            continue;
                        }
                        default: {
                            continue;
                        }
                    }
                    continue;
                }
                MainCanvas.player.applyCamera();
                Camera.updateCamera(false);
                // After a transition the script runs first in state 16; otherwise play starts in
                // state 4.
                if (MainCanvas.transitionPending) {
                    setState(16);
                    break;
                }
                setState(4);
                break;
            }
        }
        SoundPlayer.playSound(1, -1);
        MainCanvas.player.applyLoadout();
        // Per-level counters and stats restart from zero before saveActorStates snapshots them, so
        // restoreActorStates returns to this start point.
        MainCanvas.frameCount = 0;
        Player2.energy = 0;
        for (int i = 0; i < MainCanvas.stats.length; ++i) {
            MainCanvas.stats[i] = 0;
        }
        saveActorStates();
        for (int i = 0; i < Names.varValues.length; ++i) {
            // Only variables of type 2 are zeroed per level; others persist.
            if (Names.varTypes[i] == 2) {
                Names.varValues[i] = 0;
            }
        }
        KeyInput.reset();
        Camera.updateCamera(false);
    }
    
    /**
     * Draws the map and actors, scene lines and, outside cursor mode, the menu overlay. In state 4
     * it stops there unless the menu controller is in state 7, 8 or 9; only then are frameCount
     * and renderTicks advanced and effects and windows drawn.
     */
    private static void renderFrame(final Graphics graphics) {
        SceneEffects.updateShake();
        MapData.resources = ActorStates.stageEffects;
        drawBackground(graphics);
        SceneEffects.drawLines(graphics);
        if (!PlayerController.isCursorMode()) {
            MenuController.paint(graphics);
        }
        if (MainCanvas.state == 4 && MenuController.getState() != 7 && MenuController.getState() != 8 && MenuController.getState() != 9) {
            return;
        }
        ++MainCanvas.frameCount;
        Player2.energy = 2000;
        ++MainCanvas.renderTicks;
        SceneEffects.drawEffects(graphics);
        SceneEffects.drawWindows(graphics);
    }
    
    /**
     * World step used by state 19: actors, then one sequence step, then the map.
     */
    private static void updateWorld() {
        updateSprites();
        advanceSequence();
        MainCanvas.mapScene.update(Camera.viewX, Camera.viewY, MainCanvas.cameraDirty);
        MainCanvas.cameraDirty = false;
    }
    
    /**
     * Sets the visible row count and total, and puts both cursor and scroll at the top.
     */
    private static void setMenuRange(final byte visible, final byte end) {
        MainCanvas.menuCount = visible;
        MainCanvas.menuEnd = end;
        MainCanvas.optionCursor = 0;
        MainCanvas.menuTop = 0;
    }
    
    /**
     * Draws menuCount rows starting at menuTop, each one line lower; the selected row uses colour
     * 126, the others 0x00FFFF. With menuTop 1 and menuCount 3, options 1, 2 and 3 go on rows 0, 1
     * and 2.
     */
    private static void drawDialogList(final Graphics graphics, final int[] rect, final int colorA, final int colorB) {
        final int x = rect[1];
        final int y = rect[2] + 3;
        final int h = rect[3];
        final int lineHeight = TextBank.lineHeight;
        for (int i = MainCanvas.menuTop; i < MainCanvas.menuCount + MainCanvas.menuTop; ++i) {
            if (MainCanvas.optionCursor == i) {
                Geometry.drawTextRow(graphics, MainCanvas.dialogOptions[i], x, y + lineHeight * (i - MainCanvas.menuTop), h, TextBank.lineHeight, 126, 11010048);
            }
            else {
                Geometry.drawTextRow(graphics, MainCanvas.dialogOptions[i], x, y + lineHeight * (i - MainCanvas.menuTop), h, TextBank.lineHeight, 65535, 11010048);
            }
        }
    }
    
    /**
     * Advances animation for every active actor. actorIterNext is read before each update, so an
     * actor that leaves the list during it does not stop the walk.
     */
    public static void animateActors() {
        for (int i = MainCanvas.actorHead; i >= 0; i = MainCanvas.actorIterNext) {
            MainCanvas.actorIterNext = MainCanvas.actorNext[i];
            MainCanvas.actors[i].updateAnim();
        }
    }
    
    /**
     * Dialog input. Animation always runs; keys are read only after the window has finished
     * opening.
     */
    private static void updateActors() {
        animateActors();
        if (!SceneEffects.windowReady) {
            return;
        }
        switch (MainCanvas.dialogType) {
            case 2: {
                if (KeyInput.isDown(16384)) {
                    MainCanvas.pageTimer = 0;
                    break;
                }
                // Type 2 turns pages by itself: the counter passes 18 on the 19th frame without
                // confirm, about 1.5 s at 80 ms frames.
                if (++MainCanvas.pageTimer > 18) {
                    MainCanvas.pageTimer = 0;
                    // auto-advance the dialog by faking the confirm key
                    KeyInput.currentKeys |= 0x4000;
                    break;
                }
                break;
            }
        }
        // On confirm, a page that reached the end of the text closes the dialog and hands back to
        // the script in state 16; otherwise the next page starts where this one stopped and keeps
        // its colour.
        if (KeyInput.isDown(16384)) {
            if (MainCanvas.dialogEnd == MainCanvas.dialogText.length()) {
                SceneEffects.restoreWindow(SceneEffects.mainWindow);
                setState(16);
            }
            else {
                MainCanvas.dialogStart = MainCanvas.dialogEnd;
                MainCanvas.dialogEnd = MainCanvas.dialogText.length();
                MainCanvas.dialogPrevColor = MainCanvas.dialogColor;
            }
            KeyInput.reset();
        }
    }
    
    /**
     * Draws the frame, then the dialog text once its window is ready. Types 0 and 3 also draw the
     * portrait, and side 1 flips it with setDirection(-1). Type 1 has no portrait, and type 2
     * draws no text here.
     */
    private static void renderScene(final Graphics graphics) {
        MapData.resources = ActorStates.stageEffects;
        renderFrame(graphics);
        switch (MainCanvas.dialogType) {
            case 0:
            case 3: {
                if (MainCanvas.dialogSide == 0) {
                    if (SceneEffects.windowReady) {
                        if (MainCanvas.hasPanel) {
                            drawPanelNoCheck(graphics, MainCanvas.panelSprite);
                        }
                        drawDialogText(graphics, 2, -1, MainCanvas.dialogLayout, 8421504);
                        return;
                    }
                    break;
                }
                else {
                    if (SceneEffects.windowReady) {
                        if (MainCanvas.hasPanel && MainCanvas.panelSprite != null) {
                            MainCanvas.panelSprite.setDirection(-1);
                            drawPanelNoCheck(graphics, MainCanvas.panelSprite);
                        }
                        drawDialogText(graphics, 2, -1, MainCanvas.dialogLayout, 8421504);
                        return;
                    }
                    break;
                }
            }
            case 1: {
                if (SceneEffects.windowReady) {
                    drawDialogText(graphics, 2, -1, MainCanvas.dialogLayout, 8421504);
                    break;
                }
                break;
            }
            case 2: {
                return;
            }
        }
    }
    
    /**
     * Draws one page: characters from dialogStart, two lines at most, wrapping at the window's
     * right edge. Only the first triple at a position applies: type 0 forces a new line, 1
     * triggers an actor effect, 2 applies text style n, 3 restores style 0.
     */
    private static void drawDialogText(final Graphics graphics, final int colorA, final int colorB, final int[] rect, final int colorC) {
        int x = rect[1] + 4;
        int y = rect[2] + 4;
        int lines = 0;
        graphics.setColor(MainCanvas.dialogPrevColor);
        graphics.setFont(TextBank.smallFont);
        for (int index = MainCanvas.dialogStart; index < MainCanvas.dialogEnd; ++index) {
            int stop = 0;
            int sign = 0;
            int signIndex = 0;
            // signs are triples: text position, sign type, argument
            while (signIndex < MainCanvas.dialogSigns.length / 3) {
                if (index == MainCanvas.dialogSigns[sign]) {
                    switch (MainCanvas.dialogSigns[sign + 1]) {
                        case 0: {
                            stop = 1;
                            break;
                        }
                        case 1: {
                            if (MainCanvas.dialogActor != null) {
                                MainCanvas.dialogActor.setEffect(MainCanvas.dialogSigns[sign + 2] - 1);
                                break;
                            }
                            break;
                        }
                        case 2: {
                            final short fontSign = MainCanvas.dialogSigns[sign + 2];
                            graphics.setColor(getTextColor(fontSign));
                            graphics.setFont(getTextFont(fontSign));
                            break;
                        }
                        case 3: {
                            graphics.setColor(getTextColor(0));
                            graphics.setFont(getTextFont(0));
                            break;
                        }
                        default: {
                            System.out.println(new StringBuffer().append("matchDialogSign():no match the dialog text sign = ").append(MainCanvas.dialogSigns[sign + 1]).toString());
                            break;
                        }
                    }
                    break;
                }
                sign += 3;
                ++signIndex;
            }
            final char ch = MainCanvas.dialogText.charAt(index);
            // A forced break or a character past x + width starts a new line. The second break
            // ends the page: dialogEnd becomes this index, which ends the loop and makes this
            // character the first of the next page. For a 50-character text broken at 18 and 31,
            // the first page is 0-30 and the next starts at 31.
            if (stop != 0 || x + graphics.getFont().charWidth(ch) > rect[1] + rect[3]) {
                ++lines;
                x = rect[1] + 4;
                y += TextBank.lineHeight;
                if (lines >= 2) {
                    MainCanvas.dialogEnd = index;
                    continue;
                }
            }
            // The text colour is saved, the character drawn four times one pixel off in grey
            // 0x808080 as an outline, then drawn in the saved colour on top.
            MainCanvas.dialogColor = graphics.getColor();
            graphics.setColor(8421504);
            graphics.drawChar(ch, x + 1, y, 20);
            graphics.drawChar(ch, x - 1, y, 20);
            graphics.drawChar(ch, x, y + 1, 20);
            graphics.drawChar(ch, x, y - 1, 20);
            graphics.setColor(MainCanvas.dialogColor);
            graphics.drawChar(ch, x, y, 20);
            x += graphics.getFont().charWidth(ch);
            // Reaching the last character marks the text complete, which updateActors checks to
            // close the dialog.
            if (index == MainCanvas.dialogText.length() - 1) {
                MainCanvas.dialogEnd = MainCanvas.dialogText.length();
            }
        }
        // The colour in effect at the end is kept for the next page.
        MainCanvas.dialogColor = graphics.getColor();
    }
    
    /**
     * Style column 1 picks small, medium or large font; any other value falls back to small.
     */
    private static Font getTextFont(final int sign) {
        switch (ActorStates.textStyles[sign][1]) {
            case 0: {
                return TextBank.smallFont;
            }
            case 1: {
                return TextBank.mediumFont;
            }
            case 2: {
                return TextBank.largeFont;
            }
            default: {
                return TextBank.smallFont;
            }
        }
    }
    
    /**
     * Style column 0 picks the colour: 0 is white, any other value indexes TextBank.colors.
     */
    private static int getTextColor(final int sign) {
        short colorIndex;
        switch (colorIndex = ActorStates.textStyles[sign][0]) {
            case 0: {
                return 16777215;
            }
            default: {
                return TextBank.colors[colorIndex];
            }
        }
    }
    
    /**
     * Advances and draws the panel, then returns true once it reports flag 4, the same test state
     * 1 uses to end the intro. A null panel gives false.
     */
    public static boolean drawPanel(final Graphics graphics, final EffectSprite panel) {
        if (panel == null) {
            return false;
        }
        panel.advanceFrame();
        panel.drawScrolled(graphics, null);
        if (panel.hasFlags(4)) {
            return true;
        }
        return false;
    }
    
    /**
     * Draws before advancing, the reverse order of drawPanel, with stage effects as the resource
     * set.
     */
    private static void drawPanelNoCheck(final Graphics graphics, final EffectSprite panel) {
        if (panel == null) {
            return;
        }
        MapData.resources = ActorStates.stageEffects;
        panel.draw(graphics);
        panel.advanceFrame();
    }
    
    /**
     * Each frame: store the graphics, read scene effect flags, then run either the resume prompt
     * or the branch for the current state. Most branches update first and draw only if the state
     * did not change, because setState may already have freed what the old state drew, such as
     * splashImage.
     */
    protected final void paint(final Graphics canvasGraphics) {
        MainCanvas.graphics = canvasGraphics;
        MainCanvas.directGraphics = DirectUtils.getDirectGraphics(canvasGraphics);
        SceneEffects.activeEffects = SceneEffects.getEffectFlags();
        // After the canvas was hidden, nothing else runs until a new key press. Music restarts
        // only in states 1 and 15 to 19, or in 4 with menu state 7, 8, 9 or 11.
        if (MainCanvas.resumePending) {
            if (KeyInput.hasNewPress()) {
                MainCanvas.resumePending = false;
                if (MainCanvas.state == 1 || MainCanvas.state == 16 || MainCanvas.state == 15 || MainCanvas.state == 18 || MainCanvas.state == 19 || MainCanvas.state == 17 || (MainCanvas.state == 4 && (MenuController.getState() == 7 || MenuController.getState() == 8 || MenuController.getState() == 9 || MenuController.getState() == 11))) {
                    SoundPlayer.playSound(SoundPlayer.getCurrentMusic(), -1);
                }
            }
            clearScreen(canvasGraphics, 0);
            Geometry.drawBorderedText(canvasGraphics, "\u4efb\u610f\u952e\u7ee7\u7eed", 120, 255, 33, 8421504, 16777215);
            return;
        }
        switch (MainCanvas.state) {
            case 22: {
                // A key in 20480 (either confirm key) turns sound and music on, 8192 leaves them
                // off; both go to the main menu.
                if (KeyInput.isDown(20480)) {
                    MainCanvas.splashImage = null;
                    SoundPlayer.musicOn = true;
                    SoundPlayer.soundOn = true;
                    setState(2);
                }
                else if (KeyInput.isDown(8192)) {
                    SoundPlayer.musicOn = false;
                    SoundPlayer.soundOn = false;
                    setState(2);
                }
                if (MainCanvas.state == 22) {
                    clearScreen(canvasGraphics, 0);
                    canvasGraphics.drawImage(MainCanvas.splashImage, 120, 160, 3);
                    return;
                }
                return;
            }
            case 0: {
                if (++MainCanvas.stateFrames >= 20) {
                    setState(22);
                }
                if (MainCanvas.state == 0) {
                    if (MainCanvas.splashImage != null) {
                        canvasGraphics.drawImage(MainCanvas.splashImage, 120, 160, 3);
                    }
                    return;
                }
                return;
            }
            case 1: {
                // The intro ends when its sprite reports flag 4; drawing uses introEffects as the
                // resource set.
                if (MainCanvas.introSprite.hasFlags(4)) {
                    setState(2);
                }
                if (MainCanvas.state == 1) {
                    clearScreen(canvasGraphics, 0);
                    MapData.resources = ActorStates.introEffects;
                    MainCanvas.introSprite.advanceFrame();
                    MainCanvas.introSprite.draw(canvasGraphics);
                    return;
                }
                return;
            }
            case 2: {
                MenuController.updateState();
                if (MainCanvas.state == 2) {
                    MenuController.paint(canvasGraphics);
                    return;
                }
                return;
            }
            case 3: {
                MenuController.updateState();
                if (MainCanvas.state == 3) {
                    clearScreen(canvasGraphics, 0);
                    MenuController.paint(canvasGraphics);
                    return;
                }
                return;
            }
            case 4: {
                // In cursor mode the menu controller is neither updated nor drawn.
                if (!PlayerController.isCursorMode()) {
                    MenuController.updateState();
                }
                // In menu states 7, 8 and 9 the world advances one step per frame.
                if (MenuController.getState() == 7 || MenuController.getState() == 8 || MenuController.getState() == 9) {
                    final boolean pressed = MainCanvas.sequenceGroup >= 0;
                    advanceCamera();
                    // With a sequence running and attribute 16399 at 0, pressing 4096
                    // fast-forwards: steps repeat within this frame until endSequence sets the
                    // fields to -1. pressed is taken before this frame's step.
                    if (MainCanvas.sequenceActor != null && MainCanvas.sequenceActor.getAttribute(16399) == 0 && pressed && KeyInput.isDown(4096)) {
                        while (MainCanvas.sequenceGroup >= 0 && MainCanvas.sequenceFrame >= 0) {
                            advanceCamera();
                        }
                    }
                }
                if (MainCanvas.state == 4) {
                    MapData.resources = ActorStates.stageEffects;
                    renderFrame(canvasGraphics);
                    return;
                }
                return;
            }
            case 5: {
                // The result menu starts only after the fade; from then on the menu controller
                // updates and is drawn over the frame.
                if (MainCanvas.transitionStage == 0) {
                    if (SceneEffects.isFadedIn()) {
                        ++MainCanvas.transitionStage;
                        if (MainCanvas.missionCleared) {
                            MenuController.setState(16);
                        }
                        else {
                            MenuController.setState(17);
                        }
                    }
                }
                else {
                    MenuController.updateState();
                }
                if (MainCanvas.state == 5) {
                    MapData.resources = ActorStates.stageEffects;
                    renderFrame(canvasGraphics);
                    if (MainCanvas.transitionStage > 0) {
                        MenuController.paint(canvasGraphics);
                    }
                    return;
                }
                return;
            }
            case 6: {
                setState(2);
                if (MainCanvas.state == 6) {
                    clearScreen(canvasGraphics, 0);
                    return;
                }
                return;
            }
            case 7: {
                // Pause: up and down move over the list, confirm acts on the cursor row.
                navigateMenu(MainCanvas.pauseMenuItems.length, 1);
                if (KeyInput.isDown(20480)) {
                    switch (MainCanvas.menuCursor) {
                        case 0: {
                            setState(4);
                            break;
                        }
                        case 1: {
                            // Ending the mission unloads stage data before going to the main menu.
                            unloadResources(true);
                            setState(2);
                            break;
                        }
                        case 2: {
                            setState(21);
                            break;
                        }
                        case 3: {
                            setState(9);
                            break;
                        }
                        case 4: {
                            setState(8);
                            break;
                        }
                    }
                }
                if (MainCanvas.state == 7) {
                    drawBackground(canvasGraphics);
                    // Overlay colour 0x60404040: dark grey with alpha 0x60, about 38% opaque.
                    Geometry.fillTranslucentRect(canvasGraphics, 0, 0, 240, 320, 1614823488);
                    for (int i = 0; i < MainCanvas.pauseMenuItems.length; ++i) {
                        // Rows start at y 106, one lineHeight + 5 apart; with lineHeight 16 that
                        // is 106, 127, 148, 169. The cursor row is then drawn again in green over
                        // its grey copy.
                        Geometry.drawBorderedText(canvasGraphics, MainCanvas.pauseMenuItems[i], 120, 106 + (TextBank.lineHeight + 5) * i, 17, 8421504, 16777215);
                    }
                    Geometry.drawBorderedText(canvasGraphics, MainCanvas.pauseMenuItems[MainCanvas.menuCursor], 120, 106 + (TextBank.lineHeight + 5) * MainCanvas.menuCursor, 17, 65280, 16777215);
                    return;
                }
                return;
            }
            case 8: {
                if (KeyInput.isDown(20480)) {
                    // Stage data is unloaded only when the prompt was opened from pause.
                    if (MainCanvas.prevState == 7) {
                        unloadResources(true);
                    }
                    exitGame();
                }
                else if (KeyInput.isDown(8192)) {
                    setState(2);
                }
                if (MainCanvas.state == 8) {
                    clearScreen(canvasGraphics, 0);
                    Geometry.drawBorderedText(canvasGraphics, "\u662f\u5426\u9000\u51fa\u6e38\u620f?", 120, 160, 33, 8421504, 16777215);
                    // Black bars across the top 20 and bottom 20 pixels, each edged by three
                    // one-pixel lines in stepped greys.
                    fillRegion(canvasGraphics, 0, 0, 20);
                    canvasGraphics.setColor(11387335);
                    canvasGraphics.drawLine(0, 22, 240, 22);
                    canvasGraphics.setColor(12897486);
                    canvasGraphics.drawLine(0, 21, 240, 21);
                    canvasGraphics.setColor(14279397);
                    canvasGraphics.drawLine(0, 20, 240, 20);
                    fillRegion(canvasGraphics, 0, 300, 20);
                    canvasGraphics.setColor(11387335);
                    canvasGraphics.drawLine(0, 300, 240, 300);
                    canvasGraphics.setColor(12897486);
                    canvasGraphics.drawLine(0, 299, 240, 299);
                    canvasGraphics.setColor(14279397);
                    canvasGraphics.drawLine(0, 298, 240, 298);
                    final String backLabel = "\u8fd4\u56de";
                    final String confirmLabel = "\u786e\u5b9a";
                    // Soft-key labels sit in the bottom corners, one line above the edge: anchor
                    // 20 is top-left and 24 top-right.
                    Geometry.drawBorderedText(canvasGraphics, confirmLabel, 0, 320 - TextBank.lineHeight, 20, 8421504, 16777215);
                    Geometry.drawBorderedText(canvasGraphics, backLabel, 240, 320 - TextBank.lineHeight, 24, 8421504, 16777215);
                    return;
                }
                return;
            }
            case 9: {
                MenuController.updateState();
                if (MainCanvas.state == 9) {
                    MenuController.paint(canvasGraphics);
                    return;
                }
                return;
            }
            case 10: {
                MenuController.updateState();
                if (MainCanvas.state == 10) {
                    MenuController.paint(canvasGraphics);
                    return;
                }
                return;
            }
            case 15: {
                updateActors();
                if (MainCanvas.state == 15) {
                    renderScene(canvasGraphics);
                    return;
                }
                return;
            }
            case 18: {
                // Option choice: actors keep animating, and keys act only once the windows are
                // ready.
                animateActors();
                if (SceneEffects.windowReady) {
                    if (KeyInput.isDown(1) || KeyInput.isRepeated(1)) {
                        // Up with auto-repeat. The list scrolls when the cursor moves above
                        // menuTop; going up from 0 wraps to the last option and shows the last
                        // page. With 5 options and 3 rows, up from 0 gives cursor 4 and menuTop 2.
                        if (--MainCanvas.optionCursor < MainCanvas.menuEnd - MainCanvas.menuCount && MainCanvas.optionCursor < MainCanvas.menuTop) {
                            --MainCanvas.menuTop;
                        }
                        if (MainCanvas.optionCursor == -1) {
                            MainCanvas.optionCursor = MainCanvas.dialogOptions.length - 1;
                            MainCanvas.menuTop = (byte)(MainCanvas.menuEnd - MainCanvas.menuCount);
                        }
                        KeyInput.reset();
                    }
                    else if (KeyInput.isDown(2) || KeyInput.isRepeated(2)) {
                        // Down with auto-repeat. The list scrolls when the cursor passes the
                        // bottom row and more rows remain; with 5 options and 3 rows, down from 2
                        // gives cursor 3 and menuTop 1. Passing the last option wraps to 0 with
                        // menuTop 0.
                        if (++MainCanvas.optionCursor >= MainCanvas.menuCount && MainCanvas.optionCursor <= MainCanvas.menuEnd && MainCanvas.menuTop + MainCanvas.menuCount < MainCanvas.menuEnd) {
                            ++MainCanvas.menuTop;
                        }
                        if (MainCanvas.optionCursor == MainCanvas.dialogOptions.length) {
                            MainCanvas.optionCursor = 0;
                            MainCanvas.menuTop = 0;
                        }
                        KeyInput.reset();
                    }
                    // Key 8 pages the question text: a complete text restarts from 0, otherwise
                    // the next page starts at dialogEnd. Both set dialogEnd to the full length for
                    // drawing to cut.
                    if (KeyInput.isDown(8)) {
                        if (MainCanvas.dialogEnd == MainCanvas.optionText.length()) {
                            MainCanvas.dialogStart = 0;
                            MainCanvas.dialogEnd = MainCanvas.optionText.length();
                        }
                        else {
                            MainCanvas.dialogStart = MainCanvas.dialogEnd;
                            MainCanvas.dialogEnd = MainCanvas.optionText.length();
                        }
                        KeyInput.reset();
                    }
                    if (KeyInput.isDown(16384)) {
                        // The chosen index is stored per option set before state 16 resumes.
                        ActorStates.optionSelections[MainCanvas.optionIndex] = MainCanvas.optionCursor;
                        setState(16);
                        KeyInput.reset();
                    }
                }
                if (MainCanvas.state == 18) {
                    renderFrame(canvasGraphics);
                    if (SceneEffects.windowReady) {
                        final String text = MainCanvas.optionText;
                        final short[] signs = MainCanvas.optionSigns;
                        final int[] rect = MainCanvas.dialogLayout;
                        final int outlineColor = 65535;
                        // Same page logic as drawDialogText, but up to four lines, no 4 px inset,
                        // a cyan 0x00FFFF outline, and sign type 1 ignored.
                        final int maxLines = 4;
                        int x = rect[1];
                        int y = rect[2] + 3;
                        int lines = 0;
                        canvasGraphics.setColor(MainCanvas.dialogPrevColor);
                        canvasGraphics.setFont(TextBank.smallFont);
                        for (int index = MainCanvas.dialogStart; index < MainCanvas.dialogEnd; ++index) {
                            int stop = 0;
                            int sign = 0;
                            int signIndex = 0;
                            while (signIndex < signs.length / 3) {
                                if (index == signs[sign]) {
                                    switch (signs[sign + 1]) {
                                        case 0: {
                                            stop = 1;
                                            break;
                                        }
                                        case 1: {
                                            break;
                                        }
                                        case 2: {
                                            final short fontSign = signs[sign + 2];
                                            canvasGraphics.setColor(getTextColor(fontSign));
                                            canvasGraphics.setFont(getTextFont(fontSign));
                                            break;
                                        }
                                        case 3: {
                                            canvasGraphics.setColor(getTextColor(0));
                                            canvasGraphics.setFont(getTextFont(0));
                                            break;
                                        }
                                        default: {
                                            System.out.println(new StringBuffer().append("matchDialogSign():no match the dialog text sign = ").append(signs[sign + 1]).toString());
                                            break;
                                        }
                                    }
                                    break;
                                }
                                sign += 3;
                                ++signIndex;
                            }
                            final char ch = text.charAt(index);
                            if (stop != 0 || x + canvasGraphics.getFont().charWidth(ch) > rect[1] + rect[3]) {
                                ++lines;
                                x = rect[1];
                                y += TextBank.lineHeight;
                                if (lines >= maxLines) {
                                    MainCanvas.dialogEnd = index;
                                    continue;
                                }
                            }
                            MainCanvas.dialogColor = canvasGraphics.getColor();
                            canvasGraphics.setColor(outlineColor);
                            canvasGraphics.drawChar(ch, x + 1, y, 20);
                            canvasGraphics.drawChar(ch, x - 1, y, 20);
                            canvasGraphics.drawChar(ch, x, y + 1, 20);
                            canvasGraphics.drawChar(ch, x, y - 1, 20);
                            canvasGraphics.setColor(MainCanvas.dialogColor);
                            canvasGraphics.drawChar(ch, x, y, 20);
                            x += canvasGraphics.getFont().charWidth(ch);
                            if (index == text.length() - 1) {
                                MainCanvas.dialogEnd = text.length();
                            }
                        }
                        drawDialogList(canvasGraphics, MainCanvas.dialogLayoutB, 65535, 11010048);
                    }
                    return;
                }
                return;
            }
            case 17: {
                // Pan: one step per frame, and the frame is drawn unless the pan just finished.
                updateScroll();
                if (MainCanvas.state == 17) {
                    renderFrame(canvasGraphics);
                    return;
                }
                return;
            }
            case 19: {
                updateWorld();
                if (MainCanvas.state == 19) {
                    renderFrame(canvasGraphics);
                    return;
                }
                return;
            }
            case 16: {
                // Names.tick runs each frame; the frame is drawn only if it left the state at 16.
                Names.tick();
                if (MainCanvas.state == 16) {
                    renderFrame(canvasGraphics);
                    return;
                }
                return;
            }
            case 21: {
                MenuController.updateState();
                if (MainCanvas.state == 21) {
                    MenuController.paint(canvasGraphics);
                    return;
                }
                return;
            }
            case 30: {
                MenuController.updateState();
                if (MainCanvas.state == 30) {
                    MenuController.paint(canvasGraphics);
                    return;
                }
                return;
            }
            case 20: {
                MenuController.updateState();
                if (MainCanvas.state == 20) {
                    MenuController.paint(canvasGraphics);
                    return;
                }
                return;
            }
        }
    }
    
    /**
     * currentKeys holds one bit per held key. Each press or release also queues the full new state.
     */
    protected final void keyPressed(final int keyCode) {
        final int keyMask = KeyInput.toKeyMask(keyCode);
        KeyInput.enqueue(KeyInput.currentKeys |= keyMask);
    }
    
    protected final void keyReleased(final int keyCode) {
        final int keyMask = KeyInput.toKeyMask(keyCode);
        KeyInput.enqueue(KeyInput.currentKeys &= ~keyMask);
    }
    
    /**
     * Frame loop: each pass updates input, repaints and waits in serviceRepaints until paint has
     * run, then yields until 80 ms have passed since the pass began, about 12.5 frames per second.
     * A paint longer than 80 ms starts the next frame at once.
     */
    public final void run() {
        while (MainCanvas.running) {
            final long frameEnd = System.currentTimeMillis() + 80L;
            MainCanvas.frameTime = System.currentTimeMillis();
            KeyInput.update();
            this.repaint();
            this.serviceRepaints();
            while (frameEnd > System.currentTimeMillis()) {
                Thread.yield();
            }
        }
        if (!MainCanvas.running) {
            exitGame();
        }
    }
    
    /**
     * Destroys and notifies the MIDlet, ending the application.
     */
    private static void exitGame() {
        CMIDlet.midlet.destroyApp(true);
        CMIDlet.midlet.notifyDestroyed();
    }
    
    /**
     * Resets the clip to the full 240x320 screen before filling it black.
     */
    public static void clearScreen(final Graphics graphics, final int layer) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);
    }
    
    /**
     * Drops stage data: actor records and slot tables, map, background, stage sprites and effects,
     * tile sprites, groups and dialog texts. The sequence fields go to -1 so advanceCamera will
     * not run a sequence on unloaded groups. Actor code must not run again until loadLevel
     * rebuilds actorSlots.
     */
    public static void unloadResources(final boolean keepSprites) {
        ActorStates.actorData = null;
        ActorStates.actorOffsets = null;
        MainCanvas.actorSlots = null;
        MainCanvas.actorMasks = null;
        if (MainCanvas.mapScene != null) {
            MainCanvas.mapScene.map.unload(true);
        }
        MapRenderer.backgroundImage = null;
        final boolean unloadAll = true;
        if (unloadAll) {
            for (int i = 0; i < ActorStates.spriteCount; ++i) {
                if (ActorStates.stageMaps[i] != null) {
                    ActorStates.stageMaps[i].clearArrays();
                    ActorStates.stageMaps[i] = null;
                }
            }
            for (int i = 0; i < ActorStates.stageEffects.length; ++i) {
                if (ActorStates.stageEffects[i] != null) {
                    ActorStates.stageEffects[i].dispose();
                    ActorStates.stageEffects[i] = null;
                }
            }
            TileMap.tileSprites = null;
        }
        ActorStates.groupSteps = null;
        ActorStates.groupSizes = null;
        ActorStates.groupMembers = null;
        ActorStates.extraData = null;
        MainCanvas.sequenceGroup = -1;
        MainCanvas.sequenceFrame = -1;
        MainCanvas.sequenceActorId = -1;
        Names.stageTiles = null;
        Names.stageCells = null;
        Names.dialogTexts = null;
        System.gc();
    }
    
    /**
     * Reads the category of a scene actor's record, or of -1 for a negative index, and keeps it
     * for the next activateActor call with a negative index.
     */
    public static void initActorType(final int index) {
        MainCanvas.actorPendingType = ActorStates.getCategory((index < 0) ? -1 : ActorStates.actorData[0 + ActorStates.actorOffsets[index]]);
    }
    
    /**
     * Takes the slot at the head of the free list, creates an object of the class the actor's
     * category maps to, and lets load decide whether it enters. On success the slot moves to the
     * head of the active list and, for a non-negative index, actorSlots records it. If no new
     * object is made, because the record carries bit 0x2 without force or the index is negative
     * without force, load runs on the object already in the slot.
     */
    public static Actor activateActor(final int actorIndex, final boolean force) {
        Logger.check(MainCanvas.actorFreeHead >= 0, "No available actor shells!");
        Logger.check(actorIndex < 0 || MainCanvas.actorSlots[actorIndex] < 0, new StringBuffer().append("actor #").append(actorIndex).append(" has been already activated.").toString());
        short slot = (short)MainCanvas.actorFreeHead;
        create: {
            if ((actorIndex >= 0 || force) && slot >= 0) {
                int type;
                if (actorIndex >= 0) {
                    if ((ActorStates.actorData[2 + ActorStates.actorOffsets[actorIndex]] & 0x2) != 0x0 && !force) {
                        break create;
                    }
                    type = ActorStates.getCategory(ActorStates.actorData[0 + ActorStates.actorOffsets[actorIndex]]);
                }
                else {
                    type = MainCanvas.actorPendingType;
                }
                if (type >= 0) {
                    switch (type) {
                        case 5:
                        case 21:
                        case 22:
                        case 24:
                        case 25:
                        case 26:
                        case 30:
                        case 31:
                        case 32:
                        case 33:
                        case 34:
                        case 35:
                        case 36:
                        case 37:
                        case 38:
                        case 39: {
                            MainCanvas.actors[slot] = new ScriptedActor();
                            break;
                        }
                        case 41:
                        case 42:
                        case 43:
                        case 44:
                        case 45: {
                            MainCanvas.actors[slot] = new CombatUnit();
                            break;
                        }
                        case 60:
                        case 61:
                        case 62:
                        case 63: {
                            MainCanvas.actors[slot] = new PlayerController();
                            break;
                        }
                        default: {
                            // Slot 0 holds the player after loadLevel. The default branch leaves that
                            // object in place, so the player is never replaced by a plain Actor.
                            if (MainCanvas.actors[slot] != MainCanvas.player) {
                                MainCanvas.actors[slot] = new Actor();
                                MainCanvas.actors[slot].drawOrder = 50;
                            }
                            break;
                        }
                    }
                    // The slot field is cleared before load, matching the free state set by
                    // initActorPool.
                    MainCanvas.actors[slot].slot = -1;
                    if (MainCanvas.actorPendingType >= 0) {
                        MainCanvas.actorPendingType = -1;
                    }
                }
            }
        }
        if (slot < 0) {
            return null;
        }
        // A false result leaves the slot on the free list and returns null.
        if (MainCanvas.actors[slot].load(slot, actorIndex, force)) {
            if (actorIndex >= 0) {
                MainCanvas.actorSlots[actorIndex] = slot;
            }
            // Unlink the slot from the free head, then push it onto the active head.
            if ((MainCanvas.actorFreeHead = MainCanvas.actorNext[slot]) >= 0) {
                MainCanvas.actorPrev[MainCanvas.actorFreeHead] = -1;
            }
            MainCanvas.actorNext[slot] = MainCanvas.actorHead;
            if (MainCanvas.actorHead >= 0) {
                MainCanvas.actorPrev[MainCanvas.actorHead] = slot;
            }
            MainCanvas.actorHead = slot;
            Logger.countActive();
            return MainCanvas.actors[slot];
        }
        return null;
    }
    
    /**
     * index is a pool slot, not a scene actor index. If release agrees, the slot is unlinked from
     * the active list, its scene actor is marked inactive, and the slot is pushed onto the free
     * head. The object stays in actors and is returned.
     */
    public static Actor deactivateActor(final int index) {
        int actorId;
        Logger.check((actorId = MainCanvas.actors[index].actorId) < 0 || MainCanvas.actorSlots[actorId] >= 0, new StringBuffer().append("actor ").append(actorId).append(" has not been activated yet.").toString());
        if (MainCanvas.actors[index].release()) {
            if (actorId >= 0) {
                MainCanvas.actorSlots[actorId] = -1;
            }
            if (MainCanvas.actorPrev[index] >= 0) {
                MainCanvas.actorNext[MainCanvas.actorPrev[index]] = MainCanvas.actorNext[index];
            }
            else {
                MainCanvas.actorHead = MainCanvas.actorNext[index];
            }
            if (MainCanvas.actorNext[index] >= 0) {
                MainCanvas.actorPrev[MainCanvas.actorNext[index]] = MainCanvas.actorPrev[index];
            }
            MainCanvas.actorPrev[index] = -1;
            MainCanvas.actorNext[index] = MainCanvas.actorFreeHead;
            if (MainCanvas.actorFreeHead >= 0) {
                MainCanvas.actorPrev[MainCanvas.actorFreeHead] = (short)index;
            }
            MainCanvas.actorFreeHead = (short)index;
            Logger.activeActors--;
            return MainCanvas.actors[index];
        }
        return null;
    }
    
    /**
     * index is a scene actor index. An inactive actor is activated by force and reset first, then
     * its pool object is returned.
     */
    public static Actor getActor(final int index) {
        if (MainCanvas.actorSlots[index] < 0) {
            activateActor(index, true).reset();
        }
        return MainCanvas.actors[MainCanvas.actorSlots[index]];
    }
    
    /**
     * While blinking, the map is skipped and only actors are drawn.
     */
    private static void drawBackground(final Graphics graphics) {
        if (SceneEffects.isBlinkOn()) {
            drawActors(graphics);
            return;
        }
        MainCanvas.mapScene.drawMap(graphics, Camera.cameraX, Camera.cameraY);
        drawActors(graphics);
    }
    
    /**
     * Builds a singly linked draw list through actorDrawNext by insertion sort on drawOrder,
     * smallest first, with its head in prev. Only actors with a non-negative drawOrder that pass
     * the hasFlag test are drawn.
     */
    private static void drawActors(final Graphics graphics) {
        int prev = -1;
        int cur;
        // build a draw list sorted by draw order
        for (cur = MainCanvas.actorHead; cur >= 0; cur = MainCanvas.actorNext[cur]) {
            int order;
            if ((order = MainCanvas.actors[cur].drawOrder) >= 0 && MainCanvas.actors[cur].hasFlag(-2147483640)) {
                int walk = prev;
                int before = -1;
                // The walk stops at the first entry with drawOrder >= order, so a new actor goes
                // before equal ones. Example: list 10, 50 and a new actor at 30 gives 10, 30, 50.
                for (; walk >= 0 && MainCanvas.actors[walk].drawOrder < order; walk = MainCanvas.actorDrawNext[walk]) {
                    before = walk;
                }
                if (before < 0) {
                    prev = cur;
                }
                else {
                    MainCanvas.actorDrawNext[before] = cur;
                }
                MainCanvas.actorDrawNext[cur] = walk;
            }
        }
        // actorIterNext is reused as the draw cursor.
        MainCanvas.actorIterNext = prev;
        while (MainCanvas.actorIterNext >= 0) {
            MainCanvas.actors[MainCanvas.actorIterNext].draw(graphics);
            MainCanvas.actorIterNext = MainCanvas.actorDrawNext[MainCanvas.actorIterNext];
        }
    }
    
    /**
     * One world step: actors first, then either the running sequence or the camera. Only state 17
     * updates the camera with false; the map is then updated and cameraDirty cleared.
     */
    private static void advanceCamera() {
        updateSprites();
        if (MainCanvas.sequenceGroup >= 0) {
            advanceSequence();
        }
        else if (MainCanvas.state == 17) {
            Camera.updateCamera(false);
        }
        else {
            Camera.updateCamera(true);
        }
        MainCanvas.mapScene.update(Camera.viewX, Camera.viewY, MainCanvas.cameraDirty);
        MainCanvas.cameraDirty = false;
    }
    
    /**
     * Puts slots 0-199 on the free list in order, each linked to its neighbours, and empties the
     * active list. The 200 must match the array sizes made in the static initializer.
     */
    private static void initActorPool() {
        for (int i = 0; i < 200; ++i) {
            MainCanvas.actorNext[i] = (short)(i + 1);
            MainCanvas.actorPrev[i] = (short)(i - 1);
            MainCanvas.actors[i].slot = -1;
        }
        MainCanvas.actorPrev[0] = -1;
        MainCanvas.actorNext[199] = -1;
        MainCanvas.actorHead = -1;
        MainCanvas.actorFreeHead = 0;
    }
    
    /**
     * Two passes per frame. The first walks every scene actor: it should be active if its record
     * has bit 0x4, or if its cell mask shares a cell with the view and its bounds overlap the
     * view; the mask is a cheap filter before the box test. Actors are activated or deactivated to
     * match. The second pass updates the active actors in list order.
     */
    private static void updateSprites() {
        final long mask = buildVisibilityMask(Camera.viewRect);
        for (int i = ActorStates.actorCount - 1; i >= 0; --i) {
            short flagsA;
            final boolean alwaysActive = ((flagsA = ActorStates.actorData[2 + ActorStates.actorOffsets[i]]) & 0x4) == 0x4;
            final boolean inSharedCell = (MainCanvas.actorMasks[i] & mask) != 0x0L;
            final boolean overlap = Geometry.boxesOverlap(Camera.viewRect, readActorBounds(i, Actor.tmpBoxA));
            int wanted;
            boolean unwanted = (wanted = ((alwaysActive || (inSharedCell && overlap)) ? 1 : 0)) == 0;
            final short slotValue = MainCanvas.actorSlots[i];
            if (wanted != 0) {
                Actor actor;
                if (slotValue < 0 && (actor = activateActor(i, false)) != null) {
                    try {
                        actor.reset();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            else if (unwanted) {
                Actor actor;
                if (slotValue >= 0 && (actor = deactivateActor(slotValue)) != null) {
                    actor.detach();
                }
                // With bits 0x82 both set, attribute 2 is written with bit 0x2 cleared.
                // activateActor refuses a non-forced activation while bit 0x2 is set in that
                // record word.
                if ((flagsA & 0x82) == 0x82) {
                    Actor.setAttributeOf(i, (short)2, flagsA & 0xFFFFFFFD);
                }
            }
        }
        // True while a sequence is past its setup call; actors with a pathIndex then only animate
        // and follow their paths.
        final boolean waiting = MainCanvas.sequenceFrame >= 0 && MainCanvas.sequenceGroup >= 0;
        for (int i = MainCanvas.actorHead; i >= 0; i = MainCanvas.actorIterNext) {
            MainCanvas.actorIterNext = MainCanvas.actorNext[i];
            final Actor actor = MainCanvas.actors[i];
            if (waiting && actor.pathIndex >= 0) {
                actor.updateAnim();
                actor.followPath();
            }
            else if (Names.timerA > 0 && actor.pushed && MainCanvas.state != 19) {
                actor.updateAnim();
                actor.updatePush();
                if (!Names.isTimedOut() && Names.targetActor != null && Names.targetActor.removed) {
                    setState(16);
                    return;
                }
            }
            else if (Names.timerB > 0 && actor.active && MainCanvas.state != 19) {
                actor.updateSequence();
                if (!Names.isFinished() && Names.targetActor != null && Names.targetActor.removed) {
                    setState(16);
                    return;
                }
            }
            else {
                actor.updateAnim();
                // During a pan every actor but the player keeps updating.
                if (MainCanvas.state == 17) {
                    if (actor != MainCanvas.player) {
                        actor.tickStun();
                        actor.update();
                    }
                }
                else {
                    // While either timer runs, reaching the player in this branch ends this
                    // frame's updates, so actors after it in the list are not updated.
                    if ((Names.timerB > 0 || Names.timerA > 0) && actor == MainCanvas.player) {
                        return;
                    }
                    actor.tickStun();
                    actor.update();
                    // An update that switched to state 16 stops the pass at once.
                    if (MainCanvas.state == 16) {
                        return;
                    }
                    // The camera follows Camera.target when set, otherwise the player.
                    if (Camera.target != null) {
                        Camera.target.applyCamera();
                    }
                    else if (MainCanvas.player == actor) {
                        MainCanvas.player.applyCamera();
                    }
                }
            }
        }
    }
    
    /**
     * Splits the map into 256-pixel cells numbered row * columns + col and sets a bit for each
     * cell the box [left, top, right, bottom] touches, with ends clamped to the map. Bits stay
     * distinct only while columns * rows is at most 64, since Java takes a long shift count modulo
     * 64. Example: a 1024x768 map has 4 columns; a box 300-600 by 0-100 covers cells 1 and 2, mask
     * 6.
     */
    private static long buildVisibilityMask(final short[] bounds) {
        long mask = 0L;
        final int maxCol = MainCanvas.mapScene.map.pixelWidth - 1 >> 8;
        final int maxRow = MainCanvas.mapScene.map.pixelHeight - 1 >> 8;
        int endCol = bounds[2] >> 8;
        if (endCol > maxCol) {
            endCol = maxCol;
        }
        int endRow = bounds[3] >> 8;
        if (endRow > maxRow) {
            endRow = maxRow;
        }
        int row;
        if ((row = bounds[1] >> 8) < 0) {
            row = 0;
        }
        int startCol;
        if ((startCol = bounds[0] >> 8) < 0) {
            startCol = 0;
        }
        final int stride = maxCol + 1;
        long rowBit = 1L << row * stride;
        while (row <= endRow) {
            for (int col = startCol; col <= endCol; ++col) {
                mask |= rowBit << col;
            }
            rowBit <<= stride;
            ++row;
        }
        return mask;
    }
    
    /**
     * Copies the four bound values stored at offset 10 of the actor's record into out and returns
     * it.
     */
    private static short[] readActorBounds(final int index, final short[] out) {
        System.arraycopy(ActorStates.actorData, ActorStates.actorOffsets[index] + 10, out, 0, 4);
        return out;
    }
    
    /**
     * Linear scan; returns the first group listing id, or -1 when none does.
     */
    public static int findGroupOf(final int id) {
        for (int group = 0; group < ActorStates.groupCount; ++group) {
            for (int member = 0; member < ActorStates.groupSizes[group]; ++member) {
                if (ActorStates.groupMembers[group][member] == id) {
                    return group;
                }
            }
        }
        return -1;
    }
    
    /**
     * Needs sequenceActorId to be a valid actor index when called, since it indexes actorSlots
     * directly. The player is set falling and given fresh flags only if it was still on a path.
     */
    public static void endSequence() {
        MainCanvas.sequenceGroup = -1;
        MainCanvas.sequenceFrame = -1;
        MainCanvas.sequenceTicks = -1;
        short actorSlot;
        if ((actorSlot = MainCanvas.actorSlots[MainCanvas.sequenceActorId]) >= 0) {
            MainCanvas.actors[actorSlot].remove(false);
        }
        MainCanvas.sequenceActorId = -1;
        MainCanvas.sequenceActor = null;
        SceneEffects.setScene(3);
        if (MainCanvas.player.pathIndex >= 0) {
            MainCanvas.player.fall();
            MainCanvas.player.startAction(0, -1, true);
            // Only bits in 0x300000FF are kept, the same mask saveActorStates applies to stored
            // flags.
            MainCanvas.player.stateFlags &= 0x300000FF;
            MainCanvas.player.addFlags(1077936128);
        }
    }
    
    /**
     * Drives a group sequence. sequenceGroup is the group, sequenceFrame the step and
     * sequenceTicks a tick count. On the first call (sequenceFrame < 0) every active actor's path
     * is cleared, then each group member is activated if needed and given its own position in the
     * group as pathIndex.
     */
    private static void advanceSequence() {
        if (MainCanvas.sequenceFrame < 0) {
            for (int i = MainCanvas.actorHead; i >= 0; i = MainCanvas.actorNext[i]) {
                MainCanvas.actors[i].pathIndex = -1;
            }
            MainCanvas.sequenceFrame = 0;
            MainCanvas.sequenceTicks = 0;
            for (int i = 0; i < ActorStates.groupSizes[MainCanvas.sequenceGroup]; ++i) {
                Actor actor;
                (actor = getActor(ActorStates.groupMembers[MainCanvas.sequenceGroup][i])).pathIndex = i;
                actor.pathStep = 0;
                actor.followPath();
            }
            // Scene 0 is set when attribute 16399 is 0 or 1; endSequence later sets scene 3.
            if (MainCanvas.sequenceActor.getAttribute(16399) == 0 || MainCanvas.sequenceActor.getAttribute(16399) == 1) {
                SceneEffects.setScene(0);
            }
            return;
        }
        // When suspended, a step is taken every third tick; otherwise one step per tick, with
        // sequenceTicks kept on the same scale. Example: 6 suspended ticks give 2 steps, 6 normal
        // ticks give 6.
        if (SceneEffects.suspended) {
            if (++MainCanvas.sequenceTicks % 3 == 0) {
                ++MainCanvas.sequenceFrame;
            }
        }
        else {
            MainCanvas.sequenceTicks += 3;
            ++MainCanvas.sequenceFrame;
        }
        // After groupSteps steps the sequence ends; in state 19 play returns to the state that was
        // left for it.
        if (MainCanvas.sequenceFrame >= ActorStates.groupSteps[MainCanvas.sequenceGroup]) {
            endSequence();
            if (MainCanvas.state == 19) {
                setState(MainCanvas.prevState);
                return;
            }
        }
        else if (MainCanvas.sequenceActor.getAttribute(16399) != 2 && MainCanvas.sequenceActor.getAttribute(16399) != 1) {
            // With attribute 16399 other than 1 or 2, the view centres on the sequence actor, with
            // a full camera update on its first path step. Values 1 and 2 update the camera
            // normally, and 1 re-centres on the player.
            Camera.viewX = MainCanvas.sequenceActor.posX >> 8;
            Camera.viewY = MainCanvas.sequenceActor.posY >> 8;
            if (MainCanvas.sequenceActor.pathStep == 0) {
                Camera.updateCamera(true);
                return;
            }
            Camera.updateCamera(false);
        }
        else {
            Camera.updateCamera(true);
            if (MainCanvas.sequenceActor.getAttribute(16399) == 1) {
                MainCanvas.player.applyCamera();
                return;
            }
        }
    }
    
    /**
     * Called by Actor.followPath for a command byte of a category-4 actor with animId 3. The rest
     * of the running sequence plays in state 19, which returns to the current state when the
     * sequence ends. Already in state 19 it does nothing, so prevState is kept.
     */
    public static void triggerSequenceEvent() {
        if (MainCanvas.state != 19) {
            setState(19);
        }
    }
    
    /**
     * Stores the arrival position and facing, then saves the state of every flagged active actor
     * under the stage being left (currentStage). It then switches to loading with mode 2, so
     * reloadActors restores both.
     */
    public static void enterArea(final int stage, final int posX, final int posY, final int facing, final boolean flag) {
        MainCanvas.transitionX = posX;
        MainCanvas.transitionY = posY;
        MainCanvas.transitionFacing = facing;
        MainCanvas.transitionPending = true;
        for (int i = MainCanvas.actorHead; i >= 0; i = MainCanvas.actorNext[i]) {
            Actor actor;
            if ((actor = MainCanvas.actors[i]) != null && actor.hasFlag(-2147483628)) {
                // First pass: current flags, pixel position, frame and action are copied into
                // attributes 2, 8, 9, 7 and 3, the same ids reloadActors mirrors back into fields.
                Actor.setAttributeOf(actor.actorId, (short)2, actor.stateFlags);
                Actor.setAttributeOf(actor.actorId, (short)8, actor.posX >> 8);
                Actor.setAttributeOf(actor.actorId, (short)9, actor.posY >> 8);
                Actor.setAttributeOf(actor.actorId, (short)7, actor.animFrame);
                Actor.setAttributeOf(actor.actorId, (short)3, actor.action);
            }
        }
        final int previous = MainCanvas.currentStage;
        for (int i = MainCanvas.actorHead; i >= 0; i = MainCanvas.actorNext[i]) {
            Actor actor;
            byte[][] masks;
            if ((actor = MainCanvas.actors[i]) != null && actor.hasFlag(-2147483628) && (masks = actor.getTypeTables()) != null) {
                // One short per listed attribute: with 3 entries in masks[0] and 2 in masks[1],
                // values holds 5, attribute values first.
                final int attributeCount = (masks[0] == null) ? 0 : masks[0].length;
                final int rawCount = (masks[1] == null) ? 0 : masks[1].length;
                final short[] values = new short[attributeCount + rawCount];
                int k = 0;
                if (masks[0] != null) {
                    for (int j = 0; j < attributeCount; ++j) {
                        values[k++] = actor.getAttribute(masks[0][j]);
                    }
                }
                if (masks[1] != null) {
                    for (int j = 0; j < rawCount; ++j) {
                        values[k++] = actor.attributes[masks[1][j]];
                    }
                }
                // Stored as kind 0 under the stage being left; leaving the same stage again
                // overwrites the entry.
                storeActorState(0, previous, actor.actorId, values);
            }
        }
        // Mode 2 tells reloadActors to use the transition point; setNextStage then switches to
        // loading the new stage.
        MainCanvas.mode = 2;
        setNextStage(stage);
        MenuController.setState(6);
    }
    
    /**
     * Changes stage and starts loading through state 3.
     */
    public static void setNextStage(final int stage) {
        MainCanvas.currentStage = stage;
        setState(3);
    }
    
    // key layout: kind in bits 30-31, group in bits 24-29, index in bits 0-23
    public static final void storeActorState(final int kind, final int group, final int index, final short[] data) {
        // group keeps 6 bits and index 24. Kind 0, stage 2, index 17 gives 2 << 24 | 17 =
        // 33554449, stored as the string 33554449. Hashtable.put replaces an older array under the
        // same key.
        MainCanvas.savedStates.put(String.valueOf((kind & 0x3) << 30 | (group & 0x3F) << 24 | (index & 0xFFFFFF)), data);
    }
    
    /**
     * Zeroes every script variable and flag and forgets all saved area states.
     */
    private static void clearSaveData() {
        for (int i = 0; i < Names.varValues.length; ++i) {
            Names.varValues[i] = 0;
        }
        for (int i = 0; i < Names.varFlags.length; ++i) {
            Names.varFlags[i] = 0;
        }
        MainCanvas.savedStates.clear();
    }
    
    /**
     * missionCleared picks menu state 16 (true) or 17 (false) when state 5 finishes its fade.
     */
    public static void setDialogFlags(final boolean missionCleared, final boolean gameClearPending) {
        MainCanvas.missionCleared = missionCleared;
        MainCanvas.gameClearPending = gameClearPending;
    }
    
    /**
     * Snapshot of the level start: player attributes and the first three stats into
     * savedVariables, each active actor's flags cleared and its masked stateFlags stored as
     * attribute 2, then all of actorData copied to savedSceneData.
     */
    public static void saveActorStates() {
        for (int i = 0; i < MainCanvas.savedVariables.length; ++i) {
            if (i < 45) {
                MainCanvas.savedVariables[i] = MainCanvas.player.attributes[i];
            }
            else {
                MainCanvas.savedVariables[i] = MainCanvas.stats[i - 45];
            }
        }
        for (int i = MainCanvas.actorHead; i >= 0; i = MainCanvas.actorNext[i]) {
            MainCanvas.actors[i].clearFlags(-2147483646);
            MainCanvas.actors[i].setAttribute((short)2, MainCanvas.actors[i].stateFlags & 0x300000FF);
        }
        System.arraycopy(ActorStates.actorData, 0, MainCanvas.savedSceneData, 0, ActorStates.actorData.length);
    }

    /**
     * Undoes saveActorStates: empties the active list, copies the actor records back and restores
     * the player attributes and stats.
     */
    static void restoreActorStates() {
        initActorPool();
        System.arraycopy(MainCanvas.savedSceneData, 0, ActorStates.actorData, 0, ActorStates.actorData.length);
        for (int i = 0; i < MainCanvas.savedVariables.length; ++i) {
            if (i < 45) {
                // Attributes narrow back to short, matching how they were read.
                MainCanvas.player.attributes[i] = (short)MainCanvas.savedVariables[i];
            }
            else {
                MainCanvas.stats[i - 45] = MainCanvas.savedVariables[i];
            }
        }
    }
    
    public static final int getCloseKills() {
        return MainCanvas.stats[1];
    }
    
    public static final int getRangedKills() {
        return MainCanvas.stats[2];
    }
    
    /**
     * On hide, music stops and the resume prompt is armed, except during play with menu state 7, 8
     * or 9, which switches the menu controller to state 10 instead, or when it is already in 10.
     */
    protected final void hideNotify() {
        MainCanvas.resumePending = true;
        SoundPlayer.stopSound(SoundPlayer.getCurrentMusic());
        if (MainCanvas.state == 4 && (MenuController.getState() == 7 || MenuController.getState() == 8 || MenuController.getState() == 9)) {
            MainCanvas.resumePending = false;
            MenuController.setState(10);
            return;
        }
        if (MainCanvas.state == 4 && MenuController.getState() == 10) {
            MainCanvas.resumePending = false;
        }
    }
    
    /**
     * On return while a projectile is under control (PlayerController mode 1), control goes back
     * to the player. The projectile is removed and the camera follows the player again.
     */
    protected final void showNotify() {
        if (MainCanvas.state == 4 && Player2.scopeCursor != null && PlayerController.mode == 1) {
            Player2.scopeCursor.action = 0;
            MainCanvas.player.startAction(0, -1, true);
            Camera.updateCamera(false);
            MainCanvas.cameraDirty = true;
            Player2.paused = false;
            MainCanvas.player.clearFlags(-2147483616);
            KeyInput.reset();
            SceneEffects.setEffect(0, 1);
            PlayerController.mode = 0;
            Player2.scopeCursor.remove(false);
            Player2.scopeCursor = null;
            Camera.target = MainCanvas.player;
            MainCanvas.player.applyCamera();
        }
    }
    
    /**
     * On endOfMedia, the standard PlayerListener event name, the player is rewound to the start; a
     * failure is only printed.
     */
    public final void playerUpdate(final Player player, final String event, final Object eventData) {
        if (event.equals("endOfMedia")) {
            try {
                player.setMediaTime(0L);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    
    /**
     * True when any bit of flag is also set in ActorStates.flags.
     */
    public static boolean hasFlag(final byte flag) {
        if ((ActorStates.flags & flag) != 0x0) {
            return true;
        }
        return false;
    }
    
    /**
     * Adds and clamps to 0..999999: 999000 + 5000 gives 999999, and 100 - 500 gives 0.
     */
    public static final void addMoney(final int amount) {
        int total;
        if ((total = MainCanvas.money + amount) > 999999) {
            total = 999999;
        }
        else if (total < 0) {
            total = 0;
        }
        MainCanvas.money = total;
    }
    
    public static void setCharacter(final int character) {
        MainCanvas.characterId = character;
    }
    
    public static int getCharacter() {
        return MainCanvas.characterId;
    }
    
    /**
     * Marks the value as present until entering the next dialog clears the mark.
     */
    public static void setPendingValue(final int value) {
        MainCanvas.pendingValue = value;
        MainCanvas.hasPendingValue = true;
    }
    
    /**
     * Runs one load step per call and returns the new loadStep. Work happens at 1 (UI data reload
     * and unload of the old stage), 15 (map), 25 (sprite list), 59 (sprite data) and 80 (stage
     * names, resources, background); every other call only counts, so the returned value rises by
     * one per call.
     */
    static int advanceStateMachine() {
        if (MainCanvas.loadStep == 1) {
            if (MainCanvas.loadStep == 1) {
                UiData.reload(new int[] { 1, 3, 4, 5 });
                unloadResources(true);
            }
        }
        else if (MainCanvas.loadStep == 15) {
            TileMap tileMap;
            (tileMap = TileMap.getInstance()).load(MainCanvas.currentStage, "/bin/map.bin");
            // The map must exist from step 15 on: loadLevel builds cell masks from mapScene.map.
            MainCanvas.mapScene = new MapRenderer(tileMap);
        }
        else if (MainCanvas.loadStep == 25) {
            final int stage = MainCanvas.currentStage;
            // A bit set dedupes and sorts the stage's sprite ids; a list {7, 3, 7} gives ids {3,
            // 7}.
            final long[] usedBits = new long[ActorStates.spriteCount / 64 + 1];
            for (int i = 0; i < usedBits.length; ++i) {
                usedBits[i] = 0L;
            }
            for (int i = ActorStates.stageSpriteIds[stage].length - 1; i >= 0; --i) {
                final short spriteId = ActorStates.stageSpriteIds[stage][i];
                usedBits[spriteId / 64] |= 1L << spriteId % 64;
            }
            int count = 0;
            for (int id = 0; id < ActorStates.spriteCount; ++id) {
                if ((usedBits[id / 64] & 1L << id % 64) != 0x0L) {
                    ++count;
                }
            }
            int[] ids = new int[count];
            int next = 0;
            for (int id = 0; id < ActorStates.spriteCount; ++id) {
                if ((usedBits[id / 64] & 1L << id % 64) != 0x0L) {
                    ids[next++] = id;
                }
            }
            MainCanvas.usedSpriteIds = ids;
            // The first entry is replaced by characterId. The stage's list must therefore have at
            // least one id.
            ids[0] = MainCanvas.characterId;
        }
        else if (MainCanvas.loadStep == 59) {
            // Only the listed sprite ids are read from animation.bin into the stage tables.
            MapData.loadMap("/bin/animation.bin", MainCanvas.usedSpriteIds, ActorStates.stageMaps, ActorStates.stageEffects);
            MapData.resources = ActorStates.stageEffects;
            MainCanvas.loadStep = 59;
        }
        else if (MainCanvas.loadStep == 80) {
            // Stage names, stage resources and the background image come last.
            Names.setLevel(MainCanvas.currentStage);
            MainCanvas.resources.loadForStage(MainCanvas.currentStage);
            MapRenderer.loadBackground(MainCanvas.currentStage);
        }
        return ++MainCanvas.loadStep;
    }
    
    static {
        final String[] stageNames = { "\u7814\u7a76\u6240", "\u7537\u7235\u68ee\u6797", "\u5384\u8fd0\u68ee\u6797", "\u540e\u5eca", "\u672b\u8def\u524d\u5385", "\u98ce", "\u706b", "\u96f7" };
        final int[] colorTable = { 255, 255, 65280, 16711680, 16777215 };
        final Font[] fontTable = { TextBank.smallFont, TextBank.mediumFont, TextBank.largeFont };
        final int[] fontIds = { 0, 1, 2 };
        final int[] colorIds = { 0, 1, 2 };
        final int[] styleIds = { 0, 1, 2 };
        // running starts true so the loop in run begins.
        MainCanvas.running = true;
        MainCanvas.currentStage = -1;
        // The pool holds 200 actors, the count initActorPool assumes; the save buffers below hold
        // 4000 shorts of actor records, 48 saved variables and 6 stats.
        MainCanvas.actors = new Actor[200];
        MainCanvas.actorNext = new int[200];
        MainCanvas.actorPrev = new int[200];
        MainCanvas.actorDrawNext = new int[200];
        MapRenderer.initSizes();
        MainCanvas.actorPendingType = -1;
        MainCanvas.cameraDirty = true;
        MainCanvas.savedStates = new Hashtable<>();
        MainCanvas.savedSceneData = new short[4000];
        MainCanvas.savedVariables = new int[48];
        MainCanvas.stats = new int[6];
        MainCanvas.resumePending = false;
        MainCanvas.hasPendingValue = false;
    }
}
