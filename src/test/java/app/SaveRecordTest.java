/*
 * Checks the save record two ways. The first test writes fields through GameCanvas.writeBits on a
 * freshly started game, then reads them back through readBits and straight out of the canvas's
 * saveData array, which the writes change in place. The second test fills the hero, bag, worn
 * gear, quick slots and flags with known values. It saves slot 2 with saveSlot, continues from
 * that slot into a new world and compares every value that comes back. Both reach the game through
 * GameDriver's name-based get, set and call.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The save record's rules: GameCanvas.readBits/writeBits pack a field as (offset << 4) | bytes,
 * element i at offset + i * bytes, little-endian, clipped at the record's 3379 bytes; and
 * GameScreen.saveSlot / loadSlot bring a game back as it was saved.
 */
public class SaveRecordTest {
    private static final String CANVAS = "app.game.GameCanvas";

    @Test
    public void fieldsPackLittleEndianBySlotAndClipAtTheRecordEnd() throws Exception {
        // No play is needed here; only the canvas's record and its two static helpers are used.
        GameDriver game = GameDriver.start(new String[0]);
        // This is the live array, so the byte checks below see writeBits' changes without fetching
        // it again.
        byte[] data = (byte[]) game.get(CANVAS, "saveData");
        assertEquals(3379, data.length);
        // Four bytes at offset 25 (the gold field), slot 1: bytes 29..32, low byte first.
        write(game, 0x12345678, 404, 1);
        assertEquals(0x78, data[29] & 0xFF);
        assertEquals(0x12, data[32] & 0xFF);
        // Byte 28 is the top byte of slot 0 and byte 33 the low byte of slot 2, so both staying 0
        // shows the write kept to its four bytes.
        assertEquals(0, data[28] | data[33]);
        assertEquals(0x12345678, read(game, 404, 1));
        // Slot 0 covers bytes 25..28 and was never written.
        assertEquals(0, read(game, 404, 0));
        // A four-byte field keeps a negative value; narrower ones keep only their low bytes and
        // read them back unsigned (an unbound quick key, -1, comes back as 255).
        write(game, -5, 404, 2);
        assertEquals(-5, read(game, 404, 2));
        // 593 is 37 << 4 | 1, a one-byte field, so -1 keeps only 0xFF.
        write(game, -1, 593, 3);
        assertEquals(255, read(game, 593, 3));
        // 52626 is 3289 << 4 | 2, a two-byte field; slot 5 starts at 3289 + 5 * 2 = 3299 with the
        // low byte 0x34 first.
        write(game, 0x1234, 52626, 5);
        assertEquals(0x34, data[3289 + 10] & 0xFF);
        assertEquals(0x1234, read(game, 52626, 5));
        // Slot 6 is bytes 3301..3302, right after slot 5; the 0x1 above two bytes is dropped and
        // slot 5 still reads 0x1234.
        write(game, 0x10203, 52626, 6);
        assertEquals(0x0203, read(game, 52626, 6));
        assertEquals(0x1234, read(game, 52626, 5));
        // Slot 3 of a one-byte field at 3376 would be byte 3379: dropped, reads 0. A four-byte
        // field starting at 3377 keeps only its two bytes inside the record.
        write(game, 7, 54017, 3);
        assertEquals(0, read(game, 54017, 3));
        // Bytes 3377..3380 are asked for; only 3377 (0x04) and 3378 (0x03) lie inside the record.
        write(game, 0x01020304, (3377 << 4) | 4, 0);
        assertEquals(0x0304, read(game, (3377 << 4) | 4, 0));
        game.stop();
    }

