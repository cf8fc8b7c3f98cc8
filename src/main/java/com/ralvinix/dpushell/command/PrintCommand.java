/*
 * Implements the shell's print command, which reads a range of one DPU memory (iram, mram or wram)
 * through the DPU service and prints each unit as colored hex and binary, plus disassembly for
 * iram or ASCII for data memories. The handler resolves the memory type, start and length, then
 * dispatches to a per-memory routine that normalizes the range, fetches a MemoryDump and hands it
 * to a formatter that closes it. Label and variable names reach this class through listeners
 * registered with ExecutionContext: the singleton tracks labels to annotate instructions, and
 * three static completers keep tab-completion candidates current.
 */
package com.ralvinix.dpushell.command;

import com.ralvinix.disasm.DpuDisassembler;
import com.ralvinix.dpuservice.client.MemoryRange;
import com.ralvinix.dpuservice.client.exceptions.CantConnectToDpuServiceException;
import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;
import com.ralvinix.dpuservice.client.std.MemoryData;
import com.ralvinix.dpuservice.client.std.MemoryDump;
import com.ralvinix.dpushell.assembly.ExecutionContext;
import com.ralvinix.dpushell.service.Dpu;
import com.ralvinix.dpushell.service.PrettyMemoryFormat;
import com.ralvinix.dpushell.service.PrintableMemoryType;
import com.ralvinix.dpushell.service.ProgramLabelTracker;
import com.ralvinix.dpushell.service.ServiceErrorReporter;
import com.ralvinix.dpushell.service.Tokenized;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import jline.console.ConsoleReader;
import jline.console.completer.AggregateCompleter;
import jline.console.completer.ArgumentCompleter;
import jline.console.completer.Completer;
import jline.console.completer.NullCompleter;
import jline.console.completer.StringsCompleter;

/**
 * Single shared instance whose constructor registers it for label updates, so labels are tracked
 * from class initialization on.
 */
final class PrintCommand implements CommandDescriptor, ProgramLabelTracker.ProgramLabelListener {
    private static final PrintCommand instance = new PrintCommand();
    /**
     * Starts empty, so until the first label notification instructions print with no labels and
     * disassembly gets no names.
     */
    private Map<String, Integer> labelsUsedByProgram = new HashMap<>();

    private PrintCommand() {
        ExecutionContext.instance().listenToLabelModificationsInPrograms(this);
    }

    /**
     * Completes the start argument of "print iram" with label names; the instance initializer
     * registers a listener once, when this static field is initialized.
     */
    private static Completer symbolCompleter = new Completer() {
        private final StringsCompleter stringsCompleter = new StringsCompleter();
        { ExecutionContext.instance().listenToLabelModificationsInPrograms(
                labels -> { stringsCompleter.getStrings().clear();
                    // The set is cleared before refilling so labels removed from the program stop
                    // being offered.
                    for (String eachLabel : labels.currentLabels().keySet())
                        stringsCompleter.getStrings().add(eachLabel); }); }
        @Override
        public int complete(String buffer, int cursor, List<CharSequence> candidates) { return stringsCompleter.complete(buffer, cursor, candidates); }
    };

    /**
     * Same scheme as the label completer but fed by the WRAM variable tracker, for "print wram".
     */
    private static Completer variablesCompleter = new Completer() {
        private final StringsCompleter stringsCompleter = new StringsCompleter();
        { ExecutionContext.instance().listenToVariableModificationsInPrograms(
                variables -> { stringsCompleter.getStrings().clear();
                    for (String eachVariable : variables.currentVariables())
                        stringsCompleter.getStrings().add(eachVariable); }); }
        @Override
        public int complete(String buffer, int cursor, List<CharSequence> candidates) { return stringsCompleter.complete(buffer, cursor, candidates); }
    };

    /**
     * Same scheme fed by the MRAM variable tracker, for "print mram".
     */
    private static Completer mramVariablesCompleter = new Completer() {
        private final StringsCompleter stringsCompleter = new StringsCompleter();
        { ExecutionContext.instance().listenToMRAMVariableModificationsInPrograms(
                variables -> { stringsCompleter.getStrings().clear();
                    for (String eachVariable : variables.currentVariables())
                        stringsCompleter.getStrings().add(eachVariable); }); }
        @Override
        public int complete(String buffer, int cursor, List<CharSequence> candidates) { return stringsCompleter.complete(buffer, cursor, candidates); }
    };

