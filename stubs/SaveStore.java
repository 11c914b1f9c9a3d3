import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Stand-in for the save helper of a third-party ad SDK, which is not part of this build.
 * StorageWriter calls its four statics; they open the record store of the given name, delete
 * its records, add the block as one record and report what happened.
 */
public class SaveStore {
    RecordStore store;
    String name;
    String result = "nothing saved";

    static void begin(SaveStore owner, String name) {
        owner.name = name;
        try {
            owner.store = RecordStore.openRecordStore(name, true);
        } catch (RecordStoreException e) {
            owner.result = "cannot open " + name + ": " + e;
        }
    }

    static void clear(SaveStore owner) {
        if (owner.store == null) {
            return;
        }
        try {
            RecordEnumeration records = owner.store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                owner.store.deleteRecord(records.nextRecordId());
            }
            records.destroy();
        } catch (RecordStoreException e) {
            owner.result = "cannot clear " + owner.name + ": " + e;
        }
    }

    static void write(SaveStore owner, byte[] data) {
        if (owner.store == null) {
            return;
        }
        try {
            owner.store.addRecord(data, 0, data.length);
            owner.result = "saved " + data.length + " bytes to " + owner.name;
            owner.store.closeRecordStore();
        } catch (RecordStoreException e) {
            owner.result = "cannot write " + owner.name + ": " + e;
        }
        owner.store = null;
    }

    static String report(SaveStore owner) {
        return owner.result;
    }
}
