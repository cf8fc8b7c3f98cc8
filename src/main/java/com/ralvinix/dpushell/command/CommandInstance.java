/*
 * Builds the shell's command registry once, as a singleton. The constructor puts each command's
 * singleton into a set sorted by its first keyword. It then maps every keyword of each command to
 * that command's descriptor, so aliases such as "b" and "break" resolve to the same object.
 * Keyword lookups go through the map, and listings go through the sorted set, so every command
 * appears once in alphabetical order.
 */
package com.ralvinix.dpushell.command;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class CommandInstance {

    private static final CommandInstance instance = new CommandInstance();

    private Map<String, CommandDescriptor> perKeywordCommand = new HashMap<>();
    /**
     * Ordering compares only the first keyword, so two descriptors sharing a first keyword count
     * as equal and the second one added would be dropped from the set, and so from the registry.
     */
    private TreeSet<CommandDescriptor> orderedListOfCommands = new TreeSet<>(Comparator.comparing(o -> o.keywords()[0]));

    private void registerCommand(CommandDescriptor command) {
        for (String keyword : command.keywords()) {
            // A keyword claimed by two commands maps to whichever is registered later;
            // registration follows the set's alphabetical order.
            perKeywordCommand.put(keyword, command);
        }
    }

    private CommandInstance() {
        orderedListOfCommands.add(HelpCommand.instance());
        orderedListOfCommands.add(QuitCommand.instance());
        orderedListOfCommands.add(FileCommand.instance());
        orderedListOfCommands.add(SourceCommand.instance());
        orderedListOfCommands.add(ResetCommand.instance());
        orderedListOfCommands.add(BootCommand.instance());
        orderedListOfCommands.add(ContinueCommand.instance());
        orderedListOfCommands.add(StepCommand.instance());
        orderedListOfCommands.add(RegsCommand.instance());
        orderedListOfCommands.add(LoadCommand.instance());
        orderedListOfCommands.add(PrintCommand.instance());
        orderedListOfCommands.add(SaveCommand.instance());
        orderedListOfCommands.add(BreakCommand.instance());
        orderedListOfCommands.add(TaskletCommand.instance());
        orderedListOfCommands.add(DisasmCommand.instance());
        orderedListOfCommands.add(DebugBreakpointCommand.instance());
        orderedListOfCommands.add(DebugDataCommand.instance());
        orderedListOfCommands.add(DebugInfoCommand.instance());
        orderedListOfCommands.add(DebugRunCommand.instance());
        orderedListOfCommands.add(DebugStepCommand.instance());
        orderedListOfCommands.add(DebugBacktraceCommand.instance());
        orderedListOfCommands.add(DebugRuntimeCommand.instance());
        orderedListOfCommands.add(DebugDisasmCommand.instance());
        orderedListOfCommands.add(AsyncStdoutCommand.instance());
        orderedListOfCommands.add(SleepCommand.instance());
        orderedListOfCommands.add(BackendConfigurationCommand.instance());
        orderedListOfCommands.add(ExpectCommand.instance());
        // Keyword registration runs only after every command is in the set, walking it in sorted
        // order.
        orderedListOfCommands.forEach(this::registerCommand);
    }

    public static CommandInstance instance() {
        return instance;
    }

    public static Set<String> listOfCommandKeywords() {
        // Returns the HashMap's live key view, in no particular order, rather than a copy.
        return instance().perKeywordCommand.keySet();
    }

    public CommandDescriptor getDescriptorForKeyword(String keyword) {
        // Returns null for a keyword that no command declares.
        return perKeywordCommand.get(keyword);
    }

    public static Iterable<CommandDescriptor> orderedListOfCommands() {
        // The sorted set itself is returned, typed as an Iterable, so callers walk commands in
        // first-keyword order.
        return instance().orderedListOfCommands;
    }
}
