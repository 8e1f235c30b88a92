/*
 * Turns queued key masks, a polled mask or a scripted key sequence into per-frame masks of held
 * keys, fresh presses and double taps. update must run once per frame, before isDown,
 * isJustPressed, hasNewPress and isRepeated, because those only read what it left behind.
 * loadCommands switches it into script playback, and toKeyMask maps device key codes onto the same
 * bits the script uses.
 */
package unnamed;

import game.MainCanvas;

import java.util.Vector;

public final class KeyInput {
    /**
     * Frames since the last fresh press that was not a double tap; every update increments it.
     */
    private static int pressFrameCount;
    /**
     * Set for one update only; the next update with no fresh press clears it.
     */
    private static int doubleTapKeys;
    private static int keysDown;
    private static int justPressedKeys;
    private static int lastPressedKey;
    /**
     * Mask used on frames when the ring buffer is empty; it is ignored during script playback.
     */
    public static int currentKeys;
    /**
     * Ring buffer that always keeps one slot free, so head == tail means empty and at most five
     * masks can wait.
     */
    private static int[] inputQueue = new int[6];
    private static int queueHead;
    private static int queueTail;
    /**
     * Decimal strings, consumed four at a time from the front.
     */
    private static Vector scriptCommands = new Vector();
    private static boolean scriptPlaying;

    /**
     * Leaves the script vector and the playback flag untouched, so a running script keeps playing
     * after a reset.
     */
    public static void reset() {
        pressFrameCount = 0;
        justPressedKeys = 0;
        keysDown = 0;
        lastPressedKey = 0;
        doubleTapKeys = 0;
        currentKeys = 0;
        for (int i = 0; i < 6; i++) {
            inputQueue[i] = 0;
        }
        queueTail = 0;
        queueHead = 0;
    }

    public static boolean enqueue(int key) {
        // Full when advancing head would meet tail. For example, with head 5 and tail 0, (5 + 1) %
        // 6 == 0, so the mask is dropped and false is returned.
        if ((queueHead + 1) % 6 == queueTail) {
            return false;
        }
        inputQueue[queueHead] = key;
        queueHead = (queueHead + 1) % 6;
        return true;
    }

    public static void loadCommands(int[] values) {
        // Commands are appended, so loading during playback extends the running script.
        scriptPlaying = true;
        for (int i = 0; i < values.length; i++) {
            scriptCommands.addElement(String.valueOf(values[i]));
        }
    }

