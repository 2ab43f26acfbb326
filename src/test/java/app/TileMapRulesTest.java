package app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * TileMap's cells in 死亡森林 whose image bank was never loaded: the grid cell drawn into the
 * scroll buffer and the sprite cell drawn on screen are skipped, and the game's graphics stay
 * the drawing target.
 */
public class TileMapRulesTest {
    private static final String VIEW = "app.game.map.MapView";

    @Test
    public void cellsWithoutTheirBankAreSkipped() throws Exception {
        GameDriver game = GameDriver.toCity();
        DungeonTest.toMap(game, 2);
        game.stop();
        Object[] banks = (Object[]) game.get(VIEW, "imageBanks");
        int[] ids = (int[]) game.get(VIEW, "bankIds");
        Integer missing = null;
        for (int i = 0; i < banks.length; i++) {
            if (banks[i] == null) {
                missing = new Integer(ids[i]);
            }
        }
        assertNotNull("a bank of another map's group", missing);
        Object map = game.get(VIEW, "tileMap");
        Object screen = Image.createImage(240, 320).getGraphics();
        game.set("app.game.GameCanvas", "graphics", screen);

        ((int[]) game.get(map, "cellIndex"))[0] = 0;
        ((int[]) game.get(map, "cellBinIds"))[0] = missing.intValue();
        game.call(map, "drawCell", new Object[] {Image.createImage(24, 24).getGraphics(), new Integer(0), new Integer(0), new Integer(0)});
        assertSame(screen, game.get("app.game.GameCanvas", "graphics"));

        ((int[]) game.get(map, "cellBinSources"))[0] = missing.intValue();
        ((boolean[]) game.get(map, "cellIsImage"))[0] = true;
        ((int[]) game.get(map, "cellGroups"))[0] = 9;
        game.call(map, "drawSprites", new Object[] {new Integer(0), new Integer(0), new Integer(9), new Integer(100)});
    }
}
