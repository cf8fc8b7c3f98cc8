/*
 * Implements the `dbg_info` shell command, which manages debug information for the current DPU
 * through the remote DPU service. The handler reads one operation word and dispatches to one of
 * three private methods, each calling the service with `Dpu.id()`. `clean` drops the debug info
 * remotely and then clears the types cached in the shared `ExecutionContext`. `fetch` replaces
 * those cached types with the service's list, and `files` prints the file mapping. Each operation
 * returns false only when the service cannot be reached; service-side errors are printed and still
 * yield true.
 */
package com.ralvinix.dpushell.command;

import com.ralvinix.dpuservice.client.exceptions.CantConnectToDpuServiceException;
import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;
import com.ralvinix.dpuservice.commons.entity.debugger.Type;
import com.ralvinix.dpushell.assembly.ExecutionContext;
import com.ralvinix.dpushell.service.Dpu;
import com.ralvinix.dpushell.service.ServiceErrorReporter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import jline.console.ConsoleReader;
import jline.console.completer.ArgumentCompleter;
import jline.console.completer.NullCompleter;
import jline.console.completer.StringsCompleter;

public class DebugInfoCommand implements CommandDescriptor {
    /**
     * Eagerly created single instance, handed out through `instance()`.
     */
    private static final DebugInfoCommand instance = new DebugInfoCommand();


    @Override
    public String[] keywords() {
        return new String[]{"dbg_info"};
    }

    @Override
    public CommandHandler handler() {
        return input -> {
            DebugInfoOperation operation = input.getOneOf("debug info operation", DebugInfoOperation.class);
            // With no recognised operation, the command ends with true and never contacts the
            // service.
            if (operation == null) return true;

            switch (operation) {
                case clean:
                    return doCleanDebugSymbols();
                case fetch:
                    return doFetchDefinedTypes();
                case files:
                    return doFetchDefinedFiles();
            }
            // Java does not treat a switch over an enum as exhaustive, so a return is still
            // required after it.
            return true;
        };
    }

    private boolean doFetchDefinedFiles() {
        Map<Integer, String> files;
        try {
            files = Dpu.service().getFileMapping(Dpu.id());
        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to get files", e).print();
            return false;
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to get files", e).print();
            return true;
        }
        // Map iteration order is not guaranteed, so the entries are copied and sorted by file
        // number. For example, keys 3 and 1 print as `#1` and then `#3`.
        List<Map.Entry<Integer, String>> sortedFiles = new ArrayList<>(files.entrySet());
        sortedFiles.sort(Comparator.comparingInt(Map.Entry::getKey));
        for (Map.Entry<Integer, String> fileEntry : sortedFiles) {
            ExecutionContext.instance().outputs().print("#" + fileEntry.getKey() + ": " + fileEntry.getValue());
        }
        return true;
    }

    private boolean doCleanDebugSymbols() {
        try {
            Dpu.service().cleanDebugInfoFor(Dpu.id());
            // This line is skipped when the remote clean throws, so the local types are only
            // dropped after the service has succeeded.
            ExecutionContext.instance().cleanDebugTypes();
        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to clean debug info", e).print();
            return false;
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to clean debug info", e).print();
        }
        return true;
    }

    private boolean doFetchDefinedTypes() {
        try {
            List<Type> types = Dpu.service().getDefinedTypesFor(Dpu.id());
            // If the fetch throws, the previously cached types stay untouched, because this
            // clearing is never reached.
            ExecutionContext.instance().cleanDebugTypes();
            ExecutionContext.instance().setDebugTypes(types);
        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to fetch defined types", e).print();
            return false;
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to fetch defined types", e).print();
        }
        return true;
    }

    static DebugInfoCommand instance() {
        return instance;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public String help() {
        return "debug info operations";
    }

    @Override
    public String syntax() {
        return "dbg_info (init <debugInfo> <debugConfig>)|clean|fetch|files";
    }

    /**
     * The lowercase constant names match the words offered by the completer below.
     */
    private enum DebugInfoOperation {
        clean,
        fetch,
        files,
    }

    @Override
    public void addOptionalCompleter(ConsoleReader reader) {
        // Completes the keyword as the first word and an operation as the second; `NullCompleter`
        // offers nothing after that.
        final ArgumentCompleter forTheseArgsOther =
                new ArgumentCompleter(new StringsCompleter(keywords()),
                                                            new StringsCompleter("clean", "fetch", "files"),
                                                            new NullCompleter());
        reader.addCompleter(forTheseArgsOther);
    }
}
