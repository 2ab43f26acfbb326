package app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BootTest {
    @Test
    public void bootsThroughPromptAndLoadingToTitleAndMenu() throws Exception {
        GameDriver game = GameDriver.toTitle();
        assertEquals(-100, game.getInt("app.game2.GameScreen2", "loadState"));
        game.stop();
        GameDriver.toMenu().stop();
    }
}
