/*
 * Implements the file/f shell command, which loads a program onto the DPU, or only attaches to it
 * when a second word is given. After the service call, the program's symbols are fetched and split
 * by memory zone into IRAM labels and WRAM and MRAM variables. These replace the contents of the
 * ExecutionContext trackers, debug types are refreshed and breakpoints are restored, all after the
 * load, so they describe the new program. A short memory usage summary is printed at the end.
 */
package com.ralvinix.dpushell.command;

import com.ralvinix.dpuservice.client.exceptions.CantConnectToDpuServiceException;
import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;
import com.ralvinix.dpuservice.commons.entity.LoadedProgramInfo;
import com.ralvinix.dpuservice.commons.entity.ProgramSymbol;
import com.ralvinix.dpuservice.commons.entity.ProgramSymbols;
import com.ralvinix.dpuservice.commons.entity.debugger.Type;
import com.ralvinix.dpushell.assembly.ExecutionContext;
import com.ralvinix.dpushell.debug.BreakpointManager;
import com.ralvinix.dpushell.service.Dpu;
import com.ralvinix.dpushell.service.ServiceErrorReporter;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jline.console.ConsoleReader;
import jline.console.completer.AggregateCompleter;
import jline.console.completer.ArgumentCompleter;
import jline.console.completer.FileNameCompleter;
import jline.console.completer.NullCompleter;
import jline.console.completer.StringsCompleter;

public class FileCommand implements CommandDescriptor {
    private static final FileCommand instance = new FileCommand();

    @Override
    public String[] keywords() {
        return new String[] { "file", "f" };
    }

    @Override
    public CommandHandler handler() {
        return input -> {
            Path path = input.getPath();
            // Any second word, not only "attach", selects attach mode, since only its presence is
            // checked.
            String option = input.getOptionalString();

            if (path != null) {
                return doLoadFile(path, option != null);
            }

            // Without a path nothing is loaded and handling ends with true.
            return true;
        };
    }

    /**
     * Returns false only when the service cannot be reached; other service errors are printed and
     * return true.
     */
    private static boolean doLoadFile(Path path, boolean attachOnly) {
        try {
            LoadedProgramInfo serviceInfo;
            if (!attachOnly) {
                serviceInfo = Dpu.service().loadProgram(Dpu.id(), path);
            } else {
                serviceInfo = Dpu.service().attachProgram(Dpu.id(), path);
            }

            var wramVariables = new HashMap<String, Integer>();
            var mramVariables = new HashMap<String, Integer>();
            var labels = doLoadProgramSymbols(wramVariables, mramVariables);
            ExecutionContext.instance().getProgramLabelTracker().updateLabelsWithNew(labels);
            ExecutionContext.instance().getProgramVariableTracker().updateVariablesWithNew(wramVariables);
            ExecutionContext.instance().getProgramMRAMVariableTracker().updateVariablesWithNew(mramVariables);
            fetchDebugInfoIfAny();
            BreakpointManager.instance().restoreBreakpoints();
            ExecutionContext.instance().outputs().print("\t"
                    + ExecutionContext.instance().outputs().green() + "loaded '" + path + "'");
            // Usage is shown only when the service reports the program as loaded; the MRAM line is
            // left out when its usage is 0.
            if (serviceInfo.wasLoaded()) {
                ExecutionContext.instance().outputs().print("\t\tTEXT << " + serviceInfo.iramUsage() + " instructions");
                ExecutionContext.instance().outputs().print("\t\tDATA << " + serviceInfo.wramUsageInBytes() + " bytes");
                if (serviceInfo.mramUsageInBytes() != 0) {
                    ExecutionContext.instance().outputs().print("\t\tMRAM << " + serviceInfo.mramUsageInBytes() + " bytes");
                }
            }
            return true;
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to load '" + path + "'", e).print();
            return true;
        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to load '" + path + "'", e).print();
            return false;
        }
    }

    /**
     * Fills the two variable maps supplied by the caller and returns the IRAM labels, each name
     * mapped to its symbol value. A repeated IRAM name prints an error and keeps the first value,
     * while repeated WRAM or MRAM names keep the last value; symbols in any other zone are
     * dropped.
     */
    private static Map<String, Integer> doLoadProgramSymbols(Map<String, Integer> wramVariables,
            Map<String, Integer> mramVariables)
            throws CantConnectToDpuServiceException, DpuServiceException {
        ProgramSymbols programSymbols = Dpu.service().getProgramSymbols(Dpu.id());
        Map<String, Integer> labels = new HashMap<>();
        for (ProgramSymbol eachSymbol : programSymbols.toJavaList()) {
            switch (eachSymbol.zone()) {
            case "IRAM":
                if (labels.get(eachSymbol.name()) != null) {
                    ServiceErrorReporter.fromErrorMessage("Duplicate symbol information '" + eachSymbol.name() + "'")
                        .print();
                    continue;
                }
                labels.put(eachSymbol.name(), eachSymbol.value());
                break;
            case "WRAM":
                wramVariables.put(eachSymbol.name(), eachSymbol.value());
                break;
            case "MRAM":
                mramVariables.put(eachSymbol.name(), eachSymbol.value());
                break;
            default:
                // do nothing
            }
        }
        return labels;
    }

    /**
     * Types are cleared before the new list is set, and also when the service reports an error, so
     * no types from an earlier program remain. A connection failure only prints an error and
     * leaves the current types as they are.
     */
    private static void fetchDebugInfoIfAny() {
        try {
            List<Type> types = Dpu.service().getDefinedTypesFor(Dpu.id());
            ExecutionContext.instance().cleanDebugTypes();
            ExecutionContext.instance().setDebugTypes(types);
        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to fetch defined types", e).print();
        } catch (DpuServiceException e) {
            ExecutionContext.instance().cleanDebugTypes();
        }
    }

    @Override
    public String help() {
        return "load the specified program. If attach is specified, file is not loaded into DPUs";
    }

    @Override
    public String syntax() {
        return "file|f <program> [attach]";
    }

    @Override
    public void addOptionalCompleter(ConsoleReader reader) {
        // Completes the keyword, then a file name, then the literal "attach"; nothing is offered
        // after that.
        var forTheseArgs = new ArgumentCompleter(
                new StringsCompleter(keywords()),
                new FileNameCompleter(),
                new StringsCompleter("attach"),
                new NullCompleter());
        reader.addCompleter(new AggregateCompleter(forTheseArgs));
    }

    static FileCommand instance() {
        return instance;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
