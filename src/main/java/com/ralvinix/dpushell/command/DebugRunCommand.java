/*
 * Implements the dbg_run shell command, which boots or resumes the DPU through the shared Dpu
 * service and then polls until the DPU stops running. The final status records the last thread in
 * ExecutionContext. It is printed as a cause plus thread, PC and disassembled instruction, and
 * when the service can map the PC, also source file and line. The command then ends with
 * ExecutionContext.doOperations(). Service errors pass through enrichErrorReport, which appends
 * the same source description after any message naming a faulting thread and PC. Connection
 * failures make the handler return false; service errors make it return true.
 */
package com.ralvinix.dpushell.command;

import com.ralvinix.disasm.DpuDisassembler;
import com.ralvinix.dpuservice.client.MemoryRange;
import com.ralvinix.dpuservice.client.exceptions.CantConnectToDpuServiceException;
import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;
import com.ralvinix.dpuservice.client.helpers.DpuRunStatusInterpreter;
import com.ralvinix.dpuservice.client.std.MemoryData;
import com.ralvinix.dpuservice.client.std.MemoryDump;
import com.ralvinix.dpuservice.commons.entity.debugger.SourceLocation;
import com.ralvinix.dpushell.assembly.ExecutionContext;
import com.ralvinix.dpushell.debug.BreakpointDescription;
import com.ralvinix.dpushell.debug.BreakpointManager;
import com.ralvinix.dpushell.service.Dpu;
import com.ralvinix.dpushell.service.ServiceErrorReporter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import jline.console.ConsoleReader;
import jline.console.completer.AggregateCompleter;
import jline.console.completer.ArgumentCompleter;
import jline.console.completer.EnumCompleter;
import jline.console.completer.NullCompleter;
import jline.console.completer.StringsCompleter;

class DebugRunCommand implements CommandDescriptor {
    /**
     * The constant names are the choices getOneOf is asked to pick from and the words the
     * EnumCompleter offers after the keyword.
     */
    private enum DebugRunOperation {
        boot,
        resume
    }

    private static final DebugRunCommand instance = new DebugRunCommand();

    @Override
    public String[] keywords() {
        return new String[]{"dbg_run"};
    }

    @Override
    public CommandHandler handler() {
        return input -> {
            DebugRunOperation operation = input.getOneOf("debug run operation", DebugRunOperation.class);
            // A null operation ends the command with true and touches nothing.
            if (operation == null) return true;

            switch (operation) {
                case boot: {
                    DpuRunStatusInterpreter.Result result;
                    try {
                        // The cycle count is optional and defaults to Integer.MAX_VALUE when
                        // absent; a null here ends the command with true before the DPU is booted.
                        Integer maxCycles = input.getOptionalInteger(Integer.MAX_VALUE);
                        if (maxCycles == null) return true;

                        Dpu.service().boot(Dpu.id());
                        // Polls back to back until the interpreted status says the DPU has
                        // stopped; result is declared outside the try so it is definitely assigned
                        // for the display step that follows.
                        do {
                            result = DpuRunStatusInterpreter.fromStatus(Dpu.service().poll(Dpu.id()));
                        } while (result.dpuStillRunning());
                        // Recorded before any output, so the last thread is kept even if
                        // displaying the status fails below.
                        ExecutionContext.instance().setLastThreadId(result.lastThread());
                    } catch (CantConnectToDpuServiceException e) {
                        ServiceErrorReporter.fromConnectionException("failed to run in debug mode", e).print();
                        return false;
                    } catch (DpuServiceException e) {
                        DpuServiceException enriched = enrichErrorReport(e);
                        ServiceErrorReporter.fromServiceException("failed to run in debug mode", enriched).print();
                        return true;
                    }
                    // Display errors are caught separately here, so in boot they are reported and
                    // doOperations still runs. In resume the same errors abort through the outer
                    // handlers and are enriched.
                    try {
                        displayRunStatus(result);
                    } catch (CantConnectToDpuServiceException e) {
                        ServiceErrorReporter.fromConnectionException("failed to fully display run status in debug mode", e).print();
                    } catch (DpuServiceException e) {
                        ServiceErrorReporter.fromServiceException("failed to fully display run status in debug mode", e).print();
                    }
                    return ExecutionContext.instance().doOperations();
                }
                case resume: {
                    try {
                        Integer maxCycles = input.getOptionalInteger(Integer.MAX_VALUE);
                        if (maxCycles == null) return true;

                        // cont continues from the current stop; the polling, recording and display
                        // sequence then matches boot, all inside one try.
                        Dpu.service().cont(Dpu.id());
                        DpuRunStatusInterpreter.Result result;
                        do {
                            result = DpuRunStatusInterpreter.fromStatus(Dpu.service().poll(Dpu.id()));
                        } while (result.dpuStillRunning());
                        ExecutionContext.instance().setLastThreadId(result.lastThread());
                        displayRunStatus(result);
                        return ExecutionContext.instance().doOperations();
                    } catch (CantConnectToDpuServiceException e) {
                        ServiceErrorReporter.fromConnectionException("failed to run in debug mode", e).print();
                        return false;
                    } catch (DpuServiceException e) {
                        DpuServiceException enriched = enrichErrorReport(e);
                        ServiceErrorReporter.fromServiceException("failed to run in debug mode", enriched).print();
                        return true;
                    }
                }
            }
            return true;
        };
    }

