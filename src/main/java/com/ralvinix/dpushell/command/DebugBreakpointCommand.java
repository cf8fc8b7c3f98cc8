/*
 * Implements the `dbg_bkp` shell command, which adds, deletes, enables, disables, lists and resets
 * breakpoints on the current DPU through `Dpu.service()`. The handler reads a subcommand word and
 * dispatches to one private method per operation. Each operation first turns its arguments into
 * plain lists: code addresses from a location, breakpoint ids, or tasklet indexes. Only when a
 * list is non-empty does it call the service. Helpers fill a caller-owned list and return a flag,
 * and service calls that fail to connect make that flag false. The class also registers tab
 * completion fed by live service queries.
 */
package com.ralvinix.dpushell.command;

import com.ralvinix.dpuservice.client.exceptions.CantConnectToDpuServiceException;
import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;
import com.ralvinix.dpuservice.commons.entity.BackendConfiguration;
import com.ralvinix.dpuservice.commons.entity.BreakpointList;
import com.ralvinix.dpuservice.commons.entity.debugger.FunctionInfo;
import com.ralvinix.dpushell.assembly.ExecutionContext;
import com.ralvinix.dpushell.debug.BreakpointState;
import com.ralvinix.dpushell.service.Dpu;
import com.ralvinix.dpushell.service.ServiceErrorReporter;
import com.ralvinix.dpushell.service.Tokenized;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import jline.console.ConsoleReader;
import jline.console.completer.AggregateCompleter;
import jline.console.completer.ArgumentCompleter;
import jline.console.completer.Completer;
import jline.console.completer.EnumCompleter;
import jline.console.completer.NullCompleter;
import jline.console.completer.StringsCompleter;

/**
 * Stateless command descriptor, shared through the static `instance` below.
 */
class DebugBreakpointCommand implements CommandDescriptor {

    private static final DebugBreakpointCommand instance = new DebugBreakpointCommand();

    /**
     * The constant names are parsed as the literal subcommand words, so renaming one changes the
     * accepted syntax and must be mirrored in the completer strings in `addOptionalCompleter`.
     */
    private enum BreakpointOperation {
        add, enable, disable, del, state, reset, list
    }

    @Override
    public String[] keywords() {
        return new String[]{"dbg_bkp"};
    }

    @Override
    public CommandHandler handler() {
        // Every path returns true except where a helper reports that it could not connect to the
        // DPU service; that false is passed up unchanged.
        return input -> {
            BreakpointOperation operation = input.getOneOf("debug breakpoint operation", BreakpointOperation.class);
            if (operation == null) {
                return true;
            }
            switch (operation) {
                case add:
                    return handleAddBreakpoints(input);
                case del:
                    return handleRemoveBreakpoints(input);
                case enable:
                    return handleBreakpointStateChange(input, true);
                case disable:
                    return handleBreakpointStateChange(input, false);
                case state:
                    // `state` changes only the session-wide default, which `add` uses when its
                    // optional state token is absent; existing breakpoints are left alone.
                    BreakpointState newState = input.getOneOf("default breakpoint state", BreakpointState.class);
                    if (newState == null) {
                        return true;
                    }
                    ExecutionContext.instance().setDefaultBreakpointState(newState);
                    return true;
                case reset:
                    return handleClearBreakpoints(input);
                case list:
                    return handleListBreakpoints(input);
            }

            // Needed because Java does not treat a switch over an enum as exhaustive, even though
            // every constant returns above.
            return true;
        };
    }

