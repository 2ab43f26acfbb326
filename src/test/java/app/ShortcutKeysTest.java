package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The quick panel (快捷) binds a skill or a bag item to one of the keys 1, 3, 7, 9, * and #; a
 * key bound to a skill then casts it in play, and one bound to a potion drinks it.
 */
public class ShortcutKeysTest {
    private GameDriver game;

    @Test
    public void skillBoundToStarCastsAndItemTakesNine() throws Exception {
        game = GameDriver.toCity();
        Object world = game.get(game.get("app.game.GameCanvas", "engine"), "world");
        Object hero = game.get(world, "player");
        int[] keyIndex = (int[]) game.get("app.game2.GameHost", "mappedKeyIndex");
        boolean[] itemCell = (boolean[]) game.get("app.game2.GameHost", "slotEmpty");
        // Casting needs a dungeon map: 圣都 keeps the hero from attacking.
        game.call(world, "requestMode", new Object[] {new Integer(4)});
        game.call(world, "setMode", new Object[] {new Integer(2)});
        game.call(world, "setLocked", new Object[] {Boolean.TRUE});
        game.frames(3);
        waitPlay(world);

        // 技能, cell 0 (skill state 5, the one toCity put on '1'), 快捷 (third entry), the '*' cell.
        game.press(-6);
        game.press(-4);
        game.press(53);
        game.press(53);
        game.press(-2);
        game.press(-2);
        game.press(53);
        assertTrue(((Boolean) game.get(world, "shortcutPanelOpen")).booleanValue());
        for (int i = 0; i < 4; i++) {
            game.press(-4);
        }
        game.press(53);
        assertFalse(((Boolean) game.get(world, "shortcutPanelOpen")).booleanValue());
        assertEquals(5, ((byte[]) game.get(hero, "skillSlots"))[4]);
        assertTrue(itemCell[4]);
        assertEquals(-1, keyIndex[0]);

        // 背包, cell 0 (the red potions), 快捷 (third entry), the '9' cell.
        game.press(-7);
        game.press(-4);
        game.press(53);
        game.frames(5);
        game.press(-2);
        game.press(53);
        game.press(-2);
        game.press(-2);
        game.press(53);
        for (int i = 0; i < 3; i++) {
            game.press(-4);
        }
        game.press(53);
        assertFalse(itemCell[3]);
        assertEquals(1, ((int[]) game.get("app.game2.GameHost", "slotItemCategory"))[3]);
        assertEquals(0, ((int[]) game.get("app.game2.GameHost", "slotItemIndex"))[3]);
        assertEquals(-1, keyIndex[3]);

        // In play '*' casts skill 5 for 40 + 15 per level of mana; '1' casts nothing now.
        game.press(-7);
        game.frames(6);
        game.press(-7);
        waitPlay(world);
        int used = game.getInt(hero, "mpUsed");
        game.press(49);
        assertEquals(used, game.getInt(hero, "mpUsed"));
        game.frames(10);
        game.press(42);
        assertEquals(3, ((Byte) game.call(hero, "getState", new Object[0])).intValue());
        assertEquals(used + 40 + 15 * ((int[]) game.get(hero, "skillLevels"))[0], game.getInt(hero, "mpUsed"));

        // '9' drinks a 红瓶 (1000 HP) and takes one from the stack; the last one unbinds the cell.
        int[] counts = (int[]) game.get(world, "counts");
        game.set(hero, "damageTaken", new Integer(1500));
        game.press(57);
        assertTrue(game.getInt(hero, "damageTaken") < 1000);
        assertEquals(9, counts[0]);
        counts[0] = 1;
        game.press(57);
        assertTrue(itemCell[3]);
        assertEquals(-1, ((int[]) game.get("app.game2.GameHost", "slotItemIndex"))[3]);
    }

    @After
    public void stop() throws Exception {
        game.stop();
    }

    /** Waits until the hero walks map 2 with no loading, title card or script on. */
    private void waitPlay(Object world) throws Exception {
        Object screen = game.get("app.game.GameCanvas", "engine");
        long end = System.currentTimeMillis() + 30000;
        while (((Integer) game.call(world, "getCurrentMode", new Object[0])).intValue() != 1 || game.getInt(world, "mode") != 2
                || ((Boolean) game.call(screen, "isIntroActive", new Object[0])).booleanValue()
                || ((Boolean) game.call(screen, "isBusy", new Object[0])).booleanValue()) {
            assertTrue("no play on map 2", System.currentTimeMillis() < end);
            game.frames(2);
        }
    }
}
