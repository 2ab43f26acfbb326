package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Tasks 78 (吟游诗人, NPC 36) and 79 (治安官, NPC 37) hand over four gems and four enchant
 * stones. In the bag the worn sword is taken off, a gem is set into its first slot (镶嵌) and
 * an enchant stone onto it (附魔), each stone used up and its task completed; a second 附魔
 * overwrites the first.
 */
public class InlayEnchantTest {
    @Test
    public void inlayAGemAndEnchantTheSwordTwice() throws Exception {
        GameDriver game = GameDriver.toCity();
        Object screen = game.get("app.game.GameCanvas", "engine");
        Object world = game.get(screen, "world");
        int[] status = (int[]) game.get("app.game2.TaskManager", "taskStatus");
        game.walkTo(891, 238);
        EnhanceTest.choose(game, 1);
        page(game, screen);
        game.walkTo(1013, 254);
        EnhanceTest.choose(game, 1);
        page(game, screen);
        assertEquals(1, status[78]);
        assertEquals(1, status[79]);

        game.press(-6);
        game.press(54);
        game.press(54);
        game.press(53);
        game.press(50);
        game.press(53);
        game.press(56);
        game.press(53);
        game.frames(6);
        game.press(56);
        Object[] items = (Object[]) game.get(world, "items");
        int sword = EnhanceTest.find(game, items, "app.item.Equipment", 1);
        int gem = EnhanceTest.find(game, items, "app.item.Stone", 5);
        Object stone = items[gem];
        act(game, world, sword, 2);
        game.press(53);
        moveTo(game, world, gem);
        game.press(53);
        game.press(53);
        assertEquals("镶嵌成功！", EnhanceTest.message(game));
        assertTrue(stone == game.call(items[sword], "getGemSlot1", new Object[0]));
        assertNull(items[gem]);
        assertEquals(3, status[78]);

        for (int category = 1; category <= 2; category++) {
            game.frames(6);
            game.press(53);
            int enchant = EnhanceTest.find(game, items, "app.item.Stone", category);
            act(game, world, sword, 3);
            moveTo(game, world, enchant);
            game.press(53);
            game.press(53);
            assertEquals("附魔成功！", EnhanceTest.message(game));
            Object magic = game.call(items[sword], "getMagicGem", new Object[0]);
            assertEquals(category, ((Byte) game.call(magic, "getCategory", new Object[0])).intValue());
            assertNull(items[enchant]);
        }
        assertEquals(3, status[79]);
        game.stop();
    }

    /** Opens the menu of a bag cell and picks an entry. */
    private static void act(GameDriver game, Object world, int cell, int entry) throws Exception {
        moveTo(game, world, cell);
        EnhanceTest.choose(game, entry);
    }

    /** Moves the grid focus of the bag or of a picker to a cell of the first page. */
    private static void moveTo(GameDriver game, Object world, int cell) throws Exception {
        for (int i = 0; i < 20 && game.getInt(world, "focusIndex") != cell; i++) {
            int at = game.getInt(world, "focusIndex");
            game.press(at / 7 < cell / 7 ? 56 : at / 7 > cell / 7 ? 50 : at < cell ? 54 : 52);
        }
        assertEquals(cell, game.getInt(world, "focusIndex"));
    }

    private static void page(GameDriver game, Object screen) throws Exception {
        for (int i = 0; i < 20 && ((Boolean) game.get(screen, "scriptBusy")).booleanValue(); i++) {
            game.press(53);
        }
    }
}
