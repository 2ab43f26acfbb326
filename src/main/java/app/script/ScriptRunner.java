/*
 * Loads a packed story file into four arrays, hands them to a new ScriptInterpreter, and steps it
 * once per finish call while resumed. When a step reaches the end of the current line, the host is
 * told through onResume. load must run before setPosition, and ScriptInterpreter.initTables must
 * run before load and reset.
 */
package app.script;

import java.io.DataInputStream;

import app.game2.GameScreen;

/**
 * 剧情运行器的状态机驱动层：维护执行位置、加载二进制剧情字节码、驱动解释器执行。
 */
public final class ScriptRunner {

    /** 当前指令行号；{@code -1} 表示尚未初始化。 */
    private int position = -1;
    /** 是否在执行（暂停/恢复用）。 */
    private boolean running = false;

    private GameScreen host;

    // ===== 二进制剧情数据 =====
    /** 剧情总行数。 */
    private int lineCount;
    /** 每行在字节码数组中的起始位置（共 lineCount + 1 项）。 */
    private short[] lineOffsets;
    /** 操作码；为 0 表示续接上一条指令的参数，最高位置位时执行后暂停。 */
    private byte[] opcodes;
    /** 每个参数的类型字节，决定读 1/2/4 字节或内存引用。 */
    private byte[] typeBytes;
    /** 每个参数的数值字节。 */
    private byte[] argBytes;
    private ScriptInterpreter interpreter;

    public ScriptRunner(GameScreen parent) {
        host = parent;
        interpreter = null;
    }

    // ===== 进度 / 控制接口 =====

    public final void setPosition(int lineIdx) {
        position = lineIdx;
        interpreter.enterLine(lineIdx);
    }

    /**
     * Returns the line last passed to setPosition; the interpreter's own jumps do not update it.
     */
    public final int getPosition() { return position; }

    public final void resume() { running = true; }

    public final void pause() { running = false; }

    public final void finish() {
        if (interpreter != null && running) {
            interpreter.execute();
            if (ScriptInterpreter.ended) host.onResume();
        }
    }

    /**
     * 加载 .bin 二进制剧情。依次读取：
     * <ol>
     *   <li>uShort lineCount</li>
     *   <li>short 行偏移[lineCount+1]</li>
     *   <li>byte  操作码[total+1]</li>
     *   <li>byte  参数类型[total]</li>
     *   <li>byte  参数值[total]</li>
     * </ol>
     */
    public final void load(DataInputStream stream) {
        try {
            lineCount = stream.readUnsignedShort();
            lineOffsets = new short[lineCount + 1];
            // Reads lineCount + 1 offsets. The last one is the total slot count and closes the
            // final line.
            for (int i = 0; i <= lineCount; i++) {
                lineOffsets[i] = stream.readShort();
            }
            int total = lineOffsets[lineCount];
            // The extra opcode byte lets the interpreter look one slot past the final parameter.
            opcodes = new byte[total + 1];
            typeBytes = new byte[total];
            argBytes = new byte[total];
            stream.readFully(opcodes);
            stream.readFully(typeBytes);
            stream.readFully(argBytes);
            stream.close();
        } catch (Exception e) {
            // On a read failure the trace is printed, and an interpreter is still built from
            // whatever arrays were filled.
            e.printStackTrace();
        }
        interpreter = new ScriptInterpreter(host);
        interpreter.load(lineCount, lineOffsets, opcodes, typeBytes, argBytes);
        System.out.println("script loaded!  ");
    }

    /**
     * 复位执行位置、全局变量与结束标志。
     */
    public final void reset() {
        position = -1;
        for (int i = 0; i < ScriptInterpreter.globals.length; i++) {
            ScriptInterpreter.globals[i] = 0;
        }
        ScriptInterpreter.ended = false;
    }
}
