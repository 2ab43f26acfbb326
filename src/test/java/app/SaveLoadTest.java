package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Saving in game (系统项 存储记录, only in 圣都) and loading back: through 系统项 读取记录, and
 * through the main menu's continue after 系统项 回主菜单; an empty slot offers a new game instead.
 */
public class SaveLoadTest {
    private static final String SCREEN = "app.game2.GameScreen";
    private static final String CANVAS = "app.game.GameCanvas";

    @Test
    public void emptySlotOffersANewGame() throws Exception {
        // MicroEmulator's headless mode keeps record stores in memory: each boot starts empty.
        GameDriver game = GameDriver.toMenu();
        game.press(-2);
        game.press(-6);
        game.press(-6);
        assertTrue(((Boolean) game.get("app.game.DialogManager", "active")).booleanValue());
        game.press(-7);
        game.frames(2);
        assertEquals(2, game.getInt(SCREEN, "currentState"));
        assertFalse(((Boolean) game.get(SCREEN, "menuReady")).booleanValue());
        game.press(-6);
        game.press(-6);
        game.waitFor(SCREEN, "currentState", 6, 2000);
        Object screen = game.get(CANVAS, "engine");
        assertTrue(((Boolean) game.get(screen, "newGame")).booleanValue());
        game.stop();
    }

    @Test
    public void savesOnlyInTheCityAndLoadsTheSlotBack() throws Exception {
        GameDriver game = GameDriver.toCity();
        Object hero = game.get(world(game), "player");
        int gold = ((Integer) game.call(hero, "getGold", new Object[0])).intValue();
        int exp = ((Integer) game.call(hero, "getExp", new Object[0])).intValue();
        // A fresh hero has no exp, so the exp read after loading comes from the slot.
        assertTrue(exp > 0);
        save(game, 2);
        assertEquals(1, read(game, 54017, 2));
        assertEquals(gold, read(game, 404, 2));
        assertEquals(exp, read(game, 20, 2));
        byte[] stored = javax.microedition.rms.RecordStore.openRecordStore("shishenlu_v3", false).getRecord(1);
        assertTrue(java.util.Arrays.equals((byte[]) game.get(CANVAS, "saveData"), stored));

        // Out of 圣都 (the portal, then the first open map) saving is refused.
        game.walkTo(1150, 252);
        // The first visits play the portal hints (functions 98 and 97); -7 closes each.
        for (int i = 0; i < 6 && game.getInt(world(game), "currentMode") != 5; i++) {
            game.press(53);
            for (int j = 0; j < 5 && game.getInt(game.get(CANVAS, "engine"), "sceneStep") != 0; j++) {
                game.press(-7);
            }
        }
        game.press(53);
        game.frames(5);
        waitMode(game, 1);
        assertTrue(game.getInt(world(game), "mode") != 1);
        byte[] before = (byte[]) ((byte[]) game.get(CANVAS, "saveData")).clone();
        openSystemMenu(game);
        game.press(-6);
        assertTrue(((Boolean) game.get("app.game.DialogManager", "active")).booleanValue());
        assertFalse(((Boolean) game.get(world(game), "slotPickerOpen")).booleanValue());
        assertTrue(java.util.Arrays.equals(before, (byte[]) game.get(CANVAS, "saveData")));

        // 读取记录 slot 2 goes back to 圣都 with the saved game (the first key closes the message).
        game.frames(3);
        game.press(-2);
        game.press(-2);
        game.press(-6);
        pickSlot(game, 2);
        Object old = world(game);
        game.press(-6);
        waitMode(game, 1, old);
        assertEquals(2, game.getInt(SCREEN, "lastSlot"));
        assertEquals(1, game.getInt(world(game), "mode"));
        hero = game.get(world(game), "player");
        assertEquals(new Integer(gold), game.call(hero, "getGold", new Object[0]));
        assertEquals(new Integer(exp), game.call(hero, "getExp", new Object[0]));
        game.stop();
    }

    @Test
    public void continueFromTheMainMenuLoadsTheSavedSlot() throws Exception {
        GameDriver game = GameDriver.toCity();
        save(game, 1);
        int exp = read(game, 20, 1);
        // 系统项 回主菜单 (the last entry, one up from the first), then continue, slot 1.
        openSystemMenu(game);
        game.press(-1);
        game.press(-6);
        game.press(-6);
        game.waitFor(SCREEN, "currentState", 2, 2000);
        while (game.getInt(SCREEN, "menuEntry") != 1) {
            game.press(-2);
        }
        game.press(-6);
        game.press(-2);
        game.press(-6);
        game.waitFor(SCREEN, "currentState", 6, 2000);
        waitMode(game, 1);
        assertEquals(1, game.getInt(SCREEN, "lastSlot"));
        assertEquals(1, game.getInt(world(game), "mode"));
        Object hero = game.get(world(game), "player");
        assertEquals(new Integer(exp), game.call(hero, "getExp", new Object[0]));
        assertEquals(new Integer(40), game.call(hero, "getLevel", new Object[0]));
        game.stop();
    }

    /** 系统项 存储记录 into an empty slot ("存储成功！"), then back to play. */
    private static void save(GameDriver game, int slot) throws Exception {
        openSystemMenu(game);
        game.press(-6);
        assertTrue(((Boolean) game.get(world(game), "slotPickerOpen")).booleanValue());
        pickSlot(game, slot);
        game.frames(12);
        assertFalse(((Boolean) game.get(world(game), "slotPickerOpen")).booleanValue());
        game.press(-7);
        game.frames(5);
        game.press(-7);
        waitMode(game, 1);
    }

    /** From play, opens the in-game menu on its last tab (系统项) and enters it. */
    private static void openSystemMenu(GameDriver game) throws Exception {
        game.press(-6);
        game.press(-3);
        game.press(-6);
    }

    /** Moves the slot cursor down to the slot and picks it. */
    private static void pickSlot(GameDriver game, int slot) throws Exception {
        while (game.getInt(world(game), "selectedSlot") != slot) {
            game.press(-2);
        }
        game.press(-6);
    }

    /** Waits until the world shows the screen mode, with a time limit. */
    private static void waitMode(GameDriver game, int mode) throws Exception {
        waitMode(game, mode, null);
    }

    /** The same in a world other than the old one (a load builds a new world). */
    private static void waitMode(GameDriver game, int mode, Object old) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (world(game) == null || world(game) == old || game.getInt(world(game), "currentMode") != mode) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("world mode is not " + mode);
            }
            game.frames(1);
        }
    }

    private static Object world(GameDriver game) throws Exception {
        return game.get(game.get(CANVAS, "engine"), "world");
    }

    private static int read(GameDriver game, int packed, int index) throws Exception {
        return ((Integer) game.call(CANVAS, "readBits", new Object[] {new Integer(packed), new Integer(index)})).intValue();
    }
}
