/*
 * Implements the dbg_step shell command, which steps one tasklet with one of four operations
 * (into, over, out, once) and reports where execution stopped. The handler parses the operation
 * and an optional tasklet id, then doStep calls the matching DPU service step and turns the
 * returned status into a Result through DpuRunStatusInterpreter. The last thread id is kept in the
 * shared ExecutionContext, so a later step without an id acts on the same tasklet. After a step,
 * the output shows the stop cause, the pc with its disassembled instruction and, when it can be
 * found, the source line. Service errors are printed rather than thrown, and a run failure is
 * first given the same source details.
 */
package com.ralvinix.dpushell.command;

import com.ralvinix.disasm.DpuDisassembler;
import com.ralvinix.dpuservice.client.MemoryRange;
import com.ralvinix.dpuservice.client.exceptions.CantConnectToDpuServiceException;
import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;
import com.ralvinix.dpuservice.client.helpers.DpuRunStatusInterpreter;
import com.ralvinix.dpuservice.client.std.MemoryDump;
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
import java.util.Map;
import java.util.stream.Stream;

import jline.console.ConsoleReader;
import jline.console.completer.AggregateCompleter;
import jline.console.completer.ArgumentCompleter;
import jline.console.completer.EnumCompleter;
import jline.console.completer.NullCompleter;
import jline.console.completer.StringsCompleter;

class DebugStepCommand implements CommandDescriptor {

    private static final DebugStepCommand instance = new DebugStepCommand();

    private enum DebugStepOperation {
        into, over, out, once
    }

    @Override
    public String[] keywords() {
        return new String[] { "dbg_step" };
    }

    @Override
    public CommandHandler handler() {
        return input -> {
            // A null operation ends handling with true, without stepping.
            var operation = input.getOneOf("debug step operation", DebugStepOperation.class);
            if (operation == null) {
                return true;
            }
            // -1 is the default when no id is given and means "use the last thread"; a null id
            // ends handling with true.
            Integer taskletId = input.getOptionalInteger(-1);
            return taskletId == null || doStep(operation, taskletId);
        };
    }

    private boolean doStep(DebugStepOperation operation, int taskletId) {
        DpuRunStatusInterpreter.Result result = null;
        try {
            // The -1 sentinel is replaced by the thread id stored after the previous step.
            if (taskletId == -1) {
                taskletId = ExecutionContext.instance().getLastThreadId();
            }
            // Each enum constant maps to the service call of the same name; every call returns a
            // status that is decoded into the same Result shape.
            switch (operation) {
            case into:
                result = DpuRunStatusInterpreter.fromStatus(Dpu.service().stepInto(Dpu.id(), taskletId));
                break;
            case over:
                result = DpuRunStatusInterpreter.fromStatus(Dpu.service().stepOver(Dpu.id(), taskletId));
                break;
            case out:
                result = DpuRunStatusInterpreter.fromStatus(Dpu.service().stepOut(Dpu.id(), taskletId));
                break;
            case once:
                result = DpuRunStatusInterpreter.fromStatus(Dpu.service().stepOnce(Dpu.id(), taskletId));
                break;
            default:
                // do nothing
            }
        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to step " + operation, e).print();
            // Only a lost connection makes doStep return false; the service errors below return
            // true.
            return false;
        } catch (DpuRunStatusInterpreter.DpuRunFailure failure) {
            // A run failure still carries the last thread and pc, so its report can be extended
            // with the source line where it stopped.
            var enrichedException = enrichErrorReport(failure);
            ServiceErrorReporter.fromServiceException("failed to step " + operation, enrichedException).print();
            return true;
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to step " + operation, e).print();
            return true;
        }
        // Stored before anything is displayed, so the default tasklet for the next step is updated
        // even if display fails below.
        ExecutionContext.instance().setLastThreadId(result.lastThread());
        // The step has already happened, so errors while describing it are printed and do not
        // change the return value.
        try {
            displayRunStatus(result);
        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to fully display run status in debug mode", e).print();
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to fully display run status in debug mode", e).print();
        }
        // The final return value comes from ExecutionContext.doOperations, not from the step
        // itself.
        return ExecutionContext.instance().doOperations();
    }

    /**
     * Copies the failure's messages and appends one line of tasklet and source details when it can
     * be found, hence the size + 1 capacity; if the service cannot be reached during the lookup,
     * the report is built from the original messages only.
     */
    private static DpuServiceException enrichErrorReport(DpuRunStatusInterpreter.DpuRunFailure failure) {
        var enrichedErrorMessages = new ArrayList<String>(failure.getErrorMessages().size() + 1);
        enrichedErrorMessages.addAll(failure.getErrorMessages());
        String taskletAndSourceInformation;
        try {
            taskletAndSourceInformation = getTaskletAndSourceInformation(failure.getLastThread(), failure.getLastPc());
            if (taskletAndSourceInformation != null) {
                enrichedErrorMessages.add(taskletAndSourceInformation);
            }
        } catch (CantConnectToDpuServiceException ignored) {
            // the report is sent without the source information
        }
        return new DpuServiceException(enrichedErrorMessages);
    }

