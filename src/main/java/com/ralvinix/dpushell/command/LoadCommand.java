/*
 * Implements the shell's `load` command, which puts a file into one of three DPU memories (IRAM,
 * MRAM or WRAM) through the DPU service. The handler reads the target memory, the file format and
 * a path from the command input, then `loadFile` picks a loader by memory and format. IRAM takes
 * raw binaries, TBit files, or source files that are first assembled with the packaged clang into
 * a temporary file. IRAM loads also reset or refresh the shared label and variable trackers in
 * `ExecutionContext`, and can re-apply breakpoints. The class also supplies tab-completion so that
 * IRAM offers every format while MRAM and WRAM offer only `bin`.
 */
package com.ralvinix.dpushell.command;

import com.ralvinix.dpuservice.client.exceptions.CantConnectToDpuServiceException;
import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;
import com.ralvinix.dpushell.assembly.ExecutionContext;
import com.ralvinix.dpushell.debug.BreakpointManager;
import com.ralvinix.dpushell.debug.StepPointManager;
import com.ralvinix.dpushell.service.BinarySourceFormat;
import com.ralvinix.dpushell.service.Dpu;
import com.ralvinix.dpushell.service.LoadableMemoryType;
import com.ralvinix.dpushell.service.ServiceErrorReporter;
import com.ralvinix.tbit.api.TbitException;
import com.ralvinix.toolchain.ClangError;
import com.ralvinix.toolchain.DpuPackage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jline.console.ConsoleReader;
import jline.console.completer.AggregateCompleter;
import jline.console.completer.ArgumentCompleter;
import jline.console.completer.Completer;
import jline.console.completer.EnumCompleter;
import jline.console.completer.FileNameCompleter;
import jline.console.completer.NullCompleter;
import jline.console.completer.StringsCompleter;

/**
 * Command to load a file into MRAM/IRAM/WRAM
 */
final class LoadCommand implements CommandDescriptor {

    /**
     * Eagerly created singleton returned by `instance()`; the class holds no per-call state, so
     * one instance serves every invocation.
     */
    private static final LoadCommand instance = new LoadCommand();

    /**
     * Each of the three arguments is read in turn, and the chain stops at the first one that comes
     * back null. For example, `load iram xyz f` gets a null format and never reads the path. Those
     * early exits return true, the same value returned after a load the service rejected.
     */
    private static final CommandHandler doLoad = input -> {
        LoadableMemoryType target = input.getOneOf("target memory", LoadableMemoryType.class);
        if (target != null) {
            BinarySourceFormat format = input.getOneOf("file type", BinarySourceFormat.class);
            if (format != null) {
                Path path = input.getPath();
                if (path != null) {
                    return loadFile(target, format, path);
                }
            }
        }
        return true;
    };

    /**
     * Returns false only when a loader returns false, which each loader does only on
     * `CantConnectToDpuServiceException`. Unsupported format and memory pairs print an error and
     * return true.
     */
    private static boolean loadFile(LoadableMemoryType target, BinarySourceFormat ofType, Path path) {
        switch (target) {
            case iram:
                boolean result;
                // Any format other than `bin` or `src` falls through to the TBit loader, so adding
                // a value to `BinarySourceFormat` would route it there by default.
                if (ofType == BinarySourceFormat.bin) result = loadBinaryFileIntoIram(path);
                else if (ofType == BinarySourceFormat.src) result = loadSourceFileIntoIram(path);
                else result = loadTBitFileIntoIram(path);
                // `result` is true for every outcome except a connection failure, including a load
                // the service rejected. In all those cases existing breakpoints are re-applied and
                // step points are cleared.
                if (result && BreakpointManager.instance().hasBreakpoints()) {
                    ExecutionContext.instance().outputs().print("\trestoring breakpoints...");
                    BreakpointManager.instance().restoreBreakpoints();
                    StepPointManager.instance().clear();
                }
                return result;

            case mram:
                // Only `bin` reaches the service for MRAM; `src` and `tbit` print the error below
                // without touching DPU memory.
                if (ofType == BinarySourceFormat.bin) return loadBinaryFileIntoMram(path);
                ExecutionContext.instance().outputs().error("sorry, this format is not supported for MRAM now... wip");
                return true;

            case wram:
                if (ofType == BinarySourceFormat.bin) return loadBinaryFileIntoWram(path);
                ExecutionContext.instance().outputs().error("sorry, this format is not supported for WRAM now... wip");
                return true;
        }
        return true;
    }

