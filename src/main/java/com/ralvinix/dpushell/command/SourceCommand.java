/*
 * Implements the source command, which runs a script file through ScriptInterpreter with the
 * shell's existing output and the user variables from the ExecutionContext singleton. The handler
 * only checks that a path was given; any failure of the script surfaces as one fixed error
 * message, and tab completion offers the keyword followed by a file name.
 */
package com.ralvinix.dpushell.command;

import com.ralvinix.dpushell.assembly.ExecutionContext;
import com.ralvinix.dpushell.interpreter.ScriptInterpreter;
import com.ralvinix.dpushell.service.ServiceErrorReporter;
import com.ralvinix.dpushell.service.Tokenized;

import java.nio.file.Path;

import jline.console.ConsoleReader;
import jline.console.completer.AggregateCompleter;
import jline.console.completer.ArgumentCompleter;
import jline.console.completer.FileNameCompleter;
import jline.console.completer.NullCompleter;
import jline.console.completer.StringsCompleter;

public class SourceCommand implements CommandDescriptor {
    private final static SourceCommand instance = new SourceCommand();

    /**
     * Returns true both when the path is missing and after running the script, whether or not the
     * script succeeded; failure shows only as the printed message.
     */
    private final static CommandHandler doSource =
            (Tokenized input) -> {
                Path path = input.getPath();
                if (path == null)
                    return true;
                source(path);
                return true;
            };

    private static void source(Path path) {
        // runWithExistingOutput reports just a boolean here, so no detail about why the script
        // failed reaches this message.
        if (!ScriptInterpreter.toExecute(path).runWithExistingOutput(ExecutionContext.instance().userVariables())) {
            ServiceErrorReporter.fromErrorMessage("script execution failed").print();
        }
    }

    @Override
    public String[] keywords() {
        return new String[] {"source" };
    }

    @Override
    public CommandHandler handler() {
        return doSource;
    }

    @Override
    public String help() {
        return "sources the script < file>";
    }

    @Override
    public String syntax() {
        return "source < file>";
    }

    @Override
    public void addOptionalCompleter(ConsoleReader reader) {
        // After the keyword and one file name, the NullCompleter accepts further tokens without
        // offering suggestions.
        ArgumentCompleter forTheseArgs = new ArgumentCompleter(
                new StringsCompleter(keywords()), // command itself
                new FileNameCompleter(),
                new NullCompleter() // allow some more junk...
        );
        reader.addCompleter(new AggregateCompleter(forTheseArgs));
    }

    static SourceCommand instance() {
        return instance;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

}
