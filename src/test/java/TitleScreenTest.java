/*
 * Exercises the title canvas that the emulator harness starts once and shares across all six
 * tests, which run in name order so that each one finds the menu where the previous one left it.
 * The tests read and set the canvas's private fields by reflection, drive it with simulated key
 * presses, and end with the exit entry, which destroys the MIDlet and so must come last. The
 * second test builds its own separate canvas whose music resource is hidden.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title screen, its menu, settings, story and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleScreenTest {
    /**
     * Shared by every test; its menu selection, settings and story page carry from one test to the
     * next.
     */
    static MainCanvas title;

    @BeforeClass
    public static void startMidlet() throws Exception {
        title = Harness.start().menuCanvas;
    }

    private static int menuIndex() throws Exception {
        return (Integer) Harness.get(title, "menuIndex");
    }

    /**
     * Relies on the down key wrapping from entry 5 to 1, so that any entry from 1 to 5 is reached
     * from wherever the selection starts.
     */
    private static void choose(int entry) throws Exception {
        while (menuIndex() != entry) {
            Harness.press(Harness.DOWN);
        }
        Harness.press(Harness.OK);
    }

    @Test
    public void test1SplashEndsThenMenuShowsWithMusic() throws Exception {
        Harness.waitFor("the title screen", 3000, () -> Harness.current() == title);
        assertNotNull("the splash image is loaded", title.splashImages[0]);
        // Only the first splash image is checked before the splash timer clears the flag.
        Harness.waitFor("the splash to end after a second", 3000, () -> !(Boolean) Harness.get(title, "splashing"));
        Harness.waitFor("the title music", 3000, () -> title.player.getState() == Player.STARTED);
    }

    /** A title whose music cannot load (a device without MIDI playback) still runs, silent. */
    @Test
    public void test2TitleRunsWithoutMusic() throws Exception {
        // MainCanvas is defined again by a loader that hides the title music from it.
        ClassLoader noMusic = new ClassLoader(TitleScreenTest.class.getClassLoader()) {
            // MainCanvas alone is defined here from its class bytes, so that its resource lookups
            // come through this loader's getResource; every other class, including the ones
            // MainCanvas uses, still comes from the parent.
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    // The check comes first because defining a name a second time in the same
                    // loader fails.
                    Class<?> c = findLoadedClass(name);
                    if (c == null && name.equals("MainCanvas")) {
                        try (InputStream in = getParent().getResourceAsStream("MainCanvas.class")) {
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            for (int b = in.read(); b != -1; b = in.read()) {
                                bytes.write(b);
                            }
                            c = defineClass(name, bytes.toByteArray(), 0, bytes.size());
                        } catch (IOException e) {
                            throw new ClassNotFoundException(name, e);
                        }
                    }
                    return c != null ? c : super.loadClass(name, resolve);
                }
            }

            // A lookup for the title music finds nothing, as on a device without the file.
            public URL getResource(String name) {
                return name.equals("SFX/start.mid") ? null : super.getResource(name);
            }
        };
        // The class is built by reflection because it is not the test's own MainCanvas type, so it
        // cannot be cast to it.
        final Object silent = noMusic.loadClass("MainCanvas").getConstructor(boolean.class).newInstance(false);
        try {
            assertNull("no player", Harness.get(silent, "player"));
            // A leaf that moves shows that the canvas's animation keeps running without a player.
            final int leaf = Harness.num(silent, "leaf3Y");
            Harness.waitFor("the menu to animate", 5000, () -> Harness.num(silent, "leaf3Y") != leaf);
            Harness.method(silent.getClass(), "keyPressed", int.class).invoke(silent, Harness.DOWN);
            // The menu starts on entry 1, so one press of down gives 2.
            assertEquals(2, Harness.num(silent, "menuIndex"));
            Harness.method(silent.getClass(), "paint", Graphics.class).invoke(silent, Image.createImage(176, 208).getGraphics());
        } finally {
            // Runs even when a check above fails.
            Harness.set(silent, "loopState", 1);
        }
    }

    @Test
    public void test3MenuMovesAndWraps() throws Exception {
        assertEquals(1, menuIndex());
        Harness.press(Harness.UP);
        assertEquals("up from the first entry wraps to the last", 5, menuIndex());
        Harness.press(Harness.DOWN);
        assertEquals("down from the last entry wraps to the first", 1, menuIndex());
        // Key 8 moves down like the arrow and 2 moves up, so two presses from entry 1 give 3.
        Harness.press('8', 2);
        assertEquals(3, menuIndex());
        Harness.press('2');
        assertEquals(2, menuIndex());
        Harness.press(Harness.UP);
        assertEquals(1, menuIndex());
    }

    @Test
    public void test4SettingsToggleMusic() throws Exception {
        choose(3);
        assertTrue((Boolean) Harness.get(title, "inSettings"));
        // Left then OK turns the music off; OK reopens the settings, 6 and the left soft key turn
        // it back on.
        Harness.press(Harness.LEFT);
        Harness.press(Harness.OK);
        assertFalse((Boolean) Harness.get(title, "inSettings"));
        assertFalse("music off reaches the game", GameCanvas.running);
        assertNotEquals(Player.STARTED, title.player.getState());
        Harness.press(Harness.OK);
        Harness.press('6');
        Harness.press(Harness.SOFT_LEFT);
        assertTrue(GameCanvas.running);
        Harness.waitFor("the title music again", 2000, () -> title.player.getState() == Player.STARTED);
    }

    @Test
    public void test5StoryTurnsPagesWithinBounds() throws Exception {
        choose(4);
        assertTrue((Boolean) Harness.get(title, "inStory"));
        String first = (String) Harness.get(title, "storyText");
        Harness.press(Harness.UP);
        assertEquals("no page before the first", 0, Harness.get(title, "storyPage"));
        // Seven presses from page 0 would pass page 7, but the story stops at its last page, 5.
        Harness.press('8', 7);
        assertEquals("no page after the last", 5, Harness.get(title, "storyPage"));
        Harness.press('2');
        Harness.press(Harness.DOWN);
        assertEquals(5, Harness.get(title, "storyPage"));
        // Leaving the story resets it to its first page and text.
        Harness.press(Harness.SOFT_RIGHT);
        assertFalse((Boolean) Harness.get(title, "inStory"));
        assertEquals(0, Harness.get(title, "storyPage"));
        assertEquals(first, Harness.get(title, "storyText"));
    }

    @Test
    public void test6ExitEndsTheMidlet() throws Exception {
        choose(5);
        assertTrue("the MIDlet is destroyed", (Boolean) Harness.get(MIDlet1.instance, "destroyed"));
    }
}
