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

public class GenericRunner {

    private final RunsCommand firstCommandToSendToService;
    private final RunsCommand nextCommandToSendToService;

    GenericRunner(RunsCommand command, RunsCommand commandToContinue) {
        this.firstCommandToSendToService = command;
        this.nextCommandToSendToService = commandToContinue;
    }

    /**
     * In background mode the outcome of the run is discarded and true is returned before it
     * finishes.
     */
    public boolean execute(boolean backgroundExecution) {
        if (backgroundExecution) {
            // start a thread and return "immediately"
            new Thread(this::run).start();
            return true;
        }
        return run();
    }

    interface RunsCommand {
        void send() throws DpuServiceException, CantConnectToDpuServiceException;
    }

    /**
     * Returns false only when the service cannot be reached; run failures, other service errors
     * and interruption all report and return true.
     */
    private boolean run() {
        try {
            runUntilReachingABreakpointOrEop();
            return true;
        } catch (DpuRunStatusInterpreter.DpuRunFailure e) {
            String threadReport = "thread="+e.getLastThread()+"=0x"+Integer.toHexString(e.getLastThread());
            String pcReport = "PC="+e.getLastPc()+"=0x"+Integer.toHexString(e.getLastPc());
            String causeReport = e.getMessage();
            String runReport = "failed to run - error reported @"+threadReport+" "+pcReport+" : "+causeReport;
            ServiceErrorReporter.fromErrorMessage(runReport).print();
            return true;
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to run", e).print();
        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to run", e).print();
            return false;
        } catch (InterruptedException ignored) {
            // never mind, let's go.
            return true;
        }
        return true;
    }

    /**
     * Sends the first command once, then the continue command for every resume after a stop that
     * is not at a registered breakpoint, so a run can pass many unregistered stops before
     * returning.
     */
    private void runUntilReachingABreakpointOrEop() throws DpuServiceException, CantConnectToDpuServiceException, InterruptedException {
        boolean mustStop = false;
        boolean isFirst = true;
        // The loop ends only on end of program, a registered breakpoint, a user quit or an
        // exception from the service.
        while(!mustStop) {
            if (isFirst) {
                firstCommandToSendToService.send();
            } else {
                nextCommandToSendToService.send();
            }
            DpuRunStatusInterpreter.Result result;
            // wait until it's not running anymore
            do {
                result = DpuRunStatusInterpreter.fromStatus(Dpu.service().poll(Dpu.id()));
                // The sleep comes after each poll, so even an already finished run waits 200 ms
                // before its result is used.
                Thread.sleep(200);
                // to check if user has quit
                if (!ExecutionContext.instance().shouldContinueExecution()) return;
            } while (result.dpuStillRunning());

            isFirst = false;
            if (result.dpuProgramEnded()) {
                displayRunStatus(result);
                mustStop = true;
                ExecutionContext.instance().setProgramExecutionState(ProgramExecutionState.NOT_BOOTED);
            } else {
                // is it a registered breakpoint ?
                mustStop = hitAKnownBreakpoint(result);
                if (mustStop) {
                    // The step point of the stopping thread is cleared before the status is shown,
                    // and the thread is recorded so later commands default to it.
                    clearPotentialStepPoint(result);
                    displayRunStatus(result);
                    ExecutionContext.instance().setLastThreadId(result.lastThread());
                    ExecutionContext.instance().setProgramExecutionState(ProgramExecutionState.FROZEN);
                }
            }
        }
    }

    /**
     * A stop is a known breakpoint only if one is registered for both this PC and this thread;
     * otherwise a skipping message is printed and the run resumes.
     */
    private static boolean hitAKnownBreakpoint(DpuRunStatusInterpreter.Result response) {
        int pc = response.lastPc();
        int threadId = response.lastThread();
        if (BreakpointManager.instance().isBreakpointSetForPcAndThread(pc, threadId))
            return true;
        else
            ExecutionContext.instance().outputs().print(
                "\t" + ExecutionContext.instance().outputs().blue() +"...skipping breakpoint @0x" + Integer.toHexString(pc) + " on thread " + threadId
            );
        return false;
    }

    private void clearPotentialStepPoint(DpuRunStatusInterpreter.Result response) {
        int threadId = response.lastThread();
        StepPointManager.instance().unmarkThread(threadId);
    }

    private static int currentPcForThread(int threadId) throws CantConnectToDpuServiceException, DpuServiceException {
        ThreadRegistersAndFlags registers = Dpu.service().getThreadRegistersAndFlags(Dpu.id(), threadId);
        return registers.getPcAsIntegerIfDefined();
    }

    private static String getAndDisassembleInstructionAtPc(int pc) throws CantConnectToDpuServiceException, DpuServiceException {
        // Start and end are both the PC, so a single instruction is fetched.
        MemoryRange atPc = MemoryRange.aMemoryRange().startingAtPosition(pc).endingAtPosition(pc);
        // The IRAM is dumped without injected breakpoint instructions, so the program's own
        // instruction is disassembled.
        MemoryDump memoryDump = Dpu.service().dumpIramWithoutInjectedBreakpointInstructions(Dpu.id(), atPc);
        MemoryData data = memoryDump.next();
        memoryDump.close();
        // An empty dump gives an empty disassembly in the brackets.
        if (data == null) return "";
        return DpuDisassembler.prettyDecode(data.value(), ExecutionContext.instance().getProgramLabelTracker().currentLabels());
    }

    private static String getThreadAndPcInformation(DpuRunStatusInterpreter.Result response) throws CantConnectToDpuServiceException, DpuServiceException {
        int threadId = response.lastThread();
        // The PC is read again from the thread registers instead of taken from the run status.
        int pc = currentPcForThread(threadId);
        // This description exists only to format the PC the same way as registered breakpoints.
        BreakpointDescription fakeBreakpoint = BreakpointDescription.atPc(pc).forThread(threadId);
        String pcAsString = BreakpointManager.instance().breakpointAsString(fakeBreakpoint);
        String threadAsString = String.format("thread %d", response.lastThread());
        return pcAsString + " on " + threadAsString + " [ "+getAndDisassembleInstructionAtPc(pc)+" ]";
    }

    private static String describeResponseReason(DpuRunStatusInterpreter.Result response) {
        switch(response.endCause()) {

            case BREAKPOINT_REACHED:        return "Breakpoint reached";

            case END_OF_PROGRAM:            return "End of program";

            default:                        break;
        }
        return "The program ended for an unknown reason";
    }

    private static void displayRunStatus(DpuRunStatusInterpreter.Result response) throws CantConnectToDpuServiceException, DpuServiceException {
        String cause = describeResponseReason(response);
        // An ended program prints only the cause and makes no further service calls.
        if (response.dpuProgramEnded()) {
            ExecutionContext.instance().outputs().print(cause);
        } else {
            String threadAndPcInformation = getThreadAndPcInformation(response);
            ExecutionContext.instance().outputs().print(cause + " - " + threadAndPcInformation);
        }
    }
}
