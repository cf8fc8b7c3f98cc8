/*
 * Implements the "dbg_data" shell command, which reads debug information from a DPU through the
 * DPU service: printing a variable's value, showing its type, listing a tasklet's variables and
 * evaluating expressions. The handler reads an operation word and its arguments, falls back to the
 * execution context's last thread id when no tasklet is given, and hands off to private helpers
 * that query the service and format results with the context's debug type map. With "always",
 * print and eval also store a SavedOperation in the shared ExecutionContext, which the memo list,
 * forget and play sub-commands later show, remove or replay. The helpers return false only when
 * the service cannot be reached; other service errors are reported and still return true.
 */
package com.ralvinix.dpushell.command;

import com.ralvinix.Longword;
import com.ralvinix.dpuservice.client.exceptions.CantConnectToDpuServiceException;
import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;
import com.ralvinix.dpuservice.commons.entity.TypedVariables;
import com.ralvinix.dpuservice.commons.entity.debugger.FunctionInfo;
import com.ralvinix.dpuservice.commons.entity.debugger.ModifiedType;
import com.ralvinix.dpuservice.commons.entity.debugger.Subroutine;
import com.ralvinix.dpuservice.commons.entity.debugger.Type;
import com.ralvinix.dpuservice.commons.entity.debugger.TypedValue;
import com.ralvinix.dpushell.assembly.ExecutionContext;
import com.ralvinix.dpushell.debug.SavedOperation;
import com.ralvinix.dpushell.service.Dpu;
import com.ralvinix.dpushell.service.ServiceErrorReporter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import jline.console.ConsoleReader;
import jline.console.completer.AggregateCompleter;
import jline.console.completer.ArgumentCompleter;
import jline.console.completer.NullCompleter;
import jline.console.completer.StringsCompleter;

/**
 * Keeps no state of its own beyond the shared ExecutionContext; a single instance sits in the
 * static field below and is handed out by instance().
 */
class DebugDataCommand implements CommandDescriptor {

    /**
     * The constant names are the same words the completers below offer, so renaming one must be
     * mirrored in addOptionalCompleter.
     */
    private enum DebugDataOperation {
        print, eval, list, type, whatis, memo
    }

    /**
     * Optional argument of print and eval, defaulting to once; always also saves the operation for
     * later replay.
     */
    private enum OperationFrequency {
        once, always
    }

    /**
     * Sub-operations of "memo", which act on the saved operations held by ExecutionContext.
     */
    private enum MemoryOperation {
        list, forget, play
    }

    private static final DebugDataCommand instance = new DebugDataCommand();

    @Override
    public String[] keywords() {
        return new String[]{"dbg_data"};
    }

