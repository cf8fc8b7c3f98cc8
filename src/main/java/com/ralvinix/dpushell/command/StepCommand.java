/*
 * Implements the shell's step command. If a program is running, it marks the last-used thread in
 * the step-point manager, asks the DPU service to step that thread once and interprets the
 * returned status. When the program has ended, the execution state returns to not booted. The step
 * mark is then cleared for the thread named in the result, and a status line is printed. For a
 * program that is still running, that line joins the stop cause, the PC formatted like a
 * breakpoint, the thread number and the instruction read back from IRAM at that PC.
 */
package com.ralvinix.dpushell.command;

import com.ralvinix.disasm.DpuDisassembler;
import com.ralvinix.dpuservice.client.MemoryRange;
import com.ralvinix.dpuservice.client.exceptions.CantConnectToDpuServiceException;
import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;
import com.ralvinix.dpuservice.client.helpers.DpuRunStatusInterpreter;
import com.ralvinix.dpuservice.client.std.MemoryData;
import com.ralvinix.dpuservice.client.std.MemoryDump;
import com.ralvinix.dpuservice.client.std.ThreadRegistersAndFlags;
import com.ralvinix.dpushell.assembly.ExecutionContext;
import com.ralvinix.dpushell.debug.BreakpointDescription;
import com.ralvinix.dpushell.debug.BreakpointManager;
import com.ralvinix.dpushell.debug.StepPointManager;
import com.ralvinix.dpushell.service.Dpu;
import com.ralvinix.dpushell.service.ProgramExecutionState;
import com.ralvinix.dpushell.service.ServiceErrorReporter;
import com.ralvinix.dpushell.service.Tokenized;

import jline.console.ConsoleReader;
import jline.console.completer.AggregateCompleter;
import jline.console.completer.ArgumentCompleter;
import jline.console.completer.NullCompleter;
import jline.console.completer.StringsCompleter;

/**
 * Singleton whose handler and helpers are all static, so the shared instance only exposes them
 * through the descriptor interface.
 */
final class StepCommand implements CommandDescriptor {
    private final static StepCommand instance = new StepCommand();

    private final static CommandHandler doStep =
            (Tokenized ignored) -> {
                // Stepping needs a booted program; otherwise the command reports an error and
                // returns true without contacting the service.
                if (! ExecutionContext.instance().getProgramExecutionState().allowsToUseContinue()){
                    ExecutionContext.instance().outputs().error("no program running - please boot first");
                    return true;
                }

                int lastThreadId = ExecutionContext.instance().getLastThreadId();
                // The thread is marked before the step request, and the mark is removed afterwards
                // using the thread id reported in the result.
                StepPointManager.instance().markThread(lastThreadId);
                try {
                    DpuRunStatusInterpreter.Result stepResult = DpuRunStatusInterpreter.fromStatus(Dpu.service().stepOnce(Dpu.id(), lastThreadId));
                    if (stepResult.dpuProgramEnded()) {
                        // Once the program has ended, resetting the state makes the check above
                        // refuse further steps until the program is booted again.
                        ExecutionContext.instance().setProgramExecutionState(ProgramExecutionState.NOT_BOOTED);
                    }
                    // we do not want to displayRunStatus a step breakpoint
                    clearPotentialStepPoint(stepResult);
                    // process results
                    displayRunStatus(stepResult);
                } catch (CantConnectToDpuServiceException e) {
                    ServiceErrorReporter.fromConnectionException("failed to step", e).print();
                    // Connection failures return false, while service errors and every other path
                    // return true.
                    return false;
                } catch (DpuServiceException e) {
                    ServiceErrorReporter.fromServiceException("failed to step", e).print();
                    return true;
                }
                return true;
            };

    private static void clearPotentialStepPoint(DpuRunStatusInterpreter.Result response) {
        int threadId = response.lastThread();
        StepPointManager.instance().unmarkThread(threadId);
    }

