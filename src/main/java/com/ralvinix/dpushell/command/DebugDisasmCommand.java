/*
 * The dbg_disasm shell command finds one function known to the DPU service from a user argument
 * and prints that function's instruction memory, disassembled, one line per word with its hex
 * address. The handler fetches the function list once, tries to read the argument as a hex
 * (0x-prefixed) or decimal program counter, and otherwise matches it as a bare name or
 * "file:name". The starting PCs of all functions become labels for the disassembler. Tab
 * completion asks the service for function names separately, qualifying names that several files
 * share.
 */
package com.ralvinix.dpushell.command;

import com.ralvinix.disasm.DpuDisassembler;
import com.ralvinix.dpuservice.client.MemoryRange;
import com.ralvinix.dpuservice.client.exceptions.CantConnectToDpuServiceException;
import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;
import com.ralvinix.dpuservice.client.std.MemoryData;
import com.ralvinix.dpuservice.client.std.MemoryDump;
import com.ralvinix.dpuservice.commons.entity.debugger.FunctionInfo;
import com.ralvinix.dpushell.assembly.ExecutionContext;
import com.ralvinix.dpushell.service.Dpu;
import com.ralvinix.dpushell.service.ServiceErrorReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import jline.console.ConsoleReader;
import jline.console.completer.AggregateCompleter;
import jline.console.completer.ArgumentCompleter;
import jline.console.completer.NullCompleter;
import jline.console.completer.StringsCompleter;

final class DebugDisasmCommand implements CommandDescriptor {

    private static final DebugDisasmCommand instance = new DebugDisasmCommand();

    static DebugDisasmCommand instance() {
        return instance;
    }

    @Override
    public String[] keywords() {
        return new String[]{"dbg_disasm"};
    }

    @Override
    public CommandHandler handler() {
        // Returns false only when the service cannot be reached; a null argument, an unknown or
        // ambiguous function, and other service errors all return true.
        return input -> {

            String arg = input.getString("disasm location");
            if (arg == null) return true;


            List<FunctionInfo> functionInfos;
            Integer pc = null;

            // The list is fetched before the argument is parsed, so even a numeric address needs a
            // reachable service.
            try {
                functionInfos = Dpu.service().getFunctionsFrom(Dpu.id());
            } catch (CantConnectToDpuServiceException e) {
                ServiceErrorReporter.fromConnectionException("failed to fetch disassembled code", e).print();
                return false;
            } catch (DpuServiceException e) {
                ServiceErrorReporter.fromServiceException("failed to fetch disassembled code", e).print();
                return true;
            }

            // "0x1f" parses as 31 and "42" as 42; hex is parsed unsigned, so "0xffffffff" becomes
            // -1. Anything unparsable, including an uppercase "0X" prefix, leaves pc null and
            // falls through to name lookup.
            try {
                if (arg.startsWith("0x")) {
                    pc = Integer.parseUnsignedInt(arg.substring(2), 16);
                } else {
                    pc = Integer.parseInt(arg);
                }
            } catch (NumberFormatException ignored) {}

            FunctionInfo function;
            if (pc != null) {
                function = fetchFunctionInfoFromPc(pc, functionInfos);
            } else {
                function = fetchFunctionInfoFromFunctionName(arg, functionInfos);
            }

            // Both lookup helpers have already printed the error before returning null.
            if (function == null) return true;

            // Keys use the same "file:name" form the user types; if two entries share a key, the
            // later starting PC overwrites the earlier one.
            Map<String, Integer> labels = new HashMap<>();

            for (FunctionInfo functionInfo : functionInfos) {
                labels.put(functionInfo.file() + ":" + functionInfo.name(), functionInfo.startingPc());
            }

            try {
                // The dump covers the resolved function's own range, and next() is polled until it
                // yields null.
                MemoryDump iramData = Dpu.service().dumpIram(Dpu.id(),
                        MemoryRange.aMemoryRange()
                                .startingAtPosition(function.startingPc())
                                .endingAtPosition(function.endingPc())
                );
                MemoryData currentData;
                while ((currentData = iramData.next()) != null) {
                    String disassembled = getDisassembledInstruction(currentData, labels);
                    ExecutionContext.instance().outputs()
                            .print(ExecutionContext.instance().outputs().green()
                                    + String.format("0x%04x", currentData.position()) + ExecutionContext.instance().outputs().deflt()
                                    + " | " + disassembled);
                }
                return true;
            } catch (CantConnectToDpuServiceException e) {
                ServiceErrorReporter.fromConnectionException("failed to fetch disassembled code", e).print();
                return false;
            } catch (DpuServiceException e) {
                ServiceErrorReporter.fromServiceException("failed to fetch disassembled code", e).print();
                return true;
            }
        };
    }

