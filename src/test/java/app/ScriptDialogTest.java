package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Scripted events in 圣都: talking to 比蒙婆婆 plays her lines, each held until 5; the first
 * step onto the portal plays the hint, held until a key; the next one asks "现在打开技能界面吗？"
 * (unspent skill points), where 否 goes back to play and 是 opens the skills tab.
 */
public class ScriptDialogTest {
    private GameDriver game;
    private Object screen;
    private Object world;

    @Test
    public void scriptsShowTheirLinesAndWaitForKeysAndChoicesBranch() throws Exception {
        // 圣都 is reached through a new game (NewGameTest plays the prologue itself).
        game = GameDriver.toCity();
        screen = game.get("app.game.GameCanvas", "engine");
        world = game.get(screen, "world");

        game.walkTo(137, 242);
        game.press(53);
        game.press(53);
        assertEquals("交谈 plays 比蒙婆婆's script", 13, func());
        waitFor("app.game2.GameScreen", "popupRunning");
        int line = game.getInt("app.game2.GameScreen", "popupLine");
        game.frames(20);
        assertTrue(busy());
        assertTrue("a line waits for 5", flag("app.game2.GameScreen", "popupRunning"));
        assertEquals(line, game.getInt("app.game2.GameScreen", "popupLine"));
        for (int i = 0; i < 20 && busy(); i++) {
            game.press(53);
        }
        assertFalse(flag("app.game2.GameScreen", "popupRunning"));
        assertFalse("the last line ends the script", busy());
        assertEquals(1, score(13));

        // Step by step onto the portal: the hint plays on the first step, with no key.
        game.walkTo(1100, 250);
        for (int i = 0; i < 40 && func() != 98; i++) {
            game.hold(-4, 1);
        }
        assertEquals(98, func());
        game.frames(20);
        assertTrue("the hint waits for a key", busy() && flag("app.game.DialogManager", "active"));
        game.press(53);
        game.frames(3);
        assertFalse(busy());
        assertEquals(1, score(98));

        game.press(53);
        assertEquals(97, func());
        waitFor("app.game.DialogManager", "active");
        game.frames(6);
        game.press(53);
        waitFor("app.game.DialogManager", "active");
        game.frames(20);
        assertEquals("the question waits for an answer", 102, game.getInt(screen, "sceneStep"));
        game.press(-7);
        assertFalse("否 goes back to play", busy());
        assertEquals(1, slot());
        assertEquals(1, score(97));

        // Asked again (as on the first visit), 是 opens the in-game menu on the skills tab.
        ((java.util.Vector) game.get(game.get("app.game2.GameScreen", "plotFlags"), "items")).setElementAt("0", 97);
        game.press(53);
        waitFor("app.game.DialogManager", "active");
        game.frames(6);
        game.press(53);
        waitFor("app.game.DialogManager", "active");
        game.frames(6);
        game.press(-6);
        game.frames(3);
        assertEquals(2, slot());
        assertEquals(1, game.getInt(world, "menuTab"));
        game.stop();
    }

    private int func() throws Exception {
        return ((Integer) game.call(game.get(screen, "scriptRunner"), "getPosition", new Object[0])).intValue();
    }

    private boolean busy() throws Exception {
        return ((Boolean) game.call(screen, "isBusy", new Object[0])).booleanValue();
    }

    private int slot() throws Exception {
        return ((Integer) game.call(world, "getCurrentMode", new Object[0])).intValue();
    }

    private int score(int n) throws Exception {
        return ((Integer) game.call(game.get("app.game2.GameScreen", "plotFlags"), "get", new Object[] {new Integer(n)})).intValue();
    }

    private boolean flag(String cls, String field) throws Exception {
        return ((Boolean) game.get(cls, field)).booleanValue();
    }

    private void waitFor(String cls, String field) throws Exception {
        for (int i = 0; i < 50 && !flag(cls, field); i++) {
            game.frames(1);
        }
        assertTrue(cls + "." + field, flag(cls, field));
    }
}
