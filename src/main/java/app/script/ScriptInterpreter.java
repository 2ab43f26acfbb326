/*
 * Steps through story bytecode. Each execute call decodes an opcode and the parameter slots after
 * it, then changes interpreter state, computes into registers or memory, or calls the host screen.
 * The four byte arrays given to load share one slot index, and lineTable marks where each line
 * starts, so pc always counts slots. The parameter scratch arrays, registers and globals are
 * static, so initTables must run before the first instance is built, and every instance shares
 * them. A step ends at the end of the current line or after an opcode whose top bit is set.
 */
package app.script;

import app.game.GameCanvas;
import app.game.Logger;
import app.game2.GameScreen;

/**
 * 剧情字节码单步解释器。
 */
public final class ScriptInterpreter {

    // ===== 跨调用复用的临时操作数 =====
    private static int[] args;
    /**
     * Four script-wide variables. Bytecode reaches them as memory zone 2, and ScriptRunner.reset
     * zeroes them.
     */
    public static int[] globals;
    /**
     * Index byte of each memory-reference parameter, kept so a result can be written back to the
     * slot that parameter named.
     */
    private static short[] argIndex;
    /**
     * Twenty-six registers, which are zone 1 of memory. Arithmetic and compare opcodes given no
     * destination parameter drop their result into a fixed register here: opcode 10 into index 2,
     * opcode 15 into index 7. Index 0 takes indirect loads, 24 holds the compare base and 25 the
     * select result.
     */
    private static int[] tempRegs;
    /**
     * Type byte of each decoded parameter. For a memory reference this is the zone number, so
     * together with argIndex it addresses the destination.
     */
    private static short[] argTypes;
    /**
     * Number of parameters decoded for the current instruction; the 8-entry scratch arrays cap it
     * at eight.
     */
    private static int argCount = 0;

    // ===== 宿主 =====
    private GameScreen host;
    /**
     * Set when the current line has run out. ScriptRunner.finish reads it after each step to
     * notify the host.
     */
    public static boolean ended;

    // ===== 字节码数据 =====
    /** 每行在字节码数组中的起始位置。 */
    private short[] lineTable;
    /** 操作码；为 0 表示续接上一条指令的参数，最高位置位时执行后暂停。 */
    private byte[] opcodeBytes;
    /** 每个参数的类型字节。 */
    private byte[] typeBytes;
    /** 每个参数的数值字节（多种 modality）。 */
    private byte[] argBytes;

    // ===== 解释器状态 =====
    /**
     * 状态表：
     * <pre>
     *   0 ⇒ 当前行号
     *   1 ⇒ 循环计数
     *   2 ⇒ 重新进入时使用的行号；&lt; 0 时改用参数
     *   3 ⇒ 大于 0 时跳过相应次数的执行
     * </pre>
     */
    private int[] frame;
    /**
     * Three rows that alias frame, tempRegs and globals. A memory-reference parameter with type
     * byte 0 therefore reads or writes the interpreter's own line, loop, re-entry and wait fields.
     */
    private int[][] memory;

    /** 调用栈深度。 */
    private int depth = 0;
    /**
     * Slot 0 is never written because depth is incremented before each store, so sixteen entries
     * hold at most fifteen nested calls.
     */
    private int[] callStack;
    /**
     * Slot position of the next instruction to decode; the same index is used in all four byte
     * arrays.
     */
    private int pc;
    /** 主循环运行标志。 */
    private boolean running;

    /**
     * Must run before any constructor call, because the constructor captures tempRegs and globals
     * into memory. Calling it again later creates new arrays that existing instances will not see.
     */
    public static void initTables() {
        globals = new int[4];
        tempRegs = new int[26];
        args = new int[8];
        argTypes = new short[8];
        argIndex = new short[8];
    }

    public ScriptInterpreter(GameScreen parent) {
        host = parent;
        frame = new int[8];

        // memory[区][下标]：0=frame, 1=tempRegs, 2=globals
        memory = new int[3][];
        memory[1] = tempRegs;
        memory[2] = globals;
        memory[0] = frame;

        depth = 0;
        // 每层一项：[line | (pc<<16) | (frame[1]<<8)]
        callStack = new int[16];
    }

