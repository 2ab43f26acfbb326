package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rooms of a fighting map (死亡森林, a 4x4 path of four rooms): a door stays shut until its
 * room is cleared, key 0 shows the room overview (mode 6) and 0 or -7 closes it, 5 on an open
 * door loads the next room of the path with the hero at the door he came through, the boss
 * waits in the last room, and once he is beaten the exit countdown takes the hero back to 圣都.
 * The static helpers (portal, map choice, walking, fighting) serve the other dungeon tests.
 */
public class DungeonTest {
    static final String MAZE = "app.game2.MazeGame";

    @Test
    public void clearedRoomsOpenTheirDoorsAlongThePathToTheBossAndHome() throws Exception {
        GameDriver game = GameDriver.toCity();
        Object world = world(game);
        toMap(game, 2);
        int[] path = (int[]) game.get(MAZE, "path");
        assertEquals(5, path.length);
        assertEquals(0, game.getInt(MAZE, "pathIndex"));

        int[] door = door(path, 0);
        walk(game, door[0], door[1]);
        assertEquals(door[2], trigger(game));
        game.frames(16);
        game.press(53);
        game.frames(3);
        assertEquals("a door before the room is cleared", 1, game.getInt(world, "currentMode"));

        for (int room = 0; room < path.length - 2; room++) {
            clearRoom(game);
            settle(game);
            if (room == 0) {
                game.press(48);
                assertEquals(6, game.getInt(world, "currentMode"));
                game.press(48);
                assertEquals(1, game.getInt(world, "currentMode"));
                game.press(48);
                game.press(-7);
                assertEquals(1, game.getInt(world, "currentMode"));
            }
            door = door(path, room);
            walk(game, door[0], door[1]);
            assertEquals(door[2], trigger(game));
            game.frames(16);
            game.press(53);
            await(game, 4, 2000);
            await(game, 1, 10000);
            assertEquals(room + 1, game.getInt(MAZE, "pathIndex"));
            // The hero comes in at the door facing the one he left by: west 78,242, east 642,242,
            // north 360,210, south 360,245 (the boss room's script may have walked him a step).
            int step = path[room + 1] - path[room];
            assertEquals(step == 1 ? 78 : step == -1 ? 642 : 360, x(game), 16);
            assertEquals(step == 4 ? 210 : step == -4 ? 245 : 242, y(game), 16);
            settle(game);
        }

        Object[] sprites = (Object[]) game.get(game.get("app.game2.GameHost", "mapView"), "sprites");
        assertEquals(game.call("app.game2.GameHost", "getBossKind", new Object[] {new Integer(2)}),
                game.call(sprites[11], "getInitialKind", new Object[0]));
        clearRoom(game);
        // With task 1 running, the boss's fall plays a scene (func 26) that starts the countdown.
        settle(game);
        assertTrue(((Boolean) game.get("app.game2.GameScreen", "timerRunning")).booleanValue());
        await(game, 4, 15000);
        assertEquals(1, game.getInt(world, "mode"));
        await(game, 1, 10000);
        assertEquals(615, x(game));
        // No room overview in the city.
        game.press(48);
        assertEquals(1, game.getInt(world, "currentMode"));
        game.stop();
    }

    static Object world(GameDriver game) throws Exception {
        return game.get(game.get("app.game.GameCanvas", "engine"), "world");
    }

    static Object hero(GameDriver game) throws Exception {
        return game.get(world(game), "player");
    }

    static int x(GameDriver game) throws Exception {
        return game.getInt(hero(game), "posX");
    }

    static int y(GameDriver game) throws Exception {
        return game.getInt(hero(game), "posY");
    }

    static int number(GameDriver game, Object target, String method) throws Exception {
        return ((Number) game.call(target, method, new Object[0])).intValue();
    }

    static boolean busy(GameDriver game) throws Exception {
        Object screen = game.get("app.game.GameCanvas", "engine");
        return ((Boolean) game.call(screen, "isBusy", new Object[0])).booleanValue()
                || ((Boolean) game.call(screen, "isIntroActive", new Object[0])).booleanValue();
    }

