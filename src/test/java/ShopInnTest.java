/*
 * Plays the three shops and the inn through real key presses on one shared GameCanvas. test1
 * starts a game at the village, walks to each shopkeeper, and checks buying, selling and
 * appraising against item data and shop lists read straight from the resource files. test2 reuses
 * that canvas: it rests at the inn, saves, checks the written records, returns to the title and
 * continues, then compares a snapshot of the hero and story state taken before the save with one
 * from the continued game. The shared static field and NAME_ASCENDING order make test2 depend on
 * test1 having run first.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The three shops and the inn, reached by walking through the village and talking. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopInnTest {
    /**
     * Assigned by test1 and used by test2, which replaces it with the continued game's canvas.
     */
    static GameCanvas game;

    private static boolean is(String name) throws Exception {
        return Harness.flag(game, name);
    }

    private static int slot() throws Exception {
        return Harness.num(game, "selectedSlot");
    }

    private static String itemName() throws Exception {
        return (String) Harness.get(game, "itemName");
    }

    private static void hold(int key, String what, Harness.Condition until) throws Exception {
        Harness.hold(game, key, what, 40000, until);
    }

    /** Whether the figure of this type stands where the talk key reaches. */
    private static boolean inFront(int type) throws Exception {
        Player2 h = game.hero;
        // The probe point is 27 pixels right of posX when facing left and 15 when facing right;
        // with posX 100 facing right it is x 115.
        int x = h.posX + (Harness.flag(game, "playerFacingLeft") ? 27 : 15);
        for (Enemy e : game.sprites) {
            // A 5x10 box at the hero's feet (posY + 55) must overlap an 8-pixel-high strip whose
            // top is 15 pixels above the figure's bottom edge.
            if (e.active && e.type == type && Player2.rectsOverlap(e.cx, e.cy + e.height - 15, e.width, 8, x, h.posY + 55, 5, 10)) {
                return true;
            }
        }
        return false;
    }

    /** Walks to a shopkeeper, talks, and reads the dialogue through to the shop box. */
    private static void talkTo(int type, int direction) throws Exception {
        // First climb until posY is 38 or less, then walk sideways until a figure of the wanted
        // type is in reach.
        hold(Harness.UP, "the hero to reach the shopkeepers' line", () -> game.hero.posY <= 38);
        hold(direction, "shopkeeper " + type, () -> inFront(type));
        Harness.press(Harness.OK);
        assertTrue("the talk starts", is("npcDialog"));
        // The talk must record the type of the figure being talked to in bossPhase.
        assertEquals(type, Harness.num(game, "bossPhase"));
        // At most 300 presses, so a dialogue that never closes fails the next assertion instead of
        // hanging.
        for (int i = 0; i < 300 && is("npcDialog"); i++) {
            Harness.press(Harness.OK);
        }
        assertTrue("the talk opens the shop box", is("shopMenuOpen"));
        // The shop box opens with its cursor on entry 0, buy.
        assertEquals(0, Harness.num(game, "dialogChoice"));
        Harness.paint();
    }

    /** The ids of one group of a shop list, read from the data file. */
    private static byte[] group(String file, int wanted) throws Exception {
        // Twenty slots prefilled with -1, so assertArrayEquals expects the shop's list to hold -1
        // in every row past the group's last id.
        byte[] ids = new byte[20];
        Arrays.fill(ids, (byte) -1);
        // The file is a run of readUTF strings. The loop skips strings until it reaches an "@"
        // whose following int is the wanted group; because && stops early, the int is read only
        // after an "@". A group that is not in the file ends in an EOFException from the stream.
        DataInputStream in = new DataInputStream(ShopInnTest.class.getResourceAsStream("/" + file + ".txt"));
        String s = in.readUTF();
        while (!(s.equals("@") && in.readInt() == wanted)) {
            s = in.readUTF();
        }
        // The group's ids are decimal strings up to the next "@"; more than 20 of them would
        // overflow the array.
        for (int i = 0; !(s = in.readUTF()).equals("@"); i++) {
            ids[i] = Byte.parseByte(s);
        }
        in.close();
        return ids;
    }

    /** Name and price of an item in /itemList.txt. */
    private static Object[] item(int id) throws Exception {
        // Each entry is an id byte followed by name, description and int price. Entries are read
        // in order until the id matches, and an id that is not in the file runs into an
        // EOFException.
        DataInputStream in = new DataInputStream(ShopInnTest.class.getResourceAsStream("/itemList.txt"));
        while (true) {
            byte b = in.readByte();
            Object[] entry = {in.readUTF(), in.readUTF(), in.readInt()};
            if (b == id) {
                in.close();
                return entry;
            }
        }
    }

    private static int price(int id) throws Exception {
        return (Integer) item(id)[2];
    }

    private static byte[] shopList() throws Exception {
        return (byte[]) Harness.get(game, "inventory");
    }

    /**
     * Calls removeItem for row numbers 0 to 39.
     */
    private static void emptyBag() {
        for (int row = 0; row < 40; row++) {
            game.hero.removeItem((byte) row);
        }
    }

    /** Moves the list cursor onto a 0-based row with the arrow keys. */
    private static void moveTo(int row) throws Exception {
        // slot() is 1-based, hence the -1, and rows are grouped eight to a line. From row 0 to row
        // 10, 0/8 is 0 and 10/8 is 1, so the loop presses DOWN until the line matches, then RIGHT
        // until the row is 10.
        while (slot() - 1 != row) {
            Harness.press((slot() - 1) / 8 != row / 8 ? Harness.DOWN : Harness.RIGHT);
        }
    }

    /** From the shop box: opens an entry of the 2x2 grid (0 buy, 1 sell, 2 appraise, 3 leave). */
    private static void choose(int entry) throws Exception {
        // UP and LEFT bring the cursor to entry 0 of the 2x2 grid; RIGHT adds 1 and DOWN adds 2,
        // so leave (3) is RIGHT then DOWN.
        Harness.press(Harness.UP);
        Harness.press(Harness.LEFT);
        if (entry % 2 == 1) Harness.press(Harness.RIGHT);
        if (entry >= 2) Harness.press(Harness.DOWN);
        assertEquals(entry, Harness.num(game, "dialogChoice"));
        Harness.press(Harness.OK);
    }

    /** In the appraisal list: appraises the crystal in a row and returns the new id. */
    private static int appraise(int row) throws Exception {
        moveTo(row);
        // The first OK asks for confirmation and the second accepts; the row's crystal id is then
        // replaced by the appraised item, which is returned.
        Harness.press(Harness.OK);
        assertTrue("the appraisal asks", is("confirmPending"));
        Harness.paint();
        Harness.press(Harness.OK);
        Harness.paint();
        return game.hero.inventory[row][0];
    }

    private static void leaveShop() throws Exception {
        // SOFT_RIGHT backs out of the open list to the shop box, where entry 3 closes it and must
        // give movement back.
        Harness.press(Harness.SOFT_RIGHT);
        assertTrue(is("shopMenuOpen"));
        choose(3);
        assertFalse("the shop box closes", is("shopMenuOpen"));
        assertTrue(GameCanvas.canMove);
    }

    @Test
    public void test1ShopsBuySellAndAppraise() throws Exception {
        game = Harness.startGame(2);
        Harness.waitFor("the village", 20000, () -> GameCanvas.canMove);
        Harness.set(game, "stage", 10);
        Player2 hero = game.hero;
        emptyBag();
        // All the money assertions below count from this 1000 gold.
        hero.money = 1000;

        talkTo(5, Harness.RIGHT); // Tark, bullets
        Harness.press(Harness.OK);
        assertTrue("the buy list opens", is("buyListOpen"));
        // Group 1 is the starting list; test2's rest at stage 29 later moves the shops to group 2.
        assertEquals(1, Harness.num(game, "shopGroup"));
        assertArrayEquals("the list of group 1", group("armList", 1), shopList());
        byte first = shopList()[0];
        assertEquals(item(first)[0], itemName());
        assertEquals(item(first)[1], Harness.get(game, "itemDesc"));
        Harness.paint();
        Harness.press(Harness.SOFT_RIGHT);
        assertTrue(is("shopMenuOpen"));
        // Changing shopGroup with the box open and reopening the buy list must show group 2, so
        // the list follows shopGroup each time it opens.
        Harness.set(game, "shopGroup", 2);
        Harness.press(Harness.OK);
        assertArrayEquals("the list of group 2 once the group changes", group("armList", 2), shopList());
        Harness.press(Harness.SOFT_RIGHT);
        // Group 1 is restored and its list reopened, so the purchases below use its first item.
        Harness.set(game, "shopGroup", 1);
        Harness.press(Harness.OK);

        // OK on row 0 asks to buy and shows the name with "--" and the price; RIGHT picks "no",
        // which leaves gold and bag unchanged, and LEFT goes back to "yes", which pays.
        Harness.press(Harness.OK);
        assertTrue("the purchase asks", is("confirmPending"));
        assertEquals(item(first)[0] + "--" + price(first), itemName());
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.OK);
        assertEquals("'no' buys nothing", 1000, hero.money);
        assertEquals(-1, hero.inventory[0][0]);
        Harness.press(Harness.OK);
        Harness.press(Harness.LEFT);
        Harness.press(Harness.OK);
        assertEquals("the price is paid", 1000 - price(first), hero.money);
        assertEquals(first, hero.inventory[0][0]);
        assertEquals(20, hero.inventory[0][1]);

        // One gold short of the price: notice kind 1 shows, and neither the gold nor the bag
        // changes.
        hero.money = price(first) - 1;
        Harness.press(Harness.OK);
        Harness.press(Harness.OK);
        assertEquals("not enough gold", 1, Harness.num(game, "itemKind"));
        Harness.paint();
        Harness.waitFor("the notice to close", 10000, () -> Harness.num(game, "itemKind") == 0);
        assertEquals(price(first) - 1, hero.money);
        assertEquals(-1, hero.inventory[1][0]);

        hero.money = 1000;
        // addItem returns false once it can add no more, so this loop fills the bag; a purchase
        // then fails with notice kind 2.
        while (hero.addItem((byte) 32, (byte) 1)) {
        }
        Harness.press(Harness.OK);
        Harness.press(Harness.OK);
        assertEquals("bag full", 2, Harness.num(game, "itemKind"));
        Harness.paint();
        Harness.waitFor("the notice to close", 10000, () -> Harness.num(game, "itemKind") == 0);
        assertEquals(1000, hero.money);
        emptyBag();

        // sell: a quarter of the price, never an equipped item
        hero.addItem((byte) 25, (byte) 99);
        // Row 0 gets 99 of item 25 and row 1 gets item 4, which is then equipped, so row 0 can be
        // sold and row 1 must be refused.
        hero.addItem((byte) 4, (byte) 1);
        hero.equipItem((byte) 1);
        Harness.press(Harness.SOFT_RIGHT);
        choose(1);
        assertTrue("the sell list opens", is("sellListOpen"));
        Harness.press(Harness.OK);
        // A sale pays price / 4 in integer division, so a price of 30 would pay 7.
        assertEquals(item(25)[0] + "--" + price(25) / 4, itemName());
        Harness.paint();
        Harness.press(Harness.OK);
        assertEquals("sold for a quarter", 1000 + price(25) / 4, hero.money);
        assertEquals(-1, hero.inventory[0][0]);
        // After the sale row 0 is empty; RIGHT goes to row 1, the equipped item 4, which gives a
        // warning and no confirmation.
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.OK);
        assertTrue("an equipped item is refused", is("warningVisible"));
        assertFalse(is("confirmPending"));
        Harness.paint();
        Harness.waitFor("the refusal to close", 10000, () -> !is("warningVisible"));
        assertEquals(4, hero.inventory[1][0]);
        assertEquals(1000 + price(25) / 4, hero.money);
        hero.unequipItem((byte) 1);
        emptyBag();

        // appraise: Tark takes ammo crystals (20) for 200
        hero.money = 1000;
        // Row 0 holds item 21 and row 1 item 20, and only item 20 is taken here, so OK on row 0 is
        // refused and row 1 is appraised, 1000 - 200 = 800.
        hero.addItem((byte) 21, (byte) 3);
        hero.addItem((byte) 20, (byte) 3);
        Harness.press(Harness.SOFT_RIGHT);
        choose(2);
        assertTrue("the appraisal list opens", is("serviceListOpen"));
        Harness.press(Harness.OK);
        assertTrue("another shop's crystal is refused", is("warningVisible"));
        Harness.paint();
        Harness.waitFor("the refusal to close", 10000, () -> !is("warningVisible"));
        int id = appraise(1);
        assertTrue("a level-3 ammo crystal gives round 23-25, not " + id, id >= 23 && id <= 25);
        assertEquals(800, hero.money);
        // The new stack lands in row 2, and 199 gold is one short of the 200 fee, so the appraisal
        // is refused with a message.
        hero.addItem((byte) 20, (byte) 9);
        hero.money = 199;
        moveTo(2);
        Harness.press(Harness.OK);
        assertTrue("not enough gold", is("warningVisible"));
        // The text is compared exactly, so any change to the game's wording fails this line.
        assertEquals("金币不足", Harness.get(game, "messageText"));
        Harness.waitFor("the notice to close", 10000, () -> !is("warningVisible"));
        leaveShop();
        emptyBag();

        // Kart: charms, appraising charm crystals (22) for 500
        hero.money = 1000;
        // Shopkeeper type 7: entry 0 opens bwList group 1, and appraising item 22 costs 500,
        // taking the gold from 1000 to 500.
        talkTo(7, Harness.RIGHT);
        choose(0);
        assertArrayEquals(group("bwList", 1), shopList());
        Harness.press(Harness.SOFT_RIGHT);
        hero.addItem((byte) 22, (byte) 9);
        choose(2);
        id = appraise(0);
        assertTrue("a level-9 charm crystal gives charm 8-19, not " + id, id >= 8 && id <= 19);
        assertEquals(500, hero.money);
        leaveShop();
        emptyBag();

        // Amo: recovery, appraising armour crystals (21) for 300
        talkTo(6, Harness.RIGHT);
        choose(0);
        assertArrayEquals(group("recoveryList", 1), shopList());
        Harness.press(Harness.SOFT_RIGHT);
        hero.addItem((byte) 21, (byte) 2);
        choose(2);
        id = appraise(0);
        assertTrue("a level-2 armour crystal gives armour 3-6, not " + id, id >= 3 && id <= 6);
        assertEquals(200, hero.money);
        leaveShop();
    }

    /**
     * A four-byte record is read as a big-endian int, as the 1234 gold is; any other length yields
     * only its first byte, as for stage 30 or item id 23.
     */
    private static int record(RecordStore store, int id) throws Exception {
        byte[] data = store.getRecord(id);
        return data.length == 4 ? new DataInputStream(new ByteArrayInputStream(data)).readInt() : data[0];
    }

    /**
     * Builds one string from hero fields read by name, the bag, the equipment, the stage, the
     * stats and several canvas fields, so a single assertEquals shows any value the save and
     * reload lost.
     */
    private static String heroState(GameCanvas g) throws Exception {
        StringBuffer b = new StringBuffer();
        String[] names = {"slotCount", "money", "level", "experience", "expNeeded", "hp", "maxHp", "attack", "defense", "agility",
                "killCount", "maxCombo", "pickedUpCount", "taskName"};
        for (String n : names) {
            b.append(n).append('=').append(Harness.get(g.hero, n)).append(' ');
        }
        b.append("bag=").append(Arrays.deepToString(g.hero.inventory));
        b.append(" equipped=").append(Arrays.deepToString(g.hero.equipped));
        b.append(" stage=").append(g.stage).append(" stats=").append(Arrays.toString(g.stats));
        for (String n : new String[] {"branch", "shopGroup", "innerAreaOpen", "kuerType", "jilunType", "lunaType", "kartType"}) {
            b.append(' ').append(n).append('=').append(Harness.get(g, n));
        }
        return b.toString();
    }

    @Test
    public void test2InnRestsAndSavesForALaterContinue() throws Exception {
        // Uses the canvas test1 left at the village, with the shop box closed.
        Player2 hero = game.hero;
        Harness.set(game, "stage", 9);
        hero.hp = 1;
        talkTo(8, Harness.LEFT); // the landlady
        // The inn box opens on its first entry, so OK alone rests.
        Harness.press(Harness.OK);
        assertEquals("rest restores HP", hero.maxHp, hero.hp);
        assertEquals("resting at stage 9 moves the story on", 10, game.stage);
        assertEquals(11, game.stats[0]);
        assertEquals(3, game.stats[7]);
        Harness.waitFor("the rest's fade", 10000, () -> !is("fadeIn"));
        Harness.set(game, "stage", 29);
        Harness.press(Harness.OK);
        assertEquals(30, game.stage);
        assertEquals("the shops move to list group 2", 2, Harness.num(game, "shopGroup"));
        assertEquals(16, game.stats[0]);
        Harness.waitFor("the rest's fade", 10000, () -> !is("fadeIn"));

        emptyBag();
        // Known values for the save to carry: item 23 with 17 in row 0 (records 38 and 78), rows 0
        // and 1 equipped, 1234 gold, and HP three below the maximum.
        hero.addItem((byte) 23, (byte) 17);
        hero.addItem((byte) 0, (byte) 5);
        hero.addItem((byte) 21, (byte) 4);
        hero.equipItem((byte) 0);
        hero.equipItem((byte) 1);
        hero.money = 1234;
        hero.hp = hero.maxHp - 3;
        // Snapshot taken before the save and compared at the end with the continued game.
        String saved = heroState(game);
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.OK);
        // The save counts as over once neither finished nor showMessage is set.
        Harness.waitFor("the save", 10000, () -> !is("finished") && !is("showMessage"));
        RecordStore store = RecordStore.openRecordStore("TalesOfGrayFlame", false);
        // The store must hold exactly 117 records, so saving rewrites them in place rather than
        // adding new ones.
        assertEquals("records 1-117 are rewritten, none added", 117, store.getNumRecords());
        assertEquals(30, record(store, 11));
        assertEquals(2, record(store, 17));
        assertEquals(1234, record(store, 19));
        assertEquals(23, record(store, 38));
        assertEquals(17, record(store, 78));
        store.closeRecordStore();

        // LEFT, DOWN and OK pick the entry that closes the inn box.
        Harness.press(Harness.LEFT);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.OK);
        assertFalse("the inn box closes", is("shopMenuOpen"));

        // back to the title, then continue
        Harness.press(Harness.SOFT_LEFT);
        if (is("inventoryOpen")) {
            // the sell and appraisal lists leave the bag flag set, so the menu opens on
            // the bag's keys; the right soft key leaves the bag for the tabs, as a player would
            Harness.press(Harness.SOFT_RIGHT);
        }
        // LEFT, OK, DOWN, OK in the system menu lead back to the title.
        Harness.press(Harness.LEFT);
        Harness.press(Harness.OK);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.OK);
        final MIDlet1 midlet = MIDlet1.instance;
        final MainCanvas title = midlet.menuCanvas;
        // The old canvas is kept so the continued game's new canvas can be told from it.
        final GameCanvas old = game;
        Harness.waitFor("the title screen", 5000, () -> title != null && Harness.current() == title);
        // DOWN then OK chooses continue on the title menu.
        Harness.press(Harness.DOWN);
        Harness.press(Harness.OK);
        Harness.waitFor("the continued game", 20000,
                () -> Harness.current() instanceof GameCanvas && midlet.menuCanvas == null && midlet.gameCanvas != old);
        // The shared field now points at the continued game's canvas.
        game = midlet.gameCanvas;
        Harness.waitFor("the village", 20000, () -> GameCanvas.canMove);
        assertEquals("the same hero, bag, stage and flags", saved, heroState(game));
    }
}