    /**
     * Expected token order is location, optional breakpoint state, tasklet list, then optionally
     * `if` followed by the condition. Each step stops early when its list comes back empty,
     * returning the helper's flag, so nothing is sent to the service.
     */
    private boolean handleAddBreakpoints(Tokenized input) {

        List<Integer> locations = new ArrayList<>();
        String locationString = input.getOptionalString();
        if (locationString == null) {
            ExecutionContext.instance().outputs().error("missing breakpoint location argument");
            return true;
        }
        // A regex function name can resolve to several addresses; each one gets its own breakpoint
        // below.
        boolean locationResult = handleLocations(locationString, locations);
        if (locations.isEmpty()) {
            return locationResult;
        }

        // Falls back to the default set by `dbg_bkp state`.
        BreakpointState state = input.getOptionalOneOf(BreakpointState.class, ExecutionContext.instance().getDefaultBreakpointState());

        List<Integer> threads = new ArrayList<>();
        boolean threadResult;
        try {
            threadResult = handleTaskletIds(input, threads);
        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to add breakpoint", e).print();
            return false;
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to add breakpoint", e).print();
            return true;
        }
        if (threads.isEmpty()) {
            return threadResult;
        }

        // Any token left after the tasklet list must be `if`; everything after it is the
        // condition.
        String maybeIf = input.getOptionalString();
        String condition = null;
        if (maybeIf != null) {
            if (!"if".equals(maybeIf)) {
                ExecutionContext.instance().outputs().error("Cannot understand '" + maybeIf + "'. Only expected tokens here are 'if' or a tasklet id");
                return true;
            }
            StringBuilder builder = new StringBuilder(64);
            // Drains all remaining tokens, so the condition always ends the command. Each token
            // gets a leading space, e.g. `if x > 3` yields " x > 3".
            for (String current = input.getOptionalString(); current != null; current = input.getOptionalString()) {
                builder.append(' ').append(current);
            }
            condition = builder.toString();
        }
        // Breakpoints are set one location at a time; a failure stops the loop, but breakpoints
        // already set for earlier locations stay in place.
        for (Integer location : locations) {
            try {
                int breakpointId = Dpu.service().setBreakpointAt(Dpu.id(), location, state.toBoolean(), threads, condition);
                ExecutionContext.instance().outputs().print("Breakpoint#" + breakpointId + " set @" + location);
            } catch (CantConnectToDpuServiceException e) {
                ServiceErrorReporter.fromConnectionException("failed to add breakpoint", e).print();
                return false;
            } catch (DpuServiceException e) {
                ServiceErrorReporter.fromServiceException("failed to add breakpoint", e).print();
                return true;
            }
        }
        return true;
    }

    private boolean handleRemoveBreakpoints(Tokenized input) {
        List<Integer> breakpointIds = new ArrayList<>();
        String breakIdString = input.getOptionalString();
        if (breakIdString == null) {
            ExecutionContext.instance().outputs().error("missing breakpoint id argument");
            return true;
        }
        Integer explicitBreakpointId;
        try {
            explicitBreakpointId = Integer.parseInt(breakIdString);
        } catch (NumberFormatException ignored) {
            explicitBreakpointId = null;
        }
        if (explicitBreakpointId == null) {
            List<Integer> locations = new ArrayList<>();
            List<Integer> breakIds = new ArrayList<>();
            boolean locationResult = handleLocations(breakIdString, locations);
            if (locations.isEmpty()) {
                return locationResult;
            }

            boolean idResult = handleBreakpointIds(locations, breakIds);
            if (breakIds.isEmpty()) {
                return idResult;
            }
            breakpointIds.addAll(breakIds);

        } else {
            // An explicit id is not checked against existing breakpoints here; the service call
            // reports any error.
            breakpointIds.add(explicitBreakpointId);
        }

        List<Integer> threads = new ArrayList<>();
        boolean threadResult;
        try {
            threadResult = handleTaskletIds(input, threads);
        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to remove breakpoint", e).print();
            return false;
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to remove breakpoint", e).print();
            return true;
        }
        if (threads.isEmpty()) {
            return threadResult;
        }

        // Removal is per breakpoint and per tasklet list; an error part way leaves earlier ids
        // already removed.
        try {
            for (Integer breakpointId : breakpointIds) {
                Dpu.service().removeBreakpoint(Dpu.id(), breakpointId, threads);
                ExecutionContext.instance().outputs().print("Breakpoint#" + breakpointId + " removed");
            }
        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to remove breakpoint", e).print();
            return false;
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to remove breakpoint", e).print();
            return true;
        }
        return true;
    }