    /** Waits until the world is in the screen mode. */
    static void await(GameDriver game, int mode, long timeout) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        while (game.getInt(world(game), "currentMode") != mode) {
            assertTrue("mode " + mode + " did not come", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Walks the hero near a point: long holds first, then single steps; where someone stands in
     * the way he steps 64 px up or down and tries again.
     */
    static void walk(GameDriver game, int tx, int ty) throws Exception {
        for (int i = 0; i < 60 && Math.abs(x(game) - tx) > 8; i++) {
            int before = x(game);
            game.hold(x(game) < tx ? -4 : -3, Math.max(1, Math.abs(x(game) - tx) / 8 - 2));
            if (x(game) == before) {
                game.hold(y(game) < 240 ? -2 : -1, 8);
            }
        }
        for (int i = 0; i < 30 && Math.abs(y(game) - ty) > 8; i++) {
            game.hold(y(game) < ty ? -2 : -1, Math.max(1, Math.abs(y(game) - ty) / 8 - 2));
        }
    }

    /** Where the hero stands to use the door from path[index] to path[index + 1], and its trigger type. */
    static int[] door(int[] path, int index) {
        int step = path[index + 1] - path[index];
        return step == -4 ? new int[] {360, 182, 4} : step == 4 ? new int[] {360, 297, 5}
                : step == -1 ? new int[] {28, 242, 2} : new int[] {692, 242, 3};
    }

    /** The trigger under the hero. */
    static int trigger(GameDriver game) throws Exception {
        Object[] at = {new Integer(x(game)), new Integer(y(game))};
        return ((Number) game.call(game.get("app.game2.GameHost", "mapView"), "findTriggerAt", at)).intValue();
    }

    /** Lets loading, scripts and intro cards pass until the hero plays. */
    static void settle(GameDriver game) throws Exception {
        Object world = world(game);
        long end = System.currentTimeMillis() + 60000;
        game.frames(2);
        while (game.getInt(world, "currentMode") != 1 || busy(game)) {
            assertTrue("the game did not settle: mode " + game.getInt(world, "currentMode") + " cursor "
                    + game.getInt(game.get("app.game.GameCanvas", "engine"), "sceneStep") + " dialog "
                    + game.get("app.game.DialogManager", "active") + " " + game.get("app.game.DialogManager", "mode"),
                    System.currentTimeMillis() < end);
            if (game.getInt(world, "currentMode") == 1 && busy(game)) {
                advance(game);
            } else {
                game.frames(5);
            }
        }
    }

    /** Pages a script on: 5 for its lines, -7 ("no") for a yes/no box. */
    static void advance(GameDriver game) throws Exception {
        boolean box = ((Boolean) game.get("app.game.DialogManager", "opened")).booleanValue()
                && ((Number) game.get("app.game.DialogManager", "mode")).intValue() == 1;
        game.press(box ? -7 : 53);
    }

    /**
     * From 圣都: walks onto the portal and answers the first-visit hints (the portal hint, func
     * 98, plays by itself; the skill-page offer for unspent points, func 97, gets "no") until
     * the map list (mode 5) shows.
     */
    static void portal(GameDriver game) throws Exception {
        Object world = world(game);
        walk(game, 1150, 252);
        Object screen = game.get("app.game.GameCanvas", "engine");
        for (int i = 0; i < 20 && game.getInt(world, "currentMode") != 5; i++) {
            game.press(game.getInt(screen, "sceneStep") == 102 ? -7 : 53);
        }
        assertEquals(5, game.getInt(world, "currentMode"));
    }

    /** Through the portal, picks the map with 4/6 and 5, and plays on once it has loaded. */
    static void toMap(GameDriver game, int map) throws Exception {
        choose(game, map);
        settle(game);
    }

    /**
     * As toMap, but puts the hero in another room of the path while the map loads (a start
     * point for a deeper room, where DungeonTest walks the doors); returns still loading.
     */
    static void toRoom(GameDriver game, int map, int room) throws Exception {
        choose(game, map);
        Object world = world(game);
        while (game.getInt(world, "currentMode") != 4 || game.getInt(world, "loadStep") < 5) {
            Thread.sleep(10);
        }
        game.set(MAZE, "pathIndex", new Integer(room));
    }

    private static void choose(GameDriver game, int map) throws Exception {
        portal(game);
        Object world = world(game);
        int[] types = (int[]) game.get(world, "listTypes");
        for (int i = 0; i < 12 && types[game.getInt(world, "lastSelected")] != map; i++) {
            int at = 0;
            while (types[at] != map) {
                at++;
            }
            game.press(at < game.getInt(world, "lastSelected") ? -3 : -4);
        }
        game.press(53);
        await(game, 4, 2000);
        assertEquals(map, game.getInt(world, "mode"));
    }

    /** The live creature nearest the hero, or null. */
    static Object nearest(GameDriver game) throws Exception {
        Object[] sprites = (Object[]) game.get(game.get("app.game2.GameHost", "mapView"), "sprites");
        Object best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; sprites != null && i < sprites.length; i++) {
            if (sprites[i] == null) {
                continue;
            }
            int state = number(game, sprites[i], "getState");
            int distance = Math.abs(game.getInt(sprites[i], "posX") - x(game))
                    + Math.abs(game.getInt(sprites[i], "posY") - y(game));
            if (state != 3 && state != 4 && state != 6 && distance < bestDistance) {
                best = sprites[i];
                bestDistance = distance;
            }
        }
        return best;
    }

    /** Steps next to the creature, faces it and strikes with 5. */
    static void strike(GameDriver game, Object creature) throws Exception {
        int cx = game.getInt(creature, "posX");
        walk(game, cx + (x(game) < cx ? -40 : 40), game.getInt(creature, "posY"));
        boolean right = game.getInt(creature, "posX") > x(game);
        if (((Boolean) game.call(hero(game), "isFacingRight", new Object[0])).booleanValue() != right) {
            game.press(right ? -4 : -3);
        }
        for (int k = 0; k < 3; k++) {
            game.press(53);
        }
    }

    /** Fights until the room is cleared, and in the boss room until the boss is gone. */
    static void clearRoom(GameDriver game) throws Exception {
        Object world = world(game);
        for (int round = 0; round < 150; round++) {
            boolean[] cleared = (boolean[]) game.get(world, "unlocked");
            Object[] sprites = (Object[]) game.get(game.get("app.game2.GameHost", "mapView"), "sprites");
            if (cleared[game.getInt(MAZE, "pathIndex")]
                    && (sprites[11] == null || number(game, sprites[11], "getState") == 6)) {
                return;
            }
            Object creature = nearest(game);
            if (busy(game)) {
                advance(game);
            } else if (creature == null) {
                game.frames(5);
            } else {
                strike(game, creature);
            }
        }
        throw new AssertionError("the room was not cleared");
    }
}
