package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The main menu's entries other than new game and continue: the list wraps, settings steps the
 * volume, help and about page their texts, more games hands the portal address to the phone and
 * leaves, and exit asks first.
 */
public class MainMenuTest {
    private static final String SCREEN = "app.game2.GameScreen";

    @Test
    public void listWrapsAndSettingsHelpAboutOpenAndClose() throws Exception {
        GameDriver game = GameDriver.toMenu();
        game.press(-1);
        assertEquals(6, game.getInt(SCREEN, "menuEntry"));
        game.press(-2);
        game.press(-2);
        assertEquals(1, game.getInt(SCREEN, "menuEntry"));

        // Settings: the sound prompt was answered "no", so the volume starts at step 0.
        open(game, 3);
        game.press(-4);
        game.frames(6);
        assertEquals(33, game.getInt("app.game.GameCanvas", "volume"));
        for (int i = 0; i < 3; i++) {
            game.press(-4);
            game.frames(6);
        }
        assertEquals(3, game.getInt(SCREEN, "volumeLevel"));
        assertEquals(100, game.getInt("app.game.GameCanvas", "volume"));
        game.press(-3);
        game.frames(6);
        assertEquals(66, game.getInt("app.game.GameCanvas", "volume"));
        game.press(-7);
        assertTrue(((Boolean) game.get(SCREEN, "menuReady")).booleanValue());

        // Help (entry 4) pages text frame 5, longer than a page: 8 held scrolls it, -7 closes and
        // opening again starts at the top. About (entry 5) fits a page; -6 closes it too.
        Object help = game.get(game.get("app.game.GameCanvas", "engine"), "helpText");
        open(game, 4);
        game.hold(-2, 3);
        assertTrue(game.getInt(help, "topLine") > 0);
        game.press(-7);
        assertTrue(((Boolean) game.get(SCREEN, "menuReady")).booleanValue());
        game.press(-6);
        assertEquals(0, game.getInt(help, "topLine"));
        game.press(-7);
        open(game, 5);
        assertFalse(((Boolean) game.get(SCREEN, "menuReady")).booleanValue());
        game.press(-6);
        assertTrue(((Boolean) game.get(SCREEN, "menuReady")).booleanValue());
        game.stop();
    }

    @Test
    public void exitAsksNoReturnsYesShowsPromoThenLeaves() throws Exception {
        GameDriver game = GameDriver.toMenu();
        open(game, 6);
        game.waitFor(SCREEN, "currentState", 124, 2000);
        game.press(-7);
        game.waitFor(SCREEN, "currentState", 2, 2000);
        game.press(-6);
        game.waitFor(SCREEN, "currentState", 124, 2000);
        game.press(-6);
        game.waitFor(SCREEN, "currentState", 123, 2000);
        assertTrue(game.running());
        game.press(-7);
        game.frames(5);
        assertFalse(game.running());
    }

    @Test
    public void moreGamesRequestsThePortalAndLeaves() throws Exception {
        final Vector shown = new Vector();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                shown.addElement(text);
            }
        });
        GameDriver game = GameDriver.toMenu();
        open(game, 2);
        game.frames(10);
        assertFalse(game.running());
        assertTrue(shown.toString(), shown.toString().indexOf("http://portal.example") >= 0);
    }

    @Test
    public void settingsInGameStepTheVolumeToo() throws Exception {
        GameDriver game = GameDriver.toCity();
        Object world = game.get(game.get("app.game.GameCanvas", "engine"), "world");
        // In-game menu, last tab (系统项), third entry (游戏设置).
        game.press(-6);
        game.press(-3);
        game.press(-6);
        game.press(-2);
        game.press(-2);
        game.press(-6);
        assertTrue(((Boolean) game.get(world, "settingsOpen")).booleanValue());
        game.press(-4);
        game.frames(6);
        game.press(-4);
        game.frames(6);
        assertEquals(66, game.getInt("app.game.GameCanvas", "volume"));
        game.press(-7);
        assertFalse(((Boolean) game.get(world, "settingsOpen")).booleanValue());
        assertEquals(2, game.getInt(world, "currentMode"));
        game.stop();
    }

    /** Moves the cursor down from its place to the entry and selects it. */
    private static void open(GameDriver game, int entry) throws Exception {
        while (game.getInt(SCREEN, "menuEntry") != entry) {
            game.press(-2);
        }
        game.press(-6);
    }
}
