/*
 * Draws the full-screen effects for a 240x320 canvas: snow and rain particles, letterbox curtain
 * bars, venetian blinds, a black fade, a sniper-scope mask, a sampled bullet trail, queued lines,
 * a drain bar ("slot"), camera shake and up to six animated pop-up windows with a timed menu on
 * top. Everything is static state that advances one step per call, so drawEffects, drawWindows and
 * updateShake are meant to be called once per frame. setEffect writes numbered flags into
 * effectFlags, and drawEffects tests the same indices in activeEffects. Windows move through
 * states held in their own int records; setScene chains curtain modes into one another as each
 * animation ends.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import game.Geometry;
import game.Logger;
import game.MainCanvas;
import game.MenuController;

public final class SceneEffects {
    /**
     * Particle arrays shared by snow (all 120 entries) and rain (the first rainDropCount entries);
     * each keeps its own ready flag, so both seed and move the same first 30 slots.
     */
    private static int particleCount = 120;
    private static int[] particleX = new int[particleCount];
    private static int[] particleY = new int[particleCount];
    private static int[] particleSpeed = new int[particleCount];
    private static int[] particleDrift = new int[particleCount];
    private static byte[] particleType = new byte[particleCount];
    /**
     * Wind state is shared by rain and snow; only the snow branch counts windTimer down.
     */
    private static int windDrift;
    private static int windTimer;

    private static boolean snowReady = false;
    private static boolean rainReady = false;
    /**
     * When false, particles stay where they are and are redrawn without moving or changing wind.
     */
    private static boolean weatherMoving = true;

    private static int rainBaseSpeed = 10;
    private static int rainBaseDrift = 3;
    private static int windBaseTime = 20;

    private static int rainDropCount = 30;
    /**
     * curtainStep runs 0..18 and sets the size of the curtain bars; curtainMode picks which way it
     * counts and what follows (see setScene).
     */
    public static int curtainStep;
    public static int curtainMode;
    private static int curtainTop;
    private static int curtainBottom;
    private static int shakeAmount;
    private static int shakeTicks;
    /**
     * Starts at -1 because drawEffects increments before drawing, so the first drawn blinds frame
     * is 0.
     */
    private static int blindsFrame = -1;
    private static byte blindsDirection;
    private static byte fadeDirection;
    private static int fadeStep;
    private static int fadeAlpha;
    /**
     * Corners of a polygon covering the whole 240x320 screen, used by drawFade.
     */
    private static final int[] FADE_XS = {0, 240, 240, 0};
    private static final int[] FADE_YS = {0, 0, 320, 320};
    /**
     * Ten records of five ints each (colour, x1, y1, x2, y2) filled by addLine.
     */
    private static int[] lineBuffer = new int[50];
    private static int lineCount;
    public static int[] activeEffects;
    /**
     * One flag per effect index 0..18, written by setEffect.
     */
    private static int[] effectFlags = new int[19];
    public static boolean suspended;
    public static int overlayColor = 1064807167;
    /**
     * Number of animation steps each window advances per drawWindows call, with only the last step
     * drawn; it becomes 3 once any state 4 window is drawn and nothing here sets it back.
     */
    private static int windowAnimSteps = 1;
    public static int mainWindow = -1;
    public static int optionWindow = -1;
    public static boolean windowReady = false;
    /**
     * Six window records of ten ints: [0] state, [1..4] x, y, width, height, [5] ARGB fill, [6]
     * and [7] horizontal and vertical inset counters, [8] grow or shrink phase for state 4, [9]
     * the opening state recorded once open. State 0 marks a free slot.
     */
    private static int[][] windows = new int[6][10];
    private static int windowOpenTicks;
    private static int blinkCounter;
    /**
     * Edge codes for the slot bar: 0 width hit 0, 1 width hit its maximum, 2 height went below 0,
     * 3 height hit its maximum; the stop edge ends the bar, the done edge sets slotDone.
     */
    private static int slotStopEdge;
    private static int slotDoneEdge;
    private static int slotDirection;
    private static int slotHeight;
    private static int slotWidth;
    private static int slotFillHeight;
    private static int slotFillWidth;
    private static boolean slotScreenSpace;
    private static int slotX;
    private static int slotY;
    private static int slotStepX;
    private static int slotStepY;
    private static int slotColor;
    private static boolean slotActive;
    private static boolean slotDone;
    private static int trailOffset;
    private static Image aimImage;
    public static String[] menuTitles;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    public static int menuTimer = -1;

    private static void drawRain(Graphics graphics, int offsetX, int offsetY, int width, int height) {
        Random random = new Random();
        // The first call only seeds the drops and returns, so rain appears one frame after effect
        // 6 is on. x goes every 8 px (drop 29 at 232); Java's signed remainder makes y spread from
        // -316 to 316 around offsetY, and the wrap below pulls those values onto the screen.
        if (!rainReady) {
            for (int i = 0; i < rainDropCount; i++) {
                particleX[i] = i << 3;
                particleY[i] = 320 * (random.nextInt() % 100) / 100 + offsetY;
                particleSpeed[i] = rainBaseSpeed + random.nextInt() % 6;
                particleDrift[i] = Math.abs(rainBaseDrift + random.nextInt() % 5);
                // nextInt() % 6 gives -5..5, so only a 0 makes a short drop and every other value
                // a long streak.
                particleType[i] = (byte) (random.nextInt() % 6);
            }
            rainReady = true;
            return;
        }
        graphics.setColor(167, 167, 167);
        // New wind is chosen only while windTimer is at 1 or below.
        if (weatherMoving && windTimer <= 1) {
            windTimer = windBaseTime + random.nextInt() % 80;
            windDrift = Math.abs(random.nextInt() % 5);
        }
        for (int i = 0; i < rainDropCount; i++) {
            if (weatherMoving) {
                // Drops fall down and to the left: type 0 moves 5 down and 3 left per frame, the
                // others 7 down and 5 left.
                if (particleType[i] == 0) {
                    particleY[i] += 5;
                    particleX[i] -= 3;
                } else {
                    particleY[i] += 7;
                    particleX[i] -= 5;
                }
                // Wraps into [offset, offset + size): with offsetY 0, y 323 becomes 3 and x -3
                // becomes 237. A seeded y of -316 moves to -311 and wraps to 9.
                particleY[i] = (particleY[i] - offsetY + 320) % 320 + offsetY;
                particleX[i] = (particleX[i] - offsetX + 240) % 240 + offsetX;
                // Drift steps up when chance is 9 and down when it is 1 or less (negative
                // remainders included), then is clamped to 0..5, with values above 5 set to 4.
                int chance = random.nextInt() % 10;
                if (chance > 8) particleDrift[i]++;
                if (chance < 2) particleDrift[i]--;
                if (particleDrift[i] < 0) particleDrift[i] = 0;
                if (particleDrift[i] > 5) particleDrift[i] = 4;
            }
            // Drawn in screen space by subtracting the offset; type 0 is a 1 px diagonal tick, the
            // others a streak 7 left and 13 down that follows the fall direction.
            if (particleType[i] == 0) graphics.drawLine(particleX[i] - offsetX, particleY[i] - offsetY, particleX[i]
                    - offsetX - 1, particleY[i] - offsetY + 1);
            else
                graphics.drawLine(particleX[i] - offsetX, particleY[i] - offsetY, particleX[i]
                        - offsetX - 7, particleY[i] - offsetY + 13);
        }
    }

    /**
     * Modes 0, 1, 2, 4 and 5 switch curtain effect 8 on with a start step and bar sizes that
     * drawEffects animates; mode 3 switches it off and mode 6 leaves the flag alone. drawEffects
     * chains them: 2 counts up to 18 then sets 6, 4 counts up then sets 0, and 1 and 5 count down
     * to 0 then set 3.
     */
    public static void setScene(int scene) {
        // Mode 1 starts fully closed at step 18 and opens towards whatever curtainTop and
        // curtainBottom the previous scene left.
        if (scene == 1) {
            curtainMode = 1;
            curtainStep = 18;
            setEffect(1, 8);
            return;
        }
        // Mode 2 closes from the current bar sizes to full black.
        if (scene == 2) {
            curtainMode = 2;
            curtainStep = 0;
            setEffect(1, 8);
            return;
        }
        // Mode 4 grows letterbox bars from nothing to 64 px at the top and 32 px at the bottom.
        if (scene == 4) {
            curtainTop = 0;
            curtainBottom = 0;
            curtainMode = 4;
            curtainStep = 0;
            setEffect(1, 8);
            return;
        }
        if (scene == 5) {
            // Mode 5 starts at the full 64/32 letterbox and shrinks it to nothing.
            curtainTop = 64;
            curtainBottom = 32;
            curtainMode = 5;
            curtainStep = 18;
            setEffect(1, 8);
            return;
        }
        // Mode 0 holds the letterbox still: step 0 with bars of 64 and 32 px.
        if (scene == 0) {
            curtainStep = 0;
            curtainTop = 64;
            curtainBottom = 32;
            curtainMode = 0;
            setEffect(1, 8);
            return;
        }
        if (scene == 3) {
            curtainMode = 3;
            curtainTop = 0;
            curtainBottom = 0;
            curtainStep = 0;
            setEffect(0, 8);
            return;
        }
        if (scene == 6) {
            MainCanvas.fillRegion(MainCanvas.graphics, 0, 0, 320);
            curtainMode = 6;
        }
    }

    /**
     * A zero argument keeps the earlier value. t is divided by 70, so t 700 gives 10 ticks and any
     * t below 70 gives none.
     */
    public static void setShake(int v, int t) {
        if (v != 0) shakeAmount = v;
        if (t != 0) shakeTicks = t / 70;
    }

    /**
     * Alternates the camera by +v on even counts and -v on odd ones. An even count ends where it
     * began (10 ticks: five each way); an odd count leaves an offset, e.g. 3 ticks give -v, +v,
     * -v, a net -v.
     */
    public static void updateShake() {
        if (shakeTicks > 0) {
            if ((shakeTicks & 1) == 0) {
                Camera.cameraX += shakeAmount;
                Camera.cameraY += shakeAmount;
            } else {
                Camera.cameraX -= shakeAmount;
                Camera.cameraY -= shakeAmount;
            }
            shakeTicks--;
        }
    }

    /**
     * Mode 0 opens the blinds from black, any other mode closes them to black (see drawEffects).
     */
    public static void startBlinds(byte mode) {
        blindsDirection = mode;
        blindsFrame = -1;
        setEffect(1, 2);
    }

    /**
     * Direction 1 fades to black (alpha 0 up to 255); any other direction fades out from black.
     * times must be nonzero: times 700 gives a step of 25, reaching 255 after 11 frames, and times
     * above 17850 gives step 0, so alpha never changes.
     */
    public static void startFade(byte direction, int time, int times) {
        if (direction == 1) fadeAlpha = 0;
        else fadeAlpha = 255;
        fadeDirection = direction;
        // 17850 = 255 * 70，整个渐变持续约 times / 70 帧
        fadeStep = 17850 / times;
        setEffect(1, 10);
    }

    /**
     * True once a direction 1 fade has fully covered the screen, and also at the start of a
     * fade-out before its first frame.
     */
    public static boolean isFadedIn() {
        return fadeAlpha == 255;
    }

    public static void drawFade(Graphics graphics) {
        // A fade to black stops at 255 but keeps effect 10 on, so the screen stays covered each
        // frame; a fade-out switches effect 10 off when it reaches 0.
        if (fadeDirection == 1) {
            fadeAlpha += fadeStep;
            if (fadeAlpha >= 255)
                fadeAlpha = 255;
        } else {
            fadeAlpha -= fadeStep;
            if (fadeAlpha <= 0) {
                fadeAlpha = 0;
                setEffect(0, 10);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        // The colour has only its alpha byte set, so this is black at fadeAlpha opacity over the
        // whole screen.
        MainCanvas.directGraphics.fillPolygon(FADE_XS, 0, FADE_YS, 0, 4, fadeAlpha << 24);
    }

    /**
     * Takes world coordinates; at most 10 lines are held per frame and any further lines are
     * dropped.
     */
    public static void addLine(int color, int x1, int y1, int x2, int y2) {
        if (lineCount < 10) {
            lineBuffer[lineCount * 5] = color;
            lineBuffer[lineCount * 5 + 1] = x1;
            lineBuffer[lineCount * 5 + 2] = y1;
            lineBuffer[lineCount * 5 + 3] = x2;
            lineBuffer[lineCount * 5 + 4] = y2;
            lineCount++;
        }
    }

    /**
     * Drains the buffer from the last line added to the first and shifts each by the camera; the
     * buffer is empty afterwards, so callers must add their lines again every frame.
     */
    public static void drawLines(Graphics graphics) {
        while (lineCount > 0) {
            lineCount--;
            int x1 = lineBuffer[lineCount * 5 + 1];
            int y1 = lineBuffer[lineCount * 5 + 2];
            int x2 = lineBuffer[lineCount * 5 + 3];
            int y2 = lineBuffer[lineCount * 5 + 4];
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(lineBuffer[lineCount * 5]);
            graphics.drawLine(x1 - Camera.cameraX, y1 - Camera.cameraY,
                    x2 - Camera.cameraX, y2 - Camera.cameraY);
        }
    }

    /**
     * Indices outside 0..18 are ignored; the flag is stored as given.
     */
    public static void setEffect(int flag, int index) {
        if (index >= 0 && index < 19) {
            effectFlags[index] = flag;
            if (flag > 0) ;
        }
    }

    /**
     * Returns the live array, so writes through it change the effect state directly.
     */
    public static final int[] getEffectFlags() {
        return effectFlags;
    }

    public static void clearEffectFlags() {
        for (int i = 0; i < effectFlags.length; i++) {
            effectFlags[i] = 0;
        }
    }

    /**
     * Effects are drawn in a fixed order (1 scope, 2 blinds, 5 snow, 6 rain, 4 trail, 8 curtain, 9
     * menu, 10 fade, then the slot bar), so later ones cover earlier ones; the fade covers curtain
     * and menu.
     */
    public static void drawEffects(Graphics graphics) {
        if (activeEffects[1] > 0) {
            // Loaded lazily on first use; a failed load leaves the field null and is tried again
            // next frame.
            if (aimImage == null) {
                try {
                    aimImage = Image.createImage("/bin/aim.png");
                } catch (Exception exception) {
                }
            }
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);//画一个黑框
            // Cursor coordinates are 8-bit fixed point, so posX = 25600 is pixel 100.
            int px = (Player2.scopeCursor.posX >> 8) - Camera.cameraX + 1;
            int py = (Player2.scopeCursor.posY >> 8) - Camera.cameraY;
            // The same 52x52 corner is mirrored and rotated into four quadrants around the cursor,
            // forming a 104x104 scope. The four rectangles below black out everything outside it.
            // Anchor 20 is TOP | LEFT.
            graphics.drawRegion(aimImage, 124, 13, 52, 52, Sprite.TRANS_NONE
                    , px - 52, py - 52, 20);
            graphics.drawRegion(aimImage, 124, 13, 52, 52, Sprite.TRANS_MIRROR
                    , px, py - 52, 20);
            graphics.drawRegion(aimImage, 124, 13, 52, 52,
                    Sprite.TRANS_ROT270, px - 52, py, 20);
            graphics.drawRegion(aimImage, 124, 13, 52, 52, Sprite.TRANS_ROT180,
                    px, py, 20);
            // Black out everything around the 104x104 square: with px 120, py 160 the top band is
            // 108 high, the left and right bands are 68 wide (right one from x 172), and the
            // bottom band starts at 212 and is 108 high.
            graphics.fillRect(0, 0, 240, py - 52);
            graphics.fillRect(0, py - 52, px - 52, 52 * 2);
            graphics.fillRect(px + 52, py - 52, 240 - px - 52, 52 * 2);
            graphics.fillRect(0, py + 52, 240, 320 - py - 52);
        }

        if (activeEffects[2] > 0) {
            // Frames 0..10 are drawn and frame 11 turns the effect off. Strips start every 20 px:
            // in mode 0 the width is 22 at frame 0 (fully black) down to 2 at frame 10; otherwise
            // it grows from 0 to 20, ending fully black.
            blindsFrame++;
            if (blindsFrame >= 0 && blindsFrame < 11) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                int x = blindsDirection == 0 ? 11 - blindsFrame : blindsFrame;
                for (int i = 0; i < 12; i++) {
                    graphics.fillRect(i * 20, 0, x << 1, 320);
                }
            } else {
                setEffect(0, 2);
                blindsDirection = -1;
            }
        }
        if (activeEffects[5] > 0) {
            int cameraX = Camera.cameraX;
            int cameraY = Camera.cameraY;
            int height = 320;
            int width = 240;
            Random random = new Random();
            if (!snowReady) {
                for (int i = 0; i < particleCount; i++) {
                    // Signed remainders spread flakes up to one screen either side of the camera;
                    // the wrap below brings them in on the first move. Drift and type each come
                    // out as -1, 0 or 1.
                    particleX[i] = cameraX + random.nextInt() % 100 * width / 100;
                    particleY[i] = cameraY + random.nextInt() % 100 * height / 100;

                    particleDrift[i] = random.nextInt() % 2;
                    particleType[i] = (byte) (random.nextInt() % 2);
                }
                snowReady = true;
            } else {
                graphics.setColor(255, 255, 255);
                if (weatherMoving) {
                    // The countdown drops each frame; once it is at 1, the next frame reloads it
                    // to 13..27 and picks a wind of +1 or -1, the loop rejecting 0.
                    if (windTimer > 1) windTimer--;
                    else {
                        windTimer = windBaseTime + random.nextInt() % 8;
                        windDrift = random.nextInt() % 2;
                        while (windDrift == 0) {
                            windDrift = random.nextInt() % 2;
                        }
                    }
                }
                for (int i = 0; i < particleCount; i++) {
                    if (weatherMoving) {
                        particleX[i] = particleX[i] + particleDrift[i];
                        particleY[i] = particleY[i] + 1;
                        particleX[i] = (particleX[i] - cameraX + width) % width + cameraX;
                        particleY[i] = (particleY[i] - cameraY + height) % height + cameraY;
                        // On the frame the countdown reaches 1, each flake takes a new drift: a
                        // remainder of -9..-7 gives it its own random ±1, anything else the shared
                        // windDrift.
                        if (windTimer <= 1) {
                            if ((random.nextInt() % 10) < -6) {
                                particleDrift[i] = random.nextInt() % 2;
                                while (particleDrift[i] == 0)
                                    particleDrift[i] = random.nextInt() % 2;
                            } else
                                particleDrift[i] = windDrift;
                        }
                    }
                    // A type 0 flake is drawRect with size 1, which outlines 2x2 px; other types
                    // draw a single pixel.
                    if (particleType[i] != 0)
                        graphics.drawLine(particleX[i] - cameraX, particleY[i] - cameraY, particleX[i]
                                - cameraX, particleY[i] - cameraY);
                    else
                        graphics.drawRect(particleX[i] - cameraX, particleY[i] - cameraY, 1, 1);
                }
            }
        }
        if (activeEffects[6] > 0) {
            drawRain(graphics, Camera.cameraX, Camera.cameraY, 240, 320);
        }
        if (activeEffects[4] > 0) {
            drawBulletTrail();
        }
        if (activeEffects[8] > 0) {
            if (curtainMode == 1) {
                curtainStep--;
                if (curtainStep < 0) {
                    curtainStep = 0;
                    setScene(3);
                }
            } else if (curtainMode == 2) {
                curtainStep++;
                if (curtainStep > 18) {
                    curtainStep = 18;
                    setScene(6);
                }
            } else if (curtainMode == 4) {
                curtainStep++;
                if (curtainStep > 18) {
                    curtainStep = 18;
                    setScene(0);
                }
            } else if (curtainMode == 5) {
                curtainStep--;
                if (curtainStep < 0) {
                    curtainStep = 0;
                    setScene(3);
                }
            } else if (curtainMode == 0) {
                curtainStep = 0;
            }
            // Modes 0, 1 and 2 interpolate from curtainTop/curtainBottom to 161 over 18 steps:
            // from 0, step 9 gives 9*161/18 = 80 and step 18 gives 161, so the bars meet and cover
            // all 320 rows. Modes 4 and 5 scale to 64 and 32: step 9 gives 32 and 16.
            int sceneValue = 0, topHeight = 0, bottomHeight = 0;
            if (curtainMode == 2 || curtainMode == 1 || curtainMode == 0) {
                sceneValue = curtainStep > 18 ? 18 : curtainStep;
                topHeight = curtainTop + sceneValue * (160 - curtainTop + 1) / 18;
                bottomHeight = curtainBottom + sceneValue * (160 - curtainBottom + 1) / 18;
            } else if (curtainMode == 4 || curtainMode == 5) {
                sceneValue = curtainStep;
                topHeight = (sceneValue << 6) / 18;
                bottomHeight = (sceneValue << 5) / 18;
            }

            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);

            graphics.fillRect(0, 0, 240, topHeight);
            graphics.fillRect(0, 320 - bottomHeight, 240, bottomHeight);

            // Grey highlight lines mark the inner bar edges except at step 18, which is a fully
            // closed curtain or the full letterbox in mode 4.
            if (sceneValue != 18) {
                graphics.setColor(4276545);
                graphics.drawLine(0, topHeight, 240, topHeight);
                graphics.drawLine(0, 320 - bottomHeight - 1, 240, 320 - bottomHeight - 1);
                graphics.setColor(6974058);
                graphics.drawLine(0, topHeight + 1, 240, topHeight + 1);
                graphics.drawLine(0, 320 - bottomHeight - 2, 240, 320 - bottomHeight - 2);
            }
        }
        if (activeEffects[9] > 0) {
            int wcx;
            int wcy;

            // Titles are centred horizontally on the menu window, 8 px below its top.
            wcx = menuX + menuWidth / 2;
            wcy = menuY + 8;
            drawWindows(graphics);

            if (windowReady) {
                Geometry.drawStrings(menuTitles, wcx, wcy, 0xFF00, 0, 17);
                if (MainCanvas.hasPendingValue) {
                    MenuController.drawTarget(graphics, new int[]{menuX,
                            menuY + menuHeight - 40,
                            menuWidth, 40});
                }
                // -1 means the countdown has not started; once the windows are ready the menu
                // stays 30 more frames and then closes.
                if (menuTimer == -1)
                    menuTimer = 30;
                if (menuTimer > 0) {
                    menuTimer--;
                } else {
                    // restoreWindows sets closing states, but clearWindows then frees every slot,
                    // so the menu and any other window vanish on this frame with no closing
                    // animation.
                    MainCanvas.hasPendingValue = false;
                    restoreWindows();
                    clearWindows();
                    mainWindow = -1;
                    menuTitles = null;
                    menuTimer = -1;
                    setEffect(0, 9);
                }
            }
        }

        if (activeEffects[10] > 0) {
            drawFade(graphics);
        }
        if (activeEffects[14] > 0) {
        }

        // Each frame the fill height and width move one step towards their maximum (direction 0)
        // or towards zero (otherwise), are clamped to 0..size-1, and the matching edge code may
        // stop the bar or mark it done.
        if (slotActive) {
            slotFillHeight += slotDirection == 0 ? slotStepY : -slotStepY;
            slotFillWidth += slotDirection == 0 ? slotStepX : -slotStepX;

            // With openSlot's settings the fill drops from 34 by 1 per frame, reaches 0 after 34
            // frames, goes to -1 on the 35th, is clamped to 0 and edge 2 stops the bar and sets
            // done. Width stays at 5 with step 0; its clamp fires every frame but edge 1 is not
            // used.
            if (slotFillHeight > slotHeight - 1) {
                slotFillHeight = slotHeight - 1;
                if (slotStopEdge == 3) slotActive = false;
                if (slotDoneEdge == 3) slotDone = true;
            } else if (slotFillHeight < 0) {
                slotFillHeight = 0;
                if (slotStopEdge == 2) slotActive = false;
                if (slotDoneEdge == 2) slotDone = true;
            }

            if (slotFillWidth >= slotWidth - 1) {
                slotFillWidth = slotWidth - 1;
                if (slotStopEdge == 1) slotActive = false;
                if (slotDoneEdge == 1) slotDone = true;
            } else if (slotFillWidth <= 0) {
                slotFillWidth = 0;
                if (slotStopEdge == 0) slotActive = false;
                if (slotDoneEdge == 0) slotDone = true;
            }
            graphics.setClip(0, 0, 240, 320);
            //画一个黑框
            graphics.setColor(0);
            // The outline is always full size; when slotScreenSpace is false the position is a
            // world coordinate shifted by the camera.
            graphics.drawRect(!slotScreenSpace ? slotX - Camera.cameraX : slotX,
                    !slotScreenSpace ? slotY - Camera.cameraY : slotY, slotWidth, slotHeight);
            graphics.setColor(slotColor);
            int x, y;
            // Direction 0 anchors the fill top-left inside the outline; otherwise it is anchored
            // bottom-right, so with openSlot the top edge sits at slotY + 35 - fill and moves down
            // as the bar drains.
            if (slotDirection == 0) {
                x = slotX + 1;
                y = slotY + 1;
            } else {
                x = slotX + slotWidth - slotFillWidth;
                y = slotY + slotHeight - slotFillHeight;
            }
            graphics.fillRect(!slotScreenSpace ? x - Camera.cameraX : x,
                    !slotScreenSpace ? y - Camera.cameraY : y, slotFillWidth, slotFillHeight);
        }

    }

    public static void setSuspended(boolean flag) {
        if (suspended == flag) return;
        suspended = flag;
    }

    /**
     * Takes the lowest free slot (state 0) and returns its index, or -1 when all six are busy.
     * Insets start at their maximum so drawWindows grows the window from its centre: type 2 uses 6
     * px steps, so 200x100 gives counters 15 and 7 (90 and 42 px) and a first frame of 20x16.
     * Types 5 and 6 animate one axis, the other counter 0; type 4 stores raw pixel insets of
     * width/4-1 and height/4-1.
     */
    public static int addWindow(int x, int y, int width, int height, int type, int style, int index) {
        int windowID = -1;
        for (int i = 0; i < 6; i++) {
            if (windows[i][0] == 0) {
                windows[i][0] = type;
                windows[i][1] = x;
                windows[i][2] = y;
                windows[i][3] = width;
                windows[i][4] = height;
                windows[i][5] = style;
                if (windows[i][0] == 4) {
                    windows[i][6] = (width / 4) - 1;
                    windows[i][7] = (height / 4) - 1;
                } else if (windows[i][0] == 2) {
                    windows[i][6] = (width / 2 / 6) - 1;
                    windows[i][7] = (height / 2 / 6) - 1;
                } else if (windows[i][0] == 6) {
                    windows[i][6] = 0;
                    windows[i][7] = (height / 2 / 4) - 1;
                } else if (windows[i][0] == 5) {
                    windows[i][6] = (width / 2 / 4) - 1;
                    windows[i][7] = 0;
                }

                // Phase 3 is not 0, so a state 4 window starts in the shrinking branch.
                windows[i][8] = 3;
                windowID = i;
                // Ends the loop so only the first free slot is taken.
                i = 6;
            }
        }
        return windowID;
    }

    /**
     * 把所有弹框关闭
     */
    public static void clearWindows() {
        // Frees all six slots at once without any closing animation and clears windowReady.
        if (windows == null) return;
        for (int i = 0; i < 6; i++) {
            windows[i][0] = 0;
        }
        windowReady = false;
    }

    /**
     * 让所有已打开的弹框播放关闭动画
     */
    public static void restoreWindows() {
        // This maps the recorded opening state to its closing state: 1 and 2 to 3, 5 to 7 and 6
        // to 8. Other values are left as they are.
        if (windows == null) return;
        for (int i = 0; i < 6; i++) {
            if (windows[i][9] == 1 || windows[i][9] == 2) {
                windows[i][0] = 3;
            } else if (windows[i][9] == 5) {
                windows[i][0] = 7;
            } else if (windows[i][9] == 6) {
                windows[i][0] = 8;
            }
        }
    }

    /**
     * 把所给弹框关闭
     */
    public static void removeWindow(int windowID) {
        // Negative IDs, such as the -1 from a full addWindow, are ignored; any other ID must be
        // below 6.
        if (windows == null || windowID < 0) return;
        windows[windowID][0] = 0;
    }

    /**
     * 把所给弹框关闭
     */
    public static void restoreWindow(int windowID) {
        if (windows == null) return;
        // Same mapping as restoreWindows for one slot; the ID must be within 0..5.
        if (windows[windowID][9] == 1 || windows[windowID][9] == 2) {
            windows[windowID][0] = 3;
        } else if (windows[windowID][9] == 5) {
            windows[windowID][0] = 7;
        } else if (windows[windowID][9] == 6) {
            windows[windowID][0] = 8;
        }
    }

    /**
     * Advances each slot's state machine once per call: opening states 2, 5 and 6 shrink the
     * insets to 0 and then become 1; state 1 draws full size and counts towards windowReady;
     * closing states 3, 7 and 8 grow the insets to their maximum and then free the slot; state 4
     * pulses.
     */
    public static void drawWindows(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        if (windows == null) return;
        for (int i = 0; i < 6; i++) {
            if (i < 0) {
                Logger.check(false, "windowID 不正确");
            } else {
                int[] window = windows[i];
                // States here are 3, 7 or 8, never 2, so closing always uses 4 px steps: a 200x100
                // window closes over 24 horizontal and 11 vertical steps.
                if (window[0] == 3 || window[0] == 7 || window[0] == 8) {
                    // Any animating window holds windowReady false and restarts the shared open
                    // count.
                    windowOpenTicks = 0;
                    windowReady = false;
                    for (int k = 0; k < windowAnimSteps; k++) {
                        int insetX;
                        int insetY;
                        int maxInsetX;
                        int maxInsetY;
                        if (windows[i][0] == 2) {
                            insetX = windows[i][6] * 6;
                            insetY = windows[i][7] * 6;
                            maxInsetX = (windows[i][3] / 2 / 6) - 1;
                            maxInsetY = (windows[i][4] / 2 / 6) - 1;
                        } else {
                            insetX = windows[i][6] * 4;
                            insetY = windows[i][7] * 4;
                            maxInsetX = (windows[i][3] / 2 / 4) - 1;
                            maxInsetY = (windows[i][4] / 2 / 4) - 1;
                        }
                        // Each step draws at the current inset before advancing it, and only on
                        // the last step of windowAnimSteps.
                        if (k == windowAnimSteps - 1)
                            drawWindowFrame(graphics, windows[i][1] + insetX, windows[i][2] + insetY, windows[i][3]
                                    - insetX * 2, windows[i][4] - insetY * 2, windows[i][5], 0
                            );
                        if (windows[i][0] == 3) {
                            if (windows[i][6] < maxInsetX)
                                windows[i][6]++;
                            if (windows[i][7] < maxInsetY)
                                windows[i][7]++;
                        } else if (windows[i][0] == 7) {
                            if (windows[i][6] < maxInsetX)
                                windows[i][6]++;
                        } else if (windows[i][0] == 8)
                            if (windows[i][7] < maxInsetY)
                                windows[i][7]++;
                        // State 3 needs both counters at their maximum, state 7 only the
                        // horizontal one, state 8 only the vertical one, before the slot is freed.
                        if (windows[i][0] == 3) {
                            if (windows[i][6] == maxInsetX && windows[i][7] == maxInsetY)
                                windows[i][0] = 0;
                        } else if (windows[i][0] == 7) {
                            if (windows[i][6] == maxInsetX)
                                windows[i][0] = 0;
                        } else if (windows[i][0] == 8 && windows[i][7] == maxInsetY)
                            windows[i][0] = 0;
                    }
                } else if (window[0] == 4) {
                    windowOpenTicks = 0;
                    // Sets the shared step count to 3, which also speeds up every other window's
                    // animation from then on.
                    windowAnimSteps = 3;
                    // Phase 0 grows the inset by 1 px per step up to width/4-1 and height/4-1; the
                    // other phase shrinks it to 0; each end flips the phase, so the frame pulses.
                    // Passing state 4 to drawWindowFrame skips fill and border and leaves only the
                    // corner images.
                    if (windows[i][8] == 0) {
                        for (int step = 0; step < windowAnimSteps; step++) {
                            int insetX = windows[i][6];
                            int insetY = windows[i][7];
                            if (step == windowAnimSteps - 1)
                                drawWindowFrame(graphics, windows[i][1] + insetX, windows[i][2] + insetY, windows[i][3]
                                        - insetX * 2, windows[i][4] - insetY * 2, windows[i][5], windows[i][0]
                                );
                            if (windows[i][6] < windows[i][3] / 4 - 1)
                                windows[i][6]++;
                            if (windows[i][7] < windows[i][4] / 4 - 1)
                                windows[i][7]++;
                            if (windows[i][6] == windows[i][3] / 4 - 1 && windows[i][7] == windows[i][4] / 4 - 1)
                                windows[i][8] = 1;
                        }

                    } else {
                        for (int step = 0; step < windowAnimSteps; step++) {
                            int insetX = windows[i][6];
                            int insetY = windows[i][7];
                            if (step == windowAnimSteps - 1)
                                drawWindowFrame(graphics, windows[i][1] + insetX, windows[i][2] + insetY, windows[i][3]
                                        - insetX * 2, windows[i][4] - insetY * 2, windows[i][5], windows[i][0]
                                );
                            if (windows[i][6] > 0)
                                windows[i][6]--;
                            if (windows[i][7] > 0)
                                windows[i][7]--;
                            if (windows[i][6] == 0 && windows[i][7] == 0)
                                windows[i][8] = 0;
                        }

                    }
                } else if (window[0] == 5 || window[0] == 6 || window[0] == 2) {
                    // Opening windows shrink their insets towards 0; for a 200x100 type 2 window
                    // this takes 15 calls with one step each.
                    windowOpenTicks = 0;
                    windowReady = false;
                    for (int step = 0; step < windowAnimSteps; step++) {
                        int insetX;
                        int insetY;
                        if (windows[i][0] == 2) {
                            insetX = windows[i][6] * 6;
                            insetY = windows[i][7] * 6;
                        } else {
                            insetX = windows[i][6] * 4;
                            insetY = windows[i][7] * 4;
                        }
                        if (step == windowAnimSteps - 1) {
                            drawWindowFrame(graphics, windows[i][1] + insetX, windows[i][2] + insetY, windows[i][3] - insetX * 2, windows[i][4] - insetY * 2, windows[i][5], 0);
                        }
                        if (windows[i][0] == 2) {
                            if (windows[i][6] > 0)
                                windows[i][6]--;
                            if (windows[i][7] > 0)
                                windows[i][7]--;
                        } else if (windows[i][0] == 5) {
                            if (windows[i][6] > 0)
                                windows[i][6]--;
                        } else if (windows[i][0] == 6 && windows[i][7] > 0)
                            windows[i][7]--;
                        // The untouched axis of types 5 and 6 is already 0, so only the animated
                        // counter matters; the opening state is saved in [9] so restoreWindows
                        // knows which closing state to use, and the window is marked open.
                        if (windows[i][6] == 0 && windows[i][7] == 0) {
                            windows[i][9] = windows[i][0];
                            windows[i][0] = 1;
                        }
                    }
                } else if (window[0] == 1) {
                    // windowOpenTicks is shared, so any animating window resets it. With several
                    // open windows it rises once per window per call. windowReady turns true after
                    // more than 3 counts.
                    drawWindowFrame(graphics, windows[i][1], windows[i][2], windows[i][3], windows[i][4], windows[i][5], 0);
                    windowOpenTicks++;
                    if (windowOpenTicks > 3)
                        windowReady = true;
                }
            }
        }

    }

    /**
     * State 4 skips the fill and border. The border is two lines outside the rectangle: black 4 px
     * out and 0x419cb4 3 px out. Corner images are centred on each corner and moved 2 px inward,
     * with anchor 20 (TOP | LEFT); the null test of entry 0 stands for all four.
     */
    private static void drawWindowFrame(Graphics graphics, int x, int y, int width, int height, int style, int type) {
        if (type != 4) {
            // The style is ARGB: the dialogs' overlayColor is a quarter opaque, and the pop-ups'
            // 0x314E7F leaves only the frame, under the titles the second pass would cover.
            Geometry.fillTranslucentRect(graphics, x, y, width, height, style);
            //画一个黑框
            graphics.setColor(0);
            graphics.drawLine(x, y - 4, x + width, y - 4);
            graphics.drawLine(x, y + height + 3, x + width, y
                    + height + 3);
            graphics.drawLine(x - 4, y, x - 4, y + height);
            graphics.drawLine(x + width + 3, y, x + width + 3, y
                    + height);
            graphics.setColor(0x419cb4);

            graphics.drawLine(x, y - 3, x + width, y - 3);
            graphics.drawLine(x, y + height + 2, x + width, y
                    + height + 2);
            graphics.drawLine(x - 3, y, x - 3, y + height);
            graphics.drawLine(x + width + 2, y, x + width + 2, y
                    + height);

        }
        if (MainCanvas.borderImages[0] != null) {
            int halfWidth = MainCanvas.borderImages[0].getWidth() >> 1;
            int halfHeight = MainCanvas.borderImages[0].getHeight() >> 1;
            graphics.drawImage(MainCanvas.borderImages[0], x - halfWidth + 2, y - halfHeight + 2, 20);
            graphics.drawImage(MainCanvas.borderImages[1], x - halfWidth + 2, (y + height) - halfHeight - 2, 20);
            graphics.drawImage(MainCanvas.borderImages[2], (x + width) - halfWidth - 2, y - halfHeight + 2, 20);
            graphics.drawImage(MainCanvas.borderImages[3], (x + width) - halfWidth - 2, (y + height) - halfHeight - 2, 20);
        }
    }

    /**
     * While the counter is positive each call lowers it by one and reports its oddness: 4 becomes
     * 3 (true), then 2 (false), 1 (true), 0 (false), after which it stays false.
     */
    public static boolean isBlinkOn() {
        if (blinkCounter > 0) {
            blinkCounter--;
        }
        return ((blinkCounter % 2) == 1);
    }

    /**
     * Refuses to open while a bar is active. Only x and y come from the arguments; the bar is
     * 6x35, blue (255), and drains downwards one pixel per frame until it reports done.
     */
    public static void openSlot(boolean flag, int x, int y, int width, int height, int offsetX, int offsetY,
            int marginX, int marginY, int value, int maxValue, int startNode, int endNode) {
        if (slotActive) {
            System.out.println("-------------已经有一个槽存在！--------------");
            return;
        }
        slotScreenSpace = false;
        slotX = x;
        slotY = y;
        slotStepX = 0;
        slotStepY = 1;
        slotHeight = 35;
        slotWidth = 6;
        slotFillHeight = 34;
        slotFillWidth = 5;
        slotColor = 255;
        slotActive = true;
        slotDone = false;
        slotStopEdge = 2;
        slotDoneEdge = 2;
        slotDirection = 1;
    }

    /**
     * Stays true until the next openSlot clears it.
     */
    public static boolean isSlotDone() {
        return slotDone;
    }

    /**
     * Hides the bar without setting slotDone.
     */
    public static void closeSlot() {
        slotActive = false;
    }

    private static void drawBulletTrail() {
        MainCanvas.player.getBox(2, Actor.tmpBoxA);

        // The sum shifted left by 7 is the box centre in 8-bit fixed point: a box from 100 to 120
        // gives 220 << 7 = 28160 = 110 << 8.
        int x = (Actor.tmpBoxA[0] + Actor.tmpBoxA[2]) << 7;
        int y = (Actor.tmpBoxA[1] + Actor.tmpBoxA[3]) << 7;
        short projectileId = MainCanvas.player.getAttribute(0x4011);
        // Spawns a throwaway projectile only to trace its path; when spawn returns null nothing is
        // drawn.
        Actor trail = Actor.spawn(projectileId, x, y, MainCanvas.player.hasFlag(0x80000001));
        if (trail != null) {
            trail.setAction(0);
            trail.launch(8, 2);
            MainCanvas.graphics.setClip(0, 0, 240, 320);
            MainCanvas.graphics.setColor(0xff0000);
            // Runs up to 10 updates and marks five of them starting at trailOffset. The offset
            // cycles 0..9, so the marks slide along the path each frame; at offset 7 only steps 7,
            // 8 and 9 are marked.
            for (int i = 0; i < 10 && i <= trailOffset + 4; i++) {
                trail.update();
                if (i >= trailOffset) {
                    int bposx = (trail.posX >> 8) - Camera.cameraX;
                    int bposy = (trail.posY >> 8) - Camera.cameraY;
                    // Each mark is two 2 px strokes pointing back against the projectile's
                    // horizontal and vertical velocity.
                    MainCanvas.graphics.drawLine(bposx, bposy, trail.velX > 0 ? bposx - 2 : bposx + 2, bposy);
                    MainCanvas.graphics.drawLine(bposx, bposy, bposx, trail.velY > 0 ? bposy - 2 : bposy + 2);
                }
            }
            trailOffset = (trailOffset + 1) % 10;
            // Removed after sampling so the traced projectile never takes part in play.
            trail.remove(false);
        }
    }

    /**
     * First closes and frees every window and resets the menu state. The window is then always a
     * 200x100 type 2 pop-up at (20, 110); the x, y, width and height arguments do not change it.
     */
    public static void openMenu(String[] titles, int x, int y, int width, int height) {
        MainCanvas.hasPendingValue = false;
        restoreWindows();
        clearWindows();
        mainWindow = -1;
        menuTitles = null;
        menuTimer = -1;

        if (windowReady || mainWindow != -1)
            return;
        if (menuTitles == null)
            menuTitles = titles;
        // After clearWindows every slot is free, so this takes slot 0.
        mainWindow = addWindow(20, 110, 200, 100, 2, 3231359, 3);
        menuX = 20;
        menuY = 110;
        menuWidth = 200;
        menuHeight = 100;
        // Effect 9 makes drawEffects animate the window, draw the titles once it is ready, and
        // start the 30-frame close countdown.
        setEffect(1, 9);
    }
}
