/*
 * Builds realized Players from one packed sound resource: a short entry count, an int end offset
 * per entry, then all entry bytes back to back. Entries with an index up to maxMidiIndex are
 * created as audio/midi, the rest as audio/x-wav. Any exception yields null instead of a partial
 * table.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundLoader {

    private static String[] mimeTypes = new String[]{
        "audio/midi", "audio/amr", "audio/x-wav", "audio/mmf"
    };

    static {
        String[] extensions = new String[]{
            ".mid", ".amr", ".wav", ".mmf"
        };
    }

    public static Player[] loadPlayers(String resourcePath, byte maxMidiIndex) {
        try {
            DataInputStream input;
            input = new DataInputStream("".getClass().getResourceAsStream(resourcePath));

            short count = input.readShort();

            int[] offsets = new int[count + 1];
            // offsets[0] is implicit, so entry i spans offsets[i] to offsets[i+1]: with ends {100,
            // 100, 250}, entry 1 is empty and entry 2 is 150 bytes.
            offsets[0] = 0;
            for (int i = 1; i < count + 1; i++) {
                offsets[i] = input.readInt();
            }

            Player[] players = new Player[count];
            byte[] buffer = new byte[offsets[count]];
            input.readFully(buffer);
            input.close();
            System.gc();

            // entries up to maxMidiIndex are MIDI, the rest are WAV
            for (int i = 0; i < count; i++) {
                int length = offsets[i + 1] - offsets[i];
                // An empty entry leaves a null Player, which callers must check.
                if (length <= 0) continue;

                InputStream stream;
                if (i <= maxMidiIndex) {
                    // MIDI streams read straight from the shared buffer; WAV data is first copied
                    // into its own array.
                    stream = new ByteArrayInputStream(buffer, offsets[i], length);
                    players[i] = Manager.createPlayer(stream, mimeTypes[0]);
                } else {
                    byte[] tempData = new byte[length];
                    System.arraycopy(buffer, offsets[i], tempData, 0, length);
                    stream = new ByteArrayInputStream(tempData);
                    players[i] = Manager.createPlayer(stream, mimeTypes[2]);
                }

                players[i].realize();
                stream.close();
            }

            System.gc();
            return players;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
