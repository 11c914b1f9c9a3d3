import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.EOFException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Talking to villagers; the stage-1 round ends at stage 2. */
public class VillagerTalkTest {
    private static final String[] TEXTS = {null, "luna", "kuer", "cunzhang", "jilun", "taker", "amo", "kater", "lise"};
    /** How many times a press ended a message and opened a player line. */
    private static int linesAfterMessages;

    /** Every text of a speaker file, read straight from the data file. */
    private static Set<String> texts(String file) throws Exception {
        Set<String> all = new HashSet<String>();
        DataInputStream in = new DataInputStream(VillagerTalkTest.class.getResourceAsStream("/" + file + ".txt"));
        try {
            while (true) {
                in.readInt();
                all.add(in.readUTF());
            }
        } catch (EOFException end) {
            in.close();
        }
        return all;
    }

    /** The texts a speaker's order-script block names, in order, looked up in the speaker files. */
    private static List<String> block(int type, int block) throws Exception {
        List<String> texts = new ArrayList<String>();
        DataInputStream in = new DataInputStream(VillagerTalkTest.class.getResourceAsStream("/" + TEXTS[type] + "Order.txt"));
        try {
            while (!(in.readUTF().equals("*") && Integer.parseInt(in.readUTF()) == block)) {
                // skip to the block
            }
            for (String code = in.readUTF(); !code.equals("*"); code = in.readUTF()) {
                int c = Integer.parseInt(code);
                int id = Integer.parseInt(in.readUTF());
                texts.add(text(c == 8 ? "sola" : TEXTS[c + 1], id));
            }
        } catch (EOFException end) {
            // the last block may end at the end of the file
        }
        in.close();
        return texts;
    }

    /** The last text with this id in a speaker file, as the game's lookup takes it. */
    private static String text(String file, int id) throws Exception {
        String found = null;
        DataInputStream in = new DataInputStream(VillagerTalkTest.class.getResourceAsStream("/" + file + ".txt"));
        try {
            while (true) {
                int tag = in.readInt();
                String t = in.readUTF();
                if (tag == id) {
                    found = t;
                }
            }
        } catch (EOFException end) {
            in.close();
        }
        return found;
    }

    private static Enemy find(GameCanvas game, int type) throws Exception {
        for (Enemy e : (Enemy[]) Harness.get(game, "sprites")) {
            if (e.active && e.type == type) {
                return e;
            }
        }
        return null;
    }

    private static void tap(GameCanvas game, int key) throws Exception {
        tap(game, key, 40);
    }

    /** A press held for a while: a fresh press walks the hero a step before the scene scrolls. */
    private static void tap(GameCanvas game, int key, long millis) throws Exception {
        game.keyPressed(key);
        Thread.sleep(millis);
        game.keyReleased(key);
        Thread.sleep(20);
    }

