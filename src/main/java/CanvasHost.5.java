/*
 * Hosts a small stack-based script interpreter that runs up to 16 cooperative threads, along with
 * record-store saving and audio clip loading. loadScript installs the bytecode and starts entry 0
 * on thread 0. queueThread and spawnThread pick a thread slot and push the frames a thread needs,
 * and runThreads then decodes opcodes against each thread's value stack, call-frame triples and
 * local variables. Scripts read and write flags and variables through isFlagSet, setFlag,
 * getVariable and setVariable, and a change can start watcher threads. Most helpers act on the
 * thread whose index is in coins, so callers must set coins before using popValue, pushValue,
 * readByte or jumpTo.
 */
import com.samsung.util.AudioClip;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class CanvasHost extends Canvas implements Runnable {
    public static int frameCount;
    private static byte[] byteBuffer;
    private static int[] emptyInts = new int[0];
    private static int[] bufferX;
    private static int[] bufferY;
    private static Graphics bufferGraphics;
    private static Graphics frontGraphics;
    public static int viewWidth;
    public static int viewHeight;
    public static int flags;
    public static int repaintCount;
    private static byte[] mapData;
    private static byte[] musicData;
    private static boolean[] enabledFlags;
    public static int[] backgroundPixels;
    public static boolean isFirstRun;
    public static short[] packedShorts;
    public static int attack;
    private static ByteArrayOutputStream recordBuffer;
    private static RecordStore recordStore;
    public static int coins;
    public static boolean fastMode;
    /**
     * Per-thread state word. Bit 0 marks the slot in use and bit 1 lets the thread run. Bit 2
     * holds a waiting thread back, and bits 3-7 give the wait kind; a value of 0 means the slot is
     * free.
     */
    public static short[] frameTable;
    /**
     * Per-thread wait argument: a tick countdown for wait kind 1, or the index of the awaited
     * thread for wait kind 2.
     */
    public static short[] itemCosts;
    /**
     * Per-thread stack of saved triples (instruction pointer, stack top, frame base), pushed by
     * opcode 40 and spawnThread and unwound by returnFromCall.
     */
    private static int[][] callStacks;
    /**
     * Index of the top entry of each thread's callStacks; -1 means empty.
     */
    public static int[] callDepths;
    /**
     * Per-thread local variables with ids 0-15. Slot 15 receives return values, and slot 3
     * receives the flag or variable id that started a watcher thread.
     */
    public static short[][] animFrames;
    /**
     * Byte offset into cachedBytes for each thread; -1 marks a thread that has finished.
     */
    public static int[] instructionPointers;
    private static byte[] cachedBytes;
    /**
     * End bound for instruction pointers, set to the program length by loadScript.
     */
    private static int cacheSlot;
    /**
     * Per-thread value stacks of 128 shorts; popValue and pushValue operate on the row for coins.
     */
    private static short[][] enemyTables;
    /**
     * Index of the top value in each thread's enemyTables row; -1 means the stack is empty.
     */
    public static int[] enemyHp;
    /**
     * Frame base index for each thread: the first stack slot above the three words saved by
     * pushCallFrame.
     */
    public static int[] charWidths;
    public static int liveThreads;
    public static short[] globals;
    public static byte[] packedData;
    /**
     * Watcher lists stored as (id, entry) pairs: row 0 for variables and row 1 for flags.
     */
    public static short[][] triggers;
    /**
     * Ring of 5 script entries that could not get a thread; eventCount is the next slot to write.
     */
    private static short[] pendingEvents;
    private static int eventCount;
    private static boolean soundOn;
    private static AudioClip bgmClip;
    private static AudioClip deathSound;

    /**
     * The store is emptied by deleting and recreating it, so after closeRecordWriter it holds only
     * what was written through the returned stream. Data goes to an in-memory buffer until then,
     * and null is returned if opening fails.
     */
    public static final DataOutputStream openWriteStream(String name, boolean initialValue) {
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            if (recordStore.getNumRecords() > 0) {
                closeStore(recordStore);
                RecordStore.deleteRecordStore(name);
                recordStore = RecordStore.openRecordStore(name, true);
            }
            recordBuffer = new ByteArrayOutputStream();
            return new DataOutputStream(recordBuffer);
        } catch (Exception e) {
            return null;
        }
    }

    public static final void closeRecordWriter() {
        // Everything written is stored as one record, and nothing is added when the buffer is
        // empty. A failed add is ignored, and the store is closed in either case; openWriteStream
        // must have returned a stream first.
        if (recordBuffer.size() > 0) {
            byte[] bytes = recordBuffer.toByteArray();
            try {
                recordStore.addRecord(bytes, 0, bytes.length);
                recordBuffer.reset();
            } catch (Exception e) {
            }
        }

        recordBuffer = null;
        closeStore(recordStore);
    }

    public static final boolean validateRecordStore(String name) {
        RecordStore store = null;
        boolean valid = false;
        try {
            store = RecordStore.openRecordStore(name, false);
            // getNextRecordID() - 1 is the id of the most recently added record: with one record
            // at id 1, the next id is 2, so id 1 is read. A missing store or a deleted last record
            // throws, and the method returns false.
            store.getRecord(store.getNextRecordID() - 1);
            closeStore(store);
            valid = true;
        } catch (Exception e) {
            closeStore(store);
        }

        return valid;
    }

    public static final short popValue() {
        // Reads the top of the current thread's stack, then moves the top index down by one.
        return enemyTables[coins][enemyHp[coins]--];
    }

    public static final void pushValue(int value) {
        // Moves the top up first, then stores the value truncated to 16 bits.
        enemyTables[coins][++enemyHp[coins]] = (short) value;
    }

    private static boolean popBoolean() {
        // Any nonzero low 16 bits count as true. Script true is 65535, which is stored as the
        // short -1.
        return (popValue() & 65535) == 0 ? false : true;
    }

    private static void pushBoolean(boolean value) {
        pushValue(value ? 65535 : 0);
    }

    // Pushes the return address (high and low half) and the old frame base, then starts a new frame.
    private static void pushCallFrame(boolean isMain) {
        // When isMain is true, -1 is saved as the return address. On return, 65535 + (65535 << 16)
        // rebuilds -1, which marks the thread as finished.
        int returnAddress = isMain ? -1 : instructionPointers[coins];
        // The 32-bit return address is split into two 16-bit stack words, high half first. Opcodes
        // 15 and 39 pop them back in reverse order.
        pushValue(returnAddress >> 16);
        pushValue(returnAddress & 65535);
        pushValue(charWidths[coins]);
        // Example: with the top at 4, the three words land at 5, 6 and 7, and the new base is 8.
        // Passed arguments then sit below the base, at 8-4 and 8-5.
        charWidths[coins] = enemyHp[coins] + 1;
    }

    private static byte readByte() {
        return cachedBytes[instructionPointers[coins]++];
    }

    private static short readShort() {
        // Little-endian: the first byte is the low one. readByte is signed, so one-byte jump
        // offsets range from -128 to 127.
        return (short) (readByte() & 255 | (readByte() & 255) << 8);
    }

    private static int readInt() {
        // Reads four bytes, low byte first, and advances the pointer by 4.
        return readByte() & 255 | (readByte() & 255) << 8 | (readByte() & 255) << 16 | (readByte() & 255) << 24;
    }

    private static void jumpTo(int address) {
        instructionPointers[coins] = address;
    }

    /**
     * Frees every thread slot and empties its value stack. When updateCache is set, it also drops
     * the loaded program. Memory is rebuilt only if requested or if it was never set up.
     */
    public static final void reset(boolean animate, boolean updateCache) {
        if (updateCache) {
            cachedBytes = new byte[0];
            cacheSlot = Integer.MAX_VALUE;
        }

        for (int thread = 0; thread < 16; ++thread) {
            // Each thread gets a fresh 128-entry value stack, so nothing carries over between
            // scripts.
            enemyTables[thread] = new short[128];
            instructionPointers[thread] = -1;
            enemyHp[thread] = -1;
            callDepths[thread] = -1;
            charWidths[thread] = 0;
        }

        coins = 0;
        liveThreads = 0;
        // A new all-zero frameTable marks all 16 slots as free.
        frameTable = new short[16];
        if (animate || globals == null || packedData == null) {
            CanvasHost.initMemory();
        }
    }

    public static final void initMemory() {
        // Current settings are saved before the old globals are replaced, and they are loaded back
        // once the new arrays exist.
        if (globals != null) {
            SpriteAnimator.saveSettings();
        }

        globals = new short[256];
        packedData = new byte[256];
        triggers = new short[3][];
        int i;
        for (i = 0; i < 3; ++i) {
            triggers[i] = new short[0];
        }

        pendingEvents = new short[5];
        // -1 marks an empty slot in the pending-event ring.
        for (i = 4; i >= 0; --i) {
            pendingEvents[i] = -1;
        }

        eventCount = 0;
        SpriteAnimator.loadSettings();
    }

    // Runs the script bytecode of one thread, or of all 16 when threadId is negative.
    public static final void runThreads(int threadId, int ticks) {
        // A negative threadId runs threads 0 to 15 in order, and any other value runs just that
        // one thread.
        int first = 0;
        int last = 15;
        if (threadId >= 0) {
            last = threadId;
            first = threadId;
        }

        for (int thread = first; thread <= last; ++thread) {
            // coins is set so the helper methods act on this thread's stack, pointer and locals.
            coins = thread;
            short state;
            // Slots with bit 0 clear are free and are skipped. Runnable threads (bit 1) skip the
            // wait check.
            if (((state = frameTable[thread]) & 1) != 0) {
                if ((state & 2) == 0) {
                    if ((state & 4) != 0) {
                        continue;
                    }

                    // bits 3-7 tell what the thread waits for
                    int waitKind = (state & 248) >> 3;
                    boolean ready;
                    switch (waitKind) {
                        // Kind 0 and kind 2 do not resume here. Kind 2 is woken by
                        // wakeWaitingThreads, and kind 0 by code such as returnFromCall.
                        case 0:
                        case 2: {
                            continue;
                        }
                        case 1: {
                            // Kind 1 counts down by the elapsed ticks. From 30 with ticks of 20,
                            // it reaches 10 (still waiting), then -10 (ready).
                            itemCosts[thread] -= ticks;
                            ready = itemCosts[thread] <= 0;
                            break;
                        }
                        default: {
                            // Any wait kind from 3 to 31 waits until SpriteAnimator reports that
                            // kind as loaded.
                            ready = SpriteAnimator.isLoaded(waitKind);
                            break;
                        }
                    }

                    if (!ready) {
                        continue;
                    }

                    // Clears the wait kind (bits 3-7) and marks the thread runnable.
                    frameTable[thread] &= -249;
                    frameTable[thread] |= 2;
                }

                fastMode = false;
                // The slice ends when an opcode sets fastMode or when the pointer leaves the range
                // 0 to cacheSlot. A pointer of -1 after the main return also ends it.
                while (!fastMode && instructionPointers[thread] < cacheSlot && instructionPointers[thread] >= 0) {
                    int opcode = readByte() & 255;
                    boolean wideOffset = false;
                    switch (opcode) {
                        case 0: {
                            // Binary operators pop the right operand and combine it into the new
                            // top in place, so the stack shrinks by one.
                            short operand = popValue();
                            enemyTables[thread][enemyHp[thread]] += operand;
                            continue;
                        }
                        case 1: {
                            short operand = popValue();
                            enemyTables[thread][enemyHp[thread]] -= operand;
                            continue;
                        }
                        case 2: {
                            short operand = popValue();
                            enemyTables[thread][enemyHp[thread]] &= operand;
                            continue;
                        }
                        case 3: {
                            short operand = popValue();
                            enemyTables[thread][enemyHp[thread]] |= operand;
                            continue;
                        }
                        case 5: {
                            enemyTables[thread][enemyHp[thread]] = (short) (~enemyTables[thread][enemyHp[thread]]);
                            continue;
                        }
                        case 6: {
                            short operand = popValue();
                            // Comparisons replace the top with 65535 for true or 0 for false,
                            // comparing signed 16-bit values.
                            enemyTables[thread][enemyHp[thread]] = (short) (enemyTables[thread][enemyHp[thread]] == operand ? 65535 : 0);
                            continue;
                        }
                        case 7: {
                            short operand = popValue();
                            enemyTables[thread][enemyHp[thread]] = (short) (enemyTables[thread][enemyHp[thread]] >= operand ? 65535 : 0);
                            continue;
                        }
                        case 8: {
                            short operand = popValue();
                            enemyTables[thread][enemyHp[thread]] = (short) (enemyTables[thread][enemyHp[thread]] > operand ? 65535 : 0);
                            continue;
                        }
                        case 9: {
                            short operand = popValue();
                            enemyTables[thread][enemyHp[thread]] = (short) (enemyTables[thread][enemyHp[thread]] <= operand ? 65535 : 0);
                            continue;
                        }
                        case 10: {
                            short operand = popValue();
                            enemyTables[thread][enemyHp[thread]] = (short) (enemyTables[thread][enemyHp[thread]] < operand ? 65535 : 0);
                            continue;
                        }
                        case 11: {
                            // Opcodes 11 and 12 leave the switch and reach the unconditional jump
                            // after it.
                            break;
                        }
                        case 12: {
                            wideOffset = true;
                            break;
                        }
                        case 14:
                            wideOffset = true;
                            // falls through
                        case 13: {
                            // Calls: the offset is relative to the pointer after the offset bytes.
                            // The return address saved by pushCallFrame is that same pointer.
                            int offset = wideOffset ? readInt() : readByte();
                            CanvasHost.pushCallFrame(false);
                            CanvasHost.jumpTo(offset + instructionPointers[thread]);
                            continue;
                        }
                        case 15:
                        case 39: {
                            // A result exists only when something sits above the three saved words
                            // at base-3 to base-1, that is, when the top is at or above the base.
                            boolean hasResult = charWidths[thread] - 1 < enemyHp[thread];
                            short result = 0;
                            if (hasResult) {
                                result = CanvasHost.popValue();
                            }

                            byte argCount = 0;
                            if (opcode == 39) {
                                argCount = CanvasHost.readByte();
                            }

                            // Pops in reverse push order: the old base, then the low half, then
                            // the high half of the return address. Opcode 39 also drops argCount
                            // argument words that the caller pushed before the call.
                            charWidths[thread] = CanvasHost.popValue();
                            CanvasHost.jumpTo(((CanvasHost.popValue() & 65535) + ((CanvasHost.popValue() & 65535) << 16)));
                            enemyHp[thread] -= argCount;
                            if (hasResult) {
                                CanvasHost.pushValue(result);
                            }

                            continue;
                        }
                        case 31:
                            wideOffset = true;
                            // falls through
                        case 16: {
                            int offset = wideOffset ? readInt() : readByte();
                            // Opcode 16 (or 31 with a 4-byte offset) jumps when the popped value
                            // is nonzero, and opcode 17 (or 32) jumps when it is zero.
                            if (CanvasHost.popValue() != 0) {
                                CanvasHost.jumpTo(instructionPointers[thread] + offset);
                            }

                            continue;
                        }
                        case 32:
                            wideOffset = true;
                            // falls through
                        case 17: {
                            int offset = wideOffset ? readInt() : readByte();
                            if (CanvasHost.popValue() == 0) {
                                CanvasHost.jumpTo(instructionPointers[thread] + offset);
                            }

                            continue;
                        }
                        case 19: {
                            CanvasHost.pushValue(CanvasHost.readShort());
                            continue;
                        }
                        case 20: {
                            // Flag reads push 65535 or 0.
                            CanvasHost.pushBoolean(CanvasHost.isFlagSet(CanvasHost.readShort()));
                            continue;
                        }
                        case 21: {
                            CanvasHost.pushValue(CanvasHost.getVariable(CanvasHost.readByte() & 255));
                            continue;
                        }
                        case 22: {
                            // Flag and variable writes pass true for callback, so SpriteAnimator
                            // sees each change made by a script.
                            CanvasHost.setFlag(CanvasHost.readShort(), CanvasHost.popBoolean(), true);
                            continue;
                        }
                        case 23: {
                            CanvasHost.setVariable(CanvasHost.readByte() & 255, CanvasHost.popValue(), true);
                            continue;
                        }
                        case 24: {
                            // Opcode 24 takes the command number from the next byte. Opcodes 100
                            // and above encode it directly, as opcode - 100.
                            SpriteAnimator.executeCommand(CanvasHost.readByte() & 255);
                            continue;
                        }
                        case 27: {
                            // Both operands are always popped before the result is pushed, so the
                            // stack stays balanced even though && and || stop early.
                            boolean right = CanvasHost.popValue() != 0;
                            CanvasHost.pushBoolean(CanvasHost.popValue() != 0 && right);
                            continue;
                        }
                        case 28: {
                            boolean right = CanvasHost.popBoolean();
                            CanvasHost.pushBoolean(CanvasHost.popBoolean() || right);
                            continue;
                        }
                        case 30: {
                            // Logical not: zero becomes 65535, and any other value becomes 0.
                            enemyTables[thread][enemyHp[thread]] = (short) (enemyTables[thread][enemyHp[thread]] != 0 ? 0 : 65535);
                            continue;
                        }
                        case 33: {
                            short operand = popValue();
                            enemyTables[thread][enemyHp[thread]] *= operand;
                            continue;
                        }
                        case 34: {
                            short operand = popValue();
                            enemyTables[thread][enemyHp[thread]] /= operand;
                            continue;
                        }
                        case 35: {
                            CanvasHost.pushValue(readByte());
                            continue;
                        }
                        case 36: {
                            // Locals are addressed from the frame base by a signed byte. Negative
                            // offsets reach the caller's arguments, for example base-4 for the
                            // last one pushed.
                            CanvasHost.pushValue(enemyTables[thread][charWidths[thread] + CanvasHost.readByte()]);
                            continue;
                        }
                        case 37: {
                            enemyTables[thread][charWidths[thread] + CanvasHost.readByte()] = CanvasHost.popValue();
                            continue;
                        }
                        case 38: {
                            // A signed byte moves the stack top, reserving slots for locals or
                            // dropping them.
                            enemyHp[thread] += readByte();
                            continue;
                        }
                        case 40: {
                            // The pointer is read before readInt advances it, so adding 4 makes
                            // the target relative to the end of the offset, as for the other
                            // jumps. The stack top and frame base are saved with it for
                            // returnFromCall.
                            callStacks[thread][++callDepths[thread]] = instructionPointers[thread] + readInt() + 4;
                            callStacks[thread][++callDepths[thread]] = enemyHp[thread];
                            callStacks[thread][++callDepths[thread]] = charWidths[thread];
                            continue;
                        }
                        case 41: {
                            // Discards the newest saved triple without restoring it.
                            callDepths[thread] -= 3;
                            continue;
                        }
                        case 42: {
                            CanvasHost.pushValue(0);
                            continue;
                        }
                        case 43: {
                            CanvasHost.pushValue(enemyTables[thread][enemyHp[thread]]);
                            continue;
                        }
                        case 45:
                        case 47:
                        case 49:
                        case 51:
                        case 53:
                        case 55:
                            wideOffset = true;
                            // falls through
                        case 44:
                        case 46:
                        case 48:
                        case 50:
                        case 52:
                        case 54: {
                            // Compare-and-branch: even opcodes from 44 to 54 take a 1-byte offset,
                            // and the odd opcodes one above them take a 4-byte offset. left is the
                            // value that was second from the top.
                            int offset = wideOffset ? readInt() : readByte();
                            short right = CanvasHost.popValue();
                            short left = CanvasHost.popValue();
                            boolean taken = false;
                            switch (opcode) {
                                case 44:
                                case 45: {
                                    if (left == right) {
                                        taken = true;
                                    }
                                    break;
                                }
                                case 46:
                                case 47: {
                                    if (left != right) {
                                        taken = true;
                                    }
                                    break;
                                }
                                case 48:
                                case 49: {
                                    if (left < right) {
                                        taken = true;
                                    }
                                    break;
                                }
                                case 50:
                                case 51: {
                                    if (left <= right) {
                                        taken = true;
                                    }
                                    break;
                                }
                                case 52:
                                case 53: {
                                    if (left > right) {
                                        taken = true;
                                    }
                                    break;
                                }
                                case 54:
                                case 55: {
                                    if (left >= right) {
                                        taken = true;
                                    }
                                    break;
                                }
                            }

                            if (taken) {
                                CanvasHost.jumpTo(instructionPointers[thread] + offset);
                            }

                            continue;
                        }
                        case 56: {
                            CanvasHost.pushValue(1);
                            continue;
                        }
                        case 57: {
                            CanvasHost.pushValue(65535);
                            continue;
                        }
                        case 58: {
                            ++enemyTables[thread][enemyHp[thread]];
                            continue;
                        }
                        case 59: {
                            --enemyTables[thread][enemyHp[thread]];
                            continue;
                        }
                        case 60: {
                            int varId = CanvasHost.readByte() & 255;
                            // Goes through setVariable rather than writing the value directly, so
                            // watchers and callbacks fire as for any other write.
                            CanvasHost.setVariable(varId, CanvasHost.getVariable(varId) + 1, true);
                            continue;
                        }
                        case 61: {
                            int varId = CanvasHost.readByte() & 255;
                            CanvasHost.setVariable(varId, CanvasHost.getVariable(varId) - 1, true);
                            continue;
                        }
                        case 62: {
                            ++enemyTables[thread][charWidths[thread] + readByte()];
                            continue;
                        }
                        case 63: {
                            --enemyTables[thread][charWidths[thread] + readByte()];
                            continue;
                        }
                        case 64:
                        case 65: {
                            // Opcode 64 compares the top with an inline signed byte, and opcode 65
                            // with an inline 16-bit constant.
                            short constant = opcode == 64 ? ((short) CanvasHost.readByte()) : CanvasHost.readShort();
                            enemyTables[thread][enemyHp[thread]] = (short) (enemyTables[thread][enemyHp[thread]] == constant ? 65535 : 0);
                            continue;
                        }
                        default: {
                            if (opcode >= 100) {
                                SpriteAnimator.executeCommand(opcode - 100);
                                continue;
                            }

                            if (opcode >= 66) {
                                // Opcodes 66 to 99 push small constants: 66 pushes 2 and 99 pushes
                                // 35. Unassigned opcodes below 66, such as 4 and 18, do nothing.
                                CanvasHost.pushValue(opcode - 66 + 2);
                            }

                            continue;
                        }
                    }

                    // unconditional relative jump (opcodes 11 and 12)
                    int jumpOffset = wideOffset ? readInt() : readByte();
                    CanvasHost.jumpTo(jumpOffset + instructionPointers[thread]);
                }

                // A thread has finished once the main return has restored the -1 pointer and
                // popped every word. Its slot is then freed, and threads waiting on it are woken.
                if (instructionPointers[thread] == -1 && enemyHp[thread] == -1 && frameTable[thread] != 0) {
                    frameTable[thread] = 0;
                    --liveThreads;
                    CanvasHost.wakeWaitingThreads(thread);
                }

                fastMode = false;
            }
        }
    }

    public static final void wakeWaitingThreads(int cause) {
        for (int thread = 0; thread < 16; ++thread) {
            // Only threads that are in use, not runnable, and waiting with kind 2 on this cause
            // have their wait cleared. A thread held by bit 2 stays unrunnable.
            if ((frameTable[thread] & 1) != 0 && (frameTable[thread] & 2) == 0 && (frameTable[thread] & 248) >> 3 == 2 && itemCosts[thread] == cause) {
                frameTable[thread] &= -249;
                if ((frameTable[thread] & 4) == 0) {
                    frameTable[thread] |= 2;
                }
            }
        }
    }

    public static final boolean isThreadActive(int threadId) {
        return frameTable[threadId] != 0 ? true : false;
    }

    public static final void returnFromCall(int threadId, int value) {
        // Restores the newest triple in reverse push order: frame base, then stack top, then
        // pointer.
        charWidths[threadId] = callStacks[threadId][callDepths[threadId]--];
        enemyHp[threadId] = callStacks[threadId][callDepths[threadId]--];
        instructionPointers[threadId] = callStacks[threadId][callDepths[threadId]--];
        if (frameTable[threadId] != 0) {
            // Clears bits 2-7 and marks the thread runnable, handing it value in local 15.
            frameTable[threadId] &= -253;
            frameTable[threadId] |= 2;
            animFrames[threadId][15] = ((short) value);
            // Reaching depth -1 means the bottom triple pushed by spawnThread has been consumed,
            // so the thread is freed.
            if (callDepths[threadId] == -1) {
                frameTable[threadId] = 0;
                --liveThreads;
                CanvasHost.wakeWaitingThreads(threadId);
            }
        }
    }

    public static final int pauseThread() {
        // Packs the thread index into the high 16 bits and the old state into the low ones, for
        // example thread 3 with state 3 gives 196611. The runnable bit and the wait kind are
        // cleared, while bits 0 and 2 are kept.
        int thread = coins;
        short state = frameTable[thread];
        frameTable[thread] &= -251;
        return (thread << 16) + state;
    }

    public static final void restoreThreadState(int state) {
        int thread = state >> 16;
        // Restores the state only if the slot is still in use, and makes that thread current.
        if (frameTable[thread] != 0) {
            coins = thread;
            frameTable[thread] = ((short) state);
        }
    }

    public static final int findFreeThread() {
        // The search starts at 1, so thread 0 is only used when a caller names it, as loadScript
        // does.
        for (int thread = 1; thread < 16; ++thread) {
            if (frameTable[thread] == 0) {
                return thread;
            }
        }

        return -1;
    }

    /**
     * Claims the given slot, or a free one when oldThread is negative, marks it in use and
     * runnable, and points it at address. Returns the slot, or -1 when none is free; coins is
     * restored before returning.
     */
    public static final short spawnThread(int address, boolean slice, int oldThread, boolean fork, boolean reset) {
        int previousThread = coins;
        int result;
        if (oldThread < 0) {
            int freeThread = CanvasHost.findFreeThread();
            result = freeThread;
            oldThread = freeThread;
            if (freeThread < 0) {
                return -1;
            }

            coins = oldThread;
        } else {
            result = oldThread;
            coins = oldThread;
        }

        int state = (frameTable[oldThread]);
        frameTable[oldThread] = 3;
        // An empty value stack means a new thread: it gets a bottom triple (-1, -1, 0) so that
        // returnFromCall can free it at depth -1. A thread already running saves its current top
        // and base instead.
        boolean fresh = enemyHp[oldThread] == -1 ? true : false;
        if (fresh) {
            ++liveThreads;
            callDepths[oldThread] = -1;
            callStacks[oldThread][++callDepths[coins]] = -1;
            callStacks[oldThread][++callDepths[coins]] = -1;
            callStacks[oldThread][++callDepths[coins]] = 0;
        } else {
            callStacks[oldThread][++callDepths[oldThread]] = -1;
            callStacks[oldThread][++callDepths[oldThread]] = enemyHp[oldThread];
            callStacks[oldThread][++callDepths[oldThread]] = charWidths[oldThread];
        }

        // New or forked threads get -1 as the return address, so their outermost return ends them.
        // Otherwise the current pointer is saved as the return address.
        CanvasHost.pushCallFrame(fresh || fork);
        int savedPointer = instructionPointers[oldThread];
        CanvasHost.jumpTo(address);
        if (fork) {
            short callerState = frameTable[previousThread];
            // The caller's runnable bit is cleared so that a run over all threads does not resume
            // it partway. Thread 0 is excluded, and so is the spawned thread itself.
            if (previousThread != 0 && previousThread != coins) {
                frameTable[previousThread] &= -3;
            }

            // When reset is true, all threads run once with zero ticks; otherwise only the spawned
            // thread runs.
            CanvasHost.runThreads(reset ? -1 : oldThread, 0);
            if (frameTable[previousThread] != 0) {
                frameTable[previousThread] = callerState;
            }

            if (!fresh) {
                // For a thread that was interrupted, the triple pushed above is unwound, and its
                // earlier pointer and state are put back so it continues where it was.
                if (instructionPointers[oldThread] != -1) {
                    CanvasHost.returnFromCall(oldThread, cacheSlot);
                } else {
                    callDepths[oldThread] -= 3;
                }

                instructionPointers[oldThread] = savedPointer;
                frameTable[oldThread] = ((short) state);
            }
        }

        coins = previousThread;
        return (short) result;
    }

    public static final void loadScript(byte[] programBytes, boolean keepState) {
        CanvasHost.reset(false, true);
        cachedBytes = programBytes;
        // The program length becomes the end bound for every thread's pointer.
        cacheSlot = programBytes.length;
        CanvasHost.queueThread(0, true, 0, false);
    }

    /**
     * Returns the thread slot used, -1 for a negative address or when nothing could be started, or
     * -2 when the entry was queued in the pending ring.
     */
    public static final int queueThread(int address, boolean immediate, int preferredThread, boolean reuseFrame) {
        if (address < 0) {
            return -1;
        }

        if (preferredThread < 0) {
            preferredThread = CanvasHost.findFreeThread();
        }

        // no free thread: remember the entry in a ring of 5 pending events
        if (!immediate && preferredThread == -1) {
            // The ring keeps 5 entries: after index 4 the next write goes to 0, overwriting the
            // oldest.
            pendingEvents[eventCount++] = ((short) address);
            while (eventCount >= 5) {
                eventCount -= 5;
            }

            return -2;
        }

        short spawned = -1;
        // Entry numbers are scaled by 5 to get a byte address, so entry 3 starts at byte 15.
        address *= 5;
        try {
            // Any exception from spawning or from the immediate run is swallowed, and -1 is
            // returned.
            spawned = CanvasHost.spawnThread(address, true, preferredThread, immediate, reuseFrame);
        } catch (Exception e) {
        }

        return spawned;
    }

    public static final boolean isFlagSet(int flag) {
        if (packedData == null) {
            return false;
        }

        boolean set = true;
        try {
            // Flag n is bit n & 7 of byte n >> 3. For example, flag 13 is mask 0x20 in byte 1. An
            // index out of range reads as false.
            int byteIndex = flag >> 3;
            flag = 1 << (flag & 7);
            if ((packedData[byteIndex] & flag) != flag) {
                set = false;
            }
        } catch (Exception e) {
            set = false;
        }

        return set;
    }

    public static final void setFlag(int flag, boolean value, boolean callback) {
        if (packedData == null) {
            return;
        }

        try {
            int byteIndex = flag >> 3;
            int mask = 1 << (flag & 7);
            byte oldBits = packedData[byteIndex];
            if (value) {
                packedData[byteIndex] |= mask;
            } else {
                // mask ^ -1 is the bitwise complement, so only this flag's bit is cleared.
                packedData[byteIndex] &= (mask ^ -1);
            }

            if (callback) {
                SpriteAnimator.setOption(flag, value);
            }

            // Watchers start only when the bit actually changed and soundOn is true.
            if (packedData[byteIndex] == oldBits || !CanvasHost.soundOn) {
                return;
            }

            // pairs of (flag, script entry) to start when the flag changes
            short[] watchers = CanvasHost.triggers[1];
            // Scans the pairs from the end and starts only the first match found, on a free
            // thread, with local 3 set to the flag id.
            int index = watchers.length - 2;
            while (index >= 0) {
                if (watchers[index] == flag) {
                    int freeThread = CanvasHost.findFreeThread();
                    animFrames[freeThread][3] = ((short) flag);
                    CanvasHost.queueThread(watchers[index + 1], false, freeThread, false);
                    break;
                }

                index -= 2;
            }

            return;
        } catch (Exception e) {
        }

        return;
    }

    public static final short getVariable(int id) {
        try {
            // Ids 0-15 are the current thread's locals, and the others index the 256 globals. An
            // id out of range reads as 0.
            if (id < 16) {
                return animFrames[coins][id];
            }

            return globals[id];
        } catch (Exception e) {
            return 0;
        }
    }

    public static final void setVariable(int id, int value, boolean callback) {
        try {
            short oldValue;
            if (id < 16) {
                oldValue = animFrames[coins][id];
                animFrames[coins][id] = ((short) value);
                // Writing local 15 also unwinds one saved triple through returnFromCall and passes
                // it the value.
                if (id == 15) {
                    CanvasHost.returnFromCall(coins, value);
                }
            } else {
                oldValue = globals[id];
                globals[id] = ((short) value);
            }

            if (callback) {
                SpriteAnimator.applyCommand(id, value);
            }

            if (oldValue == value || !CanvasHost.soundOn) {
                return;
            }

            // pairs of (variable, script entry) to start when the variable changes
            short[] watchers = triggers[0];
            // Starts at most one watcher: the last pair matching the id, on a free thread, with
            // local 3 set to the variable id.
            int index = watchers.length - 2;
            while (index >= 0) {
                if (watchers[index] == id) {
                    int freeThread = CanvasHost.findFreeThread();
                    CanvasHost.animFrames[freeThread][3] = ((short) id);
                    CanvasHost.queueThread(watchers[index + 1], false, freeThread, false);
                    break;
                }

                index -= 2;
            }

            return;
        } catch (Exception e) {
        }

        return;
    }

    private static void loadAudioClip(int format, byte[] clipBytes) {
        if (format != -1 && clipBytes != null) {
            try {
                // Keeps bits 8-23 of format. A clip is built only when bit 13 is set, and exactly
                // 8448 selects AudioClip type 3 rather than 1.
                int type = format & 16776960;
                if ((type & 8192) == 0) {
                    return;
                }

                AudioClip clip = new AudioClip(type == 8448 ? 3 : 1, clipBytes, 0, clipBytes.length);
                // The sign bit chooses the slot: set stores the clip in bgmClip, and clear stores
                // it in deathSound. Errors leave both unchanged.
                if ((format & -2147483648) == 0) {
                    CanvasHost.deathSound = clip;
                    return;
                }

                CanvasHost.bgmClip = clip;
            } catch (Exception e) {
            }

            return;
        }
    }
}
