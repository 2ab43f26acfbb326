package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The hit that takes the hero's last HP knocks him down (states 15 and 29, then 19); after 15
 * frames lying there he is back in 圣都 with 1 HP, and the running timed task has failed.
 */
public class DeathTest {
    private GameDriver game;
    private Object hero;

    @Test
    public void theLastHitKnocksTheHeroDownAndHeWakesInTheCity() throws Exception {
        game = GameDriver.toCity();
        Object world = game.get(game.get("app.game.GameCanvas", "engine"), "world");
        hero = game.get(world, "player");
        // The start point: in 死亡森林 (map 2, reached through the map select), a hero one hit
        // from death (as battle leaves him) with the timed task 72 running.
        game.enterMap(2);
        game.call("app.game2.TaskManager", "startTask", new Object[] {new Integer(72)});
        int max = ((Integer) game.call(hero, "getMaxHp", new Object[0])).intValue();
        game.set(hero, "damageTaken", new Integer(max - 1));

        // The fall lasts a frame or two and is easily missed between samples; lying lasts 15.
        boolean lying = false;
        long end = System.currentTimeMillis() + 60000;
        while (game.getInt(world, "mode") != 1 && System.currentTimeMillis() < end) {
            lying |= state() == 19;
            Thread.sleep(GameDriver.FRAME / 2);
        }
        game.frames(2);
        assertTrue("lying", lying);
        assertEquals("back in 圣都", 1, game.getInt(world, "mode"));
        assertEquals(max - 1, game.getInt(hero, "damageTaken"));
        assertEquals(0, state());
        assertEquals("the timed task failed", 3, ((int[]) game.get("app.game2.TaskManager", "taskStatus"))[72]);
        assertFalse(((Boolean) game.get("app.game2.TaskManager", "timerActive")).booleanValue());
        game.stop();
    }

    private int state() throws Exception {
        return ((Byte) game.call(hero, "getState", new Object[0])).intValue();
    }
}
