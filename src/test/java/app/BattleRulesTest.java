/*
 * Drives a live game through GameDriver's reflection helpers. start brings up a fresh game, reads
 * the world and its hero, and clears title, equipment and state. Each test then sets fields
 * directly, swaps the game's shared random source for a Fixed one, and checks what the hero's and
 * creatures' own methods return. The game field is replaced for every test and stop ends that game
 * afterwards, so no test sees another's changes.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Test;

/**
 * Experience and damage rules of Hero and Creature, on the hero of a new game kept idle in mode
 * 11 (the game does not update him there), with the game's random source drawing one fixed
 * number so every roll is known.
 */
public class BattleRulesTest {
    /**
     * Set by start and null until then, which stop checks.
     */
    private GameDriver game;
    private Object world;
    private Object hero;

    @Test
    public void expLevelsUpOnlyPastTheThresholdAndKillsAndTasksPayIt() throws Exception {
        start(true);
        call(hero, "setLevel", 0);
        call(hero, "setExp", 435);
        // Nonzero damage and MP use let the level-up refill show; updateSprite is the call that
        // compares exp with the threshold.
        game.set(hero, "damageTaken", new Integer(100));
        game.set(hero, "mpUsed", new Integer(50));
        game.call(hero, "updateSprite", new Object[0]);
        assertEquals("435 is not past the threshold", 0, call(hero, "getLevel"));
        // At 435 nothing levels, so the damage stays untouched.
        assertEquals(100, game.getInt(hero, "damageTaken"));

        call(hero, "setExp", 436);
        game.call(hero, "updateSprite", new Object[0]);
        assertEquals(1, call(hero, "getLevel"));
        // State 23 is the state a level up leaves the hero in.
        assertEquals(23, state());
        assertEquals("HP refilled", 0, call(hero, "getDamageTaken"));
        assertEquals("MP refilled", 0, call(hero, "getMpUsed"));
        // The thresholds in these asserts, 435, 1740 and 3915, are 435 times 1, 4 and 9.
        assertEquals(1740, call(hero, "getExpNeeded"));

        call(hero, "setLevel", 0);
        call(hero, "setExp", 2000);
        // Back to state 0 from 23 before the next check, as start leaves him.
        game.call(hero, "setState", new Object[] {new Byte((byte) 0)});
        game.call(hero, "updateSprite", new Object[0]);
        // One updateSprite call climbs two levels when exp passes two thresholds.
        assertEquals("2000 exp passes 435 and 1740, not 3915", 2, call(hero, "getLevel"));

        // Both creatures get the same arguments except the first byte: 0 for the wolf and 22 for
        // the dummy.
        Class creature = game.type("app.effect.Creature");
        Object wolf = creature.getConstructor(new Class[] {Byte.TYPE, Integer.TYPE, Integer.TYPE, Boolean.TYPE})
                .newInstance(new Object[] {new Byte((byte) 0), new Integer(300), new Integer(250), Boolean.FALSE});
        Object dummy = creature.getConstructor(new Class[] {Byte.TYPE, Integer.TYPE, Integer.TYPE, Boolean.TYPE})
                .newInstance(new Object[] {new Byte((byte) 22), new Integer(300), new Integer(250), Boolean.FALSE});
        // Exp starts at 0 so the asserts below read the reward alone.
        call(hero, "setExp", 0);
        int reward = game.getInt(wolf, "scoreBonus");
        assertTrue(reward > 0);
        // State 4 on a creature is the kill that pays; setting it again must pay nothing more.
        game.call(wolf, "setState", new Object[] {new Byte((byte) 4)});
        assertEquals("a kill pays the creature's exp", reward, call(hero, "getExp"));
        game.call(wolf, "setState", new Object[] {new Byte((byte) 4)});
        assertEquals("only once", reward, call(hero, "getExp"));
        game.call(dummy, "setState", new Object[] {new Byte((byte) 4)});
        assertEquals("the training dummy pays nothing", reward, call(hero, "getExp"));

        // The live array is changed in place, so these points count in the next addExp.
        int[] points = (int[]) game.get(hero, "statPoints");
        points[4] = 5;
        points[8] = 2;
        call(hero, "setExp", 0);
        call(hero, "addExp", 1000);
        // 1000 * (100 + 5*2 + 2*3) / 100 = 1160.
        assertEquals("+2% per point 4, +3% per point 8", 1160, call(hero, "getExp"));
        // The points stay set, so 1000 * (100 + 16 + 30) / 100 = 1460.
        game.set(hero, "equipIndex", new Integer(13));
        call(hero, "setExp", 0);
        call(hero, "addExp", 1000);
        assertEquals("+30% from title 13", 1460, call(hero, "getExp"));
    }

