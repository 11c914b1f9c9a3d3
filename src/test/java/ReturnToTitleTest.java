/*
 * Starts a game at the village and returns to the title through ContinueTest.backToTitle, with no
 * splash. It then starts a second game and checks that it gets a new GameCanvas, that the title's
 * frame loop has stopped, and that the new tutorial battle takes input.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Back to the title from the in-game system menu, then a second game start. */
public class ReturnToTitleTest {
    @Test
    public void theSecondHandOffWorksToo() throws Exception {
        final GameCanvas first = Harness.startGame(2);
        Harness.waitFor("the village", 5000, () -> GameCanvas.canMove);
        ContinueTest.backToTitle(first);
        final MainCanvas title = MIDlet1.instance.menuCanvas;
        assertSame(title, Harness.current());
        assertFalse("no splash on the way back", Harness.flag(title, "splashing"));

        final GameCanvas second = Harness.startGame(1);
        // The second start must build a fresh canvas rather than reuse the first.
        assertNotSame(first, second);
        assertEquals("the title's frame loop has stopped", 1, title.loopState);
        Harness.waitFor("the tutorial battle", 5000, () -> Harness.flag(second, "battleMode"));
        assertEquals(10, second.chapter);
        final int x = second.hero.posX;
        second.keyPressed(Harness.RIGHT);
        Harness.waitFor("the hero to walk", 3000, () -> second.hero.posX > x);
        second.keyReleased(Harness.RIGHT);
    }
}