    /**
     * Copies every message in order. After each one that as a whole matches "AT
     * PC=<thread>@<address>" with both parts in hex, it inserts the tasklet and source line for
     * that point. Example: "AT PC=3@1a0" gives thread 3 and address 0x1a0 = 416. An unparsable
     * number or a lookup that returns null adds nothing. A connection failure during lookup is
     * swallowed, so the original messages still come back.
     */
    private static DpuServiceException enrichErrorReport(DpuServiceException sourceException) {
        // Both groups are greedy, so for "AT PC=1@2@3" the first group is "1@2", which fails hex
        // parsing and adds nothing.
        final Pattern pattern = Pattern.compile("AT PC=(.*)@(.*)");
        List<String> enrichedErrorMessages = new ArrayList<>(sourceException.getErrorMessages().size() + 1);
        for (String eachErrorMessage : sourceException.getErrorMessages()) {
            enrichedErrorMessages.add(eachErrorMessage);
            Matcher matcher = pattern.matcher(eachErrorMessage);
            if (matcher.matches()) {
                try {
                    int faultThread = Integer.parseInt(matcher.group(1), 16);
                    int faultAddress = Integer.parseInt(matcher.group(2), 16);
                    String taskletAndSourceInformation = getTaskletAndSourceInformation(faultThread, faultAddress);

                    if (taskletAndSourceInformation != null) {
                        enrichedErrorMessages.add(taskletAndSourceInformation);
                    }
                } catch (NumberFormatException | CantConnectToDpuServiceException e) {
                    // ignore this error message
                }
            }
        }
        return new DpuServiceException(enrichedErrorMessages);
    }


    /**
     * A finished program prints only its cause. Otherwise the first line adds thread, PC and
     * instruction. An optional second line holding the source location is indented by spaces as
     * wide as the cause, so both " - " separators line up; for example, 18 spaces under
     * "Breakpoint reached".
     */
    private static void displayRunStatus(DpuRunStatusInterpreter.Result response) throws CantConnectToDpuServiceException, DpuServiceException {
        String cause = describeResponseReason(response);
        if (response.dpuProgramEnded()) {
            ExecutionContext.instance().outputs().print(cause);
        } else {
            // Both descriptions are built before anything is printed, so a connection failure in
            // either prevents both lines from appearing.
            String threadAndPcInformation = getThreadAndPcInformation(response);
            String taskletAndSourceInformation = getTaskletAndSourceInformation(response.lastThread(), response.lastPc());

            ExecutionContext.instance().outputs().print(cause + " - " + threadAndPcInformation);

            if (taskletAndSourceInformation != null) {
                char[] paddingArray = new char[cause.length()];
                Arrays.fill(paddingArray, ' ');
                String padding = new String(paddingArray);
                ExecutionContext.instance().outputs().print(padding + " - " + taskletAndSourceInformation);
            }
        }
    }

