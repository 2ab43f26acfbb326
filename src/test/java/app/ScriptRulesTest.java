/*
 * Builds byte code by hand with the nested Script writer and loads it into the ScriptRunner of an
 * idle new game. It then drives the runner one pass at a time through finish() and reads results
 * from ScriptInterpreter's static globals and tempRegs arrays. The argument helpers pair a kind
 * byte with a value: 0x20, 0x30, 0x40 and 0x50 are the encodings the messages call u8, s8, s16 and
 * 32-bit, and ref() uses its area number as the kind. Each test builds its script, then calls
 * start(), which boots a fresh game; the @After method stops that game.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * The script byte code, loaded through the game's own ScriptRunner.load (as loadStage loads raw
 * entry 0) and run by its ScriptInterpreter one pass per finish(): argument kinds, results and
 * their destinations, jumps, loops, calls, waits, the top bit, and host commands pausing the
 * runner until the host resumes it.
 */
public class ScriptRulesTest {
    /**
     * Or'd onto an opcode; every opcode used here is below 0x80, so setting the bit leaves the
     * opcode bits as they were.
     */
    private static final int TOP = 0x80;

    /**
     * Set by start(); JUnit makes a new instance for each test, so nothing carries over.
     */
    private GameDriver game;
    private Object screen;
    private Object runner;

    @Test
    public void argumentsAndResultsGoWhereTheirKindsSay() throws Exception {
        // One line. As the assertions show, ref(2, i) is globals[i] and ref(1, i) is tempRegs[i].
        Script s = new Script(1);
        s.op(10, new int[][] {s8(-5), s16(-300), ref(2, 0)});
        s.op(10, new int[][] {u8(200), i32(70000), ref(2, 1)});
        // globals[1] (70200) and 200 give 70000, written to tempRegs[3] instead of to an argument.
        s.op(11, new int[][] {ref(2, 1), u8(200)});
        // -300 and 7 give -42, the quotient rounded toward zero.
        s.op(13, new int[][] {s16(-300), u8(7), ref(2, 2)});
        // Opcodes 21, 22, 20, 30 and 26 write the fixed registers 13, 14, 12, 22 and 18.
        s.op(21, new int[][] {u8(5), u8(3), u8(4)});
        s.op(22, new int[][] {u8(5), u8(9)});
        s.op(20, new int[][] {u8(5), u8(1), u8(5)});
        s.op(30, new int[][] {i32(0x1234), u8(1)});
        s.op(26, new int[][] {u8(0xFF), u8(0x0F)});
        // With two arguments the value goes back to where the first one was read, tempRegs[5];
        // with three, area and index come as plain numbers.
        s.op(35, new int[][] {ref(1, 5), s8(9)});
        s.op(35, new int[][] {u8(1), u8(6), s8(-7)});
        // Loads globals[0], still -305, into tempRegs[0].
        s.op(36, new int[][] {u8(2), u8(0)});
        // No command has the top bit, so the whole line runs in the single finish() below.
        start(s, 0);
        finish();
        int[] g = globals();
        assertEquals("s8 + s16 into a global", -305, g[0]);
        assertEquals("u8 + 32-bit", 70200, g[1]);
        assertEquals("a memory argument, result in the fixed register", 70000, temp(3));
        assertEquals(-42, g[2]);
        assertEquals("min of three", 3, temp(13));
        assertEquals(9, temp(14));
        assertEquals(1, temp(12));
        assertEquals(3, temp(22));
        assertEquals(0xF0, temp(18));
        assertEquals("store back where the argument came from", 9, temp(5));
        assertEquals("store to area and index", -7, temp(6));
        assertEquals("load", -305, temp(0));
        assertFalse("the end of the line pauses the runner", running());
    }

