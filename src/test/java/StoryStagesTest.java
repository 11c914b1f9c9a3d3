import static org.junit.Assert.*;

import org.junit.Test;

/** The first chapter's story, stages 1 to 10, through its scenes, battles and transitions. */
public class StoryStagesTest {
    private static int[] stats(GameCanvas game) throws Exception {
        return (int[]) Harness.get(game, "stats");
    }

    private static boolean scene(GameCanvas game) throws Exception {
        return Harness.flag(game, "actionDone") || Harness.flag(game, "npcDialog");
    }

    private static boolean settled(GameCanvas game) throws Exception {
        return !Harness.flag(game, "closeTransition") && !Harness.flag(game, "fadeOut")
                && !Harness.flag(game, "circleTransition") && !Harness.flag(game, "circleOpening");
    }

    /** Turns every page of the scene or talk on show until it closes. */
    private static void through(final GameCanvas game) throws Exception {
        assertTrue("a scene or talk is on show", scene(game));
        for (int presses = 0; scene(game); presses++) {
            assertTrue("the dialogue ends", presses < 300);
            Harness.waitFor("the page to be typed", 30000, () -> Harness.flag(game, "dialogDone") || !scene(game));
            if (scene(game)) {
                Harness.press(Harness.OK);
            }
        }
    }

    /** Fells every monster in view, as the hero's blows would (the opening fells the hero the same way). */
    private static void fellAll(GameCanvas game) throws Exception {
        for (Enemy e : (Enemy[]) Harness.get(game, "sprites")) {
            if (e.active && e.type >= 15 && e.state != 7) {
                e.takeHit(Harness.num(e, "hp"), 0);
            }
        }
    }