    /**
     * Maps pc to a source location and its file id to a path, then reads that path from the local
     * file system. It skips lineNumber - 1 lines because line numbers count from 1. Returns null
     * when there is no location, no path for the file id, or a service error; only connection
     * failures propagate. A line past the end of the file or an I/O error yields "unavailable
     * source".
     */
    private static String getTaskletAndSourceInformation(int threadId, int pc) throws CantConnectToDpuServiceException {
        SourceLocation location;
        try {
            location = Dpu.service().getSourceLocationForInstructionAddress(Dpu.id(), pc);
            if (location == null)
                return null;

            Map<Integer, String> fileMapping = Dpu.service().getFileMapping(Dpu.id());
            String fileName = fileMapping.get(location.fileId());
            if (fileName == null)
                return null;
            String sourceLineContent;
            try (Stream<String> lines = Files.lines(Paths.get(fileName))) {
                sourceLineContent = lines.skip(location.lineNumber() - 1L).findFirst().orElse("unavailable source");
            } catch (IOException e) {
                sourceLineContent = "unavailable source";
            }
            return "at line " + location.lineNumber() + " of file " + fileName + " on tasklet " + threadId + " [ " + sourceLineContent + " ]";
        } catch (DpuServiceException e) {
            return null;
        }
    }

    private static String describeResponseReason(DpuRunStatusInterpreter.Result response) {
        // Only two end causes have their own wording; every other cause falls through to the
        // generic message.
        switch (response.endCause()) {
            case BREAKPOINT_REACHED:
                return "Breakpoint reached";
            case END_OF_PROGRAM:
                return "End of program";
        }
        return "The program ended for an unknown reason";
    }

    private static String getThreadAndPcInformation(DpuRunStatusInterpreter.Result response) throws CantConnectToDpuServiceException, DpuServiceException {
        int threadId = response.lastThread();
        int pc = response.lastPc();

        // The description is built only to reuse BreakpointManager's formatting of a PC for a
        // thread; this method passes it nowhere else.
        BreakpointDescription fakeBreakpoint = BreakpointDescription.atPc(pc).forThread(threadId);
        String pcAsString = BreakpointManager.instance().breakpointAsString(fakeBreakpoint);
        String threadAsString = String.format("thread %d", response.lastThread());
        return pcAsString + " on " + threadAsString + " [ " + getAndDisassembleInstructionAtPc(pc) + " ]";
    }

    /**
     * Dumps the single IRAM word from pc to pc, using the variant that leaves out injected
     * breakpoint instructions. It decodes that word with the labels currently tracked for the
     * loaded program. An empty dump yields "<unknown>".
     */
    private static String getAndDisassembleInstructionAtPc(int pc) throws CantConnectToDpuServiceException, DpuServiceException {
        final MemoryRange atPc = MemoryRange.aMemoryRange().startingAtPosition(pc).endingAtPosition(pc);
        MemoryDump memoryDump = Dpu.service().dumpIramWithoutInjectedBreakpointInstructions(Dpu.id(), atPc);
        MemoryData memoryData = memoryDump.next();
        String disassembled = "<unknown>";
        if (memoryData != null) {
            disassembled = DpuDisassembler.prettyDecode(memoryData.value(), ExecutionContext.instance().getProgramLabelTracker().currentLabels());
        }
        memoryDump.close();
        return disassembled;
    }

    @Override
    public String help() {
        return "debug operations";
    }

    @Override
    public String syntax() {
        return "dbg_run boot|resume [<nb_cycles>]";
    }


    @Override
    public void addOptionalCompleter(ConsoleReader reader) {
        // Completion offers the keyword, then boot or resume, and nothing for later arguments such
        // as the cycle count.
        final ArgumentCompleter forTheseArgs =
                new ArgumentCompleter(new StringsCompleter(keywords()),
                                      new EnumCompleter(DebugRunOperation.class),
                                      new NullCompleter());
        reader.addCompleter(new AggregateCompleter(forTheseArgs));
    }

    /**
     * Shared instance created at class load; the class has no instance fields.
     */
    static DebugRunCommand instance() {
        return instance;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
