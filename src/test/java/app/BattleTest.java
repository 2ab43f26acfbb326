package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Fighting in the first room of 死亡森林: key 1 casts the skill bound to it for its MP, 5 strikes
 * the creature in front of the hero, the room's ten creatures (five spawn points filled twice)
 * die for kills and exp, their drops are picked up by walking over them, and a skill key with
 * too little MP left only shows "mp不足".
 */
public class BattleTest {
    private GameDriver game;
    private Object hero;

    @Test
    public void strikesAndSkillsKillTheWaveForExpLootAndMp() throws Exception {
        game = GameDriver.toCity();
        DungeonTest.toMap(game, 2);
        hero = DungeonTest.hero(game);
        int kills = game.getInt("app.game2.GameHost", "killCount");
        int exp = number("getExp");

        // The level-40 setup binds skill 5 (level 1) to key 1: 40 + 15 MP.
        int mp = number("getMpLeft");
        game.press(49);
        assertEquals(mp - 55, number("getMpLeft"));

        Object creature = DungeonTest.nearest(game);
        int hp = DungeonTest.number(game, creature, "getHp");
        for (int i = 0; i < 5 && DungeonTest.number(game, creature, "getHp") == hp; i++) {
            DungeonTest.strike(game, creature);
        }
        assertTrue(DungeonTest.number(game, creature, "getHp") < hp);

        int gold = number("getGold");
        int bag = bag();
        DungeonTest.clearRoom(game);
        assertEquals(10, game.getInt("app.game2.GameHost", "killCount") - kills);
        assertTrue(number("getExp") > exp);
        Object mapView = game.get("app.game2.GameHost", "mapView");
        Object drops = game.get(mapView, "dropTypes");
        int left = drops == null ? 0 : DungeonTest.number(game, drops, "size");
        assertTrue("nothing was dropped", left > 0 || number("getGold") > gold || bag() > bag);
        // The cleared first room plays its scene (func 24, 比蒙 reads the letter).
        DungeonTest.settle(game);
        left = DungeonTest.number(game, drops, "size");
        for (int i = 0; i < 12 && left > 0; i++) {
            gold = number("getGold");
            bag = bag();
            DungeonTest.walk(game, get(mapView, "dropXs"), get(mapView, "dropYs"));
            game.frames(2);
            assertTrue(DungeonTest.number(game, drops, "size") < left);
            assertTrue(number("getGold") > gold || bag() > bag);
            left = DungeonTest.number(game, drops, "size");
        }
        assertEquals(0, left);

        // Buff 20 on key 9 takes 200 MP, skill 5 on key 1 takes 55: spend down to below each.
        for (int i = 0; i < 10 && number("getMpLeft") >= 200; i++) {
            idle();
            game.press(57);
        }
        idle();
        mp = number("getMpLeft");
        game.press(57);
        assertEquals(mp, number("getMpLeft"));
        assertTrue(shown("mp不足"));
        for (int i = 0; i < 10 && number("getMpLeft") >= 55; i++) {
            idle();
            game.press(49);
        }
        idle();
        game.frames(30);
        mp = number("getMpLeft");
        game.press(49);
        assertEquals(mp, number("getMpLeft"));
        assertTrue(shown("mp不足"));
        game.stop();
    }

    /** Waits for the hero to stand (state 0), as the skill keys need. */
    private void idle() throws Exception {
        for (int i = 0; i < 100 && number("getState") != 0; i++) {
            game.frames(1);
        }
    }

    private int number(String method) throws Exception {
        return DungeonTest.number(game, hero, method);
    }

    /** The first entry of one of the drop lists. */
    private int get(Object mapView, String list) throws Exception {
        return ((Number) game.call(game.get(mapView, list), "get", new Object[] {new Integer(0)})).intValue();
    }

    /** Pieces in the bag. */
    private int bag() throws Exception {
        int[] counts = (int[]) game.get(DungeonTest.world(game), "counts");
        int sum = 0;
        for (int i = 0; i < counts.length; i++) {
            sum += counts[i];
        }
        return sum;
    }

    /** True while a floating text reads so. */
    private boolean shown(String text) throws Exception {
        Object messages = game.get("app.game2.GameHost", "messages");
        for (int i = 0; messages != null && i < DungeonTest.number(game, messages, "size"); i++) {
            if (text.equals(game.call(messages, "getAt", new Object[] {new Integer(i)}))) {
                return true;
            }
        }
        return false;
    }
}
