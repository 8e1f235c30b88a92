/*
 * Saves and loads game progress and settings in MIDP record stores, with the byte layout chosen by
 * store name. saveRecord has serialize write fields to a DataOutputStream, and writeRecord then
 * stores the bytes at record id slot. loadRecord fetches that record through readRecord, and
 * deserialize reads the fields back in the same order. Loaded position and attributes go into
 * savedPlayer, while stage, names, money, flags and loadout are written straight into shared
 * static fields.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import game.Geometry;
import game.Logger;
import game.MainCanvas;

public final class RecordPersistence {
    /**
     * Two 16-byte copies of the start of a game save, one per slot.
     */
    private static byte[][] slotBuffers;
    public static Player2 savedPlayer;

    private static byte[] serialize(String dbName, int slot, ByteArrayOutputStream baos, DataOutputStream dos) throws IOException {
        byte[] data = null;
        // deserialize must read in exactly this order. unlockFlags is written raw with no length,
        // and the loadout shorts carry no count.
        if (dbName.equals("HOURS24_GAME")) {
            System.out.println("-------write DB_NAME_GAME--------");
            dos.writeInt(MainCanvas.currentStage);
            Geometry.writeData(Names.nameFirst, dos);
            Geometry.writeData(Names.nameSecond, dos);
            Geometry.writeData(Names.nameThird, dos);
            dos.writeInt(MainCanvas.characterId);
            dos.writeBoolean(MainCanvas.gameCleared);
            Geometry.writeData(MainCanvas.player.attributes, dos);
            dos.writeInt(MainCanvas.player.posX);
            dos.writeInt(MainCanvas.player.posY);
            dos.writeInt(MainCanvas.money);
            dos.write(Player2.unlockFlags);
            dos.writeShort(Player2.itemFlags.length);
            for (int i = 0; i < Player2.itemFlags.length; i++) {
                dos.writeShort(Player2.itemFlags[i]);
            }
            short[] currentParams = Player2.getLoadout();
            for (int i = 0; i < currentParams.length; i++) {
                dos.writeShort(currentParams[i]);
            }
            System.out.println("-------write end--------");
            data = baos.toByteArray();
            // slot must be 1 or 2 and the save at least 16 bytes; otherwise arraycopy throws and
            // saveRecord returns false.
            System.arraycopy(data, 0, slotBuffers[slot - 1], 0, slotBuffers[slot - 1].length);
        } else if (dbName.equals("HOURS24_GAME_CONFIG")) {
            dos.writeBoolean(SoundPlayer.soundOn);
            dos.writeBoolean(SoundPlayer.musicOn);
            dos.writeBoolean(SoundPlayer.vibrateOn);
            dos.writeByte(MainCanvas.difficulty);
            data = baos.toByteArray();
        } else if (dbName.equals("HOURS24_GAME_CLEAR_GAME")) {
            // Both of these names store an empty record. Any other name yields null, which makes
            // writeRecord fail after opening the store.
            data = baos.toByteArray();
        } else if (dbName.equals("HOURS24_GAME_JOIN")) {
            data = baos.toByteArray();
        }
        return data;
    }

    private static boolean deserialize(String dbName, DataInputStream dis) throws IOException {
        if (dbName.equals("HOURS24_GAME")) {
            System.out.println("-------read DB_NAME_GAME--------");
            MainCanvas.currentStage = dis.readInt();
            Names.nameFirst = Geometry.readData(dis);
            Names.nameSecond = Geometry.readData(dis);
            Names.nameThird = Geometry.readData(dis);
            MainCanvas.characterId = dis.readInt();
            MainCanvas.gameCleared = dis.readBoolean();
            savedPlayer.attributes = Geometry.readData(dis);
            savedPlayer.posX = dis.readInt();
            savedPlayer.posY = dis.readInt();
            MainCanvas.money = dis.readInt();
            // Fills the existing array, so its length must match the one used when saving.
            dis.read(Player2.unlockFlags);
            // Entries go into the existing array, so a stored count larger than that array throws
            // and loadRecord returns false.
            int count = dis.readShort();
            for (int i = 0; i < count; i++) {
                Player2.itemFlags[i] = dis.readShort();
            }
            // Exactly four shorts are read; a save holding fewer ends early and the load fails.
            short[] currentParams = new short[4];
            for (int i = 0; i < currentParams.length; i++) {
                currentParams[i] = dis.readShort();
            }
            Player2.setLoadout(currentParams);
            System.out.println("-------read end--------");
        } else if (dbName.equals("HOURS24_GAME_CONFIG")) {
            SoundPlayer.soundOn = dis.readBoolean();
            SoundPlayer.musicOn = dis.readBoolean();
            SoundPlayer.vibrateOn = dis.readBoolean();
            MainCanvas.difficulty = dis.readByte();
        } else if (dbName.equals("HOURS24_GAME_CLEAR_GAME")) {
        } else if (dbName.equals("HOURS24_GAME_JOIN")) {
        }
        // Always true, and loadRecord ignores the result.
        return true;
    }

    public static final void deleteStore(String dbName) {
        try {
            RecordStore.deleteRecordStore(dbName);
        } catch (RecordStoreException e) {
            if (Logger.debug) {
                System.out.println(new StringBuffer().append(">>deleteRMS()-> 删除记录集出错 或 没有找到记录dbName=").append(dbName).toString());
            }
        }
    }

    public static boolean hasStore(String dbName, byte recordId) {
        byte[] data;
        // Checks record id 2. Placeholders added by writeRecord are one byte long, so a padded but
        // never-saved slot counts as absent. A missing store is created empty and also gives
        // false.
        if ((data = readRecord(dbName, 2)) != null && data.length > 1) {
            return true;
        }
        return false;
    }

    public static boolean saveRecord(String dbName, int slot) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            if (!writeRecord(dbName, slot, serialize(dbName, slot, baos, dos))) {
                return false;
            }
            baos.close();
            // Cleared only after the record has been written.
            MainCanvas.saveDeleted = false;
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    private static boolean writeRecord(String dbName, int slot, byte[] data) {
        RecordStore rs = null;
        try {
            if ((rs = RecordStore.openRecordStore(dbName, true)) == null) {
                return false;
            }
            // Pads with one-byte placeholders until the store holds slot records. In a store
            // filled this way the ids run 1, 2, 3, so an empty store saved at slot 2 gets ids 1
            // and 2, and id 2 is then overwritten.
            while (rs.getNumRecords() < slot) {
                rs.addRecord(new byte[]{0}, 0, 1);
            }
            rs.setRecord(slot, data, 0, data.length);
            rs.closeRecordStore();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Closing here as well keeps a failure in padding or setRecord from leaving the store
            // open.
            closeStore(rs);
            return false;
        }
    }

    public static boolean loadRecord(String dbName, int slot) {
        try {
            byte[] data;
            if ((data = readRecord(dbName, slot)) == null) {
                return false;
            }
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            deserialize(dbName, dis);
            dis.close();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    private static byte[] readRecord(String dbName, int slot) {
        try {
            RecordStore rs;
            // Because create is set, a missing store is created empty and then reported as null,
            // since it has fewer records than slot.
            if ((rs = RecordStore.openRecordStore(dbName, true)) == null || rs.getNumRecords() < slot) {
                closeStore(rs);
                return null;
            }
            byte[] data = rs.getRecord(slot);
            rs.closeRecordStore();
            return data;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private static void closeStore(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    static {
        slotBuffers = new byte[2][16];
        // Target for loaded attributes and position, separate from MainCanvas.player.
        savedPlayer = new Player2();
    }
}
