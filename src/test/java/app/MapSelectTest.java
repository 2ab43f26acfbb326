package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The 圣都 portal: 5 on it opens the map list (mode 5) on the last open map, 4/6 step through
 * the open maps only, 5 refuses a shut map with "场景尚未开启" and otherwise travels: the map
 * loads, its bar's marker moving, with a new room path and the hero at its first room's entrance.
 */
public class MapSelectTest {
    @Test
    public void thePortalListsTheOpenMapsAndTravels() throws Exception {
        GameDriver game = GameDriver.toCity();
        Object world = DungeonTest.world(game);
        DungeonTest.portal(game);
        int[] maps = (int[]) game.get(world, "listTypes");
        int[] open = (int[]) game.get(world, "mapUnlocked");
        // The level-40 setup opened maps 0..5; the list starts on the last of them.
        assertEquals(5, maps[game.getInt(world, "lastSelected")]);
        game.press(-4);
        assertEquals(5, maps[game.getInt(world, "lastSelected")]);
        game.press(-3);
        assertEquals(4, maps[game.getInt(world, "lastSelected")]);

        // No key steps onto a shut map, so map 4 is shut under the cursor, as a save could
        // hold it, to reach the refusal.
        open[4] = 0;
        game.press(53);
        assertEquals(5, game.getInt(world, "currentMode"));
        assertEquals("场景尚未开启", game.call(game.get("app.game.DialogManager", "textPainter"), "getLine",
                new Object[] {new Integer(0)}));
        game.frames(5);
        game.press(53);
        game.frames(3);
        assertEquals(Boolean.FALSE, game.get("app.game.DialogManager", "active"));
        open[4] = 1;

        game.press(53);
        DungeonTest.await(game, 4, 2000);
        assertEquals(4, game.getInt(world, "mode"));
        DungeonTest.await(game, 1, 10000);
        assertTrue("the loading bar's marker moved", game.getInt("app.game2.GameHost", "loadingX") > 0);
        int[] path = (int[]) game.get(DungeonTest.MAZE, "path");
        assertEquals(6, path.length);
        assertEquals(0, game.getInt(DungeonTest.MAZE, "pathIndex"));
        assertEquals(176, DungeonTest.x(game));
        assertEquals(295, DungeonTest.y(game));
        game.stop();
    }

    @Test
    public void travelToMapSixLoadsTheBossFramesIntoHisOwnBank() throws Exception {
        GameDriver game = GameDriver.toCity();
        ((int[]) game.get(DungeonTest.world(game), "mapUnlocked"))[6] = 1;
        DungeonTest.toMap(game, 6);
        game.stop();
        Object bank = game.get("app.effect.RoleSprites", "roleQiheizhihun");
        short[] keys = (short[]) game.get(bank, "cacheKeys");
        byte[] modes = (byte[]) game.get(bank, "cacheModes");
        int mode = ((Integer) game.call("app.game2.GameScreen", "mapIconId", new Object[] {new Byte((byte) 13)})).intValue();
        int tinted = 0;
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] >= 0 && modes[i] == mode) {
                tinted++;
            }
        }
        assertEquals("frames 0..22 in his tint", 23, tinted);
    }
}
