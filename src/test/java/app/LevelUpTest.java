package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A kill that takes the hero's exp past (level + 1)² × 435 raises his level: HP and MP are full
 * again and one more skill point is free.
 */
public class LevelUpTest {
    private GameDriver game;
    private Object hero;

    @Test
    public void killingPastTheThresholdLevelsUpAndRefillsTheHero() throws Exception {
        game = GameDriver.toCity();
        hero = game.get(game.get(game.get("app.game.GameCanvas", "engine"), "world"), "player");
        // The start point: in 死亡森林 (map 2, reached through the map select), a wounded hero
        // 100 exp short of level 41, as earlier fights leave him.
        game.enterMap(2);
        int needed = intCall("getExpNeeded");
        assertEquals(41 * 41 * 435, needed);
        game.call(hero, "setExp", new Object[] {new Integer(needed - 100)});
        game.set(hero, "damageTaken", new Integer(500));
        game.set(hero, "mpUsed", new Integer(300));
        int points = intCall("getFreePoints");

        for (int i = 0; i < 150 && intCall("getLevel") == 40; i++) {
            Object creature = DungeonTest.nearest(game);
            if (creature == null || DungeonTest.busy(game)) {
                game.frames(5);
            } else {
                DungeonTest.strike(game, creature);
            }
        }
        assertEquals(41, intCall("getLevel"));
        assertTrue(intCall("getExp") > needed);
        // HP is full again, though the creatures may have struck since.
        assertTrue("HP full", game.getInt(hero, "damageTaken") < 500);
        assertEquals("MP full", 0, game.getInt(hero, "mpUsed"));
        assertEquals("one more skill point", points + 1, intCall("getFreePoints"));
        game.stop();
    }

    private int intCall(String method) throws Exception {
        return ((Integer) game.call(hero, method, new Object[0])).intValue();
    }
}
