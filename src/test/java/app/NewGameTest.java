package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Menu entry 0 starts a new game: the intro pages type themselves out and -7 skips them, the
 * script's prologue runs with its tutorial prompts, each of which waits for its own key, the
 * story pages close on -7, and the hero ends up in 圣都 walking under the player's keys.
 */
public class NewGameTest {
    /** The key each tutorial prompt (sceneStep 2..9, 14, 26, 27) waits for. */
    private static final int[] PROMPT_KEYS = {0, 0, 52, 54, 50, 56, 53, 49, 53, 53, 0, 0, 0, 0, 35,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 48, 48};

    /** playUntil's stop meaning: until the hero is free in 圣都. */
    private static final int CITY = Integer.MIN_VALUE;

    private GameDriver game;
    private Object screen;
    private Object world;

    @Test
    public void newGamePlaysIntroAndTutorialThenHandsTheHeroToThePlayer() throws Exception {
        game = GameDriver.toMenu();
        screen = game.get("app.game.GameCanvas", "engine");
        game.press(53);
        game.waitFor("app.game2.GameScreen", "currentState", 6, 10000);
        world = game.get(screen, "world");
        assertEquals(10, slot());
        game.frames(20);
        assertTrue("the intro text types itself", game.getInt(world, "revealedChars") > 0);
        game.press(-7);
        assertEquals(11, slot());
        assertEquals(0, ((Integer) game.call(game.get(screen, "scriptRunner"), "getPosition", new Object[0])).intValue());

        playUntil(2);
        Object hero = game.get(world, "player");
        int x = game.getInt(hero, "posX");
        game.press(53);
        game.press(54);
        game.press(50);
        game.frames(10);
        assertEquals("the first prompt waits for 4", 2, cursor());
        assertEquals(x, game.getInt(hero, "posX"));
        game.press(52);
        assertEquals(3, cursor());

        boolean storyPages = playUntil(CITY);
        assertTrue("the story pages were shown and closed", storyPages);
        hero = game.get(world, "player");
        assertEquals(1, game.getInt(world, "mode"));
        assertEquals(40, ((Integer) game.call(hero, "getLevel", new Object[0])).intValue());
        x = game.getInt(hero, "posX");
        game.hold(-4, 6);
        assertTrue("the hero walks on the player's keys", game.getInt(hero, "posX") > x + 16);
        game.stop();
    }

    private int slot() throws Exception {
        return ((Integer) game.call(world, "getCurrentMode", new Object[0])).intValue();
    }

    private int cursor() throws Exception {
        return game.getInt(screen, "sceneStep");
    }

    private boolean flag(String cls, String field) throws Exception {
        return ((Boolean) game.get(cls, field)).booleanValue();
    }

    /**
     * Answers every prompt, line and message of the running scenes until sceneStep reaches
     * stop, or (stop CITY) until the hero is free in 圣都. Closes the story pages with -7 and
     * tells whether they were shown.
     */
    private boolean playUntil(int stop) throws Exception {
        boolean pages = false;
        long end = System.currentTimeMillis() + 150000;
        while (System.currentTimeMillis() < end) {
            int c = cursor();
            if (c == stop || stop == CITY && c == 0 && slot() == 1 && game.getInt(world, "mode") == 1
                    && !((Boolean) game.call(screen, "isBusy", new Object[0])).booleanValue()) {
                return pages;
            }
            int key = c >= 0 && c < PROMPT_KEYS.length ? PROMPT_KEYS[c] : 0;
            if (slot() == 12 && !pages) {
                // The pages run about 170 frames on their own; -7 closes them at once.
                pages = true;
                game.frames(10);
                game.press(-7);
                for (int i = 0; i < 20 && slot() == 12; i++) {
                    game.frames(1);
                }
                assertTrue("-7 closes the story pages", slot() != 12);
                continue;
            } else if (key == 0 && (flag("app.game2.GameScreen", "popupRunning") || flag("app.game.DialogManager", "active"))) {
                key = 53;
            }
            if (key != 0) {
                game.press(key);
            } else {
                game.frames(1);
            }
        }
        throw new AssertionError("stuck at sceneStep " + cursor() + ", mode " + slot());
    }
}