    private static boolean loadBinaryFileIntoIram(Path path) {
        try {

            // Trackers are cleared only if this call returns without throwing, so after a rejected
            // load the old labels and variables stay in place.
            Dpu.service().loadIram(Dpu.id(), path);
            ExecutionContext.instance().outputs().print("\t" + ExecutionContext.instance().outputs().green() + "loaded '" + path + "'");

            // A raw binary carries no label information here, so labels are emptied rather than
            // updated, unlike the source path, which fills them from objdump.
            ExecutionContext.instance().getProgramLabelTracker().clearLabels();
            ExecutionContext.instance().getProgramVariableTracker().clearVariables();
            ExecutionContext.instance().getProgramMRAMVariableTracker().clearVariables();

        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to load file", e).print();
            return false;
        } catch (DpuServiceException e) {
            // A service-side error is reported but falls through to return true; only an
            // unreachable service returns false.
            ServiceErrorReporter.fromServiceException("failed to load '" + path + "'", e).print();
        }
        return true;
    }

    private static boolean loadTBitFileIntoIram(Path path) {
        try {
            // Same flow as the binary loader, but the TBit call can also throw `TbitException` or
            // `IOException`, which are reported through the generic `fromException`.
            Dpu.service().loadIramWithTbit48(Dpu.id(), path);
            ExecutionContext.instance().outputs().print("\t" + ExecutionContext.instance().outputs().green() + "loaded '" + path + "'");

            ExecutionContext.instance().getProgramLabelTracker().clearLabels();
            ExecutionContext.instance().getProgramVariableTracker().clearVariables();
            ExecutionContext.instance().getProgramMRAMVariableTracker().clearVariables();

        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to load '" + path + "'", e).print();
            return false;
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to load '" + path + "'", e).print();
        } catch (TbitException | IOException e) {
            ServiceErrorReporter.fromException("failed to load '" + path + "'", e).print();
        }
        return true;
    }

    private static boolean loadSourceFileIntoIram(Path path) {
        // here, assemble first.
        try {
            // A null result means assembly already failed and was reported inside
            // `assembleOnTheFly`. In that case nothing is loaded, no success line is printed, and
            // the method still returns true.
            Path binaryFilePath = assembleOnTheFly(path);
            if (binaryFilePath != null) {
                // The assembled output goes through `loadProgram`, not `loadIram` as for a plain
                // binary.
                Dpu.service().loadProgram(Dpu.id(), binaryFilePath);
                ExecutionContext.instance().outputs().print("\t" + ExecutionContext.instance().outputs().green() + "loaded '" + path + "'");
            }
        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to load '" + path + "'", e).print();
            return false;
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to load '" + path + "'", e).print();
        } catch (Exception e) {
            ServiceErrorReporter.fromException("failed to load '" + path + "'", e).print();
        }

        return true;
    }

