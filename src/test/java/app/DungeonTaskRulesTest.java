package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The task progress that fighting drives (TaskManager through MapView): a kill counts for a
 * running kill task only when the creature is of the task's kind, up to its target, where the
 * task is ready (status 2); the boss of 天堂之路 beaten in time completes the timed task 72; a
 * timed task whose time runs out ends (status 3) without a word, and one still running when
 * the hero comes home to 圣都 fails with "任务失败!".
 */
public class DungeonTaskRulesTest {
    private static final String TASKS = "app.game2.TaskManager";
    private GameDriver game;

    @Test
    public void killsCountByKindAndTheClockEndsTimedTasks() throws Exception {
        game = GameDriver.toCity();
        int[] status = (int[]) game.get(TASKS, "taskStatus");
        int[] progress = (int[]) game.get(TASKS, "progress");
        // Start point: the tasks are taken as an NPC gives them (QuestTest).
        task("startTask", 61);
        task("startTask", 72);
        assertTrue(timer());
        DungeonTest.settle(game);
        // Start point: the boss room of 天堂之路 (DungeonTest walks the doors to it).
        DungeonTest.toRoom(game, 0, 3);
        DungeonTest.settle(game);

        // Task 61 counts the 胖胖 (kind 3) that fall, up to its 30, and task 77 only kind 35,
        // which 天堂之路 never spawns. 61 is set to 29 (as if caught before): a 胖胖's fall makes
        // it ready, and no fall takes it past 30. The wave draws kind 3 or 4 at random, so its
        // first creature is made a 胖胖, as a draw may make it.
        Object world = DungeonTest.world(game);
        progress[61] = 29;
        task("startTask", 77);
        int kills = game.getInt("app.game2.GameHost", "killCount");
        Object mapView = game.get("app.game2.GameHost", "mapView");
        while (game.getInt(mapView, "spawnedTotal") == 0) {
            game.frames(1);
        }
        Object[] wave = (Object[]) game.get(mapView, "sprites");
        int first = 0;
        while (wave[first] == null) {
            first++;
        }
        game.set(wave[first], "initialKind", new Byte((byte) 3));
        for (int round = 0; round < 150; round++) {
            Object[] sprites = (Object[]) game.get(mapView, "sprites");
            if (((boolean[]) game.get(world, "unlocked"))[3] && sprites[11] != null
                    && DungeonTest.number(game, sprites[11], "getState") == 6) {
                break;
            }
            assertTrue(progress[61] <= 30);
            // The boss's fall ends the wave uncounted, so the 胖胖 is fought first.
            int state = DungeonTest.number(game, wave[first], "getState");
            Object creature = state != 3 && state != 4 && state != 6 ? wave[first] : DungeonTest.nearest(game);
            if (creature == null || DungeonTest.busy(game)) {
                game.frames(5);
            } else {
                DungeonTest.strike(game, creature);
            }
        }
        assertTrue(game.getInt("app.game2.GameHost", "killCount") - kills > 1);
        assertEquals(30, progress[61]);
        assertEquals(2, status[61]);
        assertEquals(0, progress[77]);
        assertEquals(1, status[77]);
        assertEquals(3, status[72]);
        assertTrue(complete(72));
        assertFalse(timer());
        // The boss's fall plays 蒂娃's scene (func 7); then the countdown home runs.
        DungeonTest.settle(game);

        task("startTask", 76);
        game.set(TASKS, "startTime", new Integer(game.getInt(TASKS, "startTime") - 480));
        game.frames(3);
        assertEquals(3, status[76]);
        assertFalse(complete(76));
        assertFalse(timer());
        assertFalse(shown("任务失败!"));

        task("startTask", 75);
        DungeonTest.await(game, 4, 15000);
        assertEquals(1, game.getInt(world, "mode"));
        DungeonTest.await(game, 1, 10000);
        assertEquals(3, status[75]);
        assertFalse(complete(75));
        assertTrue(shown("任务失败!"));
        game.stop();
    }

    private void task(String name, int id) throws Exception {
        game.call(TASKS, name, new Object[] {new Integer(id)});
    }

    private boolean complete(int id) throws Exception {
        return ((Boolean) game.call(TASKS, "isComplete", new Object[] {new Integer(id)})).booleanValue();
    }

    private boolean timer() throws Exception {
        return ((Boolean) game.get(TASKS, "timerActive")).booleanValue();
    }

    /** True while a floating text ends so. */
    private boolean shown(String text) throws Exception {
        Object messages = game.get("app.game2.GameHost", "messages");
        for (int i = 0; messages != null && i < DungeonTest.number(game, messages, "size"); i++) {
            if (((String) game.call(messages, "getAt", new Object[] {new Integer(i)})).endsWith(text)) {
                return true;
            }
        }
        return false;
    }
}