    /** Holds the key until the condition holds (or for at most three seconds). */
    private static void hold(GameCanvas game, int key, Harness.Condition until) throws Exception {
        game.keyPressed(key);
        long end = System.currentTimeMillis() + 3000;
        while (!until.holds() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        game.keyReleased(key);
        Thread.sleep(20);
    }

    /** Walks with the arrow keys until the villager of this type stands in front of the hero. */
    static void walkTo(final GameCanvas game, int type) throws Exception {
        walkTo(game, type, Harness.RIGHT);
    }

    /** As above, searching in the direction of the given key while the villager is out of view. */
    static void walkTo(final GameCanvas game, int type, int search) throws Exception {
        long end = System.currentTimeMillis() + 90000;
        while (true) {
            Enemy e = find(game, type);
            assertTrue("reached villager " + type + " hero " + game.hero.posX + "," + game.hero.posY + " left " + game.hero.facingLeft
                    + (e == null ? " none" : " at " + e.cx + "," + e.cy + " " + e.width + "x" + e.height)
                    + " camera " + Harness.num(GameCanvas.class, "cameraOffset"), System.currentTimeMillis() < end);
            if (e == null) { // not in view yet: walk on
                tap(game, search, 300);
                continue;
            }
            final Enemy v = e;
            int reach = game.hero.posX + (game.hero.facingLeft ? 27 : 15);
            int feet = e.cy + e.height - 15;
            if (reach <= e.cx - 5) {
                hold(game, Harness.RIGHT, () -> game.hero.posX + (game.hero.facingLeft ? 27 : 15) > v.cx - 5);
            } else if (reach >= e.cx + e.width) {
                hold(game, Harness.LEFT, () -> game.hero.posX + (game.hero.facingLeft ? 27 : 15) < v.cx + v.width);
            } else if (game.hero.posY + 55 <= feet - 10) {
                tap(game, Harness.DOWN);
            } else if (game.hero.posY + 55 >= feet + 8) {
                tap(game, Harness.UP);
            } else {
                return;
            }
        }
    }

    /** Turns the pages with OK, down and 5 in turn until the dialogue closes; returns the parts shown. */
    private static List<String> talkThrough(final GameCanvas game, Set<String> npc, Set<String> player) throws Exception {
        int[] keys = {Harness.OK, Harness.DOWN, '5'};
        int presses = 0;
        int part = -1;
        List<String> shown = new ArrayList<String>();
        while (Harness.flag(game, "npcDialog")) {
            Harness.waitFor("the page to be typed", 10000,
                    () -> Harness.flag(game, "dialogDone") || !Harness.flag(game, "npcDialog"));
            if (!Harness.flag(game, "npcDialog")) {
                break;
            }
            String d = (String) Harness.get(game, "descText");
            String l = (String) Harness.get(game, "line");
            assertTrue("an NPC line from the speaker's file: " + d, d == null || npc.contains(d));
            assertTrue("a player line from sola.txt: " + l, l == null || player.contains(l));
            assertTrue(d != null || l != null);
            if (Harness.num(game, "timer") != part) {
                part = Harness.num(game, "timer");
                shown.add(d != null ? d : l);
            }
            assertNotNull("the portrait", Harness.get(game, "portraitImage"));
            // The press runs on the emulator's event thread, so no paint types on before the check.
            final int key = keys[presses++ % 3];
            final Object[] after = new Object[2];
            final CountDownLatch pressed = new CountDownLatch(1);
            Display.getDisplay(MIDlet1.instance).callSerially(() -> {
                try {
                    game.keyPressed(key);
                    game.keyReleased(key);
                    after[0] = Harness.get(game, "line");
                    after[1] = Harness.get(game, "charIndex");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    pressed.countDown();
                }
            });
            assertTrue(pressed.await(10, TimeUnit.SECONDS));
            if (d != null && after[0] != null) {
                linesAfterMessages++;
                assertEquals("a player line after a message starts at its first character", 1, after[1]);
            }
            Thread.sleep(120);
            assertTrue("the dialogue ends", presses < 300);
        }
        return shown;
    }

    @Test
    public void talkingToTheSixVillagersEndsTheStageOneRound() throws Exception {
        final GameCanvas game = VillageWalkTest.villageAtStageOne();
        Set<String> player = texts("sola");
        int[] round = {8, 5, 1, 7, 6, 4}; // left to right along the village
        for (int n = 0; n < round.length; n++) {
            final int type = round[n];
            assertEquals(1, game.stage);
            walkTo(game, type);
            int block = ((int[]) Harness.get(game, "stats"))[type - 1];
            Harness.press(n % 2 == 0 ? Harness.OK : '5');
            assertTrue("the dialogue opens for " + type, Harness.flag(game, "npcDialog"));
            assertEquals(type, Harness.num(game, "bossPhase"));
            Harness.waitFor("the typewriter", 5000, () -> Harness.num(game, "charIndex") > 1);
            assertEquals("speaker " + type + " plays the block to the end",
                    block(type, block), talkThrough(game, texts(TEXTS[type]), player));
            int[] stats = (int[]) Harness.get(game, "stats");
            assertEquals("speaker " + type + " is done", 1, stats[type - 1]);
            if (n < round.length - 1) {
                Harness.waitFor("a message to close", 15000, () -> !Harness.flag(game, "showMessage"));
                if (type >= 5) {
                    assertTrue("the shop or inn opens", Harness.flag(game, "shopMenuOpen"));
                    if (type != 8) {
                        Harness.press(Harness.RIGHT);
                    }
                    Harness.press(Harness.DOWN);
                    Harness.press(Harness.OK);
                    assertFalse("the shop is left", Harness.flag(game, "shopMenuOpen"));
                }
                if (type == 5) {
                    assertTrue("Tark's first talk gives the bombs", game.hero.inventory[0][0] != -1);
                }
            }
        }
        assertTrue("the round has a player line right after a message", linesAfterMessages > 0);
        // Jilun was the sixth: the round ends, stage 2 opens with Luna's scene.
        assertEquals(2, game.stage);
        assertEquals(2, ((int[]) Harness.get(game, "stats"))[0]);
        Harness.waitFor("Luna's scene after the transition", 20000, () -> Harness.flag(game, "actionDone"));
        Object text = Harness.get(game, "descText") != null ? Harness.get(game, "descText") : Harness.get(game, "line");
        assertTrue("Luna's scene text: " + text, texts("luna").contains(text) || player.contains(text));
    }
}
