// Part of the DPU service stand-in: one simulated DPU, its memories and threads. It does not decode
// instructions: each thread moves one instruction a turn until its PC is past the last loaded instruction,
// and stops where a breakpoint applies.
package com.ralvinix.dpuservice.client.session;

import com.ralvinix.Longword;
import com.ralvinix.dpuservice.client.MemoryRange;
import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;
import com.ralvinix.dpuservice.client.std.DpuRunStatus;
import com.ralvinix.dpuservice.client.std.MemoryData;
import com.ralvinix.dpuservice.client.std.MemoryDump;
import com.ralvinix.dpuservice.client.std.ThreadRegistersAndFlags;
import com.ralvinix.dpuservice.commons.StackInfo;
import com.ralvinix.dpuservice.commons.entity.BackendConfiguration;
import com.ralvinix.dpuservice.commons.entity.BreakpointList;
import com.ralvinix.dpuservice.commons.entity.LoadedProgramInfo;
import com.ralvinix.dpuservice.commons.entity.ProgramSymbol;
import com.ralvinix.dpuservice.commons.entity.debugger.FunctionInfo;
import com.ralvinix.dpuservice.commons.entity.debugger.SourceLocation;
import com.ralvinix.tbit.api.TbitException;
import com.ralvinix.toolchain.ProgramImage;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

final class SimulatedDpu {
    static final BackendConfiguration CONFIGURATION =
            new BackendConfiguration(0x1b, 1, 8, 64 << 20, 0, 16384, 4096, 24, 256, 64, 24);

    private static final int NR_THREADS = CONFIGURATION.nrOfThreadsPerDpu();
    private static final long INSTRUCTION_MASK = (1L << 48) - 1;
    private static final int DEFAULT_STACK_SIZE = 1024;
    static final int STACK_POINTER = 22;
    static final int CALL_REGISTER = 23;

    enum Step { ONCE, INTO, OVER, OUT }

    private record DebugBreakpoint(int location, boolean enabled, Set<Integer> threads, String condition) {}

    private final long[] iram = new long[CONFIGURATION.iramSizeInInstructions()];
    private final byte[] wram = new byte[CONFIGURATION.wramSizeInWords() * 4];
    private final byte[] mram = new byte[CONFIGURATION.mramSizeInBytes()];
    private int codeLength = 0;
    private ProgramImage program = null;
    private DebugInformation debugInformation = null;

    private final int[] pcs = new int[NR_THREADS];
    private final int[][] registers = new int[NR_THREADS][CONFIGURATION.nrOfWorkRegistersPerThread()];
    private final boolean[] running = new boolean[NR_THREADS];
    private int nextThread = 0;
    private DpuRunStatus status = null;

    private final Set<Integer> breakpoints = new TreeSet<>();
    private final Map<Integer, DebugBreakpoint> debugBreakpoints = new TreeMap<>();
    private int lastDebugBreakpointId = 0;

    private boolean stdoutStarted = false;
    private int stdoutCharactersRead = 0;

    // ---- programs and memories

    synchronized LoadedProgramInfo loadProgram(Path path, boolean intoMemories) throws DpuServiceException {
        ProgramImage image;
        try {
            image = ProgramImage.readFrom(path);
        } catch (IOException e) {
            throw new DpuServiceException(e.getMessage());
        }
        if (intoMemories) {
            checkFits("IRAM", image.iram().length, iram.length);
            checkFits("WRAM", image.wram().length, wram.length);
            checkFits("MRAM", image.mram().length, mram.length);
            for (int eachInstruction = 0; eachInstruction < image.iram().length; eachInstruction++) {
                iram[eachInstruction] = image.iram()[eachInstruction] & INSTRUCTION_MASK;
            }
            System.arraycopy(image.wram(), 0, wram, 0, image.wram().length);
            System.arraycopy(image.mram(), 0, mram, 0, image.mram().length);
            stopThreads();
        }
        codeLength = image.iram().length;
        program = image;
        debugInformation = new DebugInformation(image, this);
        return new LoadedProgramInfo(intoMemories, image.iram().length, image.wram().length, image.mram().length);
    }

