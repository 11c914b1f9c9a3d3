/*
 * Drives a new game from the title screen. Two OK presses pass the splash and pick the first
 * entry, then the test waits for the loading bar, the switch to the game canvas, the release of
 * the title canvas and the tutorial battle, and checks that a held RIGHT key moves the hero.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A new game from the title menu. */
public class NewGameTest {
    @Test
    public void newGameBuildsTheCanvasAndStartsTheTutorialBattle() throws Exception {
        final MIDlet1 midlet = Harness.start();
        final MainCanvas title = midlet.menuCanvas;
        Harness.waitFor("the title screen", 3000, () -> Harness.current() == title);
        Harness.press(Harness.OK); // ends the splash
        Harness.press(Harness.OK); // entry 1: new game
        // Either flag is accepted, so the check holds whether the intro is still playing or
        // loading has already begun.
        assertTrue("the intro plays", Harness.flag(title, "introPlaying") || Harness.flag(title, "loadingGame"));
        Harness.waitFor("the loading bar to fill", 10000, () -> Harness.num(title, "progress") >= 30);
        Harness.waitFor("the game canvas on show", 10000, () -> Harness.current() instanceof GameCanvas);
        final GameCanvas game = midlet.gameCanvas;
        Harness.waitFor("the title canvas to be handed over", 3000, () -> midlet.menuCanvas == null);
        Harness.waitFor("the tutorial battle", 5000, () -> Harness.flag(game, "battleMode"));
        assertEquals(10, game.chapter);
        final int x = game.hero.posX;
        // posX is read before the press and compared while the key is still held; the release
        // comes only after the hero has moved.
        game.keyPressed(Harness.RIGHT);
        Harness.waitFor("the hero to walk under the player's keys", 3000, () -> game.hero.posX > x);
        game.keyReleased(Harness.RIGHT);
    }
}