    @Override
    public CommandHandler handler() {
        // Every argument error in the handler ends with true after printing an error; false comes
        // only from a helper's connection failure, or from doOperations or SavedOperation.apply.
        return input -> {

            DebugDataOperation operation = input.getOneOf("debug data operation", DebugDataOperation.class);
            // A null operation ends the command with true and no further output here.
            if (operation == null) return true;

            switch (operation) {

                case memo: {

                    MemoryOperation memo = input.getOneOf("debug memory operation", MemoryOperation.class);
                    if (memo == null) return true;

                    switch (memo) {

                        case list:
                            // Entries are sorted by id before printing, so the listing is
                            // ascending whatever the map's own order; ids 3 and 1 print "#1: ..."
                            // then "#3: ...".
                            Map<Integer, SavedOperation> ops = ExecutionContext.instance().getSavedOperations();
                            for (Map.Entry<Integer, SavedOperation> opEntry : ops.entrySet().stream()
                                    .sorted(Comparator.comparingInt(Map.Entry::getKey))
                                    .collect(Collectors.toList())
                            ) {
                                ExecutionContext.instance().outputs().print("#" + opEntry.getKey() + ": " + opEntry.getValue().getDescription());
                            }
                            return true;

                        case forget:

                            // forget takes one argument: the word "all" or a single operation id.
                            String arg = input.getOptionalString();
                            if (arg == null) {
                                ExecutionContext.instance().outputs().error("operation id argument missing");
                                return true;
                            }

                            if ("all".equals(arg)) {
                                ExecutionContext.instance().clearOperations();
                            } else {
                                int id;
                                try {
                                    // Ids are read as hex after a "0x" prefix and as decimal
                                    // otherwise, so "0x10" and "16" both give 16; parseUnsignedInt
                                    // lets "0xffffffff" map to -1, and a bare "0x" fails parsing
                                    // and is reported.
                                    if (arg.startsWith("0x")) {
                                        id = Integer.parseUnsignedInt(arg.substring(2), 16);
                                    } else {
                                        id = Integer.parseInt(arg);
                                    }
                                } catch (NumberFormatException e) {
                                    ExecutionContext.instance().outputs().error("invalid number 'operation id'");
                                    return true;
                                }
                                ExecutionContext.instance().removeOperation(id);
                            }
                            return true;

                        case play:

                            arg = input.getOptionalString();
                            if (arg == null) {
                                ExecutionContext.instance().outputs().error("operation id argument missing");
                                return true;
                            }

                            if ("all".equals(arg)) {
                                // "all" replays every saved operation, and its combined result
                                // becomes the command's result.
                                return ExecutionContext.instance().doOperations();
                            }

                            int id;
                            try {
                                if (arg.startsWith("0x")) {
                                    id = Integer.parseUnsignedInt(arg.substring(2), 16);
                                } else {
                                    id = Integer.parseInt(arg);
                                }
                            } catch (NumberFormatException e) {
                                ExecutionContext.instance().outputs().error("invalid number 'operation id'");
                                return true;
                            }
                            // Each MemoryOperation branch returns, so control never falls through
                            // into the type case below.
                            ops = ExecutionContext.instance().getSavedOperations();
                            SavedOperation op = ops.get(id);
                            if (op == null) {
                                ExecutionContext.instance().outputs().error("invalid operation id");
                                return true;
                            }
                            // The saved lambda reuses the variable or expression and the thread id
                            // captured when it was saved, not the context's current last thread.
                            return op.apply();
                    }
                }

                case type:
                // type and whatis share this path; only type asks for the detailed form, which
                // appends type.details to the name.
                case whatis: {

                    String varName = input.getString("variable name");
                    if (varName == null) return true;
                    // -1 marks "no tasklet given" and is replaced by the last thread id; null
                    // means the argument could not be read, and the command stops.
                    Integer taskletId = input.getOptionalThreadIndex(-1);
                    if (taskletId == null) return true;
                    if (taskletId == -1) taskletId = ExecutionContext.instance().getLastThreadId();
                    return doGetVariableTypeForThread(varName, taskletId, operation == DebugDataOperation.type);
                }

                case print: {

                    String varName = input.getString("variable name");
                    if (varName == null) return true;
                    // The frequency word is read before the tasklet index, so the order is:
                    // variable, then optional once/always, then optional tasklet.
                    OperationFrequency memo = input.getOptionalOneOf(OperationFrequency.class, OperationFrequency.once);
                    Integer taskletId = input.getOptionalThreadIndex(-1);
                    if (taskletId == null) return true;
                    if (taskletId == -1) taskletId = ExecutionContext.instance().getLastThreadId();
                    // Copied into a final local because taskletId is reassigned above and so
                    // cannot be captured by the lambda.
                    final int threadId = taskletId;

                    if (memo == OperationFrequency.always) {
                        // The saved description carries the resolved thread id, e.g. "print x 3",
                        // and the operation is stored before the first run, so it is kept even if
                        // that run fails.
                        ExecutionContext.instance().saveOperation(new SavedOperation(
                                "print " + varName + " " + taskletId,
                                () -> doGetVariableForThread(varName, threadId)));
                    }
                    return doGetVariableForThread(varName, taskletId);
                }

                case eval: {

                    // Unlike print, eval reads the frequency and tasklet before the expression,
                    // since the expression takes all the remaining words.
                    OperationFrequency memo = input.getOptionalOneOf(OperationFrequency.class, OperationFrequency.once);
                    Integer taskletId = input.getOptionalThreadIndex(-1);
                    if (taskletId == null) return true;
                    if (taskletId == -1) taskletId = ExecutionContext.instance().getLastThreadId();
                    StringBuilder builder = new StringBuilder(64);

                    // At least one word is needed; all remaining words are joined with single
                    // spaces.
                    String part = input.getOptionalString();
                    if (part == null) {
                        ExecutionContext.instance().outputs().error("Cannot evaluate the empty expression");
                        return true;
                    }
                    while (part != null) {
                        builder.append(part).append(" ");
                        part = input.getOptionalString();
                    }
                    // Drops the trailing space left by the loop: words "a", "+", "1" build "a + 1
                    // " and become "a + 1".
                    String expression = builder.toString().substring(0, builder.length() - 1);

                    final int threadId = taskletId;

                    if (memo == OperationFrequency.always) {
                        // The description puts the thread before the expression, e.g. "eval 3 a +
                        // 1", the reverse of print's order.
                        ExecutionContext.instance().saveOperation(new SavedOperation(
                                "eval " + taskletId + " " + expression,
                                () -> doEvaluateExpressionForThread(expression, threadId)));
                    }
                    return doEvaluateExpressionForThread(expression, taskletId);
                }

                case list: {

                    Integer taskletId = input.getOptionalThreadIndex(-1);
                    if (taskletId == null) return true;
                    if (taskletId == -1) taskletId = ExecutionContext.instance().getLastThreadId();
                    return doGetVariableListForThread(taskletId);
                }
            }
            return true;
        };
    }