    @Test
    public void damageTakenFollowsDefenceRollMinimumAndMapBonus() throws Exception {
        start(false);
        call(hero, "setLevel", 5);
        int defence = call(hero, "getDefense");
        // Mode 1 is 圣都, where no map bonus applies.
        game.set(world, "mode", new Integer(1));
        // An attack of defence / 2 + 100 leaves 100 before the roll; draws of 0, 2 and 4 scale it
        // to 80, 100 and 120.
        assertEquals("roll 10/10 in 圣都", 100, hit(2, defence / 2 + 100));
        assertEquals("roll 12/10", 120, hit(4, defence / 2 + 100));
        assertEquals("roll 8/10", 80, hit(0, defence / 2 + 100));
        // An attack of 0 still deals 1.
        assertEquals("at least 1", 1, hit(2, 0));
        game.set(world, "mode", new Integer(3));
        // At level 5, (500 + 250) * 30 / 100 = 225, which added to 100 gives 325.
        assertEquals("map 3 adds (500 + 50*5) * 15 * 2 / 100 below level 20", 325, hit(2, defence / 2 + 100));
        call(hero, "setLevel", 20);
        // Defence grows with the level, so it is read again to keep the same 100 base.
        defence = call(hero, "getDefense");
        assertEquals("nothing from level 20", 100, hit(2, defence / 2 + 100));

        int max = call(hero, "getMaxHp");
        game.set(hero, "damageTaken", new Integer(max - 10));
        // The random source still draws 2 from the last hit, so this 100 blow on max - 10 would
        // overshoot and is cut to max + 1.
        call(hero, "onFight", defence / 2 + 100);
        assertEquals("damage stops one past the maximum", max + 1, game.getInt(hero, "damageTaken"));
    }

    @Test
    public void critsAndDodgesFollowTheRolls() throws Exception {
        start(true);
        call(hero, "setLevel", 0);
        int attack = call(hero, "getAttack");
        random(1);
        // Cleared first so the assert sees the flag that rollDamage itself sets.
        game.set(hero, "critical", Boolean.FALSE);
        // Integer division in this order: the x1.5 truncates before the 81% roll does.
        assertEquals("roll 1 within the 1% crit chance: x1.5, then 81%", attack * 150 / 100 * 81 / 100, call(hero, "rollDamage"));
        assertTrue(((Boolean) game.get(hero, "critical")).booleanValue());
        random(2);
        game.set(hero, "critical", Boolean.FALSE);
        assertEquals("roll 2: no crit, 82%", attack * 82 / 100, call(hero, "rollDamage"));
        assertFalse(((Boolean) game.get(hero, "critical")).booleanValue());

        // The same draw decides the dodge against the hero's chance: 3 is under 5, 32 is not.
        random(3);
        assertTrue("roll 3 within the hero's 5% dodge", ((Boolean) game.call(hero, "rollSpeed", new Object[0])).booleanValue());
        random(32);
        assertFalse(((Boolean) game.call(hero, "rollSpeed", new Object[0])).booleanValue());

        Class creature = game.type("app.effect.Creature");
        Object wolf = creature.getConstructor(new Class[] {Byte.TYPE, Integer.TYPE, Integer.TYPE, Boolean.TYPE})
                .newInstance(new Object[] {new Byte((byte) 0), new Integer(300), new Integer(250), Boolean.FALSE});
        Object dummy = creature.getConstructor(new Class[] {Byte.TYPE, Integer.TYPE, Integer.TYPE, Boolean.TYPE})
                .newInstance(new Object[] {new Byte((byte) 22), new Integer(300), new Integer(250), Boolean.FALSE});
        // One draw of 3 serves both creatures; the wolf dodges, while the dummy's kind 22 never
        // does.
        random(3);
        assertTrue("a creature dodges 5%", ((Boolean) game.call(wolf, "rollDodge", new Object[0])).booleanValue());
        assertFalse("the dummy never", ((Boolean) game.call(dummy, "rollDodge", new Object[0])).booleanValue());
    }

