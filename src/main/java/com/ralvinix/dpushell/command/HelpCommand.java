/*
 * Provides the help command as a single shared descriptor. Its handler walks the ordered command
 * list, skips commands that report themselves unavailable, and prints each one's syntax and help
 * text through the shared ExecutionContext outputs. The completer lets tab completion offer this
 * command's keywords.
 */
package com.ralvinix.dpushell.command;

import com.ralvinix.dpushell.assembly.ExecutionContext;

import jline.console.ConsoleReader;
import jline.console.completer.AggregateCompleter;
import jline.console.completer.ArgumentCompleter;
import jline.console.completer.Completer;
import jline.console.completer.NullCompleter;
import jline.console.completer.StringsCompleter;

/**
 * Command to display help
 */
final class HelpCommand implements CommandDescriptor {

    private static final HelpCommand instance = new HelpCommand();

    private static final CommandHandler doHelp = input -> {
        for(CommandDescriptor eachCommand: CommandInstance.orderedListOfCommands()) {
            if (!eachCommand.isAvailable()) continue;
            // Left-justified and padded to 50 characters, so help text lines up when syntax
            // strings are short; longer syntax strings are kept whole, not cut.
            String syntax = String.format("%-50s", eachCommand.syntax());
            ExecutionContext.instance().outputs().print(
                ExecutionContext.instance().outputs().magenta() + syntax + "\n" +
                "\t" + ExecutionContext.instance().outputs().white() + eachCommand.help()
            );
        }
        return true;
    };

    private HelpCommand() {} // Available from instance()

    @Override public String[] keywords() { return new String[] {"help", "h", "?"}; }

    @Override public CommandHandler handler() {
        return doHelp;
    }

    @Override
    public String help() {
        return "This help";
    }

    @Override
    public String syntax() {
        return "help|h|?";
    }

    @Override
    public void addOptionalCompleter(ConsoleReader reader) {
        // The first word is completed from help, h or ?, and the NullCompleter then offers nothing
        // for any further argument.
        ArgumentCompleter forTheseArgs = new ArgumentCompleter(new Completer[] {
        //    cmd+args                  no more args
           new StringsCompleter(keywords()),          new NullCompleter()
        });

        reader.addCompleter(
            new AggregateCompleter(new Completer[] {
                forTheseArgs
            })
        );
    }

    /**
     * @return a command instance for this command type.
     */
    static HelpCommand instance() {
        return instance;
    }

    @Override
    public boolean isAvailable() {
        // Because this is always true, the help loop always lists help itself.
        return true;
    }
}