    @Test
    public void savedSlotLoadsBackTheSameGame() throws Exception {
        // A new game taken into 圣都, so the world, hero and bag exist.
        GameDriver game = GameDriver.toCity();
        Object screen = game.get(CANVAS, "engine");
        Object world = game.get(screen, "world");
        Object hero = game.get(world, "player");
        game.call(hero, "setGold", new Object[] {new Integer(98765)});
        game.call(hero, "setExp", new Object[] {new Integer(654321)});
        Object[] bag = (Object[]) game.get(world, "items");
        int[] counts = (int[]) game.get(world, "counts");
        // Category 2, quality 1, level 3; with attack 777, enhancement 4, two stones and a magic
        // gem, describe() prints it as "2 1 3 4 777 5/2 6/3 9".
        Object sword = equipment(game, 2, 1, 3);
        game.call(sword, "setAttack", new Object[] {new Integer(777)});
        game.call(sword, "setEnhancement", new Object[] {new Integer(4)});
        game.call(sword, "setGemSlot1", new Object[] {stone(game, 5, 2)});
        game.call(sword, "setGemSlot2", new Object[] {stone(game, 6, 3)});
        game.call(sword, "setMagicGem", new Object[] {stone(game, 9, 0)});
        bag[0] = sword;
        counts[0] = 1;
        bag[1] = stone(game, 7, 2);
        counts[1] = 3;
        // A potion is built from its byte category alone, and only that category is compared after
        // loading.
        bag[2] = game.type("app.item.Potion").getConstructor(new Class[] {byte.class}).newInstance(new Object[] {new Byte((byte) 3)});
        counts[2] = 5;
        // The rest of the bag is emptied so the saved bag holds just these three stacks and bag[3]
        // must come back null.
        for (int i = 3; i < 63; i++) {
            bag[i] = null;
            counts[i] = 0;
        }
        Object[] worn = (Object[]) game.get(hero, "equipped");
        Object helmet = equipment(game, 4, 2, 5);
        game.call(helmet, "setAttack", new Object[] {new Integer(1500)});
        game.call(helmet, "setEnhancement", new Object[] {new Integer(3)});
        worn[1] = helmet;
        // Key codes 57 and 35 go on slots 0 and 2; quick slot 1 is bound to category 3, index 2 in
        // GameHost's arrays.
        int[] keys = (int[]) game.get(world, "slotKeyCodes");
        keys[0] = 57;
        keys[2] = 35;
        ((boolean[]) game.get("app.game2.GameHost", "slotEmpty"))[1] = false;
        ((int[]) game.get("app.game2.GameHost", "slotItemCategory"))[1] = 3;
        ((int[]) game.get("app.game2.GameHost", "slotItemIndex"))[1] = 2;
        ((int[]) game.get(world, "achievementFlags"))[4] = 1;
        game.call(hero, "setEquipIndex", new Object[] {new Integer(4)});

        // Saves into slot 2 directly, without the in-game menu.
        game.call(screen, "saveSlot", new Object[] {new Integer(2)});
        // Continuing from the slot builds a new world and loads the slot into it in 圣都.
        game.set("app.game2.GameScreen", "lastSlot", new Integer(2));
        // State 15 is entered with lastSlot already set to 2, the slot to continue from.
        game.call("app.game2.GameScreen", "changeState", new Object[] {new Integer(15)});
        game.frames(4);
        // The old world reference tells the rebuilt world apart from the one it replaced; mode 1
        // is the mode the load ends in.
        while (game.get(screen, "world") == world || game.getInt(game.get(screen, "world"), "currentMode") != 1) {
            game.frames(1);
        }
        // Every reference is fetched again, since the earlier ones belong to the old world.
        world = game.get(screen, "world");
        hero = game.get(world, "player");
        assertEquals(new Integer(98765), game.call(hero, "getGold", new Object[0]));
        assertEquals(new Integer(654321), game.call(hero, "getExp", new Object[0]));
        bag = (Object[]) game.get(world, "items");
        counts = (int[]) game.get(world, "counts");
        assertEquals("2 1 3 4 777 5/2 6/3 9", describe(game, bag[0]));
        assertEquals(1, counts[0]);
        assertEquals("7/2", gem(game, bag[1]));
        assertEquals(3, counts[1]);
        // getCategory returns a Byte, so the expected value is boxed as one.
        assertEquals(new Byte((byte) 3), game.call(bag[2], "getCategory", new Object[0]));
        assertEquals(5, counts[2]);
        assertNull(bag[3]);
        worn = (Object[]) game.get(hero, "equipped");
        assertEquals("4 2 5 3 1500 - - -", describe(game, worn[1]));
        keys = (int[]) game.get(world, "slotKeyCodes");
        assertEquals(57, keys[0]);
        assertEquals(35, keys[2]);
        assertEquals(Boolean.FALSE, new Boolean(((boolean[]) game.get("app.game2.GameHost", "slotEmpty"))[1]));
        assertEquals(3, ((int[]) game.get("app.game2.GameHost", "slotItemCategory"))[1]);
        assertEquals(2, ((int[]) game.get("app.game2.GameHost", "slotItemIndex"))[1]);
        assertEquals(1, ((int[]) game.get(world, "achievementFlags"))[4]);
        assertEquals(new Integer(4), game.call(hero, "getEquipIndex", new Object[0]));
        // The play time goes on from the saved seconds, not from the time played before loading.
        int played = ((Integer) game.call("app.game2.GameHost", "elapsedSeconds", new Object[0])).intValue();
        // 212 is 13 << 4 | 4, so slot 2 is bytes 21..24; the two seconds allow for the frames run
        // since loading.
        assertTrue(played - read(game, 212, 2) <= 2);
        game.stop();
    }

