/*
 * Holds the game's settings, the running tour's standings and the hall of fame, and keeps them as
 * one record in the "tdf" record store. The constructor fills the hall of fame with placeholder
 * entries, then reads the record back field by field if the store has one. save() writes the same
 * fields in the same order, so any field added must be added at the same place on both sides. The
 * standings block appears only when the tour flag written before it is true. Only slot 0 of the
 * per-slot arrays is stored, and languageIndex is static, so reading it changes it for every
 * instance. Failures are swallowed, keeping the defaults or whatever was read before the failure.
 */
package tdf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class TDFPref {

    // first canvas state (the loading screen)
    public static int startScreen = 0;
    // 0..4: EN FR DE ES IT
    public static int languageIndex = 0;

    public boolean askLanguage = true;
    public boolean soundOn = true;
    // a tour is in progress
    public boolean saved = false;
    public boolean modified = false;
    // tour stages done (next stage to ride); 21 = tour over
    public int stagesDone = 0;

    // per slot: 0 = tour, 1 = single stage
    public String[] playerNames = new String[2];
    /**
     * Five letter values per slot, read and written as five ints for slot 0 only.
     */
    public int[][] nameLetters = new int[2][5];
    public int[] difficulty = new int[2];
    public int[] chosenTeam = new int[2];
    public int[] playerUnits = new int[2];

    // tour standings per unit, allocated by the canvas on a new tour
    public int[] timeRanking;
    public long[] overallTimes;
    public int[] pointsRanking;
    public int[] overallPoints;
    public int[] mountainsRanking;
    public int[] overallMountains;
    public int[] ranks;
    public boolean[] yellowJersey;
    public boolean[] greenJersey;
    public boolean[] polkaDotJersey;

    // hall of fame: [difficulty][slot], sorted by time ascending
    public int[][] recordTeams = new int[3][6];
    public String[][] recordNames = new String[3][6];
    public int[][] recordTimes = new int[3][6];

    /**
     * The hall of fame defaults are set before reading, so a missing store or a record that ends
     * early keeps them.
     */
    public TDFPref() {
        for (int d = 0; d < 3; d++) {
            for (int j = 0; j < 6; j++) {
                recordTeams[d][j] = j;
                recordNames[d][j] = "-----";
                recordTimes[d][j] = 35999; // 9h59'59''
            }
        }

        // read what save() wrote, if anything
        RecordStore rs = null;
        try {
            // Opened without creating it: on a first run this throws and the catch below keeps the
            // defaults.
            rs = RecordStore.openRecordStore("tdf", false);
            // Record id 1 is the one save() writes: it updates id 1, or adds the first record of
            // an empty store, which gets id 1.
            if (rs.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                languageIndex = in.readInt();
                askLanguage = in.readBoolean();
                soundOn = in.readBoolean();
                // The flag stays local until the block it announces is read, because the reading
                // order must match save().
                boolean tour = in.readBoolean();
                stagesDone = in.readInt();
                playerUnits[0] = in.readInt();
                chosenTeam[0] = in.readInt();
                difficulty[0] = in.readInt();
                playerNames[0] = in.readUTF();
                for (int j = 0; j < 5; j++) {
                    nameLetters[0][j] = in.readInt();
                }
                if (tour) {
                    // Sized for 22 units, the count save() writes.
                    timeRanking = new int[22];
                    overallTimes = new long[22];
                    pointsRanking = new int[22];
                    overallPoints = new int[22];
                    mountainsRanking = new int[22];
                    overallMountains = new int[22];
                    ranks = new int[22];
                    yellowJersey = new boolean[22];
                    greenJersey = new boolean[22];
                    polkaDotJersey = new boolean[22];
                    // Ten values per unit, interleaved unit by unit in the exact order save()
                    // writes them.
                    for (int i = 0; i < 22; i++) {
                        timeRanking[i] = in.readInt();
                        overallTimes[i] = in.readLong();
                        pointsRanking[i] = in.readInt();
                        overallPoints[i] = in.readInt();
                        mountainsRanking[i] = in.readInt();
                        overallMountains[i] = in.readInt();
                        ranks[i] = in.readInt();
                        yellowJersey[i] = in.readBoolean();
                        greenJersey[i] = in.readBoolean();
                        polkaDotJersey[i] = in.readBoolean();
                    }
                }
                // set only once the standings are read, so "continue" never finds them missing
                saved = tour;
                // Read last, so its place in the record shifts with the tour flag: 22 units × 10
                // values when true, nothing when false.
                for (int d = 0; d < 3; d++) {
                    for (int j = 0; j < 6; j++) {
                        recordTeams[d][j] = in.readInt();
                        recordNames[d][j] = in.readUTF();
                        recordTimes[d][j] = in.readInt();
                    }
                }
            }
        } catch (Exception e) {
            // no store yet: keep the defaults
        } finally {
            // The store is closed on every path, including after a failed read; a failing close is
            // ignored.
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The whole record is built in memory first, so the store is only opened once the bytes are
     * complete.
     */
    public void save() {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(languageIndex);
            out.writeBoolean(askLanguage);
            out.writeBoolean(soundOn);
            // the standings are stored only with a tour in progress
            boolean tour = saved && timeRanking != null;
            out.writeBoolean(tour);
            out.writeInt(stagesDone);
            out.writeInt(playerUnits[0]);
            out.writeInt(chosenTeam[0]);
            out.writeInt(difficulty[0]);
            // writeUTF cannot take null, so an unnamed slot is stored as an empty string.
            out.writeUTF(playerNames[0] == null ? "" : playerNames[0]);
            for (int j = 0; j < 5; j++) {
                out.writeInt(nameLetters[0][j]);
            }
            if (tour) {
                for (int i = 0; i < 22; i++) {
                    out.writeInt(timeRanking[i]);
                    out.writeLong(overallTimes[i]);
                    out.writeInt(pointsRanking[i]);
                    out.writeInt(overallPoints[i]);
                    out.writeInt(mountainsRanking[i]);
                    out.writeInt(overallMountains[i]);
                    out.writeInt(ranks[i]);
                    out.writeBoolean(yellowJersey[i]);
                    out.writeBoolean(greenJersey[i]);
                    out.writeBoolean(polkaDotJersey[i]);
                }
            }
            for (int d = 0; d < 3; d++) {
                for (int j = 0; j < 6; j++) {
                    out.writeInt(recordTeams[d][j]);
                    out.writeUTF(recordNames[d][j]);
                    out.writeInt(recordTimes[d][j]);
                }
            }
            // Closing flushes the data stream into bytes before toByteArray takes them.
            out.close();
            byte[] data = bytes.toByteArray();

            // Passing true creates the store on the first save.
            rs = RecordStore.openRecordStore("tdf", true);
            // The record is overwritten in place rather than added again, so the store keeps a
            // single record.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
            // nothing saved
        } finally {
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