    /**
     * Keeps references to the arrays. lineStarts needs one entry more than the number of lines,
     * since the end of line n is read from entry n+1.
     */
    public final void load(int lineCount, short[] lineStarts, byte[] opcodes,
                            byte[] types, byte[] values) {
        lineTable = lineStarts;
        opcodeBytes = opcodes;
        typeBytes = types;
        argBytes = values;
    }

    /**
     * 跳转到指定行：记录行号，pc 指向行首，循环计数清零，
     * {@code frame[2]} 置 -1，并清空调用栈。
     */
    public final void enterLine(int lineIdx) {
        frame[0] = lineIdx;
        pc = lineTable[lineIdx];
        frame[1] = 0;
        frame[2] = -1;
        // Clearing depth discards any pending returns, so after a jump through this method there
        // is no caller to return to.
        depth = 0;
    }

    /**
     * 主干指令执行循环。
     *
     * <p>执行指令直到当前行结束或遇到最高位置位的操作码；
     * 等待计数大于 0 时本次只递减计数。
     */
    public final void execute() {
        // A pending wait from opcode 40 consumes whole calls. With frame[3] = 3, the next three
        // calls only count down and the fourth resumes decoding.
        if (frame[3] > 0) {
            frame[3]--;
            return;
        }
        running = true;
        while (running) {
            // The current line ends where the next line starts, so a jump that moves pc to or past
            // that boundary ends the step.
            ended = pc >= lineTable[frame[0] + 1];
            if (ended) break;

            // ── 1. 解码 opcode + 操作数 ──
            int pos = pc;
            // Decoding starts at pc, whose opcode byte is non-zero. Each following slot whose
            // opcode byte is 0 adds one more parameter.
            byte opcode = opcodeBytes[pos];
            argCount = 0;
            do {
                // The type byte picks how many value bytes a parameter spans: 1, 2 or 4 for
                // literals, or 1 for a memory reference. For multi-byte literals, the extra slots
                // are skipped without checking their opcode bytes.
                switch (typeBytes[pos]) {
                case 0x20:
                    // 0x20 → 无符号 8 位
                    args[argCount] = 0xFF & argBytes[pos];
                    argTypes[argCount] = typeBytes[pos];
                    pos++;
                    break;
                case 0x30:
                    // 0x30 → 有符号 8 位
                    args[argCount] = argBytes[pos];
                    argTypes[argCount] = typeBytes[pos];
                    pos++;
                    break;
                // The short cast sign-extends, so the bytes 0xFF, 0xFE give -2, not 65534.
                case 0x40:
                    // 0x40 → 16bit
                    args[argCount] = (short) (((0xFF & argBytes[pos]) << 8)
                            + (0xFF & argBytes[pos + 1]));
                    argTypes[argCount] = typeBytes[pos];
                    pos += 2;
                    break;
                // Four bytes, most significant first: 00 00 01 02 gives 258.
                case 0x50:
                    // 0x50 → 32bit
                    args[argCount] = ((0xFF & argBytes[pos]) << 24)
                            + ((0xFF & argBytes[pos + 1]) << 16)
                            + ((0xFF & argBytes[pos + 2]) << 8)
                            + (0xFF & argBytes[pos + 3]);
                    argTypes[argCount] = typeBytes[pos];
                    pos += 4;
                    break;
                // Any other type byte is taken as a memory zone (0 frame, 1 registers, 2 globals)
                // and the value byte as the index. The value is read now, and the index is kept
                // for a later write-back.
                default:
                    // 其他 modality（memory[i][j]）
                    args[argCount] = memory[typeBytes[pos]][argBytes[pos]];
                    argTypes[argCount] = typeBytes[pos];
                    argIndex[argCount] = argBytes[pos];
                    pos++;
                    break;
                }
                argCount++;
            } while (opcodeBytes[pos] == 0);
            // pc now points at the next instruction. Jumps below overwrite it; every other case
            // continues with the following instruction.
            pc = pos;
            // A set top bit makes the opcode negative, which stops the loop after this
            // instruction. On a host command (43 and up) it also pauses the runner before the
            // command runs; the host resumes it (resumeScript) when the step it started is over.
            running = opcode > 0;
            if (!running && (opcode & 0x7F) >= 43) host.pauseScript();

            // ── 2. 派发到具体指令 ──
            switch (opcode & 0x7F) {
            case 1:
                if (argCount != 1 && args[1] > 0) {
                }
                break;
            case 2:  // jump to end of line
                pc = lineTable[frame[0] + 1];
                break;
            case 3:  // invoke subroutine
                depth++;
                callStack[depth] = frame[0] | (pc << 16) | (frame[1] << 8);
                // A call targets a line by number and starts at that line's first slot with a
                // fresh loop count.
                frame[0] = args[0];
                pc = lineTable[args[0]];
                frame[1] = 0;
                break;
            case 4:  // return from subroutine
                if (depth > 0) {
                    frame[0] = callStack[depth] & 0xff;
                    pc = (callStack[depth] >> 16) & 0xffff;
                    // The return parameter is added to the saved pc, so the caller can skip slots
                    // past its call site.
                    pc += args[0];
                    frame[1] = (callStack[depth] >> 8) & 0xff;
                    depth--;
                } else {
                    System.out.println("pointQ <= 0");
                }
                break;
            case 5:  // re-enter line
                // enterLine leaves frame[2] at -1, so the parameter is used unless a zone-0 write
                // has stored a line there first.
                if (frame[2] < 0) enterLine(args[0]);
                else enterLine(frame[2]);
                break;
            case 6:  // set loop count
                frame[1] = args[0];
                break;
            case 7:  // clear loop count
                frame[1] = 0;
                break;
            case 8:  // loopback
                // With a count of 3 set by opcode 6, the body runs three times: loopback sees 2
                // and 1 and jumps back, then sees 0 and falls through.
                frame[1] -= 1;
                // Jump offsets here and in opcodes 32, 33, 38 and 39 count slots from the start of
                // the current line.
                if (frame[1] > 0) pc = lineTable[frame[0]] + args[0];
                break;
            case 9:  // abs
                // With one parameter the result goes to a fixed register; otherwise the second
                // parameter must be a memory reference naming the destination.
                if (argCount == 1) tempRegs[1] = Math.abs(args[0]);
                else memory[argTypes[1]][argIndex[1]] = Math.abs(args[0]);
                break;
            case 10:
                // Two parameters write a fixed register, and a third parameter names the
                // destination. For example, 3 + 4 with a third reference of zone 1, index 5 stores
                // 7 in tempRegs[5].
                if (argCount == 2) tempRegs[2] = args[0] + args[1];
                else memory[argTypes[2]][argIndex[2]] = args[0] + args[1];
                break;
            case 11:
                if (argCount == 2) tempRegs[3] = args[0] - args[1];
                else memory[argTypes[2]][argIndex[2]] = args[0] - args[1];
                break;
            case 12:
                if (argCount == 2) tempRegs[4] = args[0] * args[1];
                else memory[argTypes[2]][argIndex[2]] = args[0] * args[1];
                break;
            case 13:
                // A zero divisor throws ArithmeticException out of execute, here and in opcode 14.
                if (argCount == 2) tempRegs[5] = args[0] / args[1];
                else memory[argTypes[2]][argIndex[2]] = args[0] / args[1];
                break;
            case 14:
                if (argCount == 2) tempRegs[6] = args[0] % args[1];
                else memory[argTypes[2]][argIndex[2]] = args[0] % args[1];
                break;
            case 15:
                // Comparisons yield 1 or 0 and follow the same destination rule.
                if (argCount == 2) tempRegs[7] = (args[0] == args[1]) ? 1 : 0;
                else memory[argTypes[2]][argIndex[2]] = (args[0] == args[1]) ? 1 : 0;
                break;
            case 16:
                if (argCount == 2) tempRegs[8] = (args[0] < args[1]) ? 1 : 0;
                else memory[argTypes[2]][argIndex[2]] = (args[0] < args[1]) ? 1 : 0;
                break;
            case 17:
                if (argCount == 2) tempRegs[9] = (args[0] > args[1]) ? 1 : 0;
                else memory[argTypes[2]][argIndex[2]] = (args[0] > args[1]) ? 1 : 0;
                break;
            case 18:
                if (argCount == 2) tempRegs[10] = (args[0] <= args[1]) ? 1 : 0;
                else memory[argTypes[2]][argIndex[2]] = (args[0] <= args[1]) ? 1 : 0;
                break;
            case 19:
                if (argCount == 2) tempRegs[11] = (args[0] >= args[1]) ? 1 : 0;
                else memory[argTypes[2]][argIndex[2]] = (args[0] >= args[1]) ? 1 : 0;
                break;
            case 20:
                if (argCount == 3) {
                    // Range test: gives 1 when args[1] <= args[0] <= args[2]. Three parameters
                    // write tempRegs[12], and a fourth names the destination.
                    tempRegs[12] = (args[1] <= args[0] && args[0] <= args[2]) ? 1 : 0;
                } else {
                    memory[argTypes[3]][argIndex[3]] =
                            (args[1] <= args[0] && args[0] <= args[2]) ? 1 : 0;
                }
                break;
            case 21:
                // Minimum and maximum write only tempRegs 13 and 14. A third parameter here is one
                // more operand, not a destination.
                if (argCount == 2) tempRegs[13] = Math.min(args[0], args[1]);
                else tempRegs[13] = Math.min(Math.min(args[0], args[1]), args[2]);
                break;
            case 22:
                if (argCount == 2) tempRegs[14] = Math.max(args[0], args[1]);
                else tempRegs[14] = Math.max(Math.max(args[0], args[1]), args[2]);
                break;
            case 23:
                if (argCount == 2) tempRegs[15] = args[0] & args[1];
                else memory[argTypes[2]][argIndex[2]] = args[0] & args[1];
                break;
            case 24:
                if (argCount == 2) tempRegs[16] = args[0] | args[1];
                else memory[argTypes[2]][argIndex[2]] = args[0] | args[1];
                break;
            case 25:
                if (argCount == 2) tempRegs[17] = args[0] ^ args[1];
                else memory[argTypes[2]][argIndex[2]] = args[0] ^ args[1];
                break;
            case 26:
                if (argCount == 2) tempRegs[18] = args[0] & (~args[1]);
                else memory[argTypes[2]][argIndex[2]] = args[0] & (~args[1]);
                break;
            case 27:
                if (argCount == 1) tempRegs[19] = ~args[0];
                else memory[argTypes[1]][argIndex[1]] = ~args[0];
                break;
            case 28:
                if (argCount == 2) tempRegs[20] = args[0] << args[1];
                else memory[argTypes[2]][argIndex[2]] = args[0] << args[1];
                break;
            case 29:
                if (argCount == 2) tempRegs[21] = args[0] >> args[1];
                else memory[argTypes[2]][argIndex[2]] = args[0] >> args[1];
                break;
            case 30:
                // Extracts one 4-bit group chosen by args[1]: 0x1234 with 1 shifts right by 4 bits
                // and keeps 3.
                if (argCount == 2) tempRegs[22] = (args[0] >>> (args[1] << 2)) & 15;
                else memory[argTypes[2]][argIndex[2]] =
                        (args[0] >>> (args[1] << 2)) & 15;
                break;
            case 31:
                if (argCount == 2) {
                    // The two bounds are passed as given to GameCanvas.randomRange.
                    tempRegs[23] = GameCanvas.randomRange(args[0], args[1]);
                } else {
                    memory[argTypes[2]][argIndex[2]] =
                            GameCanvas.randomRange(args[0], args[1]);
                }
                break;
            case 32:
                // Branches when the value is zero or negative; opcode 33 branches when it is
                // positive.
                if (args[0] <= 0) pc = lineTable[frame[0]] + args[1];
                break;
            case 33:
                if (args[0] > 0) pc = lineTable[frame[0]] + args[1];
                break;
            case 34:
                // Selects args[1] when args[0] is positive, otherwise args[2].
                tempRegs[25] = (args[0] > 0) ? args[1] : args[2];
                break;
            case 35:
                // With two parameters, args[1] is stored into the location the first parameter
                // referenced. With three, args[0] and args[1] are zone and index values, which
                // allows computed addresses.
                if (argCount == 2) memory[argTypes[0]][argIndex[0]] = args[1];
                else memory[args[0]][args[1]] = args[2];
                break;
            case 36:
                // Indirect load from zone args[0], index args[1], into tempRegs[0] or into a
                // third-parameter destination.
                if (argCount == 2) tempRegs[0] = memory[args[0]][args[1]];
                else memory[argTypes[2]][argIndex[2]] = memory[args[0]][args[1]];
                break;
            case 37:  // set compare base
                tempRegs[24] = args[0];
                break;
            case 38:  // jump by compare base
                // With two parameters, jumps when args[0] is below the base. With three, falls
                // through only when args[0] < base <= args[1], and jumps otherwise: with base 5
                // and bounds 2 and 8 it falls through, and with base 9 it jumps.
                if (argCount == 2) {
                    if (args[0] < tempRegs[24]) pc = lineTable[frame[0]] + args[1];
                } else if (!(args[0] < tempRegs[24]) || !(args[1] >= tempRegs[24])) {
                    pc = lineTable[frame[0]] + args[2];
                }
                break;
            case 39: { // jump within line
                Logger.logNumber("iLine", args[0]);
                pc = lineTable[frame[0]] + args[0];
                break;
            }
            case 40:  // wait
                // The count is checked only on entry to execute, so this loop keeps running unless
                // the opcode's top bit was set.
                frame[3] = args[0];
                break;
            case 42:  // no-op
                if (argCount == 2) {
                }
                break;
            // Host commands (GameScreen2 = host.controller, GameHost = host.world):
            //   43 setScene(scene)            45 enterArea(area)             46..49 map 2, 3, 4, 5
            //   52 setupWorld(plot)           53 onCommandTop(plot)          54 onChoiceDetail(plot, n)
            //   55 onInfo(plot)               56 sceneDelay(n)               57 onLeave()
            //   58 onTutorialStep(plot, n)    60 onHint(plot) / onDialogChoice(plot, n)
            //   61 onPauseGame()              62 onResumeGame()              63 onSelectAction(plot, n)
            //   64 onSubSelectAction(plot, n) 65 onChoiceAction(plot, n)     66 onExit(plot)
            //   68 onStageEvent(plot)         44 setupStep(plot)             59 initDialog()
            case 43:
                host.controller.setScene(args[0]);
                break;
            case 44:
                host.setupStep(args[0]);
                break;
            case 45:
                host.controller.enterArea(args[0]);
                break;
            case 46:
                host.world.startStateTwo();
                break;
            case 47:
                host.world.startStateThree();
                break;
            case 48:
                host.world.startStateFour();
                break;
            case 49:
                host.world.refresh();
                break;
            case 52:
                host.controller.setupWorld(args[0]);
                break;
            case 53:
                host.controller.onCommandTop(args[0]);
                break;
            case 54:
                host.controller.onChoiceDetail(args[0], args[1]);
                break;
            case 55:
                host.controller.onInfo(args[0]);
                break;
            case 56:
                host.controller.sceneDelay(args[0]);
                break;
            case 57:
                host.controller.onLeave();
                break;
            case 58:
                host.controller.onTutorialStep(args[0], args[1]);
                break;
            case 59:
                host.initDialog();
                break;
            case 60:
                if (argCount != 1) {
                    // One parameter shows a hint and two a dialog choice; any other count does
                    // nothing.
                    if (argCount == 2) host.controller.onDialogChoice(args[0], args[1]);
                } else {
                    host.controller.onHint(args[0]);
                }
                break;
            case 61:
                host.controller.onPauseGame();
                break;
            case 62:
                host.controller.onResumeGame();
                break;
            case 63:
                host.controller.onSelectAction(args[0], args[1]);
                break;
            case 64:
                host.controller.onSubSelectAction(args[0], args[1]);
                break;
            case 65:
                host.controller.onChoiceAction(args[0], args[1]);
                break;
            case 66:
                host.controller.onExit(args[0]);
                break;
            case 68: {
                host.controller.onStageEvent(args[0]);
                break;
            }
            }
        }
    }
}