    /**
     * Looks up the variable's type code in the context's debug type map and passes the whole map
     * to name and details so referenced types can be resolved.
     */
    private boolean doGetVariableTypeForThread(String varName, int threadId, boolean detailed) {
        try {
            TypedValue variable = Dpu.service().getVariableDebug(Dpu.id(), varName, threadId);
            Map<Integer, Type> types = ExecutionContext.instance().getDebugTypes();
            Type type = types.get(variable.typed());
            // When the type code is not in the map, the variable name is still printed with a
            // placeholder instead of failing.
            if (type == null) {
                ExecutionContext.instance().outputs().print(varName + " : <Cannot find type>");
            } else {
                ExecutionContext.instance().outputs().print(varName + " : " + type.name(types) + (detailed ? type.details(types) : ""));
            }
        } catch (CantConnectToDpuServiceException e) {
            // Only a connection failure returns false; a service-side error is reported and the
            // command still returns true.
            ServiceErrorReporter.fromConnectionException("failed to get variable", e).print();
            return false;
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to get variable", e).print();
        }
        return true;
    }

    /**
     * Prints a variable in one of three forms: raw bytes when its type is unknown, a function name
     * for a pointer to a subroutine, or the type's own formatting otherwise.
     */
    private boolean doGetVariableForThread(String varName, int threadId) {
        try {
            TypedValue variable = Dpu.service().getVariableDebug(Dpu.id(), varName, threadId);
            Map<Integer, Type> types = ExecutionContext.instance().getDebugTypes();
            Type type = types.get(variable.typed());

            if (type == null) {
                // Bytes are shown in hex, e.g. {1, -1} as "[0x01, 0xff]"; masking with 0xFF stops
                // -1 from widening to "0xffffffff".
                StringJoiner value = new StringJoiner(", ", "[", "]");
                for (byte b : variable.value()) {
                    value.add(String.format("0x%02x", (b & 0xFF)));
                }
                ExecutionContext.instance().outputs().print("<Cannot find type> " + varName + " = " + value.toString());
            } else {
                // A ModifiedType whose referenced type is a Subroutine is handled as a function
                // pointer; any other ModifiedType drops to the general print below.
                if (type instanceof ModifiedType) {
                    if (types.get(((ModifiedType) type).referencedType()) instanceof Subroutine) {
                        String rawTypeString = type.name(types);
                        // Puts the variable name inside "(*)" of the type name, so a name such as
                        // "int (*)(int)" for variable f prints as "int (*f)(int)".
                        String typeString = rawTypeString.replace("(*)", "(*" + varName + ")");
                        // The variable's bytes become an integer address through Longword, which
                        // also decides the byte order.
                        int address = Longword.fromBytesInOrder(variable.value()).toInteger();
                        // The function list is fetched on each print and scanned for the first
                        // function whose starting pc equals the address; "???" is shown when none
                        // matches.
                        List<FunctionInfo> functions = Dpu.service().getFunctionsFrom(Dpu.id());
                        String functionName = "???";
                        for (FunctionInfo function : functions) {
                            if (function.startingPc() == address) {
                                functionName = function.name();
                                break;
                            }
                        }
                        ExecutionContext.instance().outputs().print(typeString + " = " + functionName + " (@0x" + Integer.toHexString(address) + ")");
                        return true;
                    }
                }
                // General case: the type formats the raw bytes itself, given the type map for
                // nested types.
                ExecutionContext.instance().outputs().print(type.name(types) + " " + varName + " = " + type.format(variable.value(), types));
            }
        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to get variable", e).print();
            return false;
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to get variable", e).print();
        }
        return true;
    }

    /**
     * The service returns an int, printed in decimal and hex; -1 shows as "= -1 = 0xffffffff",
     * since toHexString reads the value as unsigned.
     */
    private boolean doEvaluateExpressionForThread(String expression, int threadId) {
        try {
            int value = Dpu.service().evaluateExpression(Dpu.id(), expression, threadId);
            ExecutionContext.instance().outputs().print(expression + " = " + value + " = 0x" + Integer.toHexString(value));
        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to evaluate expression", e).print();
            return false;
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to evaluate expression", e).print();
        }
        return true;
    }