    /**
     * Resolves ids exactly as `handleRemoveBreakpoints` does, but takes no tasklet list: the
     * enabled flag applies to the breakpoint as a whole.
     */
    private boolean handleBreakpointStateChange(Tokenized input, boolean shouldBeEnabled) {
        List<Integer> breakpointIds = new ArrayList<>();
        String breakIdString = input.getOptionalString();
        if (breakIdString == null) {
            ExecutionContext.instance().outputs().error("missing breakpoint id argument");
            return true;
        }
        Integer explicitBreakpointId;
        try {
            explicitBreakpointId = Integer.parseInt(breakIdString);
        } catch (NumberFormatException ignored) {
            explicitBreakpointId = null;
        }
        if (explicitBreakpointId == null) {
            List<Integer> locations = new ArrayList<>();
            List<Integer> breakIds = new ArrayList<>();
            boolean locationResult = handleLocations(breakIdString, locations);
            if (locations.isEmpty()) {
                return locationResult;
            }

            boolean idResult = handleBreakpointIds(locations, breakIds);
            if (breakIds.isEmpty()) {
                return idResult;
            }
            breakpointIds.addAll(breakIds);

        } else {
            breakpointIds.add(explicitBreakpointId);
        }

        try {
            for (Integer breakpointId : breakpointIds) {
                // Nothing is printed on success, unlike add and del.
                Dpu.service().manageBreakpointState(Dpu.id(), breakpointId, shouldBeEnabled);
            }
        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to change breakpoint state", e).print();
            return false;
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to change breakpoint state", e).print();
            return true;
        }
        return true;
    }

    /**
     * Removes every breakpoint for the selected tasklets in one service call; with no tasklet
     * arguments the list is whatever `handleTaskletIds` derives from all threads.
     */
    private boolean handleClearBreakpoints(Tokenized input) {
        List<Integer> threads = new ArrayList<>();
        boolean threadResult;
        try {
            threadResult = handleTaskletIds(input, threads);
        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to reset breakpoints", e).print();
            return false;
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to reset breakpoints", e).print();
            return true;
        }
        if (threads.isEmpty()) {
            return threadResult;
        }
        try {
            Dpu.service().removeAllBreakpoints(Dpu.id(), threads);
        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to reset breakpoints", e).print();
            return false;
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to reset breakpoints", e).print();
            return true;
        }
        return true;
    }

    private boolean handleListBreakpoints(Tokenized input) {
        List<Integer> threads = new ArrayList<>();
        boolean threadResult;
        try {
            threadResult = handleTaskletIds(input, threads);
        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to list breakpoints", e).print();
            return false;
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to list breakpoints", e).print();
            return true;
        }
        if (threads.isEmpty()) {
            return threadResult;
        }
        try {
            Map<Integer, BreakpointList.Breakpoint> breakpoints = Dpu.service().listBreakpoints(Dpu.id(), threads);
            for (Map.Entry<Integer, BreakpointList.Breakpoint> breakpointEntry : breakpoints.entrySet()) {
                StringJoiner joiner = new StringJoiner(", ");
                List<Integer> tasklets = breakpointEntry.getValue().threadsAsJavaList();
                // Breakpoints without a tasklet list are skipped rather than printed with an empty
                // list.
                if (tasklets == null) {
                    continue;
                }
                // Sorts the returned list in place so tasklets appear in ascending order whatever
                // order the service used.
                tasklets.sort(Integer::compareTo);
                for (Integer tasklet : tasklets) {
                    joiner.add(tasklet.toString());
                }
                ExecutionContext.instance().outputs().print("#" + breakpointEntry.getKey() + " @0x" + Integer.toHexString(breakpointEntry.getValue().location()) + " (" + (breakpointEntry.getValue().isEnabled() ? "enabled" : "disabled") + ") on tasklet(s) " + joiner.toString());
            }
        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to list breakpoints", e).print();
            return false;
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to list breakpoints", e).print();
            return true;
        }
        return true;
    }

