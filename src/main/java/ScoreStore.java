import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps a block of bytes under a name: each name is a record store holding the data as its one
 * record. Failures are passed to the caller.
 */
public class ScoreStore {
	
	public static boolean exists(String name) {
		String[] names = RecordStore.listRecordStores();
		if (names == null) return false;
		
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name))
				return true;
		}
		return false;
	}
	
	public static byte[] read(String name) throws RecordStoreException {
		RecordStore store = RecordStore.openRecordStore(name, false);
		try {
			return store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
	}
	
	public static void write(byte[] data, String name) throws RecordStoreException {
		RecordStore store = RecordStore.openRecordStore(name, true);
		try {
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
		} finally {
			store.closeRecordStore();
		}
	}
}