    /** Fights on to the right until the condition holds. */
    private static void fightRightUntil(final GameCanvas game, String what, Harness.Condition until) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (!until.holds()) {
            assertTrue("timed out fighting towards " + what, System.currentTimeMillis() < end);
            fellAll(game);
            if (Harness.flag(game, "battleMode") && settled(game) && !scene(game)) {
                game.keyPressed(Harness.RIGHT);
                Thread.sleep(300);
                game.keyReleased(Harness.RIGHT);
            } else {
                Thread.sleep(50);
            }
        }
    }

    private static void toVillage(final GameCanvas game) throws Exception {
        // A scene set up by resetGame (stage 8) is painted before the transition's last frames.
        Harness.waitFor("the village", 20000, () -> game.chapter == 0 && (GameCanvas.canMove && settled(game) || scene(game)));
    }

    @Test
    public void firstChapterRunsFromStageOneToTen() throws Exception {
        final GameCanvas game = VillageWalkTest.villageAtStageOne();
        assertEquals(1, stats(game)[2]);
        assertEquals("\u548c\u6751\u91cc\u4eba\u6253\u62db\u547c\u3002", game.hero.taskName);

        // Stage 1 -> 2: five of the six villagers already greeted; the landlady ends the round.
        boolean[] done = (boolean[]) Harness.get(game, "questDone");
        for (int speaker : new int[] {1, 4, 5, 6, 7}) {
            done[speaker - 1] = true;
            stats(game)[speaker - 1] = 1;
        }
        VillagerTalkTest.walkTo(game, 8);
        Harness.press(Harness.OK);
        through(game);
        assertEquals(2, game.stage);
        assertEquals(2, stats(game)[0]);
        assertEquals(0, Harness.num(game, "branch"));

        // Stage 2 -> 3: Luna's scene after the transition.
        Harness.waitFor("Luna's scene", 20000, () -> Harness.flag(game, "actionDone") && settled(game));
        through(game);
        assertEquals(3, game.stage);
        assertEquals(3, stats(game)[0]);
        assertFalse(Harness.flag(game, "shopMenuOpen"));
        assertEquals("\u591c\u6b4c\u68ee\u6797\u5bfb\u627e\u5e93\u5c14\u3002", game.hero.taskName);
        toVillage(game);
        assertTrue(GameCanvas.canMove);

        // Stage 3: to the forest; Kuer's scene at stage2 1 and again at 3, each followed by a battle.
        WorldMapTest.walkOffLeft(game);
        Harness.press(Harness.LEFT);
        Harness.press(Harness.OK);
        Harness.press(Harness.OK);
        Harness.waitFor("the forest", 20000, () -> Harness.flag(game, "battleMode") && settled(game));
        assertEquals(1, game.chapter);
        fightRightUntil(game, "Kuer's first scene", () -> Harness.flag(game, "actionDone") && settled(game));
        assertEquals(1, game.stage2);
        assertEquals(2, Harness.num(game, "bossPhase"));
        through(game);
        assertEquals(1, Harness.num(game, "branch"));
        assertEquals(1, stats(game)[1]);
        assertTrue(Harness.flag(game, "battleMode"));
        fightRightUntil(game, "Kuer's second scene", () -> Harness.flag(game, "actionDone") && settled(game));
        assertEquals(3, game.stage2);
        through(game);
        assertEquals(2, Harness.num(game, "branch"));
        assertEquals(2, stats(game)[1]);
        assertTrue(Harness.flag(game, "battleMode"));
        // The battle at stage2 3 ends once its fifteen monsters have fallen; Kuer speaks a third time.
        fightRightUntil(game, "the end of the stage2-3 battle", () -> Harness.flag(game, "actionDone"));
        assertFalse(Harness.flag(game, "battleMode"));
        through(game);
        assertEquals(4, game.stage);
        assertEquals(3, stats(game)[1]);

        // Stage 4 -> 5 -> 6: Kuer's and Luna's scenes in the village.
        toVillage(game);
        assertTrue(Harness.flag(game, "actionDone"));
        through(game);
        assertEquals(5, game.stage);
        assertEquals(4, stats(game)[0]);
        toVillage(game);
        through(game);
        assertEquals(6, game.stage);
        assertEquals(2, Harness.num(game, "kuerType"));
        assertArrayEquals(new int[] {5, 4, 2, 2, 2, 2, 2, 2}, stats(game));
        toVillage(game);
        assertTrue(GameCanvas.canMove);

        // Stage 6 -> 7: the chief.
        VillagerTalkTest.walkTo(game, 3);
        Harness.press(Harness.OK);
        through(game);
        assertEquals(7, game.stage);
        assertArrayEquals(new int[] {6, 4, 3, 3, 1, 1, 1, 1}, stats(game));
        assertEquals("\u524d\u5f80\u591c\u6b4c\u68ee\u6797\u5c3d\u5934", game.hero.taskName);

        // Stage 7: Luna gives the revival cross.
        Harness.waitFor("the player in control", 10000, () -> GameCanvas.canMove && !scene(game));
        VillagerTalkTest.walkTo(game, 1, Harness.LEFT);
        Harness.press(Harness.OK);
        through(game);
        assertEquals(7, stats(game)[0]);
        boolean cross = false;
        for (byte[] slot : game.hero.inventory) {
            cross |= slot[0] == 18;
        }
        assertTrue("the revival cross", cross);
        Harness.waitFor("the message to close", 15000, () -> !Harness.flag(game, "showMessage"));

        // Stage 7 -> 8: the boss at the forest's end.
        WorldMapTest.walkOffLeft(game);
        while (game.chapter != 1) {
            Harness.press(Harness.LEFT);
        }
        Harness.press(Harness.OK);
        Harness.press(Harness.OK);
        Harness.waitFor("the forest", 20000, () -> Harness.flag(game, "battleMode") && settled(game));
        fightRightUntil(game, "the boss", () -> game.stage == 8);
        assertEquals(4, game.stage2);
        assertEquals("\u548c\u6751\u957f\u4ea4\u8c08", game.hero.taskName);

        // Stage 8 -> 9: back through the forest and the map; Jilun's scene in the village.
        Harness.waitFor("the boss to fall", 10000, () -> settled(game));
        long end = System.currentTimeMillis() + 120000;
        while (!Harness.flag(game, "worldMapOpen")) {
            assertTrue("back to the map", System.currentTimeMillis() < end);
            fellAll(game);
            if (settled(game)) {
                game.keyPressed(Harness.LEFT);
                Thread.sleep(300);
                game.keyReleased(Harness.LEFT);
            } else {
                Thread.sleep(50);
            }
        }
        // A blow and a level-up in the battle's last moments: the map keeps their overlays (no hero update runs there).
        game.hero.takeDamage(1, 0);
        game.hero.gainExperience(game.hero.expNeeded - game.hero.experience);
        while (game.chapter != 0) {
            Harness.press(Harness.LEFT);
        }
        Harness.press(Harness.OK);
        Harness.press(Harness.OK);
        toVillage(game);
        assertTrue("Jilun's scene", Harness.flag(game, "actionDone"));
        assertTrue("the overlays still on", Harness.flag(game.hero, "showDamage") && Harness.flag(game.hero, "pulsing"));
        assertEquals(4, stats(game)[3]);
        through(game);
        assertEquals(9, game.stage);
        assertEquals(8, stats(game)[0]);
        assertEquals(4, stats(game)[2]);
        assertEquals(0, Harness.num(game, "jilunType"));
        toVillage(game);

        // Stage 9: the chief sends the hero to the inn; resting there makes stage 10.
        VillagerTalkTest.walkTo(game, 3);
        Harness.press(Harness.OK);
        through(game);
        assertEquals(10, stats(game)[0]);
        assertEquals(5, stats(game)[2]);
        assertEquals("\u56de\u65c5\u5e97\u4f11\u606f", game.hero.taskName);
        VillagerTalkTest.walkTo(game, 8, Harness.LEFT);
        Harness.press(Harness.OK);
        through(game);
        assertTrue("the inn", Harness.flag(game, "shopMenuOpen"));
        Harness.press(Harness.OK); // rest
        assertEquals(10, game.stage);
        assertArrayEquals(new int[] {11, 5, 6, 4, 3, 3, 3, 3}, stats(game));
        assertEquals(game.hero.maxHp, game.hero.hp);
    }
}
