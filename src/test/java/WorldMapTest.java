import static org.junit.Assert.*;

import org.junit.Test;

/** The world map, its travel box, the inner areas, and the trips out and back. */
public class WorldMapTest {
    static void walkOffLeft(final GameCanvas game) throws Exception {
        game.keyPressed(Harness.LEFT);
        try {
            Harness.waitFor("the walk off the left edge", 30000,
                    () -> Harness.flag(game, "circleTransition") || Harness.flag(game, "worldMapOpen"));
        } finally {
            game.keyReleased(Harness.LEFT);
        }
        Harness.waitFor("the world map", 20000, () -> Harness.flag(game, "worldMapOpen"));
        assertFalse(Harness.flag(game, "battleMode"));
        assertFalse(GameCanvas.canMove);
    }

    private static void travel(final GameCanvas game, final int chapter) throws Exception {
        Harness.press(Harness.OK);
        assertFalse("the map closes", Harness.flag(game, "worldMapOpen"));
        Harness.waitFor("the battle area " + chapter, 20000,
                () -> Harness.flag(game, "battleMode") && !Harness.flag(game, "fadeOut"));
        assertEquals(chapter, game.chapter);
        assertEquals(0, Harness.num(game, "stage2"));
    }

    @Test
    public void mapChoosesAreasTravelsOutAndBack() throws Exception {
        final GameCanvas game = VillageWalkTest.villageAtStageOne();
        game.stage = 3; // past stage 1 the village's left edge leads out
        walkOffLeft(game);
        assertEquals(0, game.chapter);

        // Left goes to the next place and right to the previous one, wrapping over 0..4.
        Harness.press(Harness.RIGHT);
        assertEquals(4, game.chapter);
        Harness.press(Harness.LEFT);
        Harness.press(Harness.LEFT);
        assertEquals(1, game.chapter);

        // OK opens the travel box; the inner part is locked, and right then OK cancels.
        Harness.press(Harness.OK);
        assertTrue(Harness.flag(game, "travelConfirm"));
        assertEquals("\u591c\u6b4c\u68ee\u6797", Harness.get(game, "choiceTextTop"));
        Harness.press(Harness.UP);
        assertEquals("locked inner part", 0, Harness.num(game, "choiceIndex"));
        Harness.press(Harness.RIGHT);
        assertEquals(2, Harness.num(game, "choiceIndex"));
        Harness.press(Harness.OK);
        assertFalse("cancelled", Harness.flag(game, "travelConfirm"));
        assertTrue(Harness.flag(game, "worldMapOpen"));

        // Going: the transition leads to the forest battle.
        Harness.press(Harness.OK);
        Harness.press(Harness.LEFT); // back on the first entry
        travel(game, 1);
        assertEquals(4, Harness.num(game, "musicId"));

        // Back on the map, the inner part once unlocked (as stage 57 does) takes the hero to chapter 5.
        walkOffLeft(game);
        Harness.set(game, "innerAreaOpen", true);
        Harness.press(Harness.OK);
        Harness.press(Harness.DOWN);
        assertEquals(1, Harness.num(game, "choiceIndex"));
        Harness.press(Harness.UP);
        Harness.press(Harness.DOWN);
        assertEquals(1, Harness.num(game, "choiceIndex"));
        travel(game, 5);

        // And home: chapter 0 on the map returns to the village with the player in control.
        walkOffLeft(game);
        Harness.press(Harness.LEFT); // 5 wraps to 0
        assertEquals(0, game.chapter);
        Harness.press(Harness.OK);
        assertEquals("\u56de\u65af\u666e\u6797\u6751", Harness.get(game, "choiceTextTop"));
        Harness.press(Harness.OK);
        Harness.waitFor("the village", 20000, () -> GameCanvas.canMove && !Harness.flag(game, "circleOpening"));
        assertFalse(Harness.flag(game, "battleMode"));
        assertEquals(0, game.chapter);
        assertEquals(3, game.stage);
        assertEquals(6, Harness.num(game, "musicId"));
    }
}
