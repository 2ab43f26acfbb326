package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * An interruption (another screen over the canvas) pauses the game: the play timer stops, the
 * pause screen takes the keys, and only -6 resumes.
 */
public class PauseTest {
    @Test
    public void interruptionPausesUntilLeftSoftKey() throws Exception {
        GameDriver game = GameDriver.toMenu();
        game.interrupt(3);
        assertTrue(((Boolean) game.get("app.game.GameCanvas", "paused")).booleanValue());
        assertTrue(((Boolean) game.get("app.game2.GameHost", "timerStopped")).booleanValue());
        game.press(-2);
        game.press(-7);
        assertTrue(((Boolean) game.get("app.game.GameCanvas", "paused")).booleanValue());
        assertEquals(0, game.getInt("app.game2.GameScreen", "menuEntry"));
        game.press(-6);
        assertFalse(((Boolean) game.get("app.game.GameCanvas", "paused")).booleanValue());
        assertFalse(((Boolean) game.get("app.game2.GameHost", "timerStopped")).booleanValue());
        // The -6 that resumed is not passed on to the menu; the next key is.
        assertTrue(((Boolean) game.get("app.game2.GameScreen", "menuReady")).booleanValue());
        game.press(-2);
        assertEquals(1, game.getInt("app.game2.GameScreen", "menuEntry"));
        game.stop();
    }
}
