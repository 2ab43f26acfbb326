package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;

/**
 * The 技能 tab's rules: which popup entries a cell offers for the free points and its level, and
 * the prerequisites 学习 checks on the skill, passive and buff grids.
 */
public class SkillRulesTest {
    private static final String INFO = "简介";
    private static final String LEARN = "学习";
    private static final String QUICK = "快捷";
    private static final String CANCEL = "取消";

    private GameDriver game;
    private Object world;
    private Object hero;

    @Test
    public void popupEntriesAndLearningPrerequisites() throws Exception {
        game = GameDriver.toCity();
        world = game.get(game.get("app.game.GameCanvas", "engine"), "world");
        hero = game.get(world, "player");
        int[] skills = (int[]) game.get(hero, "skillLevels");
        int[] passives = (int[]) game.get(hero, "statPoints");
        int[] buffs = (int[]) game.get(hero, "buffLevels");
        // Free points are level + 4 less the points spent.
        int level = ((Integer) game.call(hero, "getLevel", new Object[0])).intValue();
        game.call(hero, "setPointsUsed", new Object[] {new Integer(level + 4)});
        assertEquals(0, points());
        game.call(hero, "setPointsUsed", new Object[] {new Integer(level + 2)});
        assertEquals(2, points());

        // Entries: 学习 only with free points and below level 8, 快捷 only from level 1 and never
        // for a passive.
        skills[0] = 3;
        skills[1] = 0;
        skills[2] = 8;
        assertArrayEquals(new String[] {LEARN, INFO, QUICK, CANCEL}, labels(0, 0));
        assertArrayEquals(new String[] {LEARN, INFO, CANCEL}, labels(0, 1));
        assertArrayEquals(new String[] {INFO, QUICK, CANCEL}, labels(0, 2));
        passives[1] = 3;
        passives[2] = 8;
        assertArrayEquals(new String[] {LEARN, INFO, CANCEL}, labels(1, 1));
        assertArrayEquals(new String[] {INFO, CANCEL}, labels(1, 2));
        buffs[3] = 8;
        assertArrayEquals(new String[] {INFO, QUICK, CANCEL}, labels(2, 3));
        game.call(hero, "setPointsUsed", new Object[] {new Integer(level + 4)});
        assertArrayEquals(new String[] {INFO, QUICK, CANCEL}, labels(0, 0));
        assertArrayEquals(new String[] {INFO, CANCEL}, labels(0, 1));
        assertArrayEquals(new String[] {INFO, CANCEL}, labels(1, 1));

        // 学习 through the keys, with points to spend.
        game.call(hero, "setPointsUsed", new Object[] {new Integer(0)});
        game.press(-6);
        game.press(-4);
        game.press(53);
        // Skill cell 10 needs skills 0, 5 and 6 at 8.
        skills[0] = 8;
        skills[5] = 8;
        skills[6] = 7;
        learn(0, 10, false);
        assertEquals(0, skills[7]);
        skills[6] = 8;
        learn(0, 10, true);
        assertEquals(1, skills[7]);
        // Passive cell 5 (index 4) needs the cell above it, grid id 2 (index 2).
        passives[2] = 7;
        learn(1, 5, false);
        assertEquals(0, passives[4]);
        passives[2] = 8;
        learn(1, 5, true);
        assertEquals(1, passives[4]);
        // Passive cell 7 (index 6) needs indexes 3 and 4 (grid ids 3 and 5) at 8.
        passives[3] = 8;
        learn(1, 7, false);
        passives[4] = 8;
        learn(1, 7, true);
        assertEquals(1, passives[6]);
        // Passive cell 10 (index 8) needs indexes 5, 6 and 7.
        passives[5] = 8;
        passives[6] = 8;
        learn(1, 10, false);
        passives[7] = 8;
        learn(1, 10, true);
        assertEquals(1, passives[8]);
        // Buffs have no prerequisite; the cell is the index.
        learn(2, 2, true);
        assertEquals(1, buffs[2]);
    }

    @After
    public void stop() throws Exception {
        game.stop();
    }

    private int points() throws Exception {
        return ((Integer) game.call(hero, "getFreePoints", new Object[0])).intValue();
    }

    private String[] labels(int tab, int cell) throws Exception {
        game.set(world, "skillSubTab", new Integer(tab));
        game.set(world, "cursorIndex", new Integer(cell));
        return (String[]) game.call(world, "buildButtonLabels", new Object[0]);
    }

    /**
     * Puts the grid cursor on the cell, picks 学习 (the popup's first entry) and checks that one
     * point was spent, or that the prerequisite message came and none was.
     */
    private void learn(int tab, int cell, boolean allowed) throws Exception {
        game.set(world, "skillSubTab", new Integer(tab));
        game.set(world, "cursorIndex", new Integer(cell));
        int before = points();
        game.press(53);
        game.press(53);
        assertFalse(((Boolean) game.get("app.game2.HudPainter", "menuOpen")).booleanValue());
        assertEquals(allowed ? before - 1 : before, points());
        assertEquals(!allowed, ((Boolean) game.get("app.game.DialogManager", "active")).booleanValue());
        if (!allowed) {
            game.frames(5);
            game.press(53);
            game.frames(10);
        }
    }
}