    ProgramImage program() throws DpuServiceException {
        if (program == null) {
            throw new DpuServiceException("no program loaded");
        }
        return program;
    }

    DebugInformation debugInformation() throws DpuServiceException {
        program();
        return debugInformation;
    }

    synchronized void loadIram(Path path) throws DpuServiceException {
        byte[] bytes = readFile(path);
        int instructions = (bytes.length + 7) / 8;
        checkFits("IRAM", instructions, iram.length);
        ByteBuffer buffer = ByteBuffer.wrap(Arrays.copyOf(bytes, instructions * 8)).order(ByteOrder.LITTLE_ENDIAN);
        for (int eachInstruction = 0; eachInstruction < instructions; eachInstruction++) {
            iram[eachInstruction] = buffer.getLong() & INSTRUCTION_MASK;
        }
        loadedCodeWithoutProgram(instructions);
    }

    /** Reads the text that `save iram v48_iram` writes: each line holds instructions, the last one first. */
    synchronized void loadIramWithTbit48(Path path) throws DpuServiceException, TbitException, IOException {
        List<String> lines = Files.readAllLines(path);
        List<Long> instructions = new ArrayList<>();
        for (int eachLine = 0; eachLine < lines.size(); eachLine++) {
            String line = lines.get(eachLine).trim();
            if (line.isEmpty() || line.length() % 12 != 0 || !line.matches("[0-9a-fA-Fx]+")) {
                throw new TbitException("line " + (eachLine + 1) + " of '" + path + "' is not a line of 12-digit instructions");
            }
            for (int end = line.length(); end > 0; end -= 12) {
                String word = line.substring(end - 12, end);
                if (word.equals("xxxxxxxxxxxx")) {
                    instructions.add(null);
                } else if (word.contains("x")) {
                    throw new TbitException("line " + (eachLine + 1) + " of '" + path + "': '" + word + "' is not an instruction");
                } else {
                    instructions.add(Long.parseLong(word, 16));
                }
            }
        }
        checkFits("IRAM", instructions.size(), iram.length);
        for (int eachInstruction = 0; eachInstruction < instructions.size(); eachInstruction++) {
            if (instructions.get(eachInstruction) != null) {
                iram[eachInstruction] = instructions.get(eachInstruction);
            }
        }
        loadedCodeWithoutProgram(instructions.size());
    }

    synchronized void loadBytes(String memoryName, Path path) throws DpuServiceException {
        byte[] memory = memory(memoryName);
        byte[] bytes = readFile(path);
        checkFits(memoryName, bytes.length, memory.length);
        System.arraycopy(bytes, 0, memory, 0, bytes.length);
    }

