/*
 * Gives the hero three skill slots and equips ammunition from rows 0 to 2. It then fires '*', '0'
 * and '#' in turn, checking each key's attack type and that each charge is used up, and paints the
 * ultimate until it ends. Last it checks that '3' drinks a small potion for 50 HP and that '3'
 * with a return scroll ends the battle and reaches the village.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** '*', '0' and '#' fire the ammunition in slots 3-5 and use it up; '3' uses the consumable in slot 2. */
public class SkillsTest {
    @Test
    public void skillKeysFireAndUseUpAmmunitionAndThreeUsesTheConsumable() throws Exception {
        final GameCanvas game = Harness.startGame(1);
        Harness.waitFor("the tutorial battle", 5000, () -> Harness.flag(game, "battleMode"));
        BattleWavesTest.emptyBag(game);
        game.hero.maxHp = game.hero.hp = 1000000;
        // Three slots, so the three rows equipped below fill skill slots 3 to 5.
        game.hero.slotCount = 3;
        BattleWavesTest.enter(game, 1, 0);
        // Item 28 gets two charges, so '*' leaves one in row 0; items 30 and 33 get one each, so
        // '0' and '#' empty their slots.
        game.hero.addItem((byte) 28, (byte) 2);
        game.hero.addItem((byte) 30, (byte) 1);
        game.hero.addItem((byte) 33, (byte) 1);
        for (byte row = 0; row < 3; row++) {
            game.hero.equipItem(row);
        }
        assertNotNull("shotgun images", game.imgShotgun);
        assertNotNull("break images", game.specialHitImage);
        assertNotNull("ultimate images", game.final1Image);
        assertNotNull("the ultimate's closing blast", game.bigHitImage);
        fire(game, '*', 6);
        assertEquals("one shell used", 1, game.hero.inventory[0][1]);
        fire(game, '0', 7);
        assertEquals("the last charge used up", -1, game.hero.equipped[4][0]);
        // The wave is all out, so no spawn races the test's own paints below.
        game.spawnCount = Harness.num(game, "displayMode");
        Harness.nextPass(game);
        fire(game, '#', 10);
        assertTrue("the ultimate holds the enemies", game.bossSpawned);
        // The condition paints on every poll, so each frame of the ultimate is drawn while the
        // test waits for it to end.
        Harness.waitFor("the ultimate to end", 30000, () -> {
            Harness.paint();
            return !game.bossSpawned && !game.hero.attacking;
        });
        assertEquals(-1, game.hero.equipped[5][0]);
        // '3' with a small potion heals 50 and uses it.
        game.hero.addItem((byte) 0, (byte) 2);
        game.hero.equipItem((byte) 1);
        assertEquals(1, game.hero.equipped[2][0]);
        // HP 100 plus 50 gives 150, and the potion in row 1 (row 0 still holds item 28) drops from
        // 2 to 1.
        game.hero.hp = 100;
        Harness.press('3');
        assertEquals(150, game.hero.hp);
        assertEquals(1, game.hero.inventory[1][1]);
        // '3' with the return scroll leaves the battle for the village.
        game.hero.removeItem((byte) 1);
        game.hero.addItem((byte) 2, (byte) 1);
        game.hero.equipItem((byte) 1);
        Harness.press('3');
        assertFalse(game.battleMode);
        assertEquals(-1, game.hero.equipped[2][0]);
        Harness.waitFor("the village", 15000, () -> GameCanvas.canMove && game.chapter == 0);
    }

    private static void fire(final GameCanvas game, int key, int attackType) throws Exception {
        // Waits for any earlier attack to end, because attackType is checked right after the key
        // press.
        Harness.waitFor("the hero free to act", 10000, () -> !game.hero.attacking);
        Harness.press(key);
        assertEquals(attackType, game.hero.attackType);
    }
}
