package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * On 圣嘉雪山 the cleared room before the boss shows a marker; 5 next to it offers a sword
 * (mode 15): "否" walks away, "是" with exactly 10,000 gold is refused with "金钱不足！", and with
 * more the 10,000 gold are taken for the sword of city 1.
 */
public class BossRoomPurchaseTest {
    private GameDriver game;
    private Object world;

    @Test
    public void theMarkerSellsTheSwordForTenThousandGold() throws Exception {
        game = GameDriver.toCity();
        world = DungeonTest.world(game);
        Object hero = DungeonTest.hero(game);
        // Start point: task 7's start opens 圣嘉雪山 (TaskManager.startTask calls unlockMap(6)).
        game.call(world, "unlockMap", new Object[] {new Integer(6)});
        // Start point: the hero stands in the cleared room before the boss's (DungeonTest walks
        // the doors): of 圣嘉雪山's seven rooms, room 5, cleared, its wave all fallen.
        DungeonTest.toRoom(game, 6, 5);
        assertEquals(8, ((int[]) game.get(DungeonTest.MAZE, "path")).length);
        ((boolean[]) game.get(world, "unlocked"))[5] = true;
        game.set(game.get("app.game2.GameHost", "mapView"), "sprites",
                java.lang.reflect.Array.newInstance(game.type("app.effect.Creature"), 12));
        DungeonTest.settle(game);
        assertTrue(((Boolean) game.get(world, "offerShown")).booleanValue());
        DungeonTest.walk(game, game.getInt(world, "targetX"), 255);

        game.call(hero, "setGold", new Object[] {new Integer(10000)});
        offer(-7);
        assertEquals(10000, DungeonTest.number(game, hero, "getGold"));
        offer(-6);
        assertEquals("金钱不足！", message());
        assertEquals(10000, DungeonTest.number(game, hero, "getGold"));
        leave();

        game.call(hero, "setGold", new Object[] {new Integer(12000)});
        Object[] items = (Object[]) game.get(world, "items");
        int free = 0;
        while (items[free] != null) {
            free++;
        }
        offer(-6);
        assertEquals("购买成功！", message());
        assertEquals(2000, DungeonTest.number(game, hero, "getGold"));
        assertEquals(1, game.getInt(items[free], "swordKind"));
        leave();
        game.stop();
    }

    /** 5 at the marker opens the offer (mode 15); the key answers it. */
    private void offer(int key) throws Exception {
        game.press(53);
        assertEquals(15, game.getInt(world, "currentMode"));
        game.frames(3);
        game.press(key);
        if (key == -7) {
            DungeonTest.await(game, 1, 2000);
        }
    }

    private String message() throws Exception {
        game.frames(5);
        return (String) game.call(game.get("app.game.DialogManager", "textPainter"), "getLine",
                new Object[] {new Integer(0)});
    }

    /** Any key closes the answer, and the game goes back to play. */
    private void leave() throws Exception {
        game.press(-5);
        DungeonTest.await(game, 1, 2000);
    }
}
