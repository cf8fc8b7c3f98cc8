/*
 * Resets the DPU in two stages and then restores the shell's debugging state. The handler clears
 * both variable trackers and marks the program NOT_BOOTED. It then asks the service for a hardware
 * reset and runs doSoftwareReset. That method compiles a bundled swreset source with clang, using
 * constants taken from the target's backend configuration, then loads and boots the result and
 * polls until it stops running. After a successful reset, any breakpoints are restored, step
 * points are cleared and the trackers are cleared again.
 */
package com.ralvinix.dpushell.command;

import com.ralvinix.dpuservice.client.exceptions.CantConnectToDpuServiceException;
import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;
import com.ralvinix.dpuservice.client.helpers.DpuRunStatusInterpreter;
import com.ralvinix.dpuservice.commons.entity.BackendConfiguration;
import com.ralvinix.dpushell.assembly.ExecutionContext;
import com.ralvinix.dpushell.debug.BreakpointManager;
import com.ralvinix.dpushell.debug.StepPointManager;
import com.ralvinix.dpushell.service.Dpu;
import com.ralvinix.dpushell.service.ProgramExecutionState;
import com.ralvinix.dpushell.service.ServiceErrorReporter;
import com.ralvinix.dpushell.service.Tokenized;
import com.ralvinix.toolchain.ClangError;
import com.ralvinix.toolchain.CppConstant;
import com.ralvinix.toolchain.DpuPackage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import jline.console.ConsoleReader;
import jline.console.completer.AggregateCompleter;
import jline.console.completer.ArgumentCompleter;
import jline.console.completer.NullCompleter;
import jline.console.completer.StringsCompleter;

final class ResetCommand implements CommandDescriptor {
    private static final ResetCommand instance = new ResetCommand();

    private final CommandHandler doReset = (Tokenized input) -> {
        // The trackers and state are cleared before any service call, so they stay reset even if
        // the hardware reset throws.
        ExecutionContext.instance().getProgramVariableTracker().clearVariables();
        ExecutionContext.instance().getProgramMRAMVariableTracker().clearVariables();
        ExecutionContext.instance().setProgramExecutionState(ProgramExecutionState.NOT_BOOTED);
        try {
            Dpu.service().reset(Dpu.id());
            ExecutionContext.instance().outputs().print("\t" + ExecutionContext.instance().outputs().green() + "hardware reset ok");
            ExecutionContext.instance().outputs().print("\t" + ExecutionContext.instance().outputs().green() + "performing software reset...");
            // doSoftwareReset returns false only when it cannot connect to the service; its other
            // failures throw instead.
            if (!doSoftwareReset()) {
                ExecutionContext.instance().outputs().error(ExecutionContext.instance().outputs().red() + "error in software reset");
                return false;
            }
            // Step points are cleared only inside this branch, so they stay untouched when no
            // breakpoints exist.
            if (BreakpointManager.instance().hasBreakpoints()) {
                ExecutionContext.instance().outputs().print("\trestoring breakpoints...");
                BreakpointManager.instance().restoreBreakpoints();
                StepPointManager.instance().clear();
            }
            // The trackers are cleared a second time, after the software-reset program has run on
            // the device.
            ExecutionContext.instance().getProgramVariableTracker().clearVariables();
            ExecutionContext.instance().getProgramMRAMVariableTracker().clearVariables();
            return true;
        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to reset device", e).print();
            return false;
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to reset device", e).print();
            return true;
        }
    };

    /**
     * Returns true once the compiled program has stopped running, and false only on a connection
     * failure. IO, clang and service errors are reported and then rethrown as RuntimeException,
     * which the handler's catch clauses do not catch. The temporary file is deleted on every path.
     */
    private boolean doSoftwareReset() {
        // Stays null if createTempFile never runs, so the finally block skips the delete.
        Path outputFile = null;
        try {
            BackendConfiguration configuration = Dpu.service().getTargetBackendConfiguration(Dpu.id());
            DpuPackage dpuPackage = DpuPackage.basedOnClassLocation(ResetCommand.class);
            Path source = Paths.get(dpuPackage.swreset());
            outputFile = Files.createTempFile("swreset", ".iram");
            List<CppConstant> macros = new ArrayList<>();
            // For example, a configuration of 16384 WRAM words sets this macro to 4 × 16384 − 8 =
            // 65528.
            macros.add(CppConstant.aMacro().called("LAST_WRAM_LWORD_ADDRESS").setTo(4 * configuration.wramSizeInWords() - 8));
            // One less than the thread count, so 24 threads per DPU give 23.
            macros.add(CppConstant.aMacro().called("NUMBER_OF_THREADS_M1").setTo(configuration.nrOfThreadsPerDpu() - 1));
            macros.add(CppConstant.aMacro().called("NUMBER_OF_ATOMIC_BITS").setTo(configuration.nrOfAtomicBitsPerDpu()));
            // These flags are passed to clang as they are; the two --defsym entries set the linker
            // symbols NR_TASKLETS and STACK_SIZE_TASKLET_0 to 0.
            List<String> options = new ArrayList<String>() {{
                add("-nostdinc"); add("-nodefaultlibs"); add("-nostartfiles");
                add("-Wl,--defsym=NR_TASKLETS=0");
                add("-Wl,--defsym=STACK_SIZE_TASKLET_0=0");
            }};
            dpuPackage.clang().execute(source, outputFile, null, macros, options);
            // The program must be loaded before boot, which starts it on the DPU identified by
            // Dpu.id().
            Dpu.service().loadProgram(Dpu.id(), outputFile);
            Dpu.service().boot(Dpu.id());
            DpuRunStatusInterpreter.Result result;
            // Polls again right away until the interpreted status shows the DPU is no longer
            // running; the final result is not otherwise examined.
            do {
                result = DpuRunStatusInterpreter.fromStatus(Dpu.service().poll(Dpu.id()));
            } while (result.dpuStillRunning());
            return true;
        } catch (IOException e) {
            ServiceErrorReporter.fromException("failed to create temporary output file", e).print();
            throw new RuntimeException("BUG BUG BUG!");
        } catch (ClangError e) {
            ServiceErrorReporter.fromException("BUG BUG BUG: could not assemble software reset!", e).print();
            throw new RuntimeException("BUG!");
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromException("BUG BUG BUG: failed to load or run software reset!", e).print();
            throw new RuntimeException("BUG!");
        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("could not connect to the service", e).print();
            return false;
        } finally {
            // The file is deleted whether compiling, loading or running succeeded or threw, and a
            // failed delete is ignored.
            if (outputFile != null) {
                try { Files.delete(outputFile.toAbsolutePath()); } catch ( IOException e) { }
            }
        }
    }

    @Override public String[] keywords() { return new String[] { "reset" }; }

    @Override public String syntax() { return "reset"; }

    @Override public CommandHandler handler() { return doReset; }

    @Override public String help() { return "Reset the DPU"; }

    @Override public void addOptionalCompleter(ConsoleReader reader) {
        ArgumentCompleter forTheseArgs = new ArgumentCompleter(new StringsCompleter(keywords()), new NullCompleter());
        reader.addCompleter(new AggregateCompleter(forTheseArgs));
    }

    static ResetCommand instance() { return instance; }

    @Override public boolean isAvailable() { return true; }
}
