package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Saved games in the MIDP record store. Each call opens the store and closes
// it again.
public class SaveStore {

    // Stores the bytes as record recordId of store name, creating the store.
    // Records are numbered from 1 in the order they are added, and one that
    // exists is overwritten.
    public static void save(String name, int recordId, byte[] data, int offset, int length) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                if (recordId < store.getNextRecordID()) {
                    store.setRecord(recordId, data, offset, length);
                } else {
                    store.addRecord(data, offset, length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
    }

    // Copies record recordId into buffer at offset; false where the store or
    // the record does not exist.
    public static boolean load(String name, int recordId, byte[] buffer, int offset) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                store.getRecord(recordId, buffer, offset);
                return true;
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            return false;
        }
    }
}