    /**
     * Collects the ids of all breakpoints at each address into `breakpointIds`. On a service error
     * the list is cleared, so callers see it empty and return this method's flag without acting on
     * a partial set.
     */
    private boolean handleBreakpointIds(List<Integer> locations, List<Integer> breakpointIds) {
        try {
            for (Integer location : locations) {
                breakpointIds.addAll(Dpu.service().getBreakpointsAt(Dpu.id(), location));
            }
        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to fetch breakpoint", e).print();
            breakpointIds.clear();
            return false;
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to fetch breakpoint", e).print();
            breakpointIds.clear();
            return true;
        }
        // An empty result is reported but still returns true; the caller stops because the list is
        // empty.
        if (breakpointIds.isEmpty()) {
            ExecutionContext.instance().outputs().error("No breakpoint defined for these locations");
        }
        return true;
    }

    /**
     * Appends zero or more code addresses to `locations` and returns false only on a connection
     * failure. The form is chosen by syntax: a leading `@` means a raw address, no colon means a
     * function-name regex, and any colon means a file location. A null argument adds nothing.
     */
    private boolean handleLocations(String location, List<Integer> locations) {
        if (location == null) {
            return true;
        }
        if (location.startsWith("@")) {
            // instruction location
            Integer pc;
            try {
                // `Integer.decode` accepts hex, octal and signs, so `@0x100` and `@256` both give
                // 256, while `@010` is octal 8.
                pc = Integer.decode(location.substring(1));
            } catch (NumberFormatException e) {
                ExecutionContext.instance().outputs().error("invalid number 'instruction address'");
                return true;
            }
            locations.add(pc);
            return true;
        } else {
            int lastColonIndex = location.lastIndexOf(':');
            if (lastColonIndex == -1) {
                // there is no colon, we assume that we are matching a function name
                return handleNameFunctionLocation(location, locations);
            } else {
                // there is at least one colon, we assume we are matching a file location
                return handleSourceLocation(location, lastColonIndex, locations);
            }
        }
    }

    /**
     * Fills `threads` with the tasklet indexes named in the input, excluding any marked for
     * exclusion, with every thread of the DPU as the base list. A null or empty result leaves
     * `threads` empty, which makes callers stop; the return value is always true, and only thrown
     * service exceptions signal failure.
     */
    private boolean handleTaskletIds(Tokenized input, List<Integer> threads) throws CantConnectToDpuServiceException, DpuServiceException {
        // `everyThread()` queries the service before any token is read, so even a command with
        // explicit tasklets needs a live connection here.
        List<Integer> taskletIds = input.getListOfThreadIndexesWithExclusion(everyThread());
        if (taskletIds == null) {
            return true;
        }
        if (taskletIds.isEmpty()) {
            // The same message is shown for del, reset and list.
            ExecutionContext.instance().outputs().error("No tasklet remaining after exclusion. No breakpoint added.");
            return true;
        }
        threads.addAll(taskletIds);
        return true;
    }

    /**
     * Decimal only, so a line or column such as "0x10" is rejected. Returns null after printing an
     * error naming `elementName`.
     */
    private Integer parseAsDecimalIntegerOrError(String possibleInteger, String elementName) {
        try {
            return Integer.parseInt(possibleInteger);
        } catch (NumberFormatException e) {
            ExecutionContext.instance().outputs().error("invalid number '" + elementName + "'");
            return null;
        }
    }

