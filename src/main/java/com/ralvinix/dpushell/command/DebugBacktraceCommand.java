package com.ralvinix.dpushell.command;

import com.ralvinix.Longword;
import com.ralvinix.dpuservice.client.exceptions.CantConnectToDpuServiceException;
import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;
import com.ralvinix.dpuservice.client.std.VariableScope;
import com.ralvinix.dpuservice.commons.entity.Backtrace;
import com.ralvinix.dpuservice.commons.entity.debugger.FunctionInfo;
import com.ralvinix.dpuservice.commons.entity.debugger.ModifiedType;
import com.ralvinix.dpuservice.commons.entity.debugger.Subroutine;
import com.ralvinix.dpuservice.commons.entity.debugger.Type;
import com.ralvinix.dpuservice.commons.entity.debugger.TypedValue;
import com.ralvinix.dpushell.assembly.ExecutionContext;
import com.ralvinix.dpushell.service.Dpu;
import com.ralvinix.dpushell.service.ServiceErrorReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import jline.console.ConsoleReader;
import jline.console.completer.AggregateCompleter;
import jline.console.completer.ArgumentCompleter;
import jline.console.completer.NullCompleter;
import jline.console.completer.StringsCompleter;

final class DebugBacktraceCommand implements CommandDescriptor {

    private final static DebugBacktraceCommand instance = new DebugBacktraceCommand();

    private static class VariableValuePair {
        private final String name;
        private final TypedValue value;

        private VariableValuePair(final String name, final TypedValue value) {
            this.name = name;
            this.value = value;
        }
    }

    static DebugBacktraceCommand instance() {
        return instance;
    }

    @Override
    public String[] keywords() {
        return new String[] {
            "dbg_backtrace",
         };
    }

    @Override
    public CommandHandler handler() {
        return input -> {
            // A null index means no backtrace is attempted, and the command still returns true.
            // The -1 default marks an omitted argument, so an explicit -1 is treated the same way.
            Integer threadId = input.getOptionalThreadIndex(-1);
            if (threadId == null) {
                return true;
            }
            // Without an argument, the thread last used in the execution context is shown.
            if(threadId == -1) {
                threadId = ExecutionContext.instance().getLastThreadId();
            }

            return doBacktrace(threadId);
        };
    }

    private boolean doBacktrace(final int threadId) {
        try {
            final Backtrace backTrace = Dpu.service().backtrace(Dpu.id(), threadId);

            final Map<Integer, Type> types = ExecutionContext.instance().getDebugTypes();
            final List<FunctionInfo> functions = Dpu.service().getFunctionsFrom(Dpu.id());

            for (final Backtrace.CallStackEntry eachStackEntry : backTrace.toJavaList()) {
                // Variables are fetched only for frames whose scope is valid. Other frames print
                // only their header line.
                final List<VariableValuePair> variables = eachStackEntry.isScopeValid()
                        ? requestVariablesFrom(
                                eachStackEntry.variablesAsJavaList(),
                                threadId,
                                eachStackEntry.pc(),
                                eachStackEntry.stackPointer()
                            )
                        : new ArrayList<>();
                // Each frame is printed as soon as it is formatted. If a later frame fails, the
                // earlier frames stay on the output.
                ExecutionContext.instance().outputs().print(
                    toHumanReadable(eachStackEntry, variables, types, functions)
                );
            }

            return true;

        } catch (final CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to get execution trace", e).print();
            return false;
        } catch (final DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to get execution trace", e).print();
            return true;
        }
    }

    private List<VariableValuePair> requestVariablesFrom(
            final List<String> variablesNames,
            final int threadId,
            final int pc,
            final int sp) throws CantConnectToDpuServiceException, DpuServiceException {

        final List<VariableValuePair> result = new ArrayList<>();
        for (final String eachVariableName : variablesNames) {
            // The scope is built from this frame's pc and stack pointer, so each variable is read
            // in this frame rather than the top one.
            final VariableScope scope = new VariableScope(pc, sp);
            // This makes one service call per variable. The first failure aborts the whole
            // backtrace.
            final TypedValue variableValue = Dpu.service().getVariableDebug(
                            Dpu.id(),
                            eachVariableName,
                            threadId,
                            scope
            );
            result.add(
                    new VariableValuePair(eachVariableName, variableValue)
            );
        }
        return result;
    }

    private static String toHumanReadable(
            final Backtrace.CallStackEntry entry,
            final List<VariableValuePair> variables,
            final Map<Integer, Type> types,
            final List<FunctionInfo> functions
    ) {
        final StringBuilder builder = new StringBuilder(128);
        builder.append(">>> ");
        builder.append(entry.unwrapFunctionName());
        builder.append("\t");
        builder.append("@PC=0x");
        builder.append(Integer.toHexString(entry.pc()));
        builder.append(" [STRKPTR=0x");
        builder.append(Integer.toHexString(entry.stackPointer()));
        builder.append(" CALLR=0x");
        builder.append(Integer.toHexString(entry.callR()));
        builder.append("]");
        builder.append("\n");
        for (final VariableValuePair eachVariable : variables) {
            builder.append('\t');
            builder.append(eachVariable.name);
            builder.append(" = ");
            // If the type id is unknown, the raw bytes are printed in hex.
            final Type type = types.get(eachVariable.value.typed());
            if (type == null) {
                final StringJoiner value = new StringJoiner(", ", "[", "]");
                for (final byte b : eachVariable.value.value()) {
                    // The mask gives an unsigned value, so byte -1 prints as 0xff.
                    value.add(String.format("0x%02x", b & 0xFF));
                }
                builder.append(value.toString());
            } else {
                // A modified type whose referenced type is a subroutine holds a code address. It
                // is printed as a function name followed by that address.
                if (type instanceof ModifiedType &&
                    types.get(((ModifiedType) type).referencedType()) instanceof Subroutine) {
                    final int address = Longword.fromBytesInOrder(eachVariable.value.value()).toInteger();
                    String functionName = "???";
                    // Only an exact match on a function's starting pc counts, and the first match
                    // wins. Any other address stays "???".
                    for (FunctionInfo function : functions) {
                        if (function.startingPc() == address) {
                            functionName = function.name();
                            break;
                        }
                    }
                    builder.append(functionName)
                            .append(" (@0x")
                            .append(Integer.toHexString(address))
                            .append(")");
                } else {
                    builder.append(type.format(eachVariable.value.value(), types));
                }
            }
            builder.append('\n');
        }
        return builder.toString();
    }

    @Override
    public String help() {
        return "prints the current thread's execution stack";
    }

    @Override
    public String syntax() {
        return "dbg_backtrace [<tasklet_id>]";
    }

    @Override
    public void addOptionalCompleter(final ConsoleReader reader) {
        // The first word completes to the keyword and the second to tasklet ids. The NullCompleter
        // offers nothing after that.
        final ArgumentCompleter forTheseArgs = new ArgumentCompleter(
                new StringsCompleter(this.keywords()),
                new DynamicCompleter(() -> {
                    try {
                        return Dpu.service().getTaskletList(Dpu.id())
                                .stream()
                                .map(id -> Integer.toString(id))
                                .toArray(String[]::new);
                    } catch (final CantConnectToDpuServiceException | DpuServiceException e) {
                        // If the tasklet list cannot be fetched, completion offers no ids instead
                        // of failing.
                        return new String[0];
                    }
                }),
                new NullCompleter()
        );
        reader.addCompleter(new AggregateCompleter(forTheseArgs));
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
