/*
 * Implements the "disasm" shell command, which reads the whole IRAM of the current DPU through the
 * service client, disassembles each instruction word and writes one line per instruction to a
 * file. The singleton registers itself with the execution context as a label listener when it is
 * built, and every notification replaces a static map from label name to instruction position.
 * That map feeds both the decoder and the bracketed label appended to the line whose position
 * matches. The handler fetches the dump first and writes it only if the fetch succeeded, reporting
 * failures on the console instead of throwing.
 */
package com.ralvinix.dpushell.command;

import com.ralvinix.disasm.DpuDisassembler;
import com.ralvinix.dpuservice.client.MemoryRange;
import com.ralvinix.dpuservice.client.exceptions.CantConnectToDpuServiceException;
import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;
import com.ralvinix.dpuservice.client.std.MemoryData;
import com.ralvinix.dpuservice.client.std.MemoryDump;
import com.ralvinix.dpuservice.commons.entity.BackendConfiguration;
import com.ralvinix.dpushell.assembly.ExecutionContext;
import com.ralvinix.dpushell.service.Dpu;
import com.ralvinix.dpushell.service.ProgramLabelTracker;
import com.ralvinix.dpushell.service.ServiceErrorReporter;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import jline.console.ConsoleReader;
import jline.console.completer.AggregateCompleter;
import jline.console.completer.ArgumentCompleter;
import jline.console.completer.FileNameCompleter;
import jline.console.completer.NullCompleter;
import jline.console.completer.StringsCompleter;

final class DisasmCommand implements CommandDescriptor, ProgramLabelTracker.ProgramLabelListener {
    private static final DisasmCommand instance = new DisasmCommand();
    /**
     * Starts empty, so no label column appears until the tracker has notified this listener at
     * least once; the whole map is swapped, never edited in place.
     */
    private static Map<String, Integer> labelsUsedByProgram = new HashMap<>();

    private DisasmCommand() {
        ExecutionContext.instance().listenToLabelModificationsInPrograms(this);
    }

    /**
     * With no path argument nothing is read or written and the command succeeds; with a path it
     * returns false only when getIram reported an error and returned null.
     */
    private static final CommandHandler doDisasm = input -> {
        Path path = input.getPath();
        if (path != null) {
            MemoryDump iramData = getIram();
            return iramData != null && disasmAndSaveIram(iramData, path);
        }
        return true;
    };


    /**
     * Every path returns true because errors are printed here, not propagated; the finally block
     * closes the dump even when the FileWriter could not be created, and flushes and closes the
     * writer only if it exists.
     */
    private static boolean disasmAndSaveIram(MemoryDump data, Path destination) {
        FileWriter writer = null;
        try {
            writer = new FileWriter(destination.toFile());
            MemoryData currentData;
            // The dump signals its end by returning null from next().
            while ((currentData = data.next()) != null) {
                String disassembled = getDisassembledInstruction(currentData);
                String label = getLabelForInstruction(currentData);
                writer.append(disassembled).append(label).append(System.lineSeparator());
            }
        } catch (IOException e) {
            ServiceErrorReporter.fromException("failed to write in file", e).print();
            return true;
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to get memory", e).print();
            return true;
        } finally {
            data.close();
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                } catch (IOException e) {
                    // Do nothing
                }
            }
        }
        return true;
    }

    /**
     * Left-justifies the decoded text in a 48-character field so labels line up; for example a
     * 20-character decoding is followed by 28 spaces, while longer text is kept whole and pushes
     * the label right.
     */
    private static String getDisassembledInstruction(MemoryData data) {
        return String.format("%-48s", DpuDisassembler.prettyDecode(data.value(),
                labelsUsedByProgram));
    }

    /**
     * Linear search over the current label map; stops at the first label whose position equals
     * this word's position and returns an empty string when none does.
     */
    private static String getLabelForInstruction(MemoryData data) {
        String label = "";
        for (Map.Entry<String, Integer> eachEntry : labelsUsedByProgram.entrySet()) {
            if (eachEntry.getValue() == data.position()) {
                label = " [ " + eachEntry.getKey() + " ] ";
                break;
            }
        }
        return label;
    }

    /**
     * Asks the backend for its IRAM size and requests the inclusive range 0 to size minus 1, so a
     * size of 4096 gives positions 0 to 4095; on a connection or service error it prints the error
     * and returns null.
     */
    private static MemoryDump getIram() {
        try {
            BackendConfiguration configuration = Dpu.service().getTargetBackendConfiguration(Dpu.id());
            return Dpu.service().dumpIram(Dpu.id(), MemoryRange.aMemoryRange()
                    .startingAtPosition(0)
                    .endingAtPosition(configuration.iramSizeInInstructions() - 1));
        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to get memory", e).print();
            return null;
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to get memory", e).print();
            return null;
        }
    }

    @Override
    public void onNewLabels(ProgramLabelTracker tracker) {
        labelsUsedByProgram = tracker.currentLabels();
    }

    @Override
    public String[] keywords() {
        return new String[] { "disasm" };
    }

    @Override
    public CommandHandler handler() {
        return doDisasm;
    }

    @Override
    public String help() {
        return "Disassemble the current IRAM, and save the result in < file>";
    }

    @Override
    public String syntax() {
        return "disasm < file>";
    }

    @Override
    public void addOptionalCompleter(ConsoleReader reader) {
        var forTheseArgs = new ArgumentCompleter(
                new StringsCompleter(keywords()),
                new FileNameCompleter(),
                new NullCompleter());
        reader.addCompleter(new AggregateCompleter(forTheseArgs));
    }

    static DisasmCommand instance() {
        return instance;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