    /**
     * Prints nothing and returns true unless the memory type, the start and the length all
     * resolve; otherwise the result of printMemory is returned.
     */
    private final CommandHandler doPrint = (Tokenized input) -> {
        PrintableMemoryType type = input.getOneOf("memory", PrintableMemoryType.class);
        if (type != null) {
            Integer from = null;
            switch (type) {
                case iram:
                    // For iram the start may be a number or a program label.
                    from = input.getOptionalIntegerOrLabel(0);
                    break;
                case mram:
                    // For mram the start may be a number or a name from the MRAM variable map,
                    // which differs from the WRAM map used below.
                    from = input.getOptionalIntegerOrVariable(0, ExecutionContext.instance().getProgramMRAMVariableTracker().currentVariableMap());
                    break;
                case wram:
                    from = input.getOptionalIntegerOrVariable(0, ExecutionContext.instance().getProgramVariableTracker().currentVariableMap());
                    break;
            }
            if (from != null) {
                Integer length = input.getOptionalInteger(0);
                if (length != null) {
                    // Clamps the range: a negative start becomes 0 and a length below 1 becomes 1,
                    // so from -5 with length 0 prints printMemory(type, 0, 1).
                    return printMemory(type, Math.max(0, from), Math.max(1, length));
                }
            }
        }
        return true;
    };

    /**
     * Anything other than iram or mram is handled as wram.
     */
    private boolean printMemory(PrintableMemoryType type, int from, int length) {
        switch (type) {
            case iram : return printIram(from, length);
            case mram : return printMram(from, length);
            default : return printWram(from, length);
        }
    }

    private boolean printIram(int from, int length) {
        try {
            // Inclusive end address, e.g. from 0x10 with length 3 gives 0x12; the max keeps the
            // end at or above the start if the sum overflows.
            int to = Math.max(from, from + length - 1);
            MemoryDump iramData = Dpu.service().dumpIram(Dpu.id(), MemoryRange.aMemoryRange().startingAtPosition(from).endingAtPosition(to));
            printInstructions(iramData);
            return true;
        } catch (CantConnectToDpuServiceException e) {
            // A connection failure returns false, while a service-side error returns true once
            // reported; the handler passes this value on.
            ServiceErrorReporter.fromConnectionException("failed to get memory", e).print();
            return false;
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to get memory", e).print();
            return true;
        }
    }

    /**
     * Clears the two low bits to round down to a multiple of 4, e.g. 0x1237 becomes 0x1234.
     */
    private static int adjustToLongwordBase(int address) { return address & ~0x03; }

    private static boolean printMram(int from, int length) {
        try {
            // Widens the range to whole 4-byte longwords: from 5 with length 6 ends at byte 10,
            // whose base 8 gives to = 11, and from becomes 4, so bytes 4 to 11 are dumped.
            int to = adjustToLongwordBase(from + length - 1) + 3;
            from = adjustToLongwordBase(from);
            MemoryDump mramData = Dpu.service().dumpMram(Dpu.id(), MemoryRange.aMemoryRange().startingAtPosition(from).endingAtPosition(to));
            printMemory(mramData, ExecutionContext.instance().getProgramMRAMVariableTracker().currentVariableMap());
            return true;
        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to get memory", e).print();
            return false;
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to get memory", e).print();
            return true;
        }
    }

    private static boolean printWram(int from, int length) {
        try {
            // WRAM is dumped by word index rather than byte address
            int to = adjustToLongwordBase(from + length - 1) / 4;
            // From 5 with length 6 gives last byte 10, base 8, so to = 2 and from = 1: words 1 to
            // 2.
            from = adjustToLongwordBase(from) / 4;
            MemoryDump wramData = Dpu.service().dumpWram(Dpu.id(), MemoryRange.aMemoryRange().startingAtPosition(from).endingAtPosition(to));
            printMemory(wramData, ExecutionContext.instance().getProgramVariableTracker().currentVariableMap());
            return true;
        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to get memory", e).print();
            return false;
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to get memory", e).print();
            return true;
        }
    }