    private static void write(GameDriver game, int value, int packed, int index) throws Exception {
        game.call(CANVAS, "writeBits", new Object[] {new Integer(value), new Integer(packed), new Integer(index)});
    }

    private static int read(GameDriver game, int packed, int index) throws Exception {
        return ((Integer) game.call(CANVAS, "readBits", new Object[] {new Integer(packed), new Integer(index)})).intValue();
    }

    /**
     * Built through the (byte, int, int) constructor, with the category narrowed to a byte.
     */
    private static Object equipment(GameDriver game, int category, int quality, int level) throws Exception {
        return game.type("app.item.Equipment").getConstructor(new Class[] {byte.class, int.class, int.class})
                .newInstance(new Object[] {new Byte((byte) category), new Integer(quality), new Integer(level)});
    }

    /**
     * The (byte, int) constructor takes type, then tier; they are read back as getCategory and
     * getLevel.
     */
    private static Object stone(GameDriver game, int type, int tier) throws Exception {
        return game.type("app.item.Stone").getConstructor(new Class[] {byte.class, int.class})
                .newInstance(new Object[] {new Byte((byte) type), new Integer(tier)});
    }

    /**
     * A null stone prints as "-", any other as category/level, such as "5/2".
     */
    private static String gem(GameDriver game, Object stone) throws Exception {
        return stone == null ? "-" : game.call(stone, "getCategory", new Object[0]) + "/" + game.call(stone, "getLevel", new Object[0]);
    }

    /** Category, quality, level, enhancement, attack, then both gems and the magic gem's type. */
    private static String describe(GameDriver game, Object item) throws Exception {
        // The magic gem is shown by its category only.
        Object magic = game.call(item, "getMagicGem", new Object[0]);
        return game.call(item, "getCategory", new Object[0]) + " " + game.call(item, "getQuality", new Object[0]) + " "
                + game.call(item, "getRawLevel", new Object[0]) + " " + game.call(item, "getEnhancement", new Object[0]) + " "
                + game.call(item, "getAttack", new Object[0]) + " " + gem(game, game.call(item, "getGemSlot1", new Object[0])) + " "
                + gem(game, game.call(item, "getGemSlot2", new Object[0])) + " "
                + (magic == null ? "-" : String.valueOf(game.call(magic, "getCategory", new Object[0])));
    }
}