    @Test
    public void jumpsLoopsAndCallsMoveWithinAndBetweenLines() throws Exception {
        Script s = new Script(2);
        // Loop count 3; opcode 8 jumps back to body, which adds 1 to globals[0] each time round.
        s.op(6, new int[][] {u8(3)});
        int body = s.offset();
        s.op(10, new int[][] {ref(2, 0), u8(1), ref(2, 0)});
        s.op(8, new int[][] {u8(body)});
        // The target is written as 0 and patched once the command to skip is in place; skip + 1 is
        // the value byte of the second argument.
        int skip = s.op(32, new int[][] {u8(0), u8(0)});
        s.op(35, new int[][] {u8(2), u8(1), u8(99)});
        s.patch(skip + 1, s.offset());
        s.op(33, new int[][] {u8(0), u8(0)});
        s.op(35, new int[][] {u8(2), u8(2), u8(7)});
        // Sets the base 10 that opcode 38 then compares 5 against.
        s.op(37, new int[][] {u8(10)});
        int below = s.op(38, new int[][] {u8(5), u8(0)});
        s.op(35, new int[][] {u8(2), u8(2), u8(99)});
        s.patch(below + 1, s.offset());
        s.op(3, new int[][] {u8(1)});
        int skipped = s.op(35, new int[][] {u8(2), u8(3), u8(99)});
        // globals[3] becomes 1 here; opcode 2 then ends the line before the 99 below is stored.
        s.op(10, new int[][] {ref(2, 3), u8(1), ref(2, 3)});
        s.op(2, new int[][] {u8(0)});
        s.op(35, new int[][] {u8(2), u8(3), u8(99)});
        s.line();
        s.op(35, new int[][] {u8(2), u8(1), u8(40)});
        s.op(4, new int[][] {u8(s.size(skipped))});
        start(s, 0);
        finish();
        int[] g = globals();
        assertEquals("a loop of 3 runs its body 3 times", 3, g[0]);
        assertEquals("jump if <= 0 taken; the call ran line 1", 40, g[1]);
        assertEquals("jump if > 0 not taken; jump below the base taken", 7, g[2]);
        assertEquals("the return skipped one command; 2 ended the line", 1, g[3]);
        assertFalse(running());
    }

    @Test
    public void theTopBitWaitsAndHostCommandsPauseTheRunner() throws Exception {
        Script s = new Script(2);
        s.op(10 | TOP, new int[][] {u8(1), u8(1), ref(2, 0)});
        s.op(40 | TOP, new int[][] {u8(2)});
        s.op(10, new int[][] {u8(2), u8(2), ref(2, 1)});
        s.op(60 | TOP, new int[][] {u8(2)});
        s.op(10, new int[][] {u8(3), u8(3), ref(2, 2)});
        s.op(68, new int[][] {u8(98)});
        s.op(10, new int[][] {u8(4), u8(4), ref(2, 3)});
        s.line();
        s.op(60 | TOP, new int[][] {u8(97), u8(1)});
        s.op(60 | TOP, new int[][] {u8(97), u8(2)});
        start(s, 0);
        // Pass 1 stores 1 + 1 in globals[0], and the top bit ends it. Pass 2 reaches the wait of
        // 2, passes 3 and 4 leave globals[1] at 0, and pass 5 stores 4 and shows the hint.
        finish();
        assertEquals("the top bit ends the pass", 2, globals()[0]);
        finish();
        finish();
        finish();
        assertEquals("a wait of 2 skips two passes", 0, globals()[1]);
        finish();
        assertEquals(4, globals()[1]);
        assertEquals("onHint(2) shows its message", 17, game.getInt(screen, "sceneStep"));
        assertTrue(((Boolean) game.get("app.game.DialogManager", "active")).booleanValue());
        // The hint command carried the top bit, so this pass does nothing until resume() is
        // called.
        finish();
        assertEquals("a waiting host command pauses the runner", 0, globals()[2]);
        game.call(runner, "resume", new Object[0]);
        finish();
        assertEquals(6, globals()[2]);
        assertEquals("a command without the top bit runs on", 8, globals()[3]);
        assertEquals("onStageEvent(98) marks plot 98", 1, ((Integer) game.call(game.get("app.game2.GameScreen", "plotFlags"),
                "get", new Object[] {new Integer(98)})).intValue());
        assertFalse(running());

        enter(1);
        finish();
        game.call(runner, "resume", new Object[0]);
        finish();
        assertEquals("two arguments reach onDialogChoice(97, 2)", 102, game.getInt(screen, "sceneStep"));
        assertFalse(running());
    }

    /**
     * A new game idle in mode 11 (no intro page, no script running), with the test script loaded
     * in place of raw entry 0 and the runner set on `line` and resumed as enterFunc does, but
     * without scriptBusy, so the frame loop leaves it alone and each finish() runs one pass.
     */
    private void start(Script s, int line) throws Exception {
        game = GameDriver.toMenu();
        screen = game.get("app.game.GameCanvas", "engine");
        // Key 5 on the menu starts a new game; state 6 is awaited for up to ten seconds.
        game.press(53);
        game.waitFor("app.game2.GameScreen", "currentState", 6, 10000);
        game.call(game.get(screen, "world"), "requestMode", new Object[] {new Integer(11)});
        game.frames(3);
        runner = game.get(screen, "scriptRunner");
        // The bytes are in the layout Script.bytes() writes.
        game.call(runner, "load", new Object[] {GameDriver.trickle(s.bytes())});
        enter(line);
    }

