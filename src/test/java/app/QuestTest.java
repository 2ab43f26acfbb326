package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * 任务 at the 治安官 (NPC 37): task 79 is accepted onto the side-task list; asked again while it
 * runs he has no task (script 23); once 79 is done he gives task 6 (main list, map 5 opened), and
 * when 6 has reached its goal he takes it back, paying exp level*203+797 and gold
 * (lvl+4)²*12+(lvl+4)*280+1000, opening task 8 and starting task 7.
 */
public class QuestTest {
    private static final String TASKS = "app.game2.TaskManager";

    @Test
    public void acceptAndHandInTheSheriffsTasks() throws Exception {
        GameDriver game = GameDriver.toCity();
        Object screen = game.get("app.game.GameCanvas", "engine");
        Object world = game.get(screen, "world");
        Object hero = game.get(world, "player");
        int[] status = (int[]) game.get(TASKS, "taskStatus");
        game.walkTo(1013, 254);
        EnhanceTest.choose(game, 1);
        assertEquals(1, status[79]);
        assertTrue(listed(game, "sideTaskList", 79));
        page(game, screen);
        EnhanceTest.choose(game, 1);
        assertEquals(23, ((Integer) game.call(game.get(screen, "scriptRunner"), "getPosition", new Object[0])).intValue());
        page(game, screen);

        // Start point: task 79 is done by enchanting a weapon (InlayEnchantTest).
        game.call(TASKS, "completeTask", new Object[] {new Integer(79)});
        assertEquals(0, status[6]);
        EnhanceTest.choose(game, 1);
        assertEquals(1, status[6]);
        assertTrue(listed(game, "mainTaskList", 6));
        assertEquals(1, ((int[]) game.get(world, "mapUnlocked"))[5]);
        page(game, screen);

        // Start point: the guards' captain is helped in 梦幻海峡 (the dungeon's own test).
        status[6] = 2;
        int level = number(game, hero, "getLevel");
        int exp = number(game, hero, "getExp");
        int gold = number(game, hero, "getGold");
        EnhanceTest.choose(game, 1);
        assertEquals(3, status[6]);
        assertTrue(((Boolean) game.call(TASKS, "isComplete", new Object[] {new Integer(6)})).booleanValue());
        assertFalse(listed(game, "mainTaskList", 6));
        assertEquals(exp + level * 203 + 797, number(game, hero, "getExp"));
        level = number(game, hero, "getLevel") + 4;
        assertEquals(gold + level * level * 12 + level * 280 + 1000, number(game, hero, "getGold"));
        assertEquals(0, status[8]);
        page(game, screen);
        assertEquals(1, status[7]);
        game.stop();
    }

    private static boolean listed(GameDriver game, String list, int task) throws Exception {
        return ((Boolean) game.call(game.get("app.game2.GameHost", list), "matches", new Object[] {"" + task})).booleanValue();
    }

    /** Pages the script a task started with 5 until it ends, and any map banner with it. */
    private static void page(GameDriver game, Object screen) throws Exception {
        for (int i = 0; i < 30 && ((Boolean) game.get(screen, "scriptBusy")).booleanValue(); i++) {
            game.press(53);
        }
        game.frames(5);
        if (((Boolean) game.get(TASKS, "ready")).booleanValue()) {
            game.press(53);
        }
        assertFalse(((Boolean) game.get(screen, "scriptBusy")).booleanValue());
    }

    private static int number(GameDriver game, Object hero, String getter) throws Exception {
        return ((Integer) game.call(hero, getter, new Object[0])).intValue();
    }
}