    /**
     * Treats the argument as a Java regex that must match the whole function name, so "main"
     * matches only `main` while "task_.*" matches every name with that prefix. Each match
     * contributes its address after the prologue.
     */
    private boolean handleNameFunctionLocation(String nameLocation, List<Integer> locations) {
        List<FunctionInfo> allFunctionInfos;
        try {
            // Functions are fetched before the pattern is compiled, so a connection problem is
            // reported even for an invalid pattern.
            allFunctionInfos = Dpu.service().getFunctionsFrom(Dpu.id());
        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to fetch function infos", e).print();
            return false;
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to fetch function infos", e).print();
            return true;
        }

        Pattern functionNamePattern;
        try {
            functionNamePattern = Pattern.compile(nameLocation);
        } catch (PatternSyntaxException e) {
            ExecutionContext.instance().outputs().error("invalid function name pattern '" + nameLocation + "'");
            return true;
        }
        List<FunctionInfo> functionInfos = allFunctionInfos.stream().filter(f -> functionNamePattern.matcher(f.name()).matches()).collect(Collectors.toList());
        if (functionInfos.isEmpty()) {
            ExecutionContext.instance().outputs().error("No function corresponding to '" + nameLocation + "' found.");
            return true;
        }
        // The order of addresses follows the service's function list; functions sharing an address
        // yield duplicate entries.
        locations.addAll(functionInfos.stream().map(FunctionInfo::afterProloguePc).collect(Collectors.toList()));
        return true;
    }

    private boolean handleSourceLocation(String sourceLocation, int lastColonIndex, List<Integer> locations) {
        int beforeLastColonIndex = sourceLocation.substring(0, lastColonIndex).lastIndexOf(':');
        Integer lastInteger = parseAsDecimalIntegerOrError(sourceLocation.substring(lastColonIndex + 1), "source location");
        if (lastInteger == null) {
            return true;
        }
        final String file;
        final int lineNumber;
        final int columnNumber;
        if (beforeLastColonIndex == -1) {
            // only one colon and one number, the prefix of the sourceLocation is possibly a file
            file = sourceLocation.substring(0, lastColonIndex);
            lineNumber = lastInteger;
            columnNumber = 0;
        } else {
            // two or more colons: file, line and column
            Integer beforeLastInteger = parseAsDecimalIntegerOrError(sourceLocation.substring(beforeLastColonIndex + 1, lastColonIndex), "source location");
            if (beforeLastInteger == null) {
                return true;
            }
            file = sourceLocation.substring(0, beforeLastColonIndex);
            lineNumber = beforeLastInteger;
            columnNumber = lastInteger;
        }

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

        // A file matches when it equals the argument or ends with "/" plus the argument. So
        // `main.c` matches both `main.c` and `/x/main.c`, but not `xmain.c`.
        List<Map.Entry<Integer, String>> possibleFiles = files.entrySet().stream().distinct().filter(entry -> ((entry.getValue().length() == file.length() && file.equals(entry.getValue())) || entry.getValue().endsWith("/" + file))).collect(Collectors.toList());
        if (possibleFiles.isEmpty()) {
            StringJoiner fileNames = new StringJoiner(", ");
            files.forEach((id, name) -> fileNames.add(name));
            ExecutionContext.instance().outputs().error("unknown file (known files: " + fileNames.toString() + ")");
            return true;
        }
        // Several matching suffixes are rejected rather than guessed; the user must give a longer
        // path to pick one.
        if (possibleFiles.size() != 1) {
            StringJoiner fileNames = new StringJoiner(", ");
            possibleFiles.forEach(entry -> fileNames.add(entry.getValue()));
            ExecutionContext.instance().outputs().error("ambiguous file name (known files with that suffix: " + fileNames.toString() + ")");
            return true;
        }

        Integer fileId = possibleFiles.get(0).getKey();

        try {
            // The service maps file, line and column to a single instruction address; column 0 is
            // passed when only a line was given.
            int pc = Dpu.service().getInstructionAddressForSourceLocation(Dpu.id(), fileId, lineNumber, columnNumber);
            locations.add(pc);
        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to get instruction address for source location", e).print();
            return false;
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to get instruction address for source location", e).print();
            return true;
        }
        return true;
    }

