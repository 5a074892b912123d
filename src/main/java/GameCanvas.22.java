import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas
extends Canvas
implements Runnable {
    private static int primaryState;
    private static int secondaryState;
    private static short[] shortTable;
    private static short[] auxShorts;
    private static short[] extraShorts;
    private static int offsetX;
    private static int offsetY;
    private static int phase;
    private static int subPhase;
    private static boolean initialized = false;
    private static int updateCount;
    private static int viewIndex;
    private static int pendingValue = 0;
    private static int pendingExtra = 0;
    private static int selectedIndex = -1;
    private static int previousIndex = -1;
    private static boolean flagActive;
    private static int stepSize = 4;
    private static Graphics graphics;
    private static byte[] byteBuffer;
    private static boolean[] flags;
    private static short[][] shortGrid;
    private static boolean[] markers;
    private static Image image;
    private static boolean toggleOption = false;
    private static ByteArrayOutputStream recordBuffer;
    private static RecordStore recordStore;
    private static int currentThread;
    private static boolean yieldRequested;
    private static short[] threadStates;
    private static short[] threadWaitValues;
    private static int[][] callStacks;
    private static int[] callStackTops;
    private static short[][] localVars;
    private static int[] programCounters;
    private static byte[] bytecode;
    private static int bytecodeLength;
    private static short[][] valueStacks;
    private static int[] stackTops;
    private static int[] framePointers;
    private static int runningThreadCount;
    private static short[] globalVars;
    private static byte[] globalFlags;
    private static short[][] triggerTables;
    private static short[] pendingScripts;
    private static int pendingScriptIndex;
    private static boolean triggersEnabled;
    private static boolean altMode;
    private static GameCanvas instance;
    private static boolean flagZeroActive;

    private static void flushRecordBuffer() {
        // The whole buffer goes in as one record. The buffer is dropped and the store closed even
        // if the write fails, so unwritten bytes are lost.
        if (recordBuffer.size() > 0) {
            byte[] data = recordBuffer.toByteArray();
            try {
                recordStore.addRecord(data, 0, data.length);
                recordBuffer.reset();
            } catch (Exception ignored) {}
        }
        recordBuffer = null;
        closeStore(recordStore);
    }

    private static boolean recordStoreHasData(String name) {
        boolean found = false;
        RecordStore store = null;
        try {
            (store = RecordStore.openRecordStore(name, false)).getRecord(store.getNextRecordID() - 1);
            closeStore(store);
            found = true;
        } catch (Exception ignored) {
            closeStore(store);
        }
        return found;
    }

    private static void push(int value) {
        // Values are narrowed to 16 bits. Each stack holds 128 entries and starts empty at top -1.
        valueStacks[currentThread][++stackTops[currentThread]] = (short) value;
    }

    private static boolean popBoolean() {
        int value;
        if ((value = valueStacks[currentThread][stackTops[currentThread]--] & 0xffff) != 0) {
            return true;
        }
        return false;
    }

    private static void pushBoolean(boolean value) {
        push(value ? 65535 : 0);
    }

    // Pushes the return address and the old frame pointer, then starts a new frame.
    private static void pushFrame(boolean detached) {
        int returnAddress;
        // A detached frame stores -1 as the return address, pushed as 0xffff and 0xffff. The
        // return opcodes join these back into -1, which stops the run loop and, with an empty
        // stack, ends the thread.
        push((returnAddress = detached ? -1 : programCounters[currentThread]) >> 16);
        push(returnAddress & 0xffff);
        push(framePointers[currentThread]);
        // The frame pointer is the slot after the three header words. So fp-1 holds the caller's
        // frame pointer, fp-2 and fp-3 the return address, and fp-4 downward any values the caller
        // pushed before the call.
        framePointers[currentThread] = stackTops[currentThread] + 1;
    }

    private static byte readByte() {
        return bytecode[programCounters[currentThread]++];
    }

    private static void jumpTo(int address) {
        programCounters[currentThread] = address;
    }

    private static void resetVm(boolean resetGlobals, boolean clearBytecode) {
        if (clearBytecode) {
            bytecode = new byte[0];
            bytecodeLength = Integer.MAX_VALUE;
        }
        // A program counter and stack top of -1 mark every one of the 16 threads as free.
        for (int thread = 0; thread < 16; thread++) {
            valueStacks[thread] = new short[128];
            int[] counters = programCounters;
            stackTops[thread] = -1;
            counters[thread] = -1;
            callStackTops[thread] = -1;
            framePointers[thread] = 0;
        }
        currentThread = 0;
        runningThreadCount = 0;
        threadStates = new short[16];
        if (resetGlobals || globalVars == null || globalFlags == null) {
            resetGlobals();
        }
    }

    private static void resetGlobals() {
        // The current globals are saved before the tables are replaced, then reloaded.
        if (globalVars != null) {
            saveGlobals();
        }
        globalVars = new short[256];
        globalFlags = new byte[256];
        // Table 0 maps variables to scripts and table 1 maps flags, as setVariable and setFlag
        // read them.
        triggerTables = new short[3][];
        for (int table = 0; table < 3; table++) {
            triggerTables[table] = new short[0];
        }
        pendingScripts = new short[5];
        // -1 marks an empty pending slot.
        for (int slot = 4; slot >= 0; slot--) {
            pendingScripts[slot] = -1;
        }
        pendingScriptIndex = 0;
        loadGlobals();
    }

    // Runs the script threads (all of them when threadIndex is negative).
    // State bits: 1 = in use, 2 = running, 4 = suspended, bits 3-7 = wait kind.
    private static void runThreads(int threadIndex, int elapsed) {
        int first = 0;
        int last = 15;
        if (threadIndex >= 0) {
            last = threadIndex;
            first = threadIndex;
        }
        for (int thread = first; thread <= last; thread++) {
            currentThread = thread;
            short state;
            if (((state = threadStates[thread]) & 1) != 0) {
                if ((state & 2) == 0) {
                    if ((state & 4) != 0) {
                        continue;
                    }
                    int waitKind;
                    boolean ready;
                    // Kind 0 without the running bit is idle. Kind 2 is cleared only by
                    // wakeWaitingThreads when the awaited thread ends. Kind 1 counts
                    // threadWaitValues down by the elapsed time.
                    switch (waitKind = (state & 0xf8) >> 3) {
                        case 0:
                        case 2:
                            continue;
                        case 1:
                            threadWaitValues[thread] -= elapsed;
                            ready = threadWaitValues[thread] <= 0;
                            break;
                        default:
                            ready = isWaitConditionMet(waitKind);
                            break;
                    }
                    if (!ready) {
                        continue;
                    }
                    // A thread that is ready loses its wait kind and is marked running before it
                    // executes.
                    threadStates[thread] &= ~0xf8;
                    threadStates[thread] |= 2;
                }
                yieldRequested = false;
                // The loop runs until a yield is requested or the program counter leaves the
                // bytecode. A return to address -1 is how finished code stops.
                while (!yieldRequested && programCounters[thread] < bytecodeLength && programCounters[thread] >= 0) {
                    int opcode = bytecode[programCounters[currentThread]++] & 0xff;
                    int wideOffset = 0;
                    switch (opcode) {
                        case 0:
                            {
                                // Binary operators pop the right operand and overwrite the left in
                                // place. With stack [7, 3], opcode 0 leaves [10] and opcode 1
                                // leaves [4]; results wrap to 16 bits.
                                short operand = valueStacks[currentThread][stackTops[currentThread]--];
                                valueStacks[thread][stackTops[thread]] += operand;
                                continue;
                            }
                        case 1:
                            {
                                short operand = valueStacks[currentThread][stackTops[currentThread]--];
                                valueStacks[thread][stackTops[thread]] -= operand;
                                continue;
                            }
                        case 2:
                            {
                                short operand = valueStacks[currentThread][stackTops[currentThread]--];
                                valueStacks[thread][stackTops[thread]] &= operand;
                                continue;
                            }
                        case 3:
                            {
                                short operand = valueStacks[currentThread][stackTops[currentThread]--];
                                valueStacks[thread][stackTops[thread]] |= operand;
                                continue;
                            }
                        case 5:
                            valueStacks[thread][stackTops[thread]] = (short) ~valueStacks[thread][stackTops[thread]];
                            continue;
                        case 6:
                            {
                                short operand = valueStacks[currentThread][stackTops[currentThread]--];
                                // True is 65535, stored as the short -1 with all bits set, so
                                // bitwise NOT, AND and OR also work on truth values. Comparisons
                                // are signed, so true compares below 0.
                                valueStacks[thread][stackTops[thread]] = (short) (valueStacks[thread][stackTops[thread]] == operand ? 65535 : 0);
                                continue;
                            }
                        case 7:
                            {
                                short operand = valueStacks[currentThread][stackTops[currentThread]--];
                                valueStacks[thread][stackTops[thread]] = (short) (valueStacks[thread][stackTops[thread]] >= operand ? 65535 : 0);
                                continue;
                            }
                        case 8:
                            {
                                short operand = valueStacks[currentThread][stackTops[currentThread]--];
                                valueStacks[thread][stackTops[thread]] = (short) (valueStacks[thread][stackTops[thread]] > operand ? 65535 : 0);
                                continue;
                            }
                        case 9:
                            {
                                short operand = valueStacks[currentThread][stackTops[currentThread]--];
                                valueStacks[thread][stackTops[thread]] = (short) (valueStacks[thread][stackTops[thread]] <= operand ? 65535 : 0);
                                continue;
                            }
                        case 10:
                            {
                                short operand = valueStacks[currentThread][stackTops[currentThread]--];
                                valueStacks[thread][stackTops[thread]] = (short) (valueStacks[thread][stackTops[thread]] < operand ? 65535 : 0);
                                continue;
                            }
                        case 11:
                            break;
                        case 12:
                            wideOffset = 1;
                            break;
                        case 14:
                            wideOffset = 1;
                        case 13:
                            {
                                // Call offsets are relative to the byte after the operand: a
                                // signed byte for 13, a little-endian 32-bit value for 14. The
                                // frame stores that same address, so the return continues after
                                // the call.
                                int offset = wideOffset != 0
                                        ? (readByte() & 0xff) + ((readByte() & 0xff) << 8) + ((readByte() & 0xff) << 16)
                                        + ((readByte() & 0xff) << 24) : (int) bytecode[programCounters[currentThread]++];
                                pushFrame(false);
                                jumpTo(offset + programCounters[thread]);
                                continue;
                            }
                        case 15:
                        case 39:
                            {
                                // The callee left a result only if something sits at or above the
                                // frame pointer. The result is lifted off so the header can be
                                // popped from beneath it, then pushed back after any argument
                                // slots are dropped.
                                int hasResult = framePointers[thread] - 1 < stackTops[thread] ? 1 : 0;
                                short result = 0;
                                if (hasResult != 0) {
                                    result = valueStacks[currentThread][stackTops[currentThread]--];
                                }
                                byte dropCount = 0;
                                if (opcode == 39) {
                                    // Opcode 39 also drops the given number of slots below the
                                    // frame, which hold the caller's pushed arguments.
                                    dropCount = bytecode[programCounters[currentThread]++];
                                }
                                framePointers[thread] = valueStacks[currentThread][stackTops[currentThread]--];
                                // These pops run in reverse of pushFrame: frame pointer, then the
                                // low half, then the high half. Example: return address 0x00012345
                                // was pushed as 1, then 0x2345.
                                jumpTo((valueStacks[currentThread][stackTops[currentThread]--] & 0xffff) + ((valueStacks[currentThread][stackTops[currentThread]--] & 0xffff) << 16));
                                stackTops[thread] -= dropCount;
                                if (hasResult != 0) {
                                    push(result);
                                }
                                continue;
                            }
                        case 31:
                            wideOffset = 1;
                        case 16:
                            {
                                int offset = wideOffset != 0
                                        ? (readByte() & 0xff) + ((readByte() & 0xff) << 8) + ((readByte() & 0xff) << 16)
                                        + ((readByte() & 0xff) << 24) : (int) bytecode[programCounters[currentThread]++];
                                if (valueStacks[currentThread][stackTops[currentThread]--] != 0) {
                                    jumpTo(programCounters[thread] + offset);
                                }
                                continue;
                            }
                        case 32:
                            wideOffset = 1;
                        case 17:
                            {
                                int offset = wideOffset != 0
                                        ? (readByte() & 0xff) + ((readByte() & 0xff) << 8) + ((readByte() & 0xff) << 16)
                                        + ((readByte() & 0xff) << 24) : (int) bytecode[programCounters[currentThread]++];
                                if (valueStacks[currentThread][stackTops[currentThread]--] == 0) {
                                    jumpTo(programCounters[thread] + offset);
                                }
                                continue;
                            }
                        case 19:
                            // 16-bit literals are little-endian: bytes 0x34 0x12 push 0x1234.
                            push((short) ((readByte() & 0xff) + ((readByte() & 0xff) << 8)));
                            continue;
                        case 20:
                            pushBoolean(getFlag((short) ((readByte() & 0xff) + ((readByte() & 0xff) << 8))));
                            continue;
                        case 21:
                            push(getVariable(bytecode[programCounters[currentThread]++] & 0xff));
                            continue;
                        case 22:
                            setFlag((short) ((readByte() & 0xff) + ((readByte() & 0xff) << 8)), popBoolean(), true);
                            continue;
                        case 23:
                            setVariable(bytecode[programCounters[currentThread]++] & 0xff, valueStacks[currentThread][stackTops[currentThread]--], true);
                            continue;
                        case 24:
                            callBuiltin(bytecode[programCounters[currentThread]++] & 0xff);
                            continue;
                        case 27:
                            {
                                int right = valueStacks[currentThread][stackTops[currentThread]--] != 0 ? 1 : 0;
                                int left;
                                pushBoolean((left = valueStacks[currentThread][stackTops[currentThread]--] != 0 ? 1 : 0) != 0 && right != 0);
                                continue;
                            }
                        case 28:
                            {
                                boolean right = popBoolean();
                                boolean left;
                                pushBoolean((left = popBoolean()) || right);
                                continue;
                            }
                        case 30:
                            valueStacks[thread][stackTops[thread]] = (short) (valueStacks[thread][stackTops[thread]] != 0 ? 0 : 65535);
                            continue;
                        case 33:
                            {
                                short operand = valueStacks[currentThread][stackTops[currentThread]--];
                                valueStacks[thread][stackTops[thread]] *= operand;
                                continue;
                            }
                        case 34:
                            {
                                short operand = valueStacks[currentThread][stackTops[currentThread]--];
                                valueStacks[thread][stackTops[thread]] /= operand;
                                continue;
                            }
                        case 35:
                            // This pushes a sign-extended byte, so 0xff pushes -1.
                            push(bytecode[programCounters[currentThread]++]);
                            continue;
                        case 36:
                            // Frame offsets are signed bytes. Non-negative ones reach slots
                            // reserved by opcode 38; negative ones reach the caller's arguments
                            // below the three header slots.
                            push(valueStacks[thread][framePointers[thread] + bytecode[programCounters[currentThread]++]]);
                            continue;
                        case 37:
                            valueStacks[thread][framePointers[thread] + bytecode[programCounters[currentThread]++]] = valueStacks[currentThread][stackTops[currentThread]--];
                            continue;
                        case 38:
                            stackTops[thread] += bytecode[programCounters[currentThread]++];
                            continue;
                        case 40:
                            // The program counter is read before the four operand bytes, so adding
                            // 4 makes the stored target relative to the byte after the operand,
                            // like every other jump. The record holds three slots: resume address,
                            // stack top and frame pointer. Opcode 41 drops them and returnFromCall
                            // pops them.
                            callStacks[thread][++callStackTops[thread]] = programCounters[thread] + ((readByte() & 0xff) + ((readByte() & 0xff) << 8)
                                    + ((readByte() & 0xff) << 16) + ((readByte() & 0xff) << 24)) + 4;
                            callStacks[thread][++callStackTops[thread]] = stackTops[thread];
                            callStacks[thread][++callStackTops[thread]] = framePointers[thread];
                            continue;
                        case 41:
                            callStackTops[thread] -= 3;
                            continue;
                        case 42:
                            push(0);
                            continue;
                        case 43:
                            push(valueStacks[thread][stackTops[thread]]);
                            continue;
                        case 45:
                        case 47:
                        case 49:
                        case 51:
                        case 53:
                        case 55:
                            wideOffset = 1;
                        case 44:
                        case 46:
                        case 48:
                        case 50:
                        case 52:
                        case 54:
                            {
                                int offset = wideOffset != 0
                                        ? (readByte() & 0xff) + ((readByte() & 0xff) << 8) + ((readByte() & 0xff) << 16)
                                        + ((readByte() & 0xff) << 24) : (int) bytecode[programCounters[currentThread]++];
                                // The right operand is on top. Both are popped whether or not the
                                // jump is taken.
                                short right = valueStacks[currentThread][stackTops[currentThread]--];
                                short left = valueStacks[currentThread][stackTops[currentThread]--];
                                int taken = 0;
                                switch (opcode) {
                                    case 44:
                                    case 45:
                                        taken = left == right ? 1 : 0;
                                        break;
                                    case 46:
                                    case 47:
                                        taken = left != right ? 1 : 0;
                                        break;
                                    case 48:
                                    case 49:
                                        taken = left < right ? 1 : 0;
                                        break;
                                    case 50:
                                    case 51:
                                        taken = left <= right ? 1 : 0;
                                        break;
                                    case 52:
                                    case 53:
                                        taken = left > right ? 1 : 0;
                                        break;
                                    case 54:
                                    case 55:
                                        taken = left >= right ? 1 : 0;
                                        break;
                                    default:
                                        break;
                                }
                                if (taken != 0) {
                                    jumpTo(programCounters[thread] + offset);
                                }
                                continue;
                            }
                        case 56:
                            push(1);
                            continue;
                        case 57:
                            push(65535);
                            continue;
                        case 58:
                            valueStacks[thread][stackTops[thread]]++;
                            continue;
                        case 59:
                            valueStacks[thread][stackTops[thread]]--;
                            continue;
                        case 60:
                            {
                                int varIndex;
                                setVariable(varIndex = bytecode[programCounters[currentThread]++] & 0xff, globalVars[varIndex] + 1, true);
                                continue;
                            }
                        case 61:
                            {
                                int varIndex;
                                setVariable(varIndex = bytecode[programCounters[currentThread]++] & 0xff, globalVars[varIndex] - 1, true);
                                continue;
                            }
                        case 62:
                            valueStacks[thread][framePointers[thread] + bytecode[programCounters[currentThread]++]]++;
                            continue;
                        case 63:
                            valueStacks[thread][framePointers[thread] + bytecode[programCounters[currentThread]++]]--;
                            continue;
                        case 64:
                        case 65:
                            {
                                short value = opcode == 64 ? (short) bytecode[programCounters[currentThread]++]
                                        : (short) ((readByte() & 0xff) + ((readByte() & 0xff) << 8));
                                valueStacks[thread][stackTops[thread]] = (short) (valueStacks[thread][stackTops[thread]] == value ? 65535 : 0);
                                continue;
                            }
                        default:
                            // Opcodes 100 and up call builtin opcode-100, and 66 to 99 push the
                            // constants 2 to 35. Unlisted codes below 66 do nothing.
                            if (opcode >= 100) {
                                callBuiltin(opcode - 100);
                                continue;
                            }
                            if (opcode >= 66) {
                                push(opcode - 66 + 2);
                            }
                            continue;
                    }
                    // Unconditional jump (opcodes 11 and 12).
                    int offset;
                    jumpTo((offset = wideOffset != 0
                            ? (readByte() & 0xff) + ((readByte() & 0xff) << 8) + ((readByte() & 0xff) << 16)
                            + ((readByte() & 0xff) << 24) : (int) bytecode[programCounters[currentThread]++]) + programCounters[thread]);
                }
                // Only a thread that returned through its base record (program counter -1, empty
                // stack) ends here; a yielded thread keeps its state.
                if (programCounters[thread] == -1 && stackTops[thread] == -1 && threadStates[thread] != 0) {
                    threadStates[thread] = 0;
                    runningThreadCount--;
                    wakeWaitingThreads(thread);
                }
                yieldRequested = false;
            }
        }
    }

    // Resumes the threads that wait for the given thread to finish.
    private static void wakeWaitingThreads(int finishedThread) {
        int mode = 1;
        int target = finishedThread;
        int step = 1;
        int waitKind = 2;
        for (int thread = 0; thread < 16; thread++) {
            short state;
            if (((state = threadStates[thread]) & 1) != 0 && (state & 2) == 0 && (state & 0xf8) >> 3 == 2 && threadWaitValues[thread] == target) {
                // The wait kind is cleared either way, but a suspended thread is not marked
                // running.
                threadStates[thread] &= ~0xf8;
                if ((state & 4) == 0) {
                    threadStates[thread] |= 2;
                }
            }
        }
    }

    private static void returnFromCall(int thread, int result) {
        framePointers[thread] = callStacks[thread][callStackTops[thread]--];
        stackTops[thread] = callStacks[thread][callStackTops[thread]--];
        programCounters[thread] = callStacks[thread][callStackTops[thread]--];
        if (threadStates[thread] != 0) {
            // 0xfc clears the suspended bit and the wait kind and keeps the in-use and running
            // bits; the running bit is then set.
            threadStates[thread] &= ~0xfc;
            threadStates[thread] |= 2;
            localVars[thread][15] = (short) result;
            // The base record that startThreadAt pushes for a new thread is the last one. Popping
            // it leaves both the program counter and the stack top at -1, so the thread ends here.
            if (callStackTops[thread] == -1) {
                runningThreadCount--;
                threadStates[thread] = 0;
                wakeWaitingThreads(thread);
            }
        }
    }

    private static int saveThreadState() {
        int thread = currentThread;
        short state = threadStates[thread];
        // 0xfa clears the running bit and the wait kind and keeps the in-use and suspended bits,
        // so the thread is not scheduled until restored. The packed value holds the thread in the
        // high 16 bits and the old state in the low 16; thread 3 with state 3 gives 0x30003.
        threadStates[thread] &= ~0xfa;
        return (thread << 16) + state;
    }

    private static void restoreThreadState(int saved) {
        int thread = saved >> 16;
        // A thread that ended in between is left free.
        if (threadStates[thread] != 0) {
            short[] states = threadStates;
            currentThread = thread;
            states[thread] = (short) saved;
        }
    }

    private static int findFreeThread() {
        // Thread 0 is never handed out here; it is used only when a caller names it.
        for (int thread = 1; thread < 16; thread++) {
            if (threadStates[thread] == 0) {
                return thread;
            }
        }
        return -1;
    }

    private static short startThreadAt(int address, boolean fromScript, int threadIndex, boolean runNow, boolean runAll) {
        int savedThread = currentThread;
        int result;
        if (threadIndex < 0) {
            int freeThread = findFreeThread();
            result = freeThread;
            threadIndex = freeThread;
            if (freeThread < 0) {
                return -1;
            }
            currentThread = threadIndex;
        } else {
            result = threadIndex;
            currentThread = threadIndex;
        }
        short savedState = threadStates[threadIndex];
        threadStates[threadIndex] = 3;
        int isNewThread;
        // An empty value stack means the thread is not running code. Its base record (-1, -1, 0)
        // makes the final return finish the thread. Otherwise the code runs as a nested call on a
        // busy thread, and the current stack top and frame are recorded so they can be restored.
        if ((isNewThread = stackTops[threadIndex] == -1 ? 1 : 0) != 0) {
            runningThreadCount++;
            callStackTops[threadIndex] = -1;
            callStacks[threadIndex][++callStackTops[currentThread]] = -1;
            callStacks[threadIndex][++callStackTops[currentThread]] = -1;
            callStacks[threadIndex][++callStackTops[currentThread]] = 0;
        } else {
            callStacks[threadIndex][++callStackTops[threadIndex]] = -1;
            callStacks[threadIndex][++callStackTops[threadIndex]] = stackTops[threadIndex];
            callStacks[threadIndex][++callStackTops[threadIndex]] = framePointers[threadIndex];
        }
        // The return address is -1 for a new thread or an immediate run. This way the loop stops
        // when the started code returns instead of falling into the caller's code.
        pushFrame(isNewThread != 0 || runNow);
        int savedPc = programCounters[threadIndex];
        jumpTo(address);
        if (runNow) {
            short callerState = threadStates[savedThread];
            // The caller's running bit is cleared so a runAll pass does not resume it midway;
            // thread 0 and the thread being started keep theirs. The caller's state is put back
            // afterwards if it still exists.
            if (savedThread != 0 && savedThread != currentThread) {
                threadStates[savedThread] &= ~2;
            }
            runThreads(runAll ? -1 : threadIndex, 0);
            if (threadStates[savedThread] != 0) {
                threadStates[savedThread] = callerState;
            }
            if (isNewThread == 0) {
                // If the nested code yielded before returning, returnFromCall unwinds its record
                // and stores bytecodeLength in local 15. If it returned, only the record is
                // dropped. Either way the thread gets back its own program counter and state.
                if (programCounters[threadIndex] != -1) {
                    returnFromCall(threadIndex, bytecodeLength);
                } else {
                    callStackTops[threadIndex] -= 3;
                }
                programCounters[threadIndex] = savedPc;
                threadStates[threadIndex] = savedState;
            }
        }
        currentThread = savedThread;
        return (short) result;
    }

    private static int startScript(int scriptId, boolean runNow, int threadIndex, boolean runAll) {
        if (scriptId < 0) {
            return -1;
        }
        if (threadIndex < 0) {
            threadIndex = findFreeThread();
        }
        if (!runNow && threadIndex == -1) {
            // No free thread: queue the script in the ring of pending scripts.
            pendingScripts[pendingScriptIndex++] = (short) scriptId;
            while (pendingScriptIndex >= 5) {
                pendingScriptIndex -= 5;
            }
            return -2;
        }
        // Scripts start at fixed 5-byte slots from the beginning of the bytecode, so script 3
        // begins at address 15.
        int address = scriptId * 5;
        short result;
        try {
            result = startThreadAt(address, true, threadIndex, runNow, runAll);
        } catch (Exception ignored) {
            result = -1;
        }
        return result;
    }

    private static boolean getFlag(int flagIndex) {
        if (globalFlags == null) {
            return false;
        }
        try {
            // Flags are packed eight per byte, lowest bit first. Example: flag 29 is byte 3, mask
            // 0x20. The 256 bytes give 2048 flags. Any other index, including a negative one from
            // a 16-bit operand above 0x7fff, reads as false through the catch.
            int byteIndex = flagIndex >> 3;
            int mask = 1 << (flagIndex & 7);
            if ((globalFlags[byteIndex] & mask) == mask) {
                return true;
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void setFlag(int flagIndex, boolean value, boolean notify) {
        if (globalFlags == null) {
            return;
        }
        try {
            int byteIndex = flagIndex >> 3;
            int mask = 1 << (flagIndex & 7);
            byte oldByte = globalFlags[byteIndex];
            if (value) {
                globalFlags[byteIndex] |= mask;
            } else {
                globalFlags[byteIndex] &= ~mask;
            }
            if (notify) {
                boolean enabled = value;
                int changedFlag = flagIndex;
                switch (flagIndex) {
                    case 0:
                        flagZeroActive = enabled;
                        if (enabled) {
                            triggerEffect(500);
                        }
                        break;
                    case 2:
                        applyToggle(false, enabled);
                        break;
                    case 3:
                        applyToggle(true, enabled);
                        if (!altMode) {}
                        break;
                    case 29:
                        toggleOption = enabled;
                        break;
                    default:
                        break;
                }
            }
            // A changed flag starts the script bound to it in the flag trigger table.
            if (globalFlags[byteIndex] != oldByte && triggersEnabled) {
                short[] triggers;
                // Trigger tables are flat pairs of key and script id, scanned from the end. Only
                // the last matching pair starts a script, and that thread gets the changed index
                // in its local 3.
                for (int entry = (triggers = triggerTables[1]).length - 2; entry >= 0; entry -= 2) {
                    if (triggers[entry] == flagIndex) {
                        int freeThread = findFreeThread();
                        localVars[freeThread][3] = (short) flagIndex;
                        startScript(triggers[entry + 1], false, freeThread, false);
                        return;
                    }
                }
                return;
            }
            return;
        } catch (Exception ignored) {}
    }

    private static short getVariable(int index) {
        try {
            // Indices 0 to 15 are per-thread locals; the rest are globals in a 256-entry table.
            // Out-of-range indices read as 0.
            if (index < 16) {
                return localVars[currentThread][index];
            }
            return globalVars[index];
        } catch (Exception ignored) {
            return 0;
        }
    }

    private static void setVariable(int index, int value, boolean notify) {
        try {
            short oldValue;
            if (index < 16) {
                oldValue = localVars[currentThread][index];
                localVars[currentThread][index] = (short) value;
                if (index == 15) {
                    // Writing local 15 completes the newest call record. The thread resumes at the
                    // recorded address with its recorded stack top and frame, and the written
                    // value stays in local 15 as the result.
                    returnFromCall(currentThread, value);
                }
            } else {
                oldValue = globalVars[index];
                globalVars[index] = (short) value;
            }
            if (notify) {
                int newValue = value;
                int changedIndex = index;
                switch (index) {
                    case 16:
                        // A -1 stored to globals 16 or 17 is replaced by 50. The trigger check
                        // below still compares against the -1.
                        if (newValue == -1) {
                            globalVars[16] = 50;
                        }
                        break;
                    case 17:
                        if (newValue == -1) {
                            globalVars[17] = 50;
                        }
                        break;
                    case 31:
                        updateSetting(newValue, true);
                        break;
                    case 37:
                        updateMode(newValue, true);
                        break;
                    default:
                        break;
                }
            }
            // A changed variable starts the script bound to it in the variable trigger table.
            if (oldValue != value && triggersEnabled) {
                short[] triggers;
                for (int entry = (triggers = triggerTables[0]).length - 2; entry >= 0; entry -= 2) {
                    if (triggers[entry] == index) {
                        int freeThread = findFreeThread();
                        localVars[freeThread][3] = (short) index;
                        startScript(triggers[entry + 1], false, freeThread, false);
                        return;
                    }
                }
                return;
            }
            return;
        } catch (Exception ignored) {}
    }
}