    private static int currentPcForThread(int threadId) throws CantConnectToDpuServiceException, DpuServiceException {
        ThreadRegistersAndFlags registers = Dpu.service().getThreadRegistersAndFlags(Dpu.id(), threadId);
        return registers.getPcAsIntegerIfDefined();
    }

    private static String getAndDisassembleInstructionAtPc(int pc) throws CantConnectToDpuServiceException, DpuServiceException {
        // Start and end are both pc, so the dump covers only the instruction at that position;
        // just its first entry is read before the dump is closed.
        MemoryRange atPc =
                MemoryRange.aMemoryRange()
                .startingAtPosition(pc)
                .endingAtPosition(pc);
        MemoryDump memoryDump = Dpu.service().dumpIram(Dpu.id(), atPc);

        MemoryData data = memoryDump.next();
        memoryDump.close();
        // An empty dump yields an empty string, so the brackets in the status line are left empty.
        if (data == null)
            return "";
        return DpuDisassembler.prettyDecode(data.value(), ExecutionContext.instance().getProgramLabelTracker().currentLabels());
    }

    /**
     * Builds text such as "<pc> on thread 3 [ <instruction> ]", where the PC part comes from a
     * breakpoint description built at the current PC, reusing the breakpoint manager's display
     * format.
     */
    private static String getThreadAndPcInformation(DpuRunStatusInterpreter.Result response) throws CantConnectToDpuServiceException, DpuServiceException {
        int threadId = response.lastThread();
        int pc = currentPcForThread(threadId);
        // fake "breakpoint" that corresponds to where the program is at
        BreakpointDescription fakeBreakpoint = BreakpointDescription.atPc(pc).forThread(threadId);
        String pcAsString = BreakpointManager.instance().breakpointAsString(fakeBreakpoint);
        String threadAsString = String.format("thread %d", response.lastThread());
        return pcAsString
                + " on "
                + threadAsString
                + " [ " + getAndDisassembleInstructionAtPc(pc) + " ]";
    }

    /**
     * Any end cause other than a breakpoint or the end of the program gets the generic
     * unknown-reason message.
     */
    private static String describeResponseReason(DpuRunStatusInterpreter.Result response) {
        switch (response.endCause()) {
            case BREAKPOINT_REACHED:
                return "Breakpoint reached";
            case END_OF_PROGRAM:
                return "End of program";
            default:
                return "The program ended for an unknown reason";
        }
    }

    private static void displayRunStatus(DpuRunStatusInterpreter.Result response) throws CantConnectToDpuServiceException, DpuServiceException {
        String cause = describeResponseReason(response);
        // An ended program prints only the cause, so no register or IRAM query is made in that
        // case.
        if (response.dpuProgramEnded()) {
            ExecutionContext.instance().outputs().print(cause);
        } else {
            // A stopped program prints, for instance, "Breakpoint reached - <pc> on thread 2 [
            // <instruction> ]".
            String threadAndPcInformation = getThreadAndPcInformation(response);
            ExecutionContext.instance().outputs().print(cause + " - " + threadAndPcInformation);
        }
    }

    @Override
    public String[] keywords() {
        return new String[] {"step", "s" };
    }

    @Override
    public CommandHandler handler() {
        return doStep;
    }

    @Override
    public String help() {
        return "Run up to 1 DPU cycle on the current thread";
    }

    @Override
    public String syntax() {
        return "step|s";
    }

    @Override
    public void addOptionalCompleter(ConsoleReader reader ) {
        // Completes the command keyword, and the NullCompleter offers nothing for later arguments
        // because step takes none.
        ArgumentCompleter forTheseArgs = new ArgumentCompleter(
                new StringsCompleter(keywords()), // command
                new NullCompleter()
        );
        reader.addCompleter(new AggregateCompleter(forTheseArgs));
    }

    static StepCommand instance() {
        return instance;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
