import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The waves of each battle area spawn, walk, attack and shoot, are hurt, frozen, knocked back and die. */
public class BattleWavesTest {
    /** The wave's enemy type per chapter 1-9 and sub-area 0-4 (0: the sub-area lays out no wave here). */
    private static final int[][] TYPES = {
        {16, 17, 16, 17, 16}, {17, 18, 17, 18, 18}, {18, 19, 18, 19, 19}, {19, 15, 19, 19, 19},
        {16, 17, 16, 17, 16}, {18, 17, 18, 18, 19}, {18, 18, 19, 19, 15}, {15, 15, 15, 15, 15},
        {19, 19, 15, 15, 0},
    };

    @Test
    public void wavesSpawnFightAndDie() throws Exception {
        final GameCanvas game = Harness.startGame(1);
        Harness.waitFor("the tutorial battle", 5000, () -> Harness.flag(game, "battleMode"));
        game.hero.maxHp = game.hero.hp = 1000000;
        final Set<String> seen = new HashSet<String>();
        for (int chapter = 1; chapter <= 9; chapter++) {
            for (int area = 0; area < 5; area++) {
                if (TYPES[chapter - 1][area] == 0) {
                    continue;
                }
                enter(game, chapter, area);
                final int type = TYPES[chapter - 1][area];
                final String where = "chapter " + chapter + " area " + area;
                Harness.waitFor(where + ": the wave up to its cap", 15000, () -> {
                    watch(game, seen);
                    return game.enemyCount > 0 && game.enemyCount == Harness.num(game, "displayZoom");
                });
                int live = 0;
                for (Enemy e : game.sprites) {
                    if (e.active) {
                        assertEquals(where, type, e.type);
                        live++;
                    }
                }
                assertEquals(where, game.enemyCount, live);
                assertTrue(where, game.spawnCount <= Harness.num(game, "displayMode"));
            }
        }
        // Each type walks (states 1-4) toward the hero and attacks (state 8); 15, 16 and 17 shoot.
        final int[][] areas = {{19, 3, 1}, {15, 4, 1}, {16, 1, 0}, {17, 1, 1}, {18, 2, 1}};
        for (final int[] a : areas) {
            enter(game, a[1], a[2]);
            Harness.waitFor("type " + a[0] + " to walk, attack and shoot", 180000, () -> {
                watch(game, seen);
                return seen.contains(a[0] + " walk") && seen.contains(a[0] + " attack")
                        && (a[0] > 17 || seen.contains(a[0] + " shot"));
            });
        }
        // The hit styles: OK hurts (style 0), the ice shot freezes (2), the bomb knocks back (1).
        game.hero.slotCount = 3;
        emptyBag(game);
        equip(game, (byte) 24);
        equip(game, (byte) 23);
        enter(game, 1, 0);
        Harness.waitFor("an enemy", 15000, () -> game.enemyCount > 0);
        final Enemy target = liveEnemy(game);
        Harness.set(target, "hp", 100000);
        hitUntil(game, target, Harness.OK, () -> target.state == 6);
        hitUntil(game, target, '*', () -> Harness.flag(target, "frozen"));
        hitUntil(game, target, '0', () -> Harness.flag(target, "knockedBack"));
        Harness.waitFor("the knock-back to end", 10000, () -> target.state != 6);
        Harness.set(target, "hp", 1);
        final int live = game.enemyCount;
        hitUntil(game, target, Harness.OK, () -> target.state == 7 || !target.active);
        Harness.waitFor("the enemy to die and leave", 10000, () -> !target.active || target.state != 7);
        assertFalse(target.active);
        assertEquals(live - 1, game.enemyCount);
    }

    /** Empties the tutorial's bag (ten rows of item 26) and the equipment. */
    static void emptyBag(GameCanvas game) {
        for (byte[] row : game.hero.inventory) {
            row[0] = row[1] = -1;
        }
        for (byte[] slot : game.hero.equipped) {
            slot[0] = slot[1] = -1;
        }
    }

    static void equip(GameCanvas game, byte id) {
        game.hero.addItem(id, (byte) 99);
        for (byte row = 0; row < game.hero.inventory.length; row++) {
            if (game.hero.inventory[row][0] == id) {
                game.hero.equipItem(row);
                return;
            }
        }
    }

    static Enemy liveEnemy(GameCanvas game) {
        for (Enemy e : game.sprites) {
            if (e.active && e.state != 7) {
                return e;
            }
        }
        throw new AssertionError("no live enemy");
    }

    /** Puts the target in the hero's lane in front of him and strikes with the key until the condition holds. */
    static void hitUntil(GameCanvas game, Enemy target, int key, Harness.Condition done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out striking with key " + key + ": hero state " + game.hero.state
                        + (game.hero.attacking ? " attacking" : "") + ", target type " + target.type + " state " + target.state
                        + (target.active ? "" : " gone") + (game.battleMode ? "" : ", battle over"));
            }
            // The target keeps to the lane until the strike frame, as enemies step 6-18 px a turn.
            boolean idle = !game.hero.attacking;
            if (idle || (game.hero.state == 4 && Harness.num(game.hero, "step") < 3)) {
                target.cx = game.hero.posX + 70;
                target.cy = game.hero.posY + 72 - target.hitHeight;
            }
            if (idle) {
                game.hero.facingLeft = false;
                Harness.set(game, "playerFacingLeft", false);
                Harness.press(key);
            }
            Thread.sleep(30);
        }
    }

    /** Notes what the live enemies do. */
    private static void watch(GameCanvas game, Set<String> seen) throws Exception {
        for (Enemy e : game.sprites) {
            if (!e.active) {
                continue;
            }
            if (e.state >= 1 && e.state <= 4) {
                seen.add(e.type + " walk");
            }
            if (e.state == 8) {
                seen.add(e.type + " attack");
            }
            if (Harness.flag(e, "isAttackExecuting")) {
                seen.add(e.type + " shot");
            }
        }
    }

    /** Stops the battle: no battle tick runs once the pass under way has ended. */
    static void stop(GameCanvas game) throws Exception {
        game.battleMode = false;
        Harness.nextPass(game);
    }

    /** Leaves for another battle area the way the right edge does: the close transition runs changeStage. */
    static void enter(final GameCanvas game, int chapter, int area) throws Exception {
        stop(game);
        game.chapter = chapter;
        game.stage2 = area;
        Harness.set(game, "returningToVillage", false);
        Harness.set(game, "closeTransition", true);
        Harness.waitFor("the next area's battle", 10000, () -> Harness.flag(game, "battleMode"));
    }
}
