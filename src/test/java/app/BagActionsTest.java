package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The item menu of the 背包 tab: 使用 a potion, 简介, 装备 with its level gate, 卸下, 出售 at 30
 * gold a piece, and the 回程卷 that takes the hero back to 圣都.
 */
public class BagActionsTest {
    private GameDriver game;

    @Test
    public void useInfoEquipUnequipSellAndReturnScroll() throws Exception {
        game = GameDriver.toCity();
        Object world = game.get(game.get("app.game.GameCanvas", "engine"), "world");
        Object hero = game.get(world, "player");
        Object[] bag = (Object[]) game.get(world, "items");
        int[] counts = (int[]) game.get(world, "counts");
        Object[] worn = (Object[]) game.get(hero, "equipped");
        // The toCity bag: 10 red potions (+1000 HP) in cell 0 and 10 blue ones in cell 1. The
        // helmets, the scroll and the wound stand for loot, the shop and a fight.
        assertEquals(1, ((Byte) game.call(bag[0], "getCategory", new Object[0])).intValue());
        Object tooHigh = item("app.item.Equipment", new Object[] {new Byte((byte) 2), new Integer(0), new Integer(5)});
        Object helmet = item("app.item.Equipment", new Object[] {new Byte((byte) 2), new Integer(0), new Integer(0)});
        Object scroll = item("app.item.Potion", new Object[] {new Byte((byte) 7)});
        Object[] gained = {tooHigh, helmet, scroll};
        for (int i = 0; i < gained.length; i++) {
            game.call(world, "onItemGained", new Object[] {gained[i], new Integer(1), Boolean.FALSE});
        }
        assertSame(scroll, bag[4]);
        toMap(world, 2);
        game.set(hero, "damageTaken", new Integer(1500));
        Object oldHelmet = worn[1];

        game.press(-6);
        game.press(-4);
        game.press(-4);
        game.press(53);
        game.frames(5);
        game.press(-2);
        // 使用 (second entry) on cell 0.
        choose(1);
        assertEquals(500, game.getInt(hero, "damageTaken"));
        assertEquals(9, counts[0]);
        // 简介 shows the item's lines until a key closes them.
        choose(0);
        assertTrue(((Boolean) game.get("app.game2.HudPainter", "menuOpen")).booleanValue());
        assertTrue(((Boolean) game.get(world, "confirmClose")).booleanValue());
        game.press(53);
        // 装备 (second entry) refuses a level-50 helmet to the level-40 hero.
        game.press(-4);
        game.press(-4);
        choose(1);
        assertSame(oldHelmet, worn[1]);
        assertSame(tooHigh, bag[2]);
        dismiss();
        game.press(-4);
        choose(1);
        assertSame(helmet, worn[1]);
        assertSame(oldHelmet, bag[3]);
        dismiss();
        // 卸下 on worn slot 1 puts the helmet back in the bag's first free cell.
        game.press(-1);
        game.press(-4);
        choose(1);
        assertNull(worn[1]);
        assertSame(helmet, bag[5]);
        // 出售 (fourth entry) on cell 1: "是" pays 30 gold for each of the 10 potions.
        game.frames(5);
        game.press(-2);
        game.frames(5);
        game.press(-2);
        game.press(-4);
        int gold = ((Integer) game.call(hero, "getGold", new Object[0])).intValue();
        choose(3);
        game.press(53);
        assertEquals(gold + 300, ((Integer) game.call(hero, "getGold", new Object[0])).intValue());
        assertNull(bag[1]);
        assertEquals(0, counts[1]);
        // 使用 on the 回程卷 in cell 4 loads 圣都 and spends the scroll.
        for (int i = 0; i < 3; i++) {
            game.press(-4);
        }
        choose(1);
        assertNull(bag[4]);
        assertEquals(1, game.getInt(world, "mode"));
        waitPlay(world, 1);
        // Opening the menu again closes the gaps the sale and the scroll left.
        game.press(-6);
        assertSame(tooHigh, bag[1]);
        assertSame(oldHelmet, bag[2]);
        assertSame(helmet, bag[3]);
    }

    @After
    public void stop() throws Exception {
        game.stop();
    }

    private Object item(String type, Object[] args) throws Exception {
        Class[] kinds = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
            kinds[i] = args[i] instanceof Byte ? byte.class : int.class;
        }
        return game.type(type).getConstructor(kinds).newInstance(args);
    }

    /** Opens the focused item's menu and picks its entry at the index. */
    private void choose(int entry) throws Exception {
        game.press(53);
        for (int i = 0; i < entry; i++) {
            game.press(-2);
        }
        game.press(53);
    }

    /** Closes the message DialogManager shows. */
    private void dismiss() throws Exception {
        assertTrue(((Boolean) game.get("app.game.DialogManager", "active")).booleanValue());
        game.frames(5);
        game.press(53);
        game.frames(5);
    }

    /** Loads the map as the map select's confirm does (the map select is a job of its own). */
    private void toMap(Object world, int map) throws Exception {
        game.call(world, "requestMode", new Object[] {new Integer(4)});
        game.call(world, "setMode", new Object[] {new Integer(map)});
        game.call(world, "setLocked", new Object[] {Boolean.TRUE});
        game.frames(3);
        waitPlay(world, map);
    }

    /** Waits until the hero walks the map with no loading, title card or script on. */
    private void waitPlay(Object world, int map) throws Exception {
        Object screen = game.get("app.game.GameCanvas", "engine");
        long end = System.currentTimeMillis() + 30000;
        while (((Integer) game.call(world, "getCurrentMode", new Object[0])).intValue() != 1 || game.getInt(world, "mode") != map
                || ((Boolean) game.call(screen, "isIntroActive", new Object[0])).booleanValue()
                || ((Boolean) game.call(screen, "isBusy", new Object[0])).booleanValue()) {
            assertTrue("no play on map " + map, System.currentTimeMillis() < end);
            game.frames(2);
        }
    }
}