    synchronized void grabIram(Path path) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(iram.length * 8).order(ByteOrder.LITTLE_ENDIAN);
        for (long eachInstruction : iram) {
            buffer.putLong(eachInstruction);
        }
        Files.write(path, buffer.array());
    }

    synchronized void grabBytes(String memoryName, Path path) throws IOException, DpuServiceException {
        Files.write(path, memory(memoryName));
    }

    synchronized MemoryDump dumpIram(MemoryRange range) throws DpuServiceException {
        checkRange("IRAM", range, iram.length);
        return new MemoryDump(IntStream.rangeClosed(range.start(), range.end())
                .mapToObj(index -> new MemoryData(index, BigInteger.valueOf(iram[index])))
                .collect(Collectors.toList()));
    }

    /** @param range word indexes in WRAM, byte addresses in MRAM */
    synchronized MemoryDump dumpWords(String memoryName, MemoryRange range) throws DpuServiceException {
        byte[] memory = memory(memoryName);
        boolean byWordIndex = memory == wram;
        checkRange(memoryName, range, byWordIndex ? memory.length / 4 : memory.length);
        int start = byWordIndex ? range.start() * 4 : range.start();
        int end = byWordIndex ? range.end() * 4 : range.end();
        List<MemoryData> words = new ArrayList<>();
        for (int address = start; address <= end && address + 4 <= memory.length; address += 4) {
            words.add(new MemoryData(address, BigInteger.valueOf(Integer.toUnsignedLong(word(memory, address)))));
        }
        return new MemoryDump(words);
    }

    /** @return the bytes of WRAM or MRAM from the address on */
    synchronized byte[] read(String memoryName, int address, int length) throws DpuServiceException {
        byte[] memory = memory(memoryName);
        if (address < 0 || length < 0 || address + length > memory.length) {
            throw new DpuServiceException(length + " bytes at 0x" + Integer.toHexString(address) + " are outside " + memoryName);
        }
        return Arrays.copyOfRange(memory, address, address + length);
    }

    int readWord(String memoryName, int address) throws DpuServiceException {
        return word(read(memoryName, address, 4), 0);
    }

    synchronized void reset() {
        stopThreads();
        for (int[] eachThreadRegisters : registers) {
            Arrays.fill(eachThreadRegisters, 0);
        }
        Arrays.fill(pcs, 0);
        Arrays.fill(iram, 0);
        Arrays.fill(wram, (byte) 0);
        codeLength = 0;
        breakpoints.clear();
        debugBreakpoints.clear();
    }

    private byte[] memory(String memoryName) throws DpuServiceException {
        switch (memoryName) {
            case "WRAM": return wram;
            case "MRAM": return mram;
            default: throw new DpuServiceException("no byte memory called '" + memoryName + "'");
        }
    }

    private static int word(byte[] bytes, int address) {
        return ByteBuffer.wrap(bytes, address, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private static byte[] readFile(Path path) throws DpuServiceException {
        try {
            return Files.readAllBytes(path);
        } catch (IOException e) {
            throw new DpuServiceException("cannot read '" + path + "': " + e.getMessage());
        }
    }

    private static void checkFits(String memoryName, int size, int memorySize) throws DpuServiceException {
        if (size > memorySize) {
            throw new DpuServiceException("the file does not fit in " + memoryName + " (" + size + " for " + memorySize + ")");
        }
    }

    private static void checkRange(String memoryName, MemoryRange range, int size) throws DpuServiceException {
        if (range.start() < 0 || range.start() > range.end() || range.end() >= size) {
            throw new DpuServiceException("range " + range.start() + ".." + range.end() + " is outside " + memoryName);
        }
    }

    private void loadedCodeWithoutProgram(int instructions) {
        codeLength = instructions;
        program = null;
        debugInformation = null;
        stopThreads();
    }

    // ---- tasklets

    private int absoluteSymbol(String name, int valueWhenAbsent) {
        if (program != null) {
            for (ProgramSymbol eachSymbol : program.symbols()) {
                if (eachSymbol.zone().equals("ABS") && eachSymbol.name().equals(name)) {
                    return eachSymbol.value();
                }
            }
        }
        return valueWhenAbsent;
    }

    List<Integer> taskletList() {
        return IntStream.range(0, absoluteSymbol("NR_TASKLETS", 1)).boxed().collect(Collectors.toList());
    }

    /** Tasklet stacks lie one after the other from the first 8-aligned WRAM address after the program's data. */
    StackInfo stackInfo(int tasklet) throws DpuServiceException {
        if (!taskletList().contains(tasklet)) {
            throw new DpuServiceException("tasklet " + tasklet + " is not defined");
        }
        int offset = program == null ? 0 : (program.wram().length + 7) & ~7;
        for (int eachTasklet = 0; eachTasklet < tasklet; eachTasklet++) {
            offset += absoluteSymbol("STACK_SIZE_TASKLET_" + eachTasklet, DEFAULT_STACK_SIZE);
        }
        return new StackInfo(offset, absoluteSymbol("STACK_SIZE_TASKLET_" + tasklet, DEFAULT_STACK_SIZE));
    }

    // ---- running

    synchronized void boot() throws DpuServiceException {
        if (codeLength == 0) {
            throw new DpuServiceException("no code loaded in IRAM");
        }
        int nrTasklets = taskletList().size();
        for (int eachThread = 0; eachThread < NR_THREADS; eachThread++) {
            pcs[eachThread] = 0;
            Arrays.fill(registers[eachThread], 0);
            registers[eachThread][STACK_POINTER] = eachThread < nrTasklets ? stackInfo(eachThread).offset() : 0;
            running[eachThread] = eachThread < Math.max(1, nrTasklets);
        }
        nextThread = 0;
        run();
    }

    synchronized void cont() throws DpuServiceException {
        if (status == null || status.state() != DpuRunStatus.State.BREAKPOINT) {
            throw new DpuServiceException("the DPU is not stopped: there is nothing to continue");
        }
        int stoppedThread = status.thread();
        if (running[stoppedThread]) {
            pcs[stoppedThread]++;
        }
        nextThread = (stoppedThread + 1) % NR_THREADS;
        run();
    }

    synchronized DpuRunStatus poll() throws DpuServiceException {
        if (status == null) {
            throw new DpuServiceException("the DPU has not been booted");
        }
        return status;
    }

    private void run() {
        status = new DpuRunStatus(DpuRunStatus.State.RUNNING, nextThread, pcs[nextThread], null);
        int lastThread = nextThread;
        while (IntStream.range(0, NR_THREADS).anyMatch(eachThread -> running[eachThread])) {
            int thread = nextThread;
            nextThread = (thread + 1) % NR_THREADS;
            if (!running[thread]) {
                continue;
            }
            lastThread = thread;
            if (pcs[thread] >= codeLength) {
                running[thread] = false;
            } else if (breakpointAppliesTo(thread, pcs[thread])) {
                status = new DpuRunStatus(DpuRunStatus.State.BREAKPOINT, thread, pcs[thread], null);
                return;
            } else {
                pcs[thread]++;
            }
        }
        status = new DpuRunStatus(DpuRunStatus.State.END_OF_PROGRAM, lastThread, pcs[lastThread], null);
    }

    synchronized DpuRunStatus step(int thread, Step step) throws DpuServiceException {
        if (status == null || status.state() != DpuRunStatus.State.BREAKPOINT || !running[thread]) {
            return new DpuRunStatus(DpuRunStatus.State.FAULT, thread, pcs[thread], "thread " + thread + " is not stopped in a running program");
        }
        SourceLocation startLine = debugInformation == null ? null : debugInformation.sourceLocationOf(pcs[thread]);
        FunctionInfo startFunction = debugInformation == null ? null : debugInformation.functionAt(pcs[thread]);
        do {
            pcs[thread]++;
        } while (pcs[thread] < codeLength && stillInStep(step, startLine, startFunction, pcs[thread]));
        if (pcs[thread] >= codeLength) {
            running[thread] = false;
        }
        boolean ended = IntStream.range(0, NR_THREADS).noneMatch(eachThread -> running[eachThread]);
        status = new DpuRunStatus(ended ? DpuRunStatus.State.END_OF_PROGRAM : DpuRunStatus.State.BREAKPOINT, thread, pcs[thread], null);
        return status;
    }

    private boolean stillInStep(Step step, SourceLocation startLine, FunctionInfo startFunction, int pc) {
        switch (step) {
            case INTO:
            case OVER:
                return startLine != null && startLine.equals(debugInformation.sourceLocationOf(pc));
            case OUT:
                return startFunction != null && startFunction.startingPc() <= pc && pc <= startFunction.endingPc();
            default:
                return false;
        }
    }

    int pcOf(int thread) { return pcs[thread]; }

    int registerOf(int thread, int register) { return registers[thread][register]; }

    ThreadRegistersAndFlags registersOf(int thread) {
        List<Longword> workRegisters = Arrays.stream(registers[thread]).mapToObj(Longword::fromInteger).collect(Collectors.toList());
        return new ThreadRegistersAndFlags(pcs[thread], false, false, workRegisters);
    }

    private void stopThreads() {
        Arrays.fill(running, false);
        status = null;
    }

    // ---- breakpoints

    synchronized List<String> setBreakpoint(int pc, boolean set) {
        if (set) {
            breakpoints.add(pc);
        } else {
            breakpoints.remove(pc);
        }
        return List.of();
    }

    synchronized int setBreakpointAt(int pc, boolean enabled, List<Integer> threads, String condition) {
        debugBreakpoints.put(++lastDebugBreakpointId, new DebugBreakpoint(pc, enabled, new TreeSet<>(threads), condition));
        return lastDebugBreakpointId;
    }

    synchronized void removeBreakpoint(int breakpointId, List<Integer> threads) throws DpuServiceException {
        debugBreakpoint(breakpointId).threads().removeAll(threads);
        debugBreakpoints.values().removeIf(eachBreakpoint -> eachBreakpoint.threads().isEmpty());
    }

    synchronized void removeAllBreakpoints(List<Integer> threads) {
        debugBreakpoints.values().forEach(eachBreakpoint -> eachBreakpoint.threads().removeAll(threads));
        debugBreakpoints.values().removeIf(eachBreakpoint -> eachBreakpoint.threads().isEmpty());
    }

    synchronized void manageBreakpointState(int breakpointId, boolean enabled) throws DpuServiceException {
        DebugBreakpoint breakpoint = debugBreakpoint(breakpointId);
        debugBreakpoints.put(breakpointId, new DebugBreakpoint(breakpoint.location(), enabled, breakpoint.threads(), breakpoint.condition()));
    }

    synchronized Map<Integer, BreakpointList.Breakpoint> listBreakpoints(List<Integer> threads) {
        Map<Integer, BreakpointList.Breakpoint> listed = new TreeMap<>();
        debugBreakpoints.forEach((id, breakpoint) -> {
            List<Integer> listedThreads = breakpoint.threads().stream().filter(threads::contains).collect(Collectors.toList());
            if (!listedThreads.isEmpty()) {
                listed.put(id, new BreakpointList.Breakpoint(breakpoint.location(), breakpoint.enabled(), listedThreads));
            }
        });
        return listed;
    }

    synchronized List<Integer> breakpointsAt(int pc) {
        return debugBreakpoints.entrySet().stream()
                .filter(eachEntry -> eachEntry.getValue().location() == pc)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    private DebugBreakpoint debugBreakpoint(int breakpointId) throws DpuServiceException {
        DebugBreakpoint breakpoint = debugBreakpoints.get(breakpointId);
        if (breakpoint == null) {
            throw new DpuServiceException("no breakpoint #" + breakpointId);
        }
        return breakpoint;
    }

    private boolean breakpointAppliesTo(int thread, int pc) {
        if (breakpoints.contains(pc)) {
            return true;
        }
        for (DebugBreakpoint eachBreakpoint : debugBreakpoints.values()) {
            if (eachBreakpoint.location() == pc && eachBreakpoint.enabled() && eachBreakpoint.threads().contains(thread)) {
                if (eachBreakpoint.condition() == null || conditionHolds(eachBreakpoint.condition(), pc)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A condition that cannot be evaluated stops the thread, so that the user sees it. */
    private boolean conditionHolds(String condition, int pc) {
        try {
            return debugInformation == null || debugInformation.evaluate(condition, pc) != 0;
        } catch (DpuServiceException e) {
            return true;
        }
    }

    // ---- stdout log

    synchronized void startStdoutLog(boolean started) {
        stdoutStarted = started;
    }

    /** @return each complete line of the program's stdout buffer that was not answered yet */
    synchronized List<String> stdoutLines() {
        List<String> lines = new ArrayList<>();
        Integer address = program == null ? null : program.runtime().stdout();
        if (!stdoutStarted || address == null || address < 0 || address >= mram.length) {
            return lines;
        }
        int end = address;
        while (end < mram.length && mram[end] != 0) {
            end++;
        }
        String text = new String(mram, address, end - address, StandardCharsets.UTF_8);
        if (stdoutCharactersRead > text.length()) {
            stdoutCharactersRead = 0;
        }
        for (int endOfLine = text.indexOf('\n', stdoutCharactersRead); endOfLine != -1; endOfLine = text.indexOf('\n', stdoutCharactersRead)) {
            lines.add(text.substring(stdoutCharactersRead, endOfLine + 1));
            stdoutCharactersRead = endOfLine + 1;
        }
        return lines;
    }
}
