/*
 * Wraps the table from SoundLoader with per-group on/off switches. When a group's switch is off,
 * playSound only records the index as current and returns. Otherwise it stops the group's previous
 * player, records the new index, applies the loop count to looping entries and starts playback.
 * stopSound stops a player only while it is STARTED, and vibrate uses the MIDP Display vibrator.
 */
package unnamed;

import game.CMIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays sounds from one static Player table. Indices up to maxMusicIndex form the looping group,
 * tracked in currentMusic. Higher indices form a second group, tracked in currentSound.
 */
public final class SoundPlayer {
    public static boolean soundOn = false;
    public static boolean musicOn = false;
    public static boolean vibrateOn = false;

    private static int currentSound = -1;

    private static int currentMusic = -1;

    private static byte maxMusicIndex;

    private static Player[] players;

    /**
     * maxMusicIndex is always 1, so indices 0 and 1 fall in the looping group. The listener hears
     * each player's events (MainCanvas rewinds a player at its end).
     */
    public static void loadSounds(String resourceName, byte count, PlayerListener listener) {

        maxMusicIndex = 1;
        players = SoundLoader.loadPlayers(resourceName, maxMusicIndex);
        for (int i = 0; players != null && i < players.length; i++) {
            if (players[i] != null) {
                players[i].addPlayerListener(listener);
            }
        }
    }

    public static void playSound(int index, int loopCount) {
        // Negative indices are ignored; an index at or past players.length throws, since the
        // lookup below sits outside the try.
        if (index < 0) return;

        if (players == null) {
            System.out.println(">>>>>>>  m_sound不存在 ");
            return;
        }

        // Looping indices depend on soundOn, higher ones on musicOn.
        if (index <= maxMusicIndex) {
            if (!soundOn) {
                currentMusic = index;
                return;
            }
        } else {
            if (!musicOn) {
                currentSound = index;
                return;
            }
        }

        if (players[index] == null) {
            if (players[index] == null) {
                System.out.println(">>>>>>>  m_sound[" + index + "]" + "不存在 ");
            }
            return;
        }

        if (index <= maxMusicIndex) {
            // Replaying the current index does not stop it first.
            if (currentMusic >= 0 && currentMusic != index) {
                stopSound(currentMusic);
            }
            currentMusic = index;
        } else {
            if (currentSound >= 0 && currentSound != index) {
                stopSound(currentSound);
            }
            currentSound = index;
        }

        try {
            if (index <= maxMusicIndex) {
                // Only looping entries get loopCount; JSR-135 treats -1 as endless and rejects 0,
                // which the catch reports.
                players[index].setLoopCount(loopCount);
            }
            players[index].start();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getCurrentMusic() {
        return currentMusic;
    }

    public static void stopSound(int index) {
        if (index < 0) return;

        try {
            // Every failure here, including an unloaded table or an out-of-range index, is
            // swallowed silently.
            if (players[index] == null) {
                System.out.println(">>>>>>>  m_sound[" + index + "]" + "不存在 ");
                return;
            }
            if (players[index].getState() == Player.STARTED) {
                players[index].stop();
            }
        } catch (Exception ex) {
        }
    }

    public static void vibrate(CMIDlet cmidlet, int duration) {
        if (vibrateOn) {
            try {
                // Vibrates for a fixed 300 ms while vibrateOn is set.
                Display.getDisplay(cmidlet).vibrate(300);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
