import static org.junit.Assert.*;

import org.junit.Test;

/** A dying enemy drops a crystal or gold, which falls and is picked up with OK; its experience raises the level. */
public class LootTest {
    @Test
    public void dropsFallAndArePickedUpAndExperienceLevelsUp() throws Exception {
        final GameCanvas game = Harness.startGame(1);
        Harness.waitFor("the tutorial battle", 5000, () -> Harness.flag(game, "battleMode"));
        BattleWavesTest.emptyBag(game);
        // Level 2 first (4 experience): the next kills raise no level, which would reset the drop rate.
        game.hero.gainExperience(game.hero.expNeeded - game.hero.experience);
        game.hero.maxHp = game.hero.hp = 1000000;
        BattleWavesTest.enter(game, 1, 0);
        // A crystal (drop rate 100 %): the kill also brings the enemy's experience, 4 in area 1-0
        // (the strike may fell a second enemy in its box).
        game.hero.dropRate = 100;
        int experience = game.hero.experience;
        Effect drop = killForDrop(game);
        assertTrue("a crystal", drop.kind <= 2);
        int gained = game.hero.experience - experience;
        assertTrue("4 experience a kill, gained " + gained, gained > 0 && gained % 4 == 0);
        int picked = game.hero.pickedUpCount;
        pickUp(game, drop);
        assertEquals(picked + 1, game.hero.pickedUpCount);
        boolean found = false;
        for (byte[] row : game.hero.inventory) {
            found |= row[0] == 20 + drop.kind;
        }
        assertTrue("the crystal is in the bag", found);
        // The kill that reaches expNeeded levels up: the effect plays and the new numbers are set.
        final int level = game.hero.level;
        game.hero.experience = game.hero.expNeeded - 1;
        killForDrop(game);
        assertTrue("a new level", game.hero.level > level);
        assertTrue("the level-up effect", pulsed);
        assertTrue("the new maximum HP", game.hero.maxHp < 1000000);
        assertTrue("the experience bar", game.hero.expBarWidth > 0 && game.hero.expBarWidth < 160);
        game.hero.maxHp = game.hero.hp = 1000000;
        // Gold: at drop rate 0, half the kills drop gold.
        drop = null;
        while (drop == null || drop.kind != 3) {
            game.hero.dropRate = 0;
            drop = killForDrop(game);
        }
        final int money = game.hero.money;
        pickUp(game, drop);
        assertEquals(money + drop.amount, game.hero.money);
        // The HUD with the new level's numbers and bar paints (no spawn may race this paint).
        game.spawnCount = Harness.num(game, "displayMode");
        Harness.nextPass(game);
        Harness.paint();
    }

    private static boolean pulsed;

    /** Kills a live enemy with OK and returns its drop once it rests on the ground, or null if it left none. */
    private static Effect killForDrop(final GameCanvas game) throws Exception {
        for (Effect e : game.effects) {
            e.active = false;
        }
        Harness.waitFor("an enemy", 15000, () -> game.enemyCount > 0);
        final Enemy target = BattleWavesTest.liveEnemy(game);
        Harness.set(target, "hp", 1);
        BattleWavesTest.hitUntil(game, target, Harness.OK, () -> target.state == 7 || !target.active);
        pulsed = Harness.flag(game.hero, "pulsing");
        Harness.waitFor("the death", 10000, () -> !target.active || target.state != 7);
        for (final Effect e : game.effects) {
            if (e.active) {
                Harness.waitFor("the drop to land", 5000, () -> e.y == Harness.num(e, "groundY"));
                return e;
            }
        }
        return null;
    }

    /** Stands the hero with the drop at his feet and presses OK. */
    private static void pickUp(GameCanvas game, Effect drop) throws Exception {
        Harness.waitFor("the hero free to act", 10000, () -> !game.hero.attacking);
        game.hero.facingLeft = false;
        Harness.set(game, "playerFacingLeft", false);
        game.hero.posX = drop.x - 5;
        game.hero.posY = drop.y - 62;
        Harness.press(Harness.OK);
        assertFalse("picked up", drop.active);
    }
}