    @Override
    public String help() {
        return "debug breakpoint operations";
    }

    @Override
    public String syntax() {
        // Kept in step with `BreakpointOperation` and the token order read by the handlers.
        return "dbg_bkp add|del|enable|disable|state|reset|list [<PC>|<sourceLocation>] [<taskletId>]*";
    }

    @Override
    public void addOptionalCompleter(ConsoleReader reader) {
        // Shared by the add, reset and list completers. Candidates are fetched on each completion,
        // and any service error yields no candidates instead of an exception.
        DynamicCompleter taskletCompleter = new DynamicCompleter(() -> {
            try {
                return Dpu.service().getTaskletList(Dpu.id()).stream().map(id -> Integer.toString(id)).toArray(String[]::new);
            } catch (CantConnectToDpuServiceException | DpuServiceException e) {
                return new String[0];
            }
        });

        // Completion for `add`: the location position offers known file names, deduplicated
        // through the set, and function names; then a breakpoint state, then tasklet ids. The
        // trailing `NullCompleter` offers nothing for later tokens.
        ArgumentCompleter forTheseArgsAdd = new ArgumentCompleter(new Completer[]{new StringsCompleter(keywords()), new StringsCompleter(new String[]{"add"})
                , new DynamicCompleter(() -> {
            try {
                Set<String> files = new HashSet<>(Dpu.service().getFileMapping(Dpu.id()).values());
                List<FunctionInfo> allFunctionInfos = Dpu.service().getFunctionsFrom(Dpu.id());
                // Sized exactly to the two sources so the two loops fill every slot.
                String[] array = new String[files.size() + allFunctionInfos.size()];
                int currentIndex = 0;
                for (String file : files) {
                    array[currentIndex++] = file;
                }
                for (FunctionInfo functionInfo :
                        allFunctionInfos) {
                    array[currentIndex++] = functionInfo.name();
                }
                return array;
            } catch (CantConnectToDpuServiceException | DpuServiceException e) {
                return new String[0];
            }
        }), new EnumCompleter(BreakpointState.class), taskletCompleter, new NullCompleter()});
        // del, enable and disable take ids or locations that are not completed, so nothing is
        // offered after the subcommand.
        ArgumentCompleter forTheseArgsModify = new ArgumentCompleter(new Completer[]{new StringsCompleter(keywords()), new StringsCompleter(new String[]{"del", "enable", "disable"})
                , new NullCompleter()});
        ArgumentCompleter forTheseArgsState = new ArgumentCompleter(new Completer[]{new StringsCompleter(keywords()), new StringsCompleter(new String[]{"state"})
                , new EnumCompleter(BreakpointState.class), new NullCompleter()});
        ArgumentCompleter forTheseArgsDefault = new ArgumentCompleter(new Completer[]{new StringsCompleter(keywords()), new StringsCompleter(new String[]{"reset", "list"})
                , taskletCompleter, new NullCompleter()});
        // The aggregate offers the candidates of whichever argument pattern fits the current line.
        reader.addCompleter(new AggregateCompleter(new Completer[]{forTheseArgsAdd, forTheseArgsModify, forTheseArgsState, forTheseArgsDefault}));
    }

    static DebugBreakpointCommand instance() {
        return instance;
    }

    /**
     * Lists indexes 0 up to one less than the backend's thread count, e.g. 16 threads give 0..15.
     * Each call costs one service round trip.
     */
    private static List<Integer> everyThread() throws CantConnectToDpuServiceException, DpuServiceException {
        BackendConfiguration configuration = Dpu.service().getTargetBackendConfiguration(Dpu.id());
        return IntStream.range(0, configuration.nrOfThreadsPerDpu()).boxed().collect(Collectors.toList());
    }

    @Override
    public boolean isAvailable() {
        // The command is offered unconditionally; each operation reports service errors itself
        // when it runs.
        return true;
    }
}
