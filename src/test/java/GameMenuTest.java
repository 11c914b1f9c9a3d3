import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 14-16: the in-game menu, the bag and the system tab, played from a continued game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest {
    static GameCanvas game;

    /** Holds a key down until the condition holds, then lets it go. */
    private static void hold(int key, String what, Harness.Condition until) throws Exception {
        game.keyPressed(key);
        try {
            Harness.waitFor(what, 30000, until);
        } finally {
            game.keyReleased(key);
        }
    }

    private static boolean is(String name) throws Exception {
        return Harness.flag(game, name);
    }

    private static int tab() throws Exception {
        return Harness.num(game, "dialogChoice");
    }

    @Test
    public void job14MenuOpensInVillageAndBattleSwitchesTabsAndCloses() throws Exception {
        game = Harness.startGame(2);
        Harness.waitFor("the village", 20000, () -> GameCanvas.canMove);
        Harness.set(game, "stage", 10);

        Harness.press(Harness.SOFT_LEFT);
        assertTrue("the menu opens in the village", is("menuOpen"));
        assertFalse(GameCanvas.canMove);
        assertEquals(0, tab());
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

        hold(Harness.LEFT, "the world map past the village's left edge", () -> is("bgmReady"));
        Harness.press(Harness.LEFT);
        assertEquals(1, game.chapter);
        Harness.press(Harness.OK);
        Harness.press(Harness.OK);
        Harness.waitFor("the battle in the forest", 20000, () -> is("battleMode") && !is("dirty2"));

        Harness.press(Harness.SOFT_LEFT);
        assertTrue("the menu opens in battle", is("menuOpen"));
        assertFalse(is("battleMode"));
        Harness.paint();
        Harness.press(Harness.SOFT_RIGHT);
        assertFalse(is("menuOpen"));
        assertTrue("back to the battle", is("battleMode"));

        game.chapter = 10; // the tutorial battle's chapter
        Harness.press(Harness.SOFT_LEFT);
        assertFalse("no menu in the tutorial", is("menuOpen"));
        assertTrue(is("battleMode"));
        game.chapter = 1;
    }
}
