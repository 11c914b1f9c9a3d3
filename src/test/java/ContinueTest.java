/*
 * Checks the Continue entry on the title screen against the record store. A continue with no store
 * yet writes a fixed set of default records once and starts in the village. A save rewrites those
 * same records. A second continue reads them back into a fresh game canvas. The static helpers
 * open the single store and read single records, and backToTitle walks the in-game system menu.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Continue, with no save yet and after a save. */
public class ContinueTest {
    private static RecordStore saveStore() throws Exception {
        String[] names = RecordStore.listRecordStores();
        assertNotNull("the game has a record store", names);
        // The game keeps exactly one store, so the first listed name is it; opening with false
        // fails instead of creating a store.
        assertEquals(1, names.length);
        return RecordStore.openRecordStore(names[0], false);
    }

    /**
     * Each record is a raw byte array, read here with the same typed reads the values were written
     * with.
     */
    private static DataInputStream record(RecordStore store, int id) throws Exception {
        return new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
    }

    /** Opens the in-game system menu and chooses "back to title". */
    static void backToTitle(GameCanvas game) throws Exception {
        Harness.press(Harness.SOFT_LEFT);
        assertTrue("the in-game menu opens", Harness.flag(game, "menuOpen"));
        // From tab 0, LEFT wraps round to tab 3.
        Harness.press(Harness.LEFT); // tab 3: system
        Harness.press(Harness.OK);
        assertTrue(Harness.flag(game, "systemMenuOpen"));
        Harness.press(Harness.DOWN); // entry 2: back to title
        Harness.press(Harness.OK);
        Harness.waitFor("the title screen", 5000, () -> Harness.current() instanceof MainCanvas);
    }

    @Test
    public void continueWritesTheDefaultsOnceThenReadsBackASave() throws Exception {
        // The MIDlet is started before any game, so the store check below sees the state before
        // Continue runs.
        Harness.start();
        assertNull("no save yet", RecordStore.listRecordStores());
        final GameCanvas game = Harness.startGame(2);
        Harness.waitFor("the village", 5000, () -> GameCanvas.canMove);
        assertEquals(0, game.stage);
        assertFalse(Harness.flag(game, "battleMode"));
        RecordStore store = saveStore();
        // Ids 1 to 117 with next id 118 means the defaults were added once, with no gaps or
        // repeats.
        assertEquals("the default records 1-117 are written once", 117, store.getNumRecords());
        assertEquals(118, store.getNextRecordID());
        assertTrue(record(store, 1).readBoolean());
        assertEquals("stage", 0, record(store, 11).readInt());
        assertEquals("shop group", 1, record(store, 17).readInt());
        assertEquals("hero money", game.hero.money, record(store, 19).readInt());
        assertEquals("hero max hp", game.hero.maxHp, record(store, 24).readInt());
        assertEquals("task name", game.hero.taskName, record(store, 31).readUTF());
        store.closeRecordStore();

        // The inn's save choice sets finished; the game loop then rewrites the records.
        game.hero.money = 4321;
        game.hero.level = 7;
        game.hero.inventory[3][0] = 24;
        game.hero.inventory[3][1] = 15;
        game.stage = 3;
        // The flag is set directly, as the inn's choice would set it; the loop clears it once the
        // records are written.
        Harness.set(game, "finished", true);
        Harness.waitFor("the save", 5000, () -> !Harness.flag(game, "finished"));
        store = saveStore();
        // The count stays at 117, so a save rewrites the records in place instead of appending.
        assertEquals(117, store.getNumRecords());
        assertEquals(3, record(store, 11).readInt());
        store.closeRecordStore();

        backToTitle(game);
        final GameCanvas again = Harness.startGame(2);
        // Continue builds a new canvas, so the values below can only come from the store.
        assertNotSame(game, again);
        Harness.waitFor("the village", 5000, () -> GameCanvas.canMove);
        assertEquals("the saved stage", 3, again.stage);
        assertEquals(4321, again.hero.money);
        assertEquals(7, again.hero.level);
        assertEquals(24, again.hero.inventory[3][0]);
        assertEquals(15, again.hero.inventory[3][1]);
        assertEquals("no records are appended on a continue", 117, saveStore().getNumRecords());
    }
}
