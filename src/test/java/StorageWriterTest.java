/*
 * Runs StorageWriter on its own thread with a SaveStore and captures what it prints by swapping
 * System.out. A block of exactly 5120 bytes must leave the store holding only that block,
 * replacing the two records put there first, and must print a report line. A block of 5121 bytes
 * must print nothing and leave the store as it was.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** StorageWriter saves one block of up to 5120 bytes through SaveStore. */
public class StorageWriterTest {
    private static byte[] onlyRecord(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        // Exactly one record must remain, so the earlier records have been removed rather than
        // kept beside the new block.
        assertEquals(1, store.getNumRecords());
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        byte[] data = records.nextRecord();
        store.closeRecordStore();
        return data;
    }

    private static String write(byte[] data, String name) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush PrintStream over a buffer; System.out is restored in finally even if the
        // writer throws.
        System.setOut(new PrintStream(printed, true));
        try {
            StorageWriter writer = new StorageWriter(new SaveStore(), data, name);
            writer.start();
            // join waits at most 5 seconds, and the store is checked afterwards whether or not the
            // thread has finished.
            writer.join(5000);
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    public void aBlockReplacesTheStoreAndALargerOneIsSkipped() throws Exception {
        Harness.start();
        RecordStore store = RecordStore.openRecordStore("block", true);
        store.addRecord(new byte[] {1}, 0, 1);
        store.addRecord(new byte[] {2}, 0, 1);
        store.closeRecordStore();

        byte[] block = new byte[5120];
        // Marking the first and last bytes shows that all 5120 bytes were stored, not a shortened
        // copy.
        block[0] = 7;
        block[5119] = 9;
        String report = write(block, "block");
        assertArrayEquals("begun, cleared, then written", block, onlyRecord("block"));
        assertTrue("the report line is printed", report.trim().length() > 0);

        assertEquals("", write(new byte[5121], "block"));
        assertArrayEquals("a larger block leaves the store untouched", block, onlyRecord("block"));
    }
}
