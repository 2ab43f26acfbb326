package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Walking in 圣都: the arrows and 2/4/6/8 move the hero 8 px a frame (a side key first turns
 * him), the camera keeps him near the middle of the screen, a quick double tap of 6 dashes,
 * and the wall along the top and the map's lower edge stop him.
 */
public class WalkTest {
    private GameDriver game;
    private Object hero;

    @Test
    public void keysWalkAndDashTheHeroAndTheCameraFollowsUntilTheWallsStopHim() throws Exception {
        // 圣都 is reached through a new game (NewGameTest plays the prologue itself).
        game = GameDriver.toCity();
        hero = game.get(game.get(game.get("app.game.GameCanvas", "engine"), "world"), "player");
        int x = x();
        int camera = camera();
        game.hold(-4, 10);
        assertTrue(((Boolean) game.get(hero, "facingRight")).booleanValue());
        assertTrue("the right arrow walks right", x() >= x + 64);
        assertTrue("the camera follows", camera() >= camera + 64);
        assertTrue("the hero stays near the middle", Math.abs(x() - camera() - 120) <= 40);

        x = x();
        game.hold(52, 6);
        assertFalse(((Boolean) game.get(hero, "facingRight")).booleanValue());
        assertTrue("4 turns, then walks left", x() < x - 24);

        game.hold(54, 2);
        x = x();
        game.doubleTap(54);
        assertEquals("a double tap of 6 dashes", 13, state());
        game.frames(4);
        assertTrue("the dash outruns walking", x() > x + 8 * 8);

        game.hold(50, 30);
        int y = y();
        game.hold(-1, 10);
        assertEquals("the wall stops him", y, y());
        int[] cells = (int[]) game.get(game.get("app.game.map.MapView", "tileMap"), "cellAttributes");
        int cols = game.getInt("app.game.map.MapView", "cols");
        assertEquals(1, cells[(y - 24) / 24 * cols + x() / 24]);
        assertTrue(cells[y / 24 * cols + x() / 24] != 1);
        assertTrue(y < 284 - 64);

        game.hold(56, 30);
        assertEquals("the map's lower edge stops him", 310, y());
        game.stop();
    }

    private int x() throws Exception {
        return game.getInt(hero, "posX");
    }

    private int y() throws Exception {
        return game.getInt(hero, "posY");
    }

    private int state() throws Exception {
        return ((Byte) game.call(hero, "getState", new Object[0])).intValue();
    }

    private int camera() throws Exception {
        return game.getInt("app.game.map.MapView", "offsetX");
    }
}
