/*
 * Checks that GameCanvas builds its InputHandler with itself as the callback and with the app id
 * and the MIDlet. Key presses and releases must reach the handler, and hideNotify and showNotify
 * must drive its shown flag while the battle goes on. Finally resume and pause toggle the canvas's
 * active flag, and quit destroys the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** GameCanvas hands its events to the ad SDK's InputHandler and answers its callbacks. */
public class SdkHookTest {
    @Test
    public void eventsReachTheHookWhileTheGameGoesOnAndQuitEndsTheMidlet() throws Exception {
        final GameCanvas game = Harness.startGame(1);
        Harness.waitFor("the tutorial battle", 5000, () -> Harness.flag(game, "battleMode"));
        InputHandler hook = (InputHandler) Harness.get(game, "inputHandler");
        assertSame(game, hook.callback);
        assertEquals("YOUR_APP_ID", hook.appId);
        assertSame(MIDlet1.instance, hook.midlet);

        final int x = game.hero.posX;
        game.keyPressed(Harness.RIGHT);
        assertEquals(Harness.RIGHT, hook.lastKeyPressed);
        Harness.waitFor("the hero to walk", 3000, () -> game.hero.posX > x);
        game.keyReleased(Harness.RIGHT);
        assertEquals(Harness.RIGHT, hook.lastKeyReleased);

        // Reached reflectively; the shown flag must be false after the hide and true again after
        // the show, in that order.
        Harness.method(GameCanvas.class, "hideNotify").invoke(game);
        assertFalse(hook.shown);
        Harness.method(GameCanvas.class, "showNotify").invoke(game);
        assertTrue(hook.shown);
        assertTrue("the game goes on", Harness.flag(game, "battleMode"));

        game.resume();
        assertTrue(Harness.flag(game, "active"));
        game.pause();
        assertFalse(Harness.flag(game, "active"));
        game.quit();
        assertTrue("the MIDlet is destroyed", Harness.flag(MIDlet1.instance, "destroyed"));
    }
}