    /**
     * A finished program prints only its cause. Otherwise two lines are printed, and the second is
     * indented with spaces as long as the cause so that both " - " separators line up; for
     * "Breakpoint reached" (18 characters) the second line starts with 18 spaces.
     */
    private static void displayRunStatus(DpuRunStatusInterpreter.Result response)
            throws CantConnectToDpuServiceException, DpuServiceException {
        String cause = describeResponseReason(response);
        if (response.dpuProgramEnded()) {
            ExecutionContext.instance().outputs().print(cause);
        } else {
            String threadAndPcInformation = getThreadAndPcInformation(response);
            int threadId = response.lastThread();
            int pc = response.lastPc();
            String taskletAndSourceInformation =  getTaskletAndSourceInformation(threadId, pc);
            ExecutionContext.instance().outputs().print(cause + " - " + threadAndPcInformation);
            if (taskletAndSourceInformation != null) {
                char[] paddingArray = new char[cause.length()];
                Arrays.fill(paddingArray, ' ');
                String padding = new String(paddingArray);
                ExecutionContext.instance().outputs().print(padding + " - "
                        + taskletAndSourceInformation);

            }
        }

    }

    /**
     * Maps pc to a source location, maps the location's file id to a path with the service's file
     * mapping, then reads that line from the local file. Returns null when there is no location,
     * the file id is not mapped, or the service reports an error; connection errors are passed to
     * the caller.
     */
    private static String getTaskletAndSourceInformation(int threadId, int pc) throws CantConnectToDpuServiceException {
        try {
            var location = Dpu.service().getSourceLocationForInstructionAddress(Dpu.id(), pc);
            if (location == null) {
                return null;
            }
            Map<Integer, String> fileMapping = Dpu.service().getFileMapping(Dpu.id());
            String fileName = fileMapping.get(location.fileId());
            if (fileName == null) {
                return null;
            }
            String sourceLineContent;
            try (Stream<String> lines = Files.lines(Paths.get(fileName))) {
                sourceLineContent = lines
                        .skip(location.lineNumber() - 1).findFirst()
                        .orElse("unavailable source");
            } catch (IOException e) {
                sourceLineContent = "unavailable source";
            }
            return "at line " + location.lineNumber() + " of file " + fileName +" on tasklet " + threadId +" [ "
                    + sourceLineContent + " ]";
        } catch (DpuServiceException e) {
            return null;
        }
    }

    private static String describeResponseReason(DpuRunStatusInterpreter.Result response) {
        // Any end cause other than the two named here gets the generic text.
        switch (response.endCause()) {
        case BREAKPOINT_REACHED:
            return "Breakpoint reached";
        case END_OF_PROGRAM:
            return "End of program";
        default:
            return "The program ended for an unknown reason";
        }
    }

    private static String getThreadAndPcInformation(DpuRunStatusInterpreter.Result response)
            throws CantConnectToDpuServiceException, DpuServiceException {
        int threadId = response.lastThread();
        int pc = response.lastPc();
        // This breakpoint is only built to reuse BreakpointManager's formatting of a pc and
        // thread; it is not added to the manager here.
        var fakeBreakpoint = BreakpointDescription.atPc(pc).forThread(threadId);
        String pcAsString = BreakpointManager.instance().breakpointAsString(fakeBreakpoint);
        String threadAsString = String.format("thread %d", response.lastThread());

        return pcAsString + " on " + threadAsString
                + " [ " + getAndDisassembleInstructionAtPc(pc) + " ]";
    }

    private static String getAndDisassembleInstructionAtPc(int pc)
            throws CantConnectToDpuServiceException, DpuServiceException {
        // Start and end are both pc, so the dump covers the instruction at pc and only its first
        // entry is read.
        MemoryRange atPc = MemoryRange.aMemoryRange()
                .startingAtPosition(pc)
                .endingAtPosition(pc);
        // The dump leaves out the instructions injected for breakpoints, so the disassembly shows
        // the program's instruction even where a breakpoint is set.
        MemoryDump memoryDump = Dpu.service().dumpIramWithoutInjectedBreakpointInstructions(Dpu.id(), atPc);
        // Current program labels are passed so that addresses can be shown by name.
        String disassembled = DpuDisassembler.prettyDecode(memoryDump.next().value(),
                ExecutionContext.instance().getProgramLabelTracker().currentLabels());
        memoryDump.close();
        return disassembled;
    }

    @Override
    public String help() {
        return "debug step operations";
    }

    @Override
    public String syntax() {
        return "dbg_step into|over|out|once <taskletId>";
    }

    @Override
    public void addOptionalCompleter(ConsoleReader reader) {
        // Completes the keyword, then an operation name, then a tasklet id taken from the service
        // when completion runs; if the service fails, no ids are offered. The NullCompleter gives
        // no completions after the tasklet id.
        var forTheseArgs = new ArgumentCompleter(
                new StringsCompleter(keywords()),
                new EnumCompleter(DebugStepOperation.class),
                new DynamicCompleter(()-> {
                    try {
                        return Dpu.service().getTaskletList(Dpu.id()).stream()
                                        .map(id -> Integer.toString(id))
                                        .toArray(String[]::new);
                    } catch (CantConnectToDpuServiceException | DpuServiceException e) {
                        return new String[0];
                    }
                }),
                new NullCompleter());
        reader.addCompleter(new AggregateCompleter(forTheseArgs));
    }

    static DebugStepCommand instance() {
        return instance;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

}