    private static Path assembleOnTheFly(Path path) {
        try {
            // The temporary file gets prefix "dpu" and suffix "out". It is kept until the JVM
            // exits, so repeated loads leave one file each until shutdown.
            Path outputFile = Files.createTempFile("dpu", "out");
            outputFile.toFile().deleteOnExit();
            ExecutionContext.instance().outputs().print("assembling '" + path + "' into '" + outputFile + "'...");
            // Locates the toolchain package relative to where this class was loaded from.
            DpuPackage dpuPackage = DpuPackage.basedOnClassLocation(LoadCommand.class);
            List<String> options = new ArrayList<String>() {{
                add("-nostartfiles"); // disable default startfiles
            }};
            // Compiles `path` into `outputFile` using the include paths and predefined macros
            // currently held by `ExecutionContext`, plus `-nostartfiles`.
            dpuPackage.clang().execute(
                path, outputFile, ExecutionContext.instance().getIncludePaths(),
                ExecutionContext.instance().getPredefinedMacros(), options
            );
            // Extracts a name-to-integer label map from the assembled output.
            Map<String, Integer> labelMap = dpuPackage.objdump().filterLabels(outputFile);

            // Labels are replaced from the new object file before the program is loaded. They
            // therefore already describe this file even if the later `loadProgram` call throws.
            ExecutionContext.instance().getProgramLabelTracker().updateLabelsWithNew(labelMap);
            ExecutionContext.instance().getProgramVariableTracker().clearVariables();
            ExecutionContext.instance().getProgramMRAMVariableTracker().clearVariables();

            return outputFile;
        } catch (IOException e) {
            // Reports any `IOException` in this try block under the temporary-file message, then
            // returns null.
            ServiceErrorReporter.fromException("failed to create temporary output file", e).print();
        } catch (ClangError e) {
            ServiceErrorReporter.fromClangError("failed to assemble program", e).print();
        }
        return null;
    }

    private static boolean loadBinaryFileIntoMram(Path path) {
        try {
            Dpu.service().loadMram(Dpu.id(), path);
            ExecutionContext.instance().outputs().print("\t" + ExecutionContext.instance().outputs().green() + "loaded '" + path + "'");
        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to load '" + path + "'", e).print();
            return false;
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to load '" + path + "'", e).print();
        }
        return true;
    }

    private static boolean loadBinaryFileIntoWram(Path path) {
        try {
            Dpu.service().loadWram(Dpu.id(), path);
            ExecutionContext.instance().outputs().print("\t" + ExecutionContext.instance().outputs().green() + "loaded '" + path + "'");
        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to load '" + path + "'", e).print();
            return false;
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to load '" + path + "'", e).print();
        }
        return true;
    }

    /**
     * Both "load" and the short form "l" dispatch to the same handler.
     */
    @Override public String[] keywords() { return new String[] {"load", "l"}; }

    @Override public CommandHandler handler() { return doLoad; }

    @Override
    public String help() {
        return "Loads < file> into <T>=iram|mram|wram, fmt=bin|tbit|src";
    }

    @Override
    public String syntax() {
        return "load|l <T> <fmt> < file>";
    }

    @Override
    public void addOptionalCompleter(ConsoleReader reader) {
        ArgumentCompleter forTheseArgsIram = new ArgumentCompleter(new Completer[] {
        //    cmd+args                      iram fmt    filename    no more args
           new StringsCompleter(keywords()), new StringsCompleter(new String[] {"iram"}), new EnumCompleter(BinarySourceFormat.class), new FileNameCompleter(), new NullCompleter()
        });
        // MRAM and WRAM complete only the `bin` format, in line with `loadFile`, which rejects the
        // other formats for those memories.
        ArgumentCompleter forTheseArgsMramWram = new ArgumentCompleter(new Completer[] {
        //    cmd+args                      mram|wram bin    filename    no more args
            new StringsCompleter(keywords()), new StringsCompleter(new String[] {"mram", "wram"}), new StringsCompleter(new String[] {"bin"}), new FileNameCompleter(), new NullCompleter()
        });

        // Wraps both argument patterns in one aggregate, so a single completer offers the
        // candidates of whichever pattern matches the typed words.
        reader.addCompleter(
            new AggregateCompleter(new Completer[] {
                forTheseArgsIram,
                forTheseArgsMramWram
            })
        );
    }

    /**
     * @return a command instance for this command type.
     */
    static LoadCommand instance() {
        return instance;
    }

    @Override
    public boolean isAvailable() {
        // The command is offered unconditionally.
        return true;
    }

}