    private static String getDisassembledInstruction(MemoryData data, Map<String, Integer> labels) {
        // Left-justifies the decoded text to 48 columns; longer text is not truncated.
        return String.format("%-48s", DpuDisassembler.prettyDecode(data.value(), labels));
    }

    private static FunctionInfo fetchFunctionInfoFromPc(int pc, List<FunctionInfo> functionInfos) {
        for (FunctionInfo function : functionInfos) {
            // Both bounds are inclusive, and the first function in list order wins if ranges
            // overlap.
            if (function.startingPc() <= pc && function.endingPc() >= pc) {
                return function;
            }
        }

        ExecutionContext.instance().outputs().error("There is no defined function at the address @0x" + Integer.toUnsignedString(pc, 16));
        return null;
    }

    private static FunctionInfo fetchFunctionInfoFromFunctionName(String functionName, List<FunctionInfo> functionInfos) {
        // lastIndexOf lets the file part contain colons: "a:b:main" gives file "a:b" and name
        // "main".
        int fileFunctionSeparator = functionName.lastIndexOf(":");
        List<FunctionInfo> candidates = new ArrayList<>();
        if (fileFunctionSeparator == -1) {
            // Without a colon only the name is compared, so a name defined in several files yields
            // several candidates.
            candidates.addAll(functionInfos.stream().filter(function -> function.name().equals(functionName)).collect(Collectors.toList()));
        } else {
            String name = functionName.substring(fileFunctionSeparator + 1);
            String file = functionName.substring(0, fileFunctionSeparator);
            candidates.addAll(functionInfos.stream().filter(function -> function.name().equals(name) && function.file().equals(file)).collect(Collectors.toList()));
        }

        if (candidates.isEmpty()) {
            ExecutionContext.instance().outputs().error("There is no defined function with the name '" + functionName + "'");
            return null;
        } else if (candidates.size() != 1) {
            StringJoiner candidateJoiner = new StringJoiner(", ");
            for (FunctionInfo candidate : candidates) {
                candidateJoiner.add(candidate.file() + ":" + candidate.name());
            }
            ExecutionContext.instance().outputs().error(
                "There are more than one function with the name '" + 
                functionName + "'. Try adding the file name (candidates are:" 
                + candidateJoiner.toString() + ")"
            );
            return null;
        } else {
            return candidates.get(0);
        }
    }

    @Override
    public String help() {
        return "prints the disassembled code of <function>";
    }

    @Override
    public String syntax() {
        return "dbg_disasm <function>";
    }

    @Override
    public void addOptionalCompleter(ConsoleReader reader) {
        // Completion applies to the keyword, then one function argument, then nothing further.
        ArgumentCompleter forTheseArgs = new ArgumentCompleter(
                new StringsCompleter(keywords()),
                new DynamicCompleter(DebugDisasmCommand::getFunctionNamesForCompleter),
                new NullCompleter()
        );

        reader.addCompleter(
                new AggregateCompleter(
                        forTheseArgs
                )
        );
    }

    private static String[] getFunctionNamesForCompleter() {
        try {
            List<FunctionInfo> functionInfos = Dpu.service().getFunctionsFrom(Dpu.id());
            // Groups the files that define each function name.
            Map<String, List<String>> functionNames = new HashMap<>();
            for (FunctionInfo function : functionInfos) {
                List<String> filesForFunction;
                if (functionNames.containsKey(function.name())) {
                    filesForFunction = functionNames.get(function.name());
                } else {
                    filesForFunction = new ArrayList<>();
                }
                filesForFunction.add(function.file());
                functionNames.put(function.name(), filesForFunction);
            }

            List<String> names = new ArrayList<>();
            for (Map.Entry<String, List<String>> entry : functionNames.entrySet()) {
                // Shared names are offered once per file as file:name, unique names bare, matching
                // the forms the name lookup accepts. The order follows HashMap iteration and is
                // not sorted.
                if (entry.getValue().size() > 1) {
                    names.addAll(
                            entry.getValue().stream().map(eachFile -> eachFile + ":" + entry.getKey())
                                    .collect(Collectors.toList())
                    );
                } else {
                    names.add(entry.getKey());
                }
            }

            String[] nameArray = new String[names.size()];
            return names.toArray(nameArray);
        } catch (CantConnectToDpuServiceException | DpuServiceException e) {
            return new String[0];
        }
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