    /**
     * Non-static because it reads the current label map; each entry is printed as one instruction
     * with its 6-byte hex, binary, disassembly padded to 48 columns, and a label whose address
     * matches. The dump is closed in finally even when reading fails.
     */
    private void printInstructions(MemoryDump data) {
        try {
            PrettyMemoryFormat.Decorators decorators = PrettyMemoryFormat.toDisplayBinaryInstructions();
            MemoryData currentData;
            while ((currentData = data.next()) != null) {
                String position = String.format("0x%08x", (int) currentData.position());
                String hexValue = PrettyMemoryFormat.instance().hexStringOf6Bytes(currentData.value());
                String binValue = PrettyMemoryFormat.instance().binStringOf(currentData.value(), decorators);
                String disassembled = String.format("%-48s", DpuDisassembler.prettyDecode(currentData.value(), labelsUsedByProgram));
                String label = "";
                // When several labels share this address, only the first met in the map's
                // iteration order is shown.
                for (Map.Entry<String, Integer> eachEntry : labelsUsedByProgram.entrySet()) {
                    if (eachEntry.getValue() == (int) currentData.position()) {
                        label = " [ " + ExecutionContext.instance().outputs().magenta() + eachEntry.getKey() + ExecutionContext.instance().outputs().deflt() + " ] ";
                        break;
                    }
                }
                ExecutionContext.instance().outputs().print(
                        ExecutionContext.instance().outputs().green() +
                                position +
                                ExecutionContext.instance().outputs().deflt() +
                                " | " + hexValue +
                                " | " + binValue +
                                " | " + ExecutionContext.instance().outputs().deflt() +
                                disassembled +
                                label);
            }
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to get memory", e).print();
        } finally {
            data.close();
        }
    }

    /**
     * Each entry is formatted as 4 bytes, and every variable whose address falls in [position,
     * position + 4) is listed after it, e.g. at position 0x10 a variable at 0x13 matches but one
     * at 0x14 does not. The dump is closed in finally.
     */
    private static void printMemory(MemoryDump data, Map<String, Integer> variableMap) {
        try {
            MemoryData currentData;
            while ((currentData = data.next()) != null) {
                PrettyMemoryFormat.Decorators decorators = PrettyMemoryFormat.toDisplayBinaryData();
                String position = String.format("0x%08x", (int) currentData.position());
                String hexValue = PrettyMemoryFormat.instance().hexStringOf4Bytes(currentData.value());
                String binValue = PrettyMemoryFormat.instance().binStringOf(currentData.value(), decorators);
                String asciiValue = PrettyMemoryFormat.instance().asciiStringOf4Bytes(currentData.value());
                // Comma-separated names wrapped in brackets and color codes; with the empty value
                // set below, a row with no matching variable gets no brackets at all.
                StringJoiner variables = new StringJoiner(",", ExecutionContext.instance().outputs().deflt() + " [ " + ExecutionContext.instance().outputs().magenta(), ExecutionContext.instance().outputs().deflt() + " ] ");
                variables.setEmptyValue("");
                // A null map is tolerated and simply yields no variable names.
                if (variableMap != null) {
                    for (Map.Entry<String, Integer> variable : variableMap.entrySet()) {
                        if (currentData.position() <= variable.getValue() && currentData.position() + 4 > variable.getValue()) {
                            variables.add(variable.getKey());
                        }
                    }
                }
                ExecutionContext.instance().outputs().print(
                        ExecutionContext.instance().outputs().green() +
                            position +
                            ExecutionContext.instance().outputs().deflt() +
                            " | " + hexValue +
                            " | " + binValue +
                            " | " + asciiValue +
                            variables.toString());
            }
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to get memory", e).print();
        } finally {
            data.close();
        }
    }

    /**
     * These keywords also form the first completion token for every memory type.
     */
    @Override public String[] keywords() { return new String[] { "print", "p" }; }

    @Override public CommandHandler handler() { return doPrint; }

    @Override public String help() { return "Print contents of memory <M> between <from> and <from>+<length>"; }

    @Override public String syntax() { return "print|p <M> [<from>] [<length>]"; }

    /**
     * Registers one argument completer per memory type, each completing the keyword, the memory
     * name and then names valid for that memory's start; the trailing NullCompleter offers nothing
     * beyond that.
     */
    @Override public void addOptionalCompleter(ConsoleReader reader) {
        ArgumentCompleter forIramArgs = new ArgumentCompleter(new StringsCompleter(keywords()), new StringsCompleter("iram"), symbolCompleter, new NullCompleter());
        ArgumentCompleter forWramArgs = new ArgumentCompleter(new StringsCompleter(keywords()), new StringsCompleter("wram"), variablesCompleter, new NullCompleter());
        ArgumentCompleter forMramArgs = new ArgumentCompleter(new StringsCompleter(keywords()), new StringsCompleter("mram"), mramVariablesCompleter, new NullCompleter());
        reader.addCompleter(new AggregateCompleter(forIramArgs, forWramArgs, forMramArgs));
    }

    static PrintCommand instance() { return instance; }

    @Override public boolean isAvailable() { return true; }

    /**
     * Stores the tracker's current label map, which printInstructions and the disassembler use for
     * every later dump.
     */
    @Override public void onNewLabels(ProgramLabelTracker tracker) { labelsUsedByProgram = tracker.currentLabels(); }
}
