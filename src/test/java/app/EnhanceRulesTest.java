package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Random;

import org.junit.Test;

/**
 * The branches of 强化 at 凯特 (NPC 32), with the roll fixed: below +4 it always succeeds; from
 * +4 to +14 it succeeds on a roll up to 90-(enh-4), else drops one level; from +15 on it succeeds
 * up to 20-enh (never below 1), else the piece is destroyed. Every attempt made costs a 强化石
 * and (lvl*900 + lvl*enh*90)/10 gold; with too little gold nothing happens.
 */
public class EnhanceRulesTest {
    /** A roll that always comes out at the value set. */
    static final class Roll extends Random {
        int value;

        public int nextInt() {
            return value;
        }
    }

    private GameDriver game;
    private Object world;
    private Object hero;
    private final Roll roll = new Roll();

    @Test
    public void successTableBranchesAndGoldCheck() throws Throwable {
        game = GameDriver.toCity();
        world = game.get(game.get("app.game.GameCanvas", "engine"), "world");
        hero = game.get(world, "player");
        game.walkTo(254, 236);
        // Start point: the bag holds 强化石 and level-5 armour at several enhancement levels,
        // gold as earned elsewhere; the rolls are fixed.
        Object[] items = (Object[]) game.get(world, "items");
        int[] counts = (int[]) game.get(world, "counts");
        items[0] = game.make("app.item.Stone", new Object[] {new Byte((byte) 9), new Integer(0)});
        counts[0] = 20;
        int[] levels = {14, 14, 20, 3};
        for (int i = 0; i < levels.length; i++) {
            items[i + 1] = game.make("app.item.Equipment", new Object[] {new Byte((byte) 2), new Integer(0), new Integer(5)});
            counts[i + 1] = 1;
            game.call(items[i + 1], "setEnhancement", new Object[] {new Integer(levels[i])});
        }
        game.set("app.game.GameCanvas", "random", roll);
        game.set(hero, "gold", new Integer(100000));

        int gold = 100000 - (4500 + 6300) / 10;
        attempt(1, 80, "强化成功！", 15, gold, 19);
        gold -= (4500 + 6750) / 10;
        attempt(1, 6, "强化失败！装备损毁！", -1, gold, 18);
        assertNull(items[1]);
        gold -= (4500 + 6300) / 10;
        attempt(2, 81, "强化失败！强化等级减1", 13, gold, 17);
        gold -= (4500 + 9000) / 10;
        attempt(3, 1, "强化成功！", 21, gold, 16);
        // Below +4 the attempt also finishes task 62, whose reward is paid with it.
        attempt(4, 99, "强化成功！", 4, -1, 15);
        int level = ((Integer) game.call(hero, "getLevel", new Object[0])).intValue() + 4;
        gold += level * level * 12 + level * 280 + 1000 - (4500 + 1350) / 10;
        assertEquals(gold, ((Integer) game.call(hero, "getGold", new Object[0])).intValue());
        assertEquals(3, ((int[]) game.get("app.game2.TaskManager", "taskStatus"))[62]);
        game.set(hero, "gold", new Integer(629));
        attempt(4, 0, "金钱不足！需要630", 4, 629, 15);
        game.stop();
    }

    /** 强化 on a bag cell of the first row with the roll set, then checks the outcome. */
    private void attempt(int cell, int value, String message, int enhancement, int gold, int stones) throws Exception {
        roll.value = value;
        EnhanceTest.choose(game, 3);
        for (int i = 0; i < cell; i++) {
            game.press(54);
        }
        game.press(53);
        game.press(53);
        assertEquals(message, EnhanceTest.message(game));
        Object item = ((Object[]) game.get(world, "items"))[cell];
        if (enhancement >= 0) {
            assertEquals(enhancement, ((Integer) game.call(item, "getEnhancement", new Object[0])).intValue());
        }
        if (gold >= 0) {
            assertEquals(gold, ((Integer) game.call(hero, "getGold", new Object[0])).intValue());
        }
        assertEquals(stones, ((int[]) game.get(world, "counts"))[0]);
        game.frames(6);
        game.press(53);
        game.frames(3);
    }
}
