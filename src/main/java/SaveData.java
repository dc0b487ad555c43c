/*
 * Keeps the player's profile in a record store named "Profile" as one record with a fixed binary
 * layout and no tags. The constructor loads record 1 when the store has any records, and otherwise
 * the field defaults stay. save writes the given values in the same order read parses them. It
 * then runs read on those bytes, so the fields match what was written, and finally overwrites
 * record 1 or adds it to an empty store. Any exception in either path is swallowed, so callers get
 * no sign of a failed load or save.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The player's profile, kept as one record in the record store. highScores[0] is the highest and
 * highScores[1] the last score.
 */
public final class SaveData {

    /**
     * Set from the constructor only; neither this nor uid goes into the record.
     */
    public String gid;
    public String uid;
    /**
     * Two slots: save writes the larger of the new score and slot 0, then the new score itself.
     */
    public int highScores[] = {0, 0};
    public int cash;
    public int totalTime;
    public byte carType;
    /**
     * Six entries, as the loops in save and read expect; -1 is the default of the first.
     */
    public short trackUnlocks[] = {-1, 0, 0, 0, 0, 0};
    /**
     * Three entries, matching the 0..2 loops in save and read.
     */
    public short upgradeLevels[] = {0, 0, 0};
    /**
     * Seven entries, matching the 0..6 loops in save and read.
     */
    public short upgradeOwned[] = {0, 0, 0, 0, 0, 0, 0};
    public short raceWins;
    public int lastResult;
    public boolean flagA, flagB;
    /**
     * Neither userName nor password is part of the record, so a restart leaves them at their
     * defaults.
     */
    public String userName = "";
    public String password = "";

    /**
     * Loads the saved profile, or keeps the defaults when there is none.
     */
    public SaveData(String gid, String uid) {
        this.gid = gid;
        this.uid = uid;
        try {
            // Passing true creates the store when it is missing, so a first run finds zero records
            // and keeps the defaults.
            RecordStore store = RecordStore.openRecordStore("Profile", true);
            if (store.getNumRecords() > 0) {
                // The first record added to a new MIDP record store gets id 1, which is the id
                // save adds and later replaces.
                read(store.getRecord(1));
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Stores the profile and takes it as the current one. score becomes the last score and raises
     * the highest when it is higher.
     */
    public void save(int score, int cash, int totalTime, byte carType, short trackUnlocks[], short upgradeLevels[], short upgradeOwned[], short raceWins, int lastResult, boolean flagA, boolean flagB) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The highest score is compared before anything changes: with 300 held, save(120, ...)
            // writes 300 and then 120.
            out.writeInt(score > highScores[0] ? score : highScores[0]);
            out.writeInt(score);
            out.writeInt(cash);
            out.writeInt(totalTime);
            out.writeByte(carType);
            // Arrays shorter than six, three or seven entries throw here; the catch below then
            // drops the whole save.
            for (int i = 0; i <= 5; i++) {
                out.writeShort(trackUnlocks[i]);
            }
            for (int i = 0; i <= 2; i++) {
                out.writeShort(upgradeLevels[i]);
            }
            for (int i = 0; i <= 6; i++) {
                out.writeShort(upgradeOwned[i]);
            }
            out.writeShort(raceWins);
            out.writeInt(lastResult);
            out.writeBoolean(flagA);
            out.writeBoolean(flagB);
            // The record is always 4*4 + 1 + (6 + 3 + 7 + 1)*2 + 4 + 2 = 57 bytes.
            byte[] record = bytes.toByteArray();
            // Runs before the store is touched, so the fields change even when the store write
            // then fails.
            read(record);
            RecordStore store = RecordStore.openRecordStore("Profile", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Parses exactly the layout save writes. A shorter record throws partway through, after the
     * earlier fields have already been assigned.
     */
    private void read(byte[] record) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        highScores[0] = in.readInt();
        highScores[1] = in.readInt();
        cash = in.readInt();
        totalTime = in.readInt();
        carType = in.readByte();
        for (int i = 0; i <= 5; i++) {
            trackUnlocks[i] = in.readShort();
        }
        for (int i = 0; i <= 2; i++) {
            upgradeLevels[i] = in.readShort();
        }
        for (int i = 0; i <= 6; i++) {
            upgradeOwned[i] = in.readShort();
        }
        raceWins = in.readShort();
        lastResult = in.readInt();
        flagA = in.readBoolean();
        flagB = in.readBoolean();
    }

}
