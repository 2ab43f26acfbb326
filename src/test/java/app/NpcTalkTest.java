package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * In 圣都 the hero walks up to 玛利亚 (NPC 34): her speech bubble marks her, 5 opens her menu
 * (mode 8: 交谈, 任务, 取消), and 交谈 runs her talk script, whose line shows in the popup until
 * 5 pages it away. 凯特 (NPC 32) offers five entries, and -7 closes his menu.
 */
public class NpcTalkTest {
    @Test
    public void talkToMariaShowsHerLineAndKateHasFiveEntries() throws Exception {
        GameDriver game = GameDriver.toCity();
        Object screen = game.get("app.game.GameCanvas", "engine");
        Object world = game.get(screen, "world");
        game.walkTo(493, 239);
        assertEquals(34, game.getInt(world, "selectedNpc"));
        game.press(53);
        assertEquals(8, game.getInt(world, "currentMode"));
        assertTrue(((Boolean) game.get("app.game2.HudPainter", "menuOpen")).booleanValue());
        assertEquals(3, game.getInt(world, "labelCount"));
        game.press(53);
        game.frames(8);
        assertTrue(((Boolean) game.get("app.game2.GameScreen", "popupRunning")).booleanValue());
        assertEquals("玛利亚：", game.get("app.game2.GameScreen", "popupTitle"));
        assertTrue(((String) game.get("app.game2.GameScreen", "popupBody")).length() > 0);
        for (int i = 0; i < 10 && ((Boolean) game.get(screen, "scriptBusy")).booleanValue(); i++) {
            game.press(53);
        }
        assertFalse(((Boolean) game.get(screen, "scriptBusy")).booleanValue());
        assertEquals(1, game.getInt(world, "currentMode"));

        game.walkTo(254, 236);
        assertEquals(32, game.getInt(world, "selectedNpc"));
        game.press(53);
        assertEquals(5, game.getInt(world, "labelCount"));
        game.press(-7);
        game.frames(2);
        assertEquals(1, game.getInt(world, "currentMode"));
        game.stop();
    }
}
