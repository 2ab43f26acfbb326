/*
 * Walks a new game in 圣都 to NPC 32 and exercises 强化 through key presses alone, reading outcomes
 * from game fields through GameDriver. It tries 强化 with no stone, takes task 62 through menu entry
 * 1, finds the granted stone and sword in the bag and enhances the sword. The static helpers
 * choose, message and find are shared with EnhanceRulesTest.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * 凯特 (NPC 32): 强化 without a 强化石 says "缺少强化石！"; his task 62 hands over three stones and
 * a sword; 强化 on the sword then raises it to +1 for one stone (a level-0 item costs no gold)
 * and finishes task 62, whose reward pays the gold.
 */
public class EnhanceTest {
    @Test
    public void enhanceTheSwordFromTask62() throws Exception {
        GameDriver game = GameDriver.toCity();
        Object screen = game.get("app.game.GameCanvas", "engine");
        Object world = game.get(screen, "world");
        Object hero = game.get(world, "player");
        game.walkTo(254, 236);
        choose(game, 3);
        assertEquals("缺少强化石！", message(game));
        // The message must be dismissed with 5 after a few frames; afterwards mode 1 shows play
        // has resumed.
        game.frames(6);
        game.press(53);
        game.frames(3);
        assertEquals(1, game.getInt(world, "currentMode"));

        choose(game, 1);
        // Pages through the task script with 5 until scriptBusy clears, giving up after 20
        // presses.
        for (int i = 0; i < 20 && ((Boolean) game.get(screen, "scriptBusy")).booleanValue(); i++) {
            game.press(53);
        }
        assertEquals(1, ((int[]) game.get("app.game2.TaskManager", "taskStatus"))[62]);
        Object[] items = (Object[]) game.get(world, "items");
        int[] counts = (int[]) game.get(world, "counts");
        int stone = find(game, items, "app.item.Stone", 9);
        int sword = find(game, items, "app.item.Equipment", 1);
        assertEquals(3, counts[stone]);

        choose(game, 3);
        // The bag is walked as rows of seven cells: for the sword in cell 9 that is 2 presses of
        // 6, then 1 press of 8.
        for (int i = 0; i < sword % 7; i++) {
            game.press(54);
        }
        for (int i = 0; i < sword / 7; i++) {
            game.press(56);
        }
        // The first 5 picks the cell and the second confirms.
        game.press(53);
        game.press(53);
        assertEquals("强化成功！", message(game));
        assertEquals(1, ((Integer) game.call(items[sword], "getEnhancement", new Object[0])).intValue());
        assertEquals(2, counts[stone]);
        assertTrue(((Boolean) game.call("app.game2.TaskManager", "isComplete", new Object[] {new Integer(62)})).booleanValue());
        // Reward check, e.g. getLevel 36 gives 40*40*12 + 40*280 + 1000 = 31400 gold.
        int level = ((Integer) game.call(hero, "getLevel", new Object[0])).intValue() + 4;
        assertEquals(level * level * 12 + level * 280 + 1000, ((Integer) game.call(hero, "getGold", new Object[0])).intValue());
        game.stop();
    }

    /** Opens the NPC menu with 5 and picks an entry. */
    static void choose(GameDriver game, int entry) throws Exception {
        game.press(53);
        for (int i = 0; i < entry; i++) {
            game.press(56);
        }
        game.press(53);
    }

    /**
     * Reads only the first wrapped line, so longer messages are compared by their opening line.
     */
    static String message(GameDriver game) throws Exception {
        Object text = game.get("app.game.DialogManager", "textPainter");
        return (String) game.call(text, "getLine", new Object[] {new Integer(0)});
    }

    /**
     * Returns the first matching cell and fails the test when none matches.
     */
    static int find(GameDriver game, Object[] items, String cls, int category) throws Exception {
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].getClass().getName().equals(cls)
                    && ((Byte) game.call(items[i], "getCategory", new Object[0])).intValue() == category) {
                return i;
            }
        }
        throw new AssertionError("no " + cls + " " + category + " in the bag");
    }
}
