package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The goods shop of 艾露 (NPC 35) and the equipment shop of 凯特 (NPC 32, second 购买): with no
 * gold a potion is refused with "金钱不足，无法购买！"; with gold, two 红瓶 (200 each) join the
 * stack of ten, and two level-0 swords (125 each) join the bag as two pieces, while the last row
 * (64000) is refused.
 */
public class ShopTest {
    @Test
    public void buyPotionsAndASwordOnlyWithEnoughGold() throws Exception {
        GameDriver game = GameDriver.toCity();
        Object world = game.get(game.get("app.game.GameCanvas", "engine"), "world");
        Object hero = game.get(world, "player");
        Object[] items = (Object[]) game.get(world, "items");
        int[] counts = (int[]) game.get(world, "counts");
        game.walkTo(773, 239);
        EnhanceTest.choose(game, 2);
        game.press(53);
        game.press(53);
        assertEquals("金钱不足，无法购买！", EnhanceTest.message(game));
        assertEquals(10, counts[0]);

        // Start point: gold is earned in battle and by quests (their own tests).
        game.set(hero, "gold", new Integer(5000));
        game.frames(12);
        game.press(53);
        game.press(54);
        game.press(53);
        assertEquals("购买成功！", EnhanceTest.message(game));
        assertEquals(4600, gold(game, hero));
        assertEquals(12, counts[0]);
        game.frames(12);
        game.press(-7);
        game.frames(2);
        assertEquals(1, game.getInt(world, "currentMode"));

        game.walkTo(254, 236);
        EnhanceTest.choose(game, 2);
        game.press(53);
        game.press(54);
        game.press(53);
        assertEquals(4350, gold(game, hero));
        int sword = EnhanceTest.find(game, items, "app.item.Equipment", 1);
        assertEquals(0, ((Integer) game.call(items[sword], "getLevel", new Object[0])).intValue());
        // Each sword is a piece of its own: enhancing one leaves the other at +0.
        game.call(items[sword], "setEnhancement", new Object[] {new Integer(1)});
        assertEquals(0, ((Integer) game.call(items[sword + 1], "getEnhancement", new Object[0])).intValue());
        game.frames(12);
        game.press(50);
        game.press(53);
        game.press(53);
        assertEquals("金钱不足！", EnhanceTest.message(game));
        assertEquals(4350, gold(game, hero));
        assertTrue(items[sword + 2] == null);
        game.stop();
    }

    private static int gold(GameDriver game, Object hero) throws Exception {
        return ((Integer) game.call(hero, "getGold", new Object[0])).intValue();
    }
}
