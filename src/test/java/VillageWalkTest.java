import static org.junit.Assert.*;

import org.junit.Test;

/** Walking in the village at stage 1 and later. */
public class VillageWalkTest {
    /**
     * A new game; the tutorial battle is left (as the hero's fall does) without the 45 s opening,
     * and the stage-1 hand-off runs as the end of the chief's dialogue runs it (advanceStage(0)).
     */
    static GameCanvas villageAtStageOne() throws Exception {
        final GameCanvas game = Harness.startGame(1);
        Harness.waitFor("the tutorial battle", 10000, () -> Harness.flag(game, "battleMode"));
        game.battleMode = false;
        Harness.method(GameCanvas.class, "advanceStage", int.class).invoke(game, 0);
        Harness.waitFor("the village with the player in control", 15000,
                () -> GameCanvas.canMove && !Harness.flag(game, "closeTransition") && !Harness.flag(game, "fadeOut"));
        assertEquals(1, game.stage);
        assertEquals(0, game.chapter);
        return game;
    }

    private static void hold(GameCanvas game, int key, long millis, Harness.Condition until) throws Exception {
        game.keyPressed(key);
        try {
            Harness.waitFor("the walk under key " + key, millis, until);
        } finally {
            game.keyReleased(key);
        }
    }

    private static boolean shows(GameCanvas game, int type) throws Exception {
        Enemy[] sprites = (Enemy[]) Harness.get(game, "sprites");
        for (Enemy e : sprites) {
            if (e.active && e.type == type) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void arrowsWalkTheVillageAndTheLeftEdgeLeadsOutOnlyAfterStageOne() throws Exception {
        final GameCanvas game = villageAtStageOne();
        assertTrue("the landlady stands in the first screen", shows(game, 8));
        assertTrue("and the first building", shows(game, 13));
        assertFalse("the building in column 12 is out of view", shows(game, 11));
        assertFalse("Tark is out of view", shows(game, 5));

        final int y = game.hero.posY;
        hold(game, '8', 6000, () -> game.hero.posY > y);
        final int y2 = game.hero.posY;
        hold(game, Harness.UP, 6000, () -> game.hero.posY < y2);
        final int x = game.hero.posX;
        hold(game, '6', 6000, () -> game.hero.posX > x);

        // Walking right past mid-screen scrolls the scene; the building in column 12 and Tark (column
        // 16) come into view.
        hold(game, Harness.RIGHT, 30000, () -> Harness.num(GameCanvas.class, "cameraOffset") < -100 && shows(game, 5));
        assertTrue(shows(game, 11));

        // Back to the left edge: at stage 1 the village cannot be left.
        hold(game, Harness.LEFT, 60000, () -> Harness.flag(game, "showMessage"));
        assertEquals("\u6682\u65f6\u65e0\u6cd5\u51fa\u6751\uff01", Harness.get(game, "message"));
        assertTrue(GameCanvas.canMove);
        Harness.waitFor("the message to close", 10000, () -> !Harness.flag(game, "showMessage"));

        // Later in the story the same edge opens the world map.
        game.stage = 3;
        hold(game, '4', 10000, () -> Harness.flag(game, "circleTransition") || Harness.flag(game, "worldMapOpen"));
        Harness.waitFor("the world map", 15000, () -> Harness.flag(game, "worldMapOpen"));
        assertFalse(GameCanvas.canMove);
        assertEquals(0, game.chapter);
    }
}
