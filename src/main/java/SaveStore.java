// Persistence over MIDP RMS: store n is the record store named "s"+n.
import javax.microedition.rms.RecordStore;

public final class SaveStore {

    /**
     * listRecordStores returns null when no store exists, which the loop condition covers.
     */
    public static boolean exists(int store) {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals("s" + store)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens without creating; a missing store or record, or any other failure, gives null, and the
     * store is closed in every case.
     */
    public static byte[] read(int store, int rec) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("s" + store, false);
            return rs.getRecord(rec);
        } catch (Throwable ex) {
            return null;
        } finally {
            try { if (rs != null) rs.closeRecordStore(); } catch (Throwable ex) { }
        }
    }

    /**
     * RMS gives record ids in order from 1, so empty records are added until rec exists; e.g.
     * writing rec 3 in a new store adds records 1, 2 and 3, then sets 3. Failures are ignored.
     */
    public static void write(int store, int rec, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("s" + store, true);
            while (rs.getNextRecordID() <= rec) {
                rs.addRecord(new byte[0], 0, 0);
            }
            rs.setRecord(rec, data, 0, data.length);
        } catch (Throwable ex) {
        } finally {
            try { if (rs != null) rs.closeRecordStore(); } catch (Throwable ex) { }
        }
    }

    /**
     * A missing store is ignored.
     */
    public static void delete(int store) {
        try {
            RecordStore.deleteRecordStore("s" + store);
        } catch (Throwable ex) { }
    }
}
