package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TextPager beyond what TextPagerRulesTest covers: chunking the activation text, and the page
 * windows of drawPage and drawScrolledPage under the scroll keys.
 */
public class TextPageRulesTest {
    private static GameDriver game;
    private static Font font;

    /** Boots the game for its classes, then stops its frames so the test owns the graphics. */
    @BeforeClass
    public static void boot() throws Exception {
        game = GameDriver.start(new String[0]);
        game.stop();
        game.set("app.game.GameCanvas", "graphics", Image.createImage(240, 320).getGraphics());
        font = (Font) game.get("app.game.GameCanvas", "font");
    }

    @AfterClass
    public static void stop() throws Exception {
        game.stop();
    }

    @Test
    public void activationTextChunksFitTheScreen() throws Exception {
        // Each chunk is the longest run from its start that fits in 230 px.
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 40; i++) {
            text.append("激活游戏");
        }
        byte[] chunks = (byte[]) game.call("app.game.TextPager", "encodeLengths", new Object[] {text.toString(), new Integer(230), new Integer(6)});
        int at = 0;
        for (int i = 1; i <= chunks[0]; i++) {
            assertTrue(font.substringWidth(text.toString(), at, chunks[i]) <= 230);
            assertTrue(i == chunks[0] || font.substringWidth(text.toString(), at, chunks[i] + 1) > 230);
            at += chunks[i];
        }
        assertEquals(text.length(), at);
    }

    @Test
    public void pageWindowsFollowTheScrollKeys() throws Exception {
        int line = font.getHeight();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            text.append("line" + i + "|");
        }
        // Help text: lines split at '|', a window of 3 lines.
        Object help = game.type("app.game.TextPager").newInstance();
        game.call(help, "setText", new Object[] {text.toString()});
        game.call(help, "layout", new Object[] {new Integer(200), new Integer(3 * line), new Character('|')});
        assertEquals(11, game.getInt(help, "lineCount"));
        assertEquals(8, scroll(help, false, -2, 12));
        assertEquals(0, scroll(help, false, -1, 12));
        assertEquals(2, scroll(help, false, 8004, 2));
        // A dialog's scrolled page, with a colour break right at a wrap point.
        Object dialog = pager("ab|cd|efgh\nij\nkl\nmn", '|', font.stringWidth("abcd"));
        game.call(dialog, "setHeight", new Object[] {new Integer(2 * line)});
        assertEquals(3, scroll(dialog, true, 56, 5));
        assertEquals(2, scroll(dialog, true, 50, 1));
        // drawPage over the same lines, most of whose colour breaks lie on other lines.
        assertEquals(2, scroll(dialog, false, 0, 1));
    }

    /** A pager over the text with the separator, wrapped to the width as DialogManager does. */
    private Object pager(String text, char separator, int width) throws Exception {
        Object pager = game.type("app.game.TextPager").newInstance();
        game.call(pager, "setSeparator", new Object[] {new Character(separator)});
        game.call(pager, "setText", new Object[] {text});
        game.call(pager, "wrap", new Object[] {new Integer(width), new Integer(100)});
        return pager;
    }

    /** Draws the page the given times with the key held, and returns the top line. */
    private int scroll(Object pager, boolean scrolled, int key, int times) throws Exception {
        game.set("app.game.GameCanvas", "pendingKey", new Integer(key));
        for (int i = 0; i < times; i++) {
            if (scrolled) {
                game.call(pager, "drawScrolledPage", new Object[] {new Integer(10), new Integer(10), null, new Integer(0),
                    new Integer(20), new Integer(0xFFFFFF), new Integer(0)});
            } else {
                game.call(pager, "drawPage", new Object[] {new Integer(10), new Integer(10), null, new Integer(0)});
            }
        }
        return game.getInt(pager, "topLine");
    }
}
