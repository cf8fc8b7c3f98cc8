/*
 * Defines the shell's quit command as a single shared descriptor that answers to any of three
 * keywords. Its handler ignores its input, tells the shared execution context to stop and returns
 * true. The command is always available, and its completer offers only the keywords.
 */
package com.ralvinix.dpushell.command;

import com.ralvinix.dpushell.assembly.ExecutionContext;
import com.ralvinix.dpushell.service.Tokenized;

import jline.console.ConsoleReader;
import jline.console.completer.AggregateCompleter;
import jline.console.completer.ArgumentCompleter;
import jline.console.completer.NullCompleter;
import jline.console.completer.StringsCompleter;

final class QuitCommand implements CommandDescriptor {
    private static QuitCommand instance = new QuitCommand();

    private QuitCommand() { }

    /**
     * Held in a static field, so every call to handler() returns this same lambda.
     */
    private static CommandHandler doQuit = (Tokenized input) -> {
        ExecutionContext.instance().stopExecution();
        return true;
    };

    @Override public String[] keywords() { return new String[] { "quit", "q", "exit" }; }

    @Override public CommandHandler handler() { return doQuit; }

    @Override public String help() { return "Exit shell"; }

    @Override public String syntax() { return "quit|q|exit"; }

    @Override public void addOptionalCompleter(ConsoleReader reader) {
        // Completes only the first word from the three keywords; the NullCompleter offers nothing
        // for any later word.
        ArgumentCompleter forTheseArgs = new ArgumentCompleter(new StringsCompleter(keywords()), new NullCompleter());
        reader.addCompleter(new AggregateCompleter(forTheseArgs));
    }

    static QuitCommand instance() { return instance; }

    @Override public boolean isAvailable() { return true; }
}
