/*
 * Boots games through GameDriver. One test reaches the title with loadState -100 and volume 0,
 * then brings a second, separate game to the menu and stops it. The other answers the sound
 * prompt, screen state 4, with key -6 and expects volume 33 and volumeLevel 1 once state 0 comes.
 */
package app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BootTest {
    @Test
    public void bootsThroughPromptAndLoadingToTitleAndMenu() throws Exception {
        GameDriver game = GameDriver.toTitle();
        assertEquals(-100, game.getInt("app.game2.GameScreen2", "loadState"));
        // toTitle answers the sound prompt with "no".
        assertEquals(0, game.getInt("app.game.GameCanvas", "volume"));
        game.stop();
        GameDriver.toMenu().stop();
    }

    @Test
    public void soundPromptYesTurnsTheVolumeOn() throws Exception {
        GameDriver game = GameDriver.start(new String[0]);
        game.waitFor("app.game2.GameScreen", "currentState", 4, 20000);
        game.press(-6);
        game.waitFor("app.game2.GameScreen", "currentState", 0, 60000);
        assertEquals(33, game.getInt("app.game.GameCanvas", "volume"));
        assertEquals(1, game.getInt("app.game2.GameScreen", "volumeLevel"));
        game.stop();
    }
}
