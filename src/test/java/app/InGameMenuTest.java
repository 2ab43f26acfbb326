package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The six-tab menu that -6 opens in play (mode 2): the tab header, 人物属性, learning a skill, the
 * titles, the task lists and the system entries other than saving and loading.
 */
public class InGameMenuTest {
    private GameDriver game;
    private Object world;

    @Test
    public void headerStatsSkillsAndTitles() throws Exception {
        start();
        Object hero = game.get(world, "player");
        game.press(-6);
        assertEquals(2, mode());
        assertEquals(0, game.getInt(world, "menuTab"));
        game.press(-4);
        assertEquals(1, game.getInt(world, "menuTab"));
        game.press(-3);
        assertEquals(0, game.getInt(world, "menuTab"));
        // 人物属性: the body takes the focus, -7 gives it back to the header.
        game.press(53);
        assertFalse(flag("headerFocused"));
        game.press(-7);
        assertTrue(flag("headerFocused"));

        // 技能: 学习 on cell 0 spends a free point on skill 0.
        game.press(-4);
        game.press(53);
        int[] levels = (int[]) game.get(hero, "skillLevels");
        int level = levels[0];
        int free = points(hero);
        assertTrue(free > 0 && level > 0 && level < 8 && levels[1] < 8);
        game.press(53);
        game.press(53);
        assertEquals(level + 1, levels[0]);
        assertEquals(free - 1, points(hero));
        // Cell 4 (skill 3) needs skill 1 at level 8 first.
        game.press(-4);
        game.press(-2);
        assertEquals(4, game.getInt(world, "cursorIndex"));
        game.press(53);
        game.press(53);
        assertEquals(0, levels[3]);
        assertEquals(free - 1, points(hero));
        assertEquals(line("messageTexts", 1), dialogText());
        game.frames(10);
        game.press(53);
        game.frames(5);
        // 简介 is the second entry of the popup.
        game.press(53);
        game.press(-2);
        game.press(53);
        assertTrue(((Boolean) game.get("app.game2.HudPainter", "dialogOpen")).booleanValue());
        game.press(53);
        assertFalse(((Boolean) game.get("app.game2.HudPainter", "dialogOpen")).booleanValue());

        // 称号: title 11 is given for 100000 gold by the check that runs every 100 frames of play;
        // the gold stands for what selling and quest rewards bring.
        game.call(hero, "setGold", new Object[] {new Integer(100000)});
        game.press(-7);
        game.frames(6);
        game.press(-7);
        assertEquals(1, mode());
        game.frames(110);
        assertEquals(1, ((int[]) game.get(world, "achievementFlags"))[11]);
        game.press(-6);
        for (int i = 0; i < 3; i++) {
            game.press(-4);
        }
        game.press(53);
        game.press(53);
        assertEquals("没有获得该称号", dialogText());
        assertEquals(-1, title(hero));
        game.frames(10);
        game.press(53);
        game.frames(5);
        game.press(-2);
        for (int i = 0; i < 4; i++) {
            game.press(-4);
        }
        assertEquals(11, game.getInt(world, "focusIndex"));
        game.press(53);
        assertEquals(11, title(hero));
        // Down past the last row shows the worn title; select takes it off.
        game.press(-2);
        game.press(-2);
        assertTrue(flag("detailShown"));
        game.press(53);
        assertEquals(-1, title(hero));
    }

    @Test
    public void taskListsAndSystemEntries() throws Exception {
        start();
        // Two main and two side quests, as taken from the NPCs.
        int[] tasks = {1, 2, 66, 68};
        for (int i = 0; i < tasks.length; i++) {
            game.call("app.game2.TaskManager", "startTask", new Object[] {new Integer(tasks[i])});
        }
        game.press(-6);
        for (int i = 0; i < 4; i++) {
            game.press(-4);
        }
        assertEquals(4, game.getInt(world, "menuTab"));
        game.press(53);
        game.press(-2);
        assertEquals(1, game.getInt(world, "taskCursor"));
        game.press(-2);
        assertEquals(0, game.getInt(world, "taskCursor"));
        game.press(-4);
        assertFalse(flag("showMainTasks"));
        game.press(-7);
        assertTrue(flag("headerFocused"));

        // 系统项: 游戏设置 steps the volume, 帮 助 pages the help text, 回主菜单 leaves the game.
        game.press(-4);
        assertEquals(5, game.getInt(world, "menuTab"));
        game.press(53);
        game.press(-2);
        game.press(-2);
        game.press(53);
        assertTrue(flag("settingsOpen"));
        int level = game.getInt("app.game2.GameScreen", "volumeLevel");
        game.press(level == 3 ? -3 : -4);
        level += level == 3 ? -1 : 1;
        assertEquals(level, game.getInt("app.game2.GameScreen", "volumeLevel"));
        assertEquals(level * 100 / 3, game.getInt("app.game.GameCanvas", "volume"));
        game.press(-6);
        assertFalse(flag("settingsOpen"));
        game.press(-2);
        game.press(53);
        assertTrue(flag("helpOpen"));
        Object help = game.get(world, "helpPager");
        assertTrue(game.getInt(help, "lineCount") > 10);
        game.press(-2);
        assertTrue(game.getInt(help, "topLine") > 0);
        game.press(-7);
        assertFalse(flag("helpOpen"));
        game.press(53);
        game.press(-2);
        assertEquals(4, game.getInt(world, "menuCursor"));
        game.press(53);
        game.press(-6);
        game.waitFor("app.game2.GameScreen", "currentState", 2, 5000);
    }

    @After
    public void stop() throws Exception {
        game.stop();
    }

    /** A new game put into play in 圣都 the quickest way (GameDriver.toCity). */
    private void start() throws Exception {
        game = GameDriver.toCity();
        world = game.get(game.get("app.game.GameCanvas", "engine"), "world");
    }

    private int mode() throws Exception {
        return ((Integer) game.call(world, "getCurrentMode", new Object[0])).intValue();
    }

    private boolean flag(String name) throws Exception {
        return ((Boolean) game.get(world, name)).booleanValue();
    }

    private int points(Object hero) throws Exception {
        return ((Integer) game.call(hero, "getFreePoints", new Object[0])).intValue();
    }

    private int title(Object hero) throws Exception {
        return ((Integer) game.call(hero, "getEquipIndex", new Object[0])).intValue();
    }

    private String line(String pager, int index) throws Exception {
        return (String) game.call(game.get("app.game2.GameScreen", pager), "getLine", new Object[] {new Integer(index)});
    }

    /** The text of the message DialogManager shows, its wrapped lines joined. */
    private String dialogText() throws Exception {
        assertTrue(((Boolean) game.get("app.game.DialogManager", "active")).booleanValue());
        String[] lines = (String[]) game.get(game.get("app.game.DialogManager", "textPainter"), "lines");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]);
        }
        return text.toString();
    }
}
