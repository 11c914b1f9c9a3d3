/*
 * Kills the hero in the tutorial battle with one large hit, which starts the opening. The test
 * waits for the opening's last card and dismisses it with '1', then presses OK until the chief's
 * dialogue ends, and checks that stage 1 begins in the village outside battle.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The hero falls in the tutorial battle, the opening plays, the chief's dialogue leads to stage 1. */
public class OpeningTest {
    @Test
    public void openingLeadsToTheVillageAtStageOne() throws Exception {
        final GameCanvas game = Harness.startGame(1);
        Harness.waitFor("the tutorial battle", 5000, () -> (Boolean) Harness.get(game, "battleMode"));
        game.hero.takeDamage(10000, 0);
        assertTrue("the opening starts", game.openingActive);
        Harness.waitFor("the opening's last card", 120000, () -> Harness.num(game, "dialogState") == 10);
        Harness.press('1');
        assertFalse(game.openingActive);
        assertTrue("the chief's dialogue runs", (Boolean) Harness.get(game, "actionDone"));
        // Capped at 200 presses, so a dialogue that never ends fails the assertions instead of
        // hanging.
        for (int i = 0; i < 200 && (Boolean) Harness.get(game, "actionDone"); i++) {
            Harness.press(Harness.OK);
        }
        assertEquals(1, game.stage);
        Harness.waitFor("the village with the player in control", 10000, () -> GameCanvas.canMove);
        assertEquals(1, game.stage);
        assertFalse(Harness.flag(game, "battleMode"));
    }
}
