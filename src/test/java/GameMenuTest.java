/*
 * Drives the in-game menu through a continued game, in three tests that run in name order and
 * share one static canvas. The first test opens and closes the menu in the village and in battle,
 * and leaves the hero in a chapter 1 battle. The second test empties and refills the bag, then
 * checks cursor wrapping, the info text, equipping, unequipping, the crystal warning and dropping.
 * The third test toggles the music, returns to the title, continues into a new canvas and finally
 * quits. Each test relies on the screen and state the previous one left behind.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu, the bag and the system tab, played from a continued game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest {
    /**
     * Set by the first test and replaced in the third test, after the title screen creates a new
     * game canvas.
     */
    static GameCanvas game;

    private static void hold(int key, String what, Harness.Condition until) throws Exception {
        Harness.hold(game, key, what, 30000, until);
    }

    private static boolean is(String name) throws Exception {
        return Harness.flag(game, name);
    }

    /**
     * The menu's current tab is held in dialogChoice.
     */
    private static int tab() throws Exception {
        return Harness.num(game, "dialogChoice");
    }

    @Test
    public void test1MenuOpensInVillageAndBattleSwitchesTabsAndCloses() throws Exception {
        game = Harness.startGame(2);
        Harness.waitFor("the village", 20000, () -> GameCanvas.canMove);
        Harness.set(game, "stage", 10);

        Harness.press(Harness.SOFT_LEFT);
        assertTrue("the menu opens in the village", is("menuOpen"));
        assertFalse(GameCanvas.canMove);
        assertEquals(0, tab());
        // Each RIGHT steps to the next tab, and the fourth press wraps from tab 3 back to 0.
        int[] expected = {1, 2, 3, 0};
        for (int i = 0; i < expected.length; i++) {
            Harness.press(Harness.RIGHT);
            assertEquals(expected[i], tab());
            Harness.paint();
        }
        Harness.press(Harness.LEFT);
        assertEquals("left wraps to the system tab", 3, tab());
        Harness.paint();
        Harness.press(Harness.SOFT_RIGHT);
        assertFalse(is("menuOpen"));
        assertTrue("back to walking in the village", GameCanvas.canMove);

        // Holding LEFT walks the hero past the village's left edge until the world map shows. LEFT
        // then picks chapter 1, and two OKs confirm the trip.
        hold(Harness.LEFT, "the world map past the village's left edge", () -> is("worldMapOpen"));
        Harness.press(Harness.LEFT);
        assertEquals(1, game.chapter);
        Harness.press(Harness.OK);
        Harness.press(Harness.OK);
        // The battle only counts once the closing transition has finished.
        Harness.waitFor("the battle in the forest", 20000, () -> is("battleMode") && !is("closeTransition"));

        Harness.press(Harness.SOFT_LEFT);
        assertTrue("the menu opens in battle", is("menuOpen"));
        // Opening the menu suspends the battle, and closing it resumes the battle.
        assertFalse(is("battleMode"));
        Harness.paint();
        Harness.press(Harness.SOFT_RIGHT);
        assertFalse(is("menuOpen"));
        assertTrue("back to the battle", is("battleMode"));

        // With chapter 10 the menu key does nothing; chapter 1 is put back for the tests that
        // follow.
        game.chapter = 10; // the tutorial battle's chapter
        Harness.press(Harness.SOFT_LEFT);
        assertFalse("no menu in the tutorial", is("menuOpen"));
        assertTrue(is("battleMode"));
        game.chapter = 1;
    }

    /** Name and description of an item, read from the item list the way a reader would. */
    private static String[] itemText(int id) throws Exception {
        // Each entry holds a byte id, a name, a description and an int. An id missing from the
        // list runs into the end of the stream, and readByte throws EOFException.
        DataInputStream in = new DataInputStream(GameMenuTest.class.getResourceAsStream("/itemList.txt"));
        try {
            while (true) {
                byte b = in.readByte();
                String[] text = {in.readUTF(), in.readUTF()};
                in.readInt();
                if (b == id) {
                    return text;
                }
            }
        } finally {
            in.close();
        }
    }

    private static int slot() throws Exception {
        return Harness.num(game, "selectedSlot");
    }

    private static void assertInfo(int id) throws Exception {
        // A negative id stands for an empty slot, which shows an empty name and description.
        String[] text = id < 0 ? new String[] {"", ""} : itemText(id);
        assertEquals("item name for slot " + slot(), text[0], Harness.get(game, "itemName"));
        assertEquals("item description for slot " + slot(), text[1], Harness.get(game, "itemDesc"));
    }

    /** Moves the bag cursor onto a 0-based row with the arrow keys. */
    private static void moveTo(int row) throws Exception {
        // selectedSlot is 1-based, with 8 slots in each row. The cursor moves DOWN until it is in
        // the target's group of 8, then RIGHT. For example, going from slot 10 to row 1 takes DOWN
        // to slot 2, then RIGHT, since row 1 is slot 2.
        while (slot() - 1 != row) {
            Harness.press((slot() - 1) / 8 != row / 8 ? Harness.DOWN : Harness.RIGHT);
        }
    }

    @Test
    public void test2BagMovesShowsInfoEquipsUnequipsDropsAndWarns() throws Exception {
        Player2 hero = game.hero;
        // Removing rows 0 to 39 clears all 40 slots, so the four items added next fill rows 0 to 3
        // in order.
        for (int row = 0; row < 40; row++) {
            hero.removeItem((byte) row);
        }
        hero.addItem((byte) 4, (byte) 1); // row 0: armour, defence +10
        hero.addItem((byte) 13, (byte) 1); // row 1: attack +20
        hero.addItem((byte) 20, (byte) 3); // row 2: unappraised crystal
        hero.addItem((byte) 0, (byte) 5); // row 3: potion

        Harness.press(Harness.SOFT_LEFT);
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.OK);
        assertTrue("the bag opens", is("inventoryOpen"));
        assertEquals(1, slot());
        assertInfo(4);
        Harness.press(Harness.RIGHT);
        assertEquals(2, slot());
        assertInfo(13);
        Harness.press(Harness.DOWN);
        // DOWN moves one row of 8: from slot 2 to slot 10, which is empty.
        assertEquals(10, slot());
        assertInfo(-1);
        Harness.press(Harness.UP, 2);
        // From slot 10, the first UP goes to slot 2 and the second wraps to slot 34 in the fifth
        // row.
        assertEquals("up from the top row wraps to the bottom row", 34, slot());
        Harness.press(Harness.DOWN);
        assertEquals("down from the bottom row wraps to the top row", 2, slot());
        Harness.press(Harness.LEFT, 2);
        // From slot 2, the first LEFT goes to slot 1 and the second wraps to slot 8.
        assertEquals("left from the first column wraps to the last", 8, slot());
        Harness.press(Harness.RIGHT);
        assertEquals("right from the last column wraps to the first", 1, slot());
        Harness.paint();

        // The starting values are kept so each bonus can be checked as a difference.
        int defense = hero.defense, attack = hero.attack;
        // OK on the item opens the action popup, and OK again takes its first entry, equip.
        Harness.press(Harness.OK);
        assertTrue("the action popup opens", is("equipPopup"));
        Harness.paint();
        Harness.press(Harness.OK);
        assertFalse(is("equipPopup"));
        assertEquals("the armour is worn", 0, hero.equipped[0][0]);
        assertEquals(defense + 10, hero.defense);
        Harness.paint();

        moveTo(1);
        Harness.press(Harness.OK);
        Harness.press(Harness.OK);
        assertEquals(1, hero.equipped[1][0]);
        assertEquals(attack + 20, hero.attack);
        assertEquals("the armour's bonus is not added again", defense + 10, hero.defense);
        // OK, then RIGHT to the second popup entry, then OK unequips the item.
        Harness.press(Harness.OK);
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.OK);
        assertEquals(attack, hero.attack);

        moveTo(0);
        // Unequipping armour that is not worn must not take its bonus off a second time.
        for (int i = 0; i < 2; i++) { // the second time the armour is no longer worn
            Harness.press(Harness.OK);
            Harness.press(Harness.RIGHT);
            Harness.press(Harness.OK);
            assertEquals("the armour is taken off", -1, hero.equipped[0][0]);
            assertEquals(defense, hero.defense);
        }

        moveTo(2);
        assertInfo(20);
        // Trying to equip the crystal shows a warning, and none of the six equipment slots
        // changes.
        Harness.press(Harness.OK);
        Harness.press(Harness.OK);
        assertTrue("the crystal cannot be worn: warning", is("warningVisible"));
        Harness.paint();
        Harness.waitFor("the warning to close", 10000, () -> !is("warningVisible"));
        for (int i = 0; i < 6; i++) {
            assertEquals(-1, hero.equipped[i][0]);
        }

        // The third popup entry drops the item, which empties its row.
        Harness.press(Harness.OK);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.OK);
        assertEquals("the crystal is dropped", -1, hero.inventory[2][0]);
        assertInfo(-1);

        // The first SOFT_RIGHT goes back from the bag to the menu, and the second closes the menu.
        Harness.press(Harness.SOFT_RIGHT);
        assertFalse(is("inventoryOpen"));
        assertTrue(is("menuOpen"));
        Harness.press(Harness.SOFT_RIGHT);
        assertFalse(is("menuOpen"));
    }

    private static Player music() throws Exception {
        // The canvas sets this field to null when its music stops.
        return (Player) Harness.get(game, "bgmPlayer");
    }

    /**
     * The system tab is reached by wrapping LEFT from tab 0, and its cursor starts on entry 1.
     */
    private static void openSystemTab() throws Exception {
        Harness.press(Harness.SOFT_LEFT);
        Harness.press(Harness.LEFT);
        assertEquals(3, tab());
        Harness.press(Harness.OK);
        assertTrue("the system tab opens", is("systemMenuOpen"));
        assertEquals(1, slot());
    }

    @Test
    public void test3SystemTabTogglesMusicReturnsToTitleAndQuits() throws Exception {
        assertTrue(GameCanvas.running);
        Harness.waitFor("the battle music", 5000, () -> music() != null && music().getState() == Player.STARTED);
        openSystemTab();
        // Entry 1 toggles the music: the first OK turns it off and drops the player, and the
        // second OK turns it on again.
        Harness.press(Harness.OK);
        assertFalse("music off", GameCanvas.running);
        assertNull("the music stops", music());
        Harness.paint();
        Harness.press(Harness.OK);
        assertTrue("music on", GameCanvas.running);
        Harness.waitFor("the music to play again", 5000, () -> music() != null && music().getState() == Player.STARTED);
        Harness.press(Harness.UP);
        // The system list has three entries: UP from 1 wraps to 3, and two DOWNs go 3 to 1 to 2.
        assertEquals("up from the first entry wraps to the last", 3, slot());
        Harness.press(Harness.DOWN, 2);
        assertEquals(2, slot());

        // The old canvas is kept so the test can check that its music stopped and that a different
        // canvas replaces it.
        final MIDlet1 midlet = MIDlet1.instance;
        final GameCanvas old = game;
        Harness.press(Harness.OK);
        assertNull("the game's music stops", (Player) Harness.get(old, "bgmPlayer"));
        final MainCanvas title = midlet.menuCanvas;
        assertNotNull(title);
        Harness.waitFor("the title screen", 5000, () -> Harness.current() == title);
        Harness.waitFor("the title music", 5000, () -> title.player != null && title.player.getState() == Player.STARTED);
        Harness.press(Harness.DOWN);
        // The new title screen starts on entry 1, so one DOWN selects entry 2, Continue.
        assertEquals(2, Harness.num(title, "menuIndex"));
        Harness.press(Harness.OK);
        Harness.waitFor("a continued game from the new title", 20000,
                () -> Harness.current() instanceof GameCanvas && midlet.menuCanvas == null && midlet.gameCanvas != old);
        game = midlet.gameCanvas;
        Harness.waitFor("the village", 20000, () -> GameCanvas.canMove);

        openSystemTab();
        // Entry 3 quits the MIDlet. MIDlet1 declares no destroyed field, so the flag is read from
        // a superclass.
        Harness.press(Harness.DOWN, 2);
        Harness.press(Harness.OK);
        assertTrue("the MIDlet is destroyed", Harness.flag(midlet, "destroyed"));
    }
}
