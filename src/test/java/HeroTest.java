import static org.junit.Assert.*;

import org.junit.Test;

/** The hero's attacks build the combo, the enemies' attacks cost HP, and 0 HP ends the game unless he revives. */
public class HeroTest {
    @Test
    public void attacksComboDamageReviveAndGameOver() throws Exception {
        final GameCanvas game = Harness.startGame(1);
        Harness.waitFor("the tutorial battle", 5000, () -> Harness.flag(game, "battleMode"));
        BattleWavesTest.emptyBag(game);
        game.hero.maxHp = game.hero.hp = 1000000;
        game.hero.level = 50; // no level-up from a stray kill refills his HP to a small maximum
        BattleWavesTest.enter(game, 1, 0);
        Harness.waitFor("an enemy", 15000, () -> game.enemyCount > 0);
        final Enemy target = BattleWavesTest.liveEnemy(game);
        Harness.set(target, "hp", 100000);
        // OK strikes; each hit raises the combo counter, which slides in on the HUD.
        BattleWavesTest.hitUntil(game, target, Harness.OK, () -> game.hero.comboCount >= 2);
        assertTrue(game.hero.maxCombo >= 2);
        Harness.waitFor("the combo panel", 3000, () -> Harness.flag(game, "comboVisible"));
        // Item 11 slows the walk while worn; taking it off through the menu restores the pace.
        game.hero.addItem((byte) 11, (byte) 1);
        Harness.waitFor("the hero free to act", 10000, () -> !game.hero.attacking);
        Harness.press(Harness.SOFT_LEFT);
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.OK); // the bag
        Harness.press(Harness.OK); // row 0: the action popup
        Harness.press(Harness.OK); // equip
        assertEquals(1, Harness.num(game, "scrollStep"));
        Harness.press(Harness.OK);
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.OK); // un-equip
        assertEquals(2, Harness.num(game, "scrollStep"));
        Harness.press(Harness.SOFT_RIGHT);
        Harness.press(Harness.SOFT_RIGHT);
        assertTrue(game.battleMode);
        // The enemies' attacks take HP and show the damage taken.
        Harness.waitFor("an enemy's hit on the hero", 90000, () -> game.hero.hp < 1000000);
        assertTrue(Harness.num(game.hero, "popup1Value") > 0);
        // The revive (item 18 in slot 1) refills HP once and is used up.
        BattleWavesTest.equip(game, (byte) 18);
        assertTrue(Harness.flag(game.hero, "reviveReady"));
        game.hero.hp = 1;
        Harness.waitFor("the hero to fall and revive", 90000, () -> game.hero.hp == game.hero.maxHp);
        assertEquals(-1, game.hero.equipped[1][0]);
        assertFalse(Harness.flag(game.hero, "reviveReady"));
        // Without it, 0 HP ends the game: the game-over message, then the title.
        game.hero.hp = 1;
        Harness.waitFor("the game over", 90000, () -> game.ending);
        assertFalse(game.battleMode);
        Harness.waitFor("the title screen", 15000, () -> Harness.current() instanceof MainCanvas);
    }
}