    @Test
    public void aBuffThatRunsOutTakesItsRegenWithIt() throws Exception {
        start(false);
        game.call(hero, "setState", new Object[] {new Byte((byte) 20)});
        assertTrue(((Boolean) game.get(hero, "regenBuff")).booleanValue());
        // Clears the buffs so the regen flag seen after state 21 is that state's own.
        game.call(hero, "endBuffs", new Object[0]);
        game.call(hero, "setState", new Object[] {new Byte((byte) 21)});
        assertTrue(((Boolean) game.get(hero, "attackBuff")).booleanValue());
        assertFalse("the attack buff heals nothing", ((Boolean) game.get(hero, "regenBuff")).booleanValue());
    }

    /**
     * A new game kept idle in mode 11: the hero and his GameHost exist, nothing updates them;
     * in 圣都 (city) when creatures are needed, as they need the map view.
     */
    private void start(boolean city) throws Exception {
        // A city start is needed for creatures; the menu path presses 53 and waits up to 10
        // seconds for screen state 6.
        if (city) {
            game = GameDriver.toCity();
        } else {
            game = GameDriver.toMenu();
            game.press(53);
            game.waitFor("app.game2.GameScreen", "currentState", 6, 10000);
        }
        Object screen = game.get("app.game.GameCanvas", "engine");
        world = game.get(screen, "world");
        // Mode 11 keeps the game from updating the hero; three frames let the request take hold
        // before player is read.
        game.call(world, "requestMode", new Object[] {new Integer(11)});
        game.frames(3);
        hero = game.get(world, "player");
        // No title, no equipment, standing: only the level and the points set by a test count.
        game.set(hero, "equipIndex", new Integer(-1));
        // Empties the live equipment array in place.
        java.util.Arrays.fill((Object[]) game.get(hero, "equipped"), null);
        game.call(hero, "setState", new Object[] {new Byte((byte) 0)});
    }

    @After
    public void stop() throws Exception {
        // Null when start failed before assigning game.
        if (game != null) {
            game.stop();
        }
    }

    /** The damage onFight adds for an attack of the given strength, every roll drawing value. */
    private int hit(int value, int attack) throws Exception {
        random(value);
        // Reset so the returned field holds this one hit only.
        game.set(hero, "damageTaken", new Integer(0));
        call(hero, "onFight", attack);
        return game.getInt(hero, "damageTaken");
    }

    private void random(int value) throws Exception {
        // Replaces the static random on GameCanvas, so every later nextInt() draw in the game
        // returns value until the next call here.
        game.set("app.game.GameCanvas", "random", new Fixed(value));
    }

    private int state() throws Exception {
        return ((Byte) game.call(hero, "getState", new Object[0])).intValue();
    }

    private int call(Object target, String method) throws Exception {
        return ((Number) game.call(target, method, new Object[0])).intValue();
    }

    /**
     * A result that is not a Number, as from a setter, yields 0, so setters can share this helper.
     */
    private int call(Object target, String method, int arg) throws Exception {
        Object result = game.call(target, method, new Object[] {new Integer(arg)});
        return result instanceof Number ? ((Number) result).intValue() : 0;
    }

    /** A random source that always draws the same number. */
    private static final class Fixed extends Random {
        private final int value;

        Fixed(int value) {
            this.value = value;
        }

        public int nextInt() {
            return value;
        }
    }
}