    public static void update() {
        int nextKeys;
        if (scriptPlaying) {
            // An exhausted script ends playback without updating the masks this frame.
            if (scriptCommands.size() == 0) {
                scriptPlaying = false;
                if (MainCanvas.prevState == 16) {
                    MainCanvas.setState(MainCanvas.prevState);
                }
                return;
            }
            // each script command is four entries: key index, type, frames left, replays left
            int loopTimes = Integer.parseInt((String) scriptCommands.elementAt(2));
            int cmdType = Integer.parseInt((String) scriptCommands.elementAt(1));
            int replayCount = Integer.parseInt((String) scriptCommands.elementAt(3));
            int mask;
            // Key index n gives the same bit that toKeyMask gives for digit key n, with 10 for '*'
            // and 11 for code 35; any other index gives -1, which is every bit.
            switch (Integer.parseInt((String) scriptCommands.elementAt(0))) {
                case 0:
                    mask = 16;
                    break;
                case 1:
                    mask = 32;
                    break;
                case 2:
                    mask = 1;
                    break;
                case 3:
                    mask = 64;
                    break;
                case 4:
                    mask = 4;
                    break;
                case 5:
                    mask = 16384;
                    break;
                case 6:
                    mask = 8;
                    break;
                case 7:
                    mask = 256;
                    break;
                case 8:
                    mask = 2;
                    break;
                case 9:
                    mask = 512;
                    break;
                case 10:
                    mask = 1024;
                    break;
                case 11:
                    mask = 2048;
                    break;
                default:
                    mask = -1;
            }
            nextKeys = mask;
            // Type 2 removes the key from the held mask first, so it counts as a fresh press again
            // this frame.
            if (cmdType == 2) {
                keysDown &= ~nextKeys;
            }
            // A zero count gives an empty mask, since x & ~x is 0. Each remaining replay spends
            // one frame in reset() and keeps the command. With no replays left, the four entries
            // are removed and this frame reports every key released.
            if (loopTimes == 0) {
                nextKeys &= ~nextKeys;
                if (replayCount > 0) {
                    reset();
                    replayCount--;
                    scriptCommands.removeElementAt(3);
                    scriptCommands.insertElementAt(String.valueOf(replayCount), 3);
                    return;
                }
                scriptCommands.removeElementAt(3);
                scriptCommands.removeElementAt(2);
                scriptCommands.removeElementAt(1);
                scriptCommands.removeElementAt(0);
            } else if (loopTimes > 0) {
                loopTimes--;
                scriptCommands.removeElementAt(2);
                scriptCommands.insertElementAt(String.valueOf(loopTimes), 2);
            }
            justPressedKeys = (~keysDown) & nextKeys;
            keysDown = nextKeys;
        } else {
            // Only one buffered mask is consumed per update, so taps queued between frames each
            // show up on their own frame.
            if (queueHead == queueTail) {
                nextKeys = currentKeys;
            } else {
                nextKeys = inputQueue[queueTail];
                queueTail = (queueTail + 1) % 6;
            }
            justPressedKeys = (~keysDown) & nextKeys;
            keysDown = nextKeys;
        }
        pressFrameCount++;
        if (justPressedKeys != 0) {
            // A double tap is the same mask pressed again while the count is below 4. If a press
            // at update A resets the count to 0, updates A+1 to A+3 raise it to 1, 2, 3, so a
            // press at A+3 qualifies and one at A+4 does not. Clearing lastPressedKey makes a
            // third tap start a new pair.
            if (lastPressedKey != 0 && pressFrameCount < 4 && lastPressedKey == justPressedKeys) {
                doubleTapKeys = justPressedKeys;
                lastPressedKey = 0;
                return;
            } else {
                pressFrameCount = 0;
                doubleTapKeys = 0;
                lastPressedKey = justPressedKeys;
                return;
            }
        } else if (doubleTapKeys != 0) {
            doubleTapKeys = 0;
            return;
        } else {
            return;
        }
    }

    public static boolean isDown(int key) {
        if ((keysDown & key) != 0) {
            return true;
        }
        return false;
    }

    public static boolean hasNewPress() {
        if (justPressedKeys != 0) {
            return true;
        }
        return false;
    }

    public static boolean isRepeated(int key) {
        if ((doubleTapKeys & key) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isJustPressed(int key) {
        if ((justPressedKeys & key) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Negative codes are folded to their absolute value, so -3 and 3 both return 4. Digits 2, 8,
     * 4, 6 and 5 share bits with codes 1 to 5, and unmatched codes return 0.
     */
    public static int toKeyMask(int keyCode) {
        int foldedCode;
        if (keyCode < 0) {
            foldedCode = -keyCode;
        } else {
            foldedCode = keyCode;
        }
        switch (foldedCode) {
            case -1:
                return 32768;
            case 1:
            case '2':
                return 1;
            case 2:
            case '8':
                return 2;
            case 3:
            case '4':
                return 4;
            case 4:
            case '6':
                return 8;
            case 5:
            case '5':
                return 16384;
            case 6:
                return 4096;
            case 7:
                return 8192;
            case 35:
                return 2048;
            case '*':
                return 1024;
            case '0':
                return 16;
            case '1':
                return 32;
            case '3':
                return 64;
            case '7':
                return 256;
            case '9':
                return 512;
            default:
                return 0;
        }
    }
}