    /**
     * Prints one line per variable, in the order the service returns them, with a placeholder when
     * a type code is not in the map.
     */
    private boolean doGetVariableListForThread(int threadId) {
        try {
            List<TypedVariables.TypedVariable> variables = Dpu.service().getVariableListDebug(Dpu.id(), threadId);
            Map<Integer, Type> types = ExecutionContext.instance().getDebugTypes();
            for (TypedVariables.TypedVariable variable : variables) {
                Type type = types.get(variable.typeCode());
                if (type == null) {
                    ExecutionContext.instance().outputs().print("<Cannot find type> " + variable.name());
                } else {
                    ExecutionContext.instance().outputs().print(type.name(types) + " " + variable.name());
                }
            }
        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to get variable", e).print();
            return false;
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to get variable", e).print();
        }
        return true;
    }

    @Override
    public String help() {
        return "debug data operations";
    }

    @Override
    public String syntax() {
        return "dbg_data print <variable> [<taskletId>]|list [<taskletId>]";
    }

    @Override
    public void addOptionalCompleter(ConsoleReader reader) {
        // Tasklet ids are fetched from the service at each completion; any service failure yields
        // no candidates instead of an exception.
        DynamicCompleter taskletCompleter = new DynamicCompleter(() -> {
            try {
                return Dpu.service().getTaskletList(Dpu.id()).stream().map(id -> Integer.toString(id)).toArray(String[]::new);
            } catch (CantConnectToDpuServiceException | DpuServiceException e) {
                return new String[0];
            }
        });
        // Variable names are gathered from every thread from 0 up to the configured thread count;
        // threads whose query fails are skipped, and duplicates are removed keeping the first
        // occurrence.
        DynamicCompleter variableCompleter = new DynamicCompleter(() -> {
            List<String> varNames = new ArrayList<>();
            int nrThreads;
            try {
                nrThreads = Dpu.service().getTargetBackendConfiguration(Dpu.id()).nrOfThreadsPerDpu();
            } catch (CantConnectToDpuServiceException | DpuServiceException e) {
                return new String[0];
            }
            for (int currentThreadId = 0; currentThreadId < nrThreads; currentThreadId++) {
                try {
                    varNames.addAll(Dpu.service().getVariableListDebug(Dpu.id(), currentThreadId)
                            .stream()
                            .map(TypedVariables.TypedVariable::name).collect(Collectors.toList()));
                } catch (CantConnectToDpuServiceException | DpuServiceException e) {
                   //do nothing
                }
            }

            return varNames.stream().distinct().toArray(String[]::new);
        });

        // Completes "dbg_data print|type|whatis <variable> <tasklet>"; the NullCompleter stops
        // suggestions after the tasklet.
        ArgumentCompleter forTheseArgsPrint = new ArgumentCompleter(
                new StringsCompleter(keywords()),
                new StringsCompleter("print", "type", "whatis"),
                variableCompleter,
                taskletCompleter,
                new NullCompleter()
        );

         // list and eval both get a tasklet suggestion right after the operation word.
         ArgumentCompleter forTheseArgsList = new ArgumentCompleter(
                new StringsCompleter(keywords()),
                new StringsCompleter("list", "eval"),
                taskletCompleter,
                new NullCompleter()
        );

        ArgumentCompleter forTheseArgsMemoList = new ArgumentCompleter(
                new StringsCompleter(keywords()),
                new StringsCompleter("memo"),
                new StringsCompleter("list"),
                new NullCompleter()
        );

        // forget and play complete with "all" followed by the ids currently saved in
        // ExecutionContext.
        ArgumentCompleter forTheseArgsMemoOthers = new ArgumentCompleter(
                new StringsCompleter(keywords()),
                new StringsCompleter("memo"),
                new StringsCompleter("forget", "play"),
                new DynamicCompleter(() -> {
                    // "all" is added first so it leads the candidates; distinct then drops any
                    // repeats.
                    List<String> ids = new ArrayList<>();
                    ids.add("all");
                    ids.addAll(ExecutionContext.instance().getSavedOperations().keySet().stream().map(id -> Integer.toString(id)).collect(Collectors.toList()));
                    return ids.stream().distinct().toArray(String[]::new);
                }),
                new NullCompleter()

        );


        // The aggregate offers the candidates of all four argument patterns, so whichever pattern
        // matches the typed words supplies suggestions.
        reader.addCompleter(
                new AggregateCompleter(
                        forTheseArgsPrint,
                        forTheseArgsList,
                        forTheseArgsMemoList,
                        forTheseArgsMemoOthers
                )
        );

    }

    static DebugDataCommand instance() {
        return instance;
    }

    @Override
    public boolean isAvailable() {
        // The command is offered at all times, with no condition checked.
        return true;
    }
}
