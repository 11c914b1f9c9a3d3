import static org.junit.Assert.*;

import org.junit.Test;

/** The right edge leads on, story bosses spawn at their stages and clearing them moves the story, the final boss lasers and sweeps. */
public class AreasAndBossesTest {
    @Test
    public void rightEdgeStoryBossesAndFinalBoss() throws Exception {
        final GameCanvas game = Harness.startGame(1);
        Harness.waitFor("the tutorial battle", 5000, () -> Harness.flag(game, "battleMode"));
        BattleWavesTest.emptyBag(game);
        game.hero.maxHp = game.hero.hp = 1000000;
        game.hero.level = 50; // no level-up refills his HP to a small maximum while the enemies strike
        // Walking right to the edge of area 1-0 opens area 1-1.
        BattleWavesTest.enter(game, 1, 0);
        Harness.waitFor("the next sub-area", 60000, () -> {
            if (!Harness.flag(game, "rightPressed") && game.stage2 == 0) {
                game.keyPressed(Harness.RIGHT); // again, if a hit took the key
            }
            return game.stage2 == 1;
        });
        game.keyReleased(Harness.RIGHT);
        Harness.waitFor("its battle", 10000, () -> Harness.flag(game, "battleMode"));
        assertEquals(1, game.chapter);
        // Stage 7: the hydralisk waits in area 1-4; its death leads to stage 8.
        BattleWavesTest.stop(game); // no battle tick sees the stage set below before the area changes
        game.stage = 7;
        BattleWavesTest.enter(game, 1, 4);
        assertBoss(game, 18);
        clear(game, 7);
        assertEquals(8, game.stage);
        // Stage 34: the mage and two knights in area 2-4; clearing them leads to stage 35.
        BattleWavesTest.stop(game);
        game.stage = 34;
        BattleWavesTest.enter(game, 2, 4);
        assertBoss(game, 15);
        clear(game, 34);
        assertEquals(35, game.stage);
        assertFalse(game.battleMode);
        // Stage 67: the final boss (type 20) fires its laser and, below half health, its sweep.
        BattleWavesTest.stop(game);
        game.stage = 67;
        BattleWavesTest.enter(game, 9, 1);
        final Enemy boss = assertBoss(game, 20);
        // No knights join this time, so no spawn races the test's own paints below.
        game.spawnCount = Harness.num(game, "displayMode");
        // The boss steps 18 px a turn; the hero walks down into a lane it reaches (feet at 134).
        Harness.waitFor("the hero in the boss's lane", 10000, () -> {
            if (!Harness.flag(game, "downPressed")) {
                game.keyPressed(Harness.DOWN); // again, if a hit took the key
            }
            return game.hero.posY >= 62;
        });
        game.keyReleased(Harness.DOWN);
        Harness.waitFor("the laser", 120000, () -> boss.state == 9);
        Harness.paint();
        Harness.set(boss, "hp", Harness.num(boss, "maxHp") / 2 - 1);
        Harness.waitFor("the sweep", 120000, () -> boss.state == 10 && Harness.flag(game, "magicActive"));
        Harness.paint();
        clear(game, 67);
        assertEquals(68, game.stage);
    }

    private static Enemy assertBoss(GameCanvas game, int type) {
        for (Enemy e : game.sprites) {
            if (e.active && e.type == type) {
                return e;
            }
        }
        throw new AssertionError("no boss of type " + type);
    }

    private static int live(GameCanvas game) {
        int n = 0;
        for (Enemy e : game.sprites) {
            if (e.active && e.state != 7) {
                n++;
            }
        }
        return n;
    }

    /**
     * Strikes down the live enemies with OK until the stage moves on. A strike stops at the first
     * enemy in its way, which need not be the target, so each falls to one blow.
     */
    private static void clear(final GameCanvas game, int stage) throws Exception {
        long end = System.currentTimeMillis() + 180000;
        while (game.stage == stage) {
            assertTrue("timed out clearing stage " + stage, System.currentTimeMillis() < end);
            Enemy target = null;
            for (Enemy e : game.sprites) {
                if (e.active && e.state != 7) {
                    Harness.set(e, "hp", 1);
                    target = e;
                }
            }
            if (target == null) {
                Thread.sleep(50);
                continue;
            }
            final Enemy t = target;
            final int count = live(game);
            BattleWavesTest.hitUntil(game, t, Harness.OK, () -> t.state == 7 || !t.active || live(game) != count);
        }
    }
}