    private void enter(int line) throws Exception {
        game.call(runner, "setPosition", new Object[] {new Integer(line)});
        game.call(runner, "resume", new Object[0]);
    }

    private void finish() throws Exception {
        // Each call is one pass; as the tests show, a pass ends at a top-bit command, during a
        // wait, at a pause or at the line's end.
        game.call(runner, "finish", new Object[0]);
    }

    private boolean running() throws Exception {
        return ((Boolean) game.get(runner, "running")).booleanValue();
    }

    private int[] globals() throws Exception {
        return (int[]) game.get("app.script.ScriptInterpreter", "globals");
    }

    private int temp(int i) throws Exception {
        return ((int[]) game.get("app.script.ScriptInterpreter", "tempRegs"))[i];
    }

    @org.junit.After
    public void stop() throws Exception {
        // game is still null when a test fails before start() boots it.
        if (game != null) {
            game.stop();
        }
    }

    /**
     * The first element is the kind and the second the value; the Script writer encodes both.
     */
    private static int[] u8(int v) {
        return new int[] {0x20, v};
    }

    private static int[] s8(int v) {
        return new int[] {0x30, v};
    }

    /**
     * Kind 0x40 is written as two bytes and 0x50 as four; every other kind, refs included, as one.
     */
    private static int[] s16(int v) {
        return new int[] {0x40, v};
    }

    private static int[] i32(int v) {
        return new int[] {0x50, v};
    }

    /**
     * The area number is the kind byte, and the index is its one value byte.
     */
    private static int[] ref(int area, int index) {
        return new int[] {area, index};
    }

    /** Writes lines in ScriptRunner.load's layout: count, offsets, opcodes, types, values. */
    private static final class Script {
        /**
         * The three streams grow in step, one byte each per argument byte, so an offset in ops is
         * the same offset in types and values.
         */
        private final ByteArrayOutputStream ops = new ByteArrayOutputStream();
        private final ByteArrayOutputStream types = new ByteArrayOutputStream();
        private final ByteArrayOutputStream values = new ByteArrayOutputStream();
        /**
         * Where each line begins in the ops stream.
         */
        private final int[] starts;
        private int lines;

        Script(int count) {
            starts = new int[count];
            line();
        }

        void line() {
            starts[lines++] = ops.size();
        }

        /**
         * The offset within the current line, which jump targets and patch() use.
         */
        int offset() {
            return ops.size() - starts[lines - 1];
        }

        /** Appends one command; returns its offset in the line. */
        int op(int opcode, int[][] args) {
            int at = offset();
            for (int a = 0; a < args.length; a++) {
                int bytes = args[a][0] == 0x40 ? 2 : args[a][0] == 0x50 ? 4 : 1;
                for (int b = bytes - 1; b >= 0; b--) {
                    // The opcode goes only on the first byte of the first argument; every other
                    // byte is 0, which size() uses to find where the next command starts.
                    ops.write(b == bytes - 1 && a == 0 ? opcode : 0);
                    types.write(b == bytes - 1 ? args[a][0] : 0);
                    // Bytes go high first, and write keeps the low 8 bits, so s16(-300) gives 0xFE
                    // 0xD4 and i32(70000) gives 0x00 0x01 0x11 0x70.
                    values.write(args[a][1] >> (8 * b));
                }
            }
            return at;
        }

        /** Sets the one-byte value at an offset of the current line (a jump target). */
        void patch(int at, int value) {
            byte[] v = values.toByteArray();
            // values lines up with ops, so the line start plus the offset finds the byte; only the
            // current line can be patched.
            v[starts[lines - 1] + at] = (byte) value;
            // The stream cannot be edited in place, so it is rebuilt from the changed copy.
            values.reset();
            values.write(v, 0, v.length);
        }

        /** The byte size of the command at this offset of line 0. */
        int size(int at) {
            byte[] o = ops.toByteArray();
            // Counts zero ops bytes after the opcode up to the next command's opcode, so another
            // command must follow. For opcode 35 with three u8 arguments the next opcode is at at
            // + 3, giving 3.
            int end = at + 1;
            while (o[end] == 0) {
                end++;
            }
            return end - at;
        }

        byte[] bytes() throws Exception {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);
            // DataOutputStream writes each short high byte first.
            data.writeShort(lines);
            for (int i = 0; i < lines; i++) {
                data.writeShort(starts[i]);
            }
            // The ops length is also the length of the types and values blocks that follow.
            data.writeShort(ops.size());
            data.write(ops.toByteArray());
            data.write(1);
            data.write(types.toByteArray());
            data.write(values.toByteArray());
            return out.toByteArray();
        }
    }
}
