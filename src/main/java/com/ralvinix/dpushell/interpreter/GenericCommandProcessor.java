/*
 * Reads lines from the shared ExecutionContext reader and runs them as shell commands, stopping
 * when input runs out or the context says to stop. Each line gets its $name variables replaced and
 * is trimmed, then blank and comment lines are skipped and the rest is tokenized and passed to the
 * matched command's handler. The reader, and any outputs used, must be set in the context before
 * getAndExecuteCommands is called.
 */
package com.ralvinix.dpushell.interpreter;

import com.ralvinix.dpushell.assembly.ExecutionContext;
import com.ralvinix.dpushell.command.CommandDescriptor;
import com.ralvinix.dpushell.command.ExpectCommand;
import com.ralvinix.dpushell.command.SleepCommand;
import com.ralvinix.dpushell.expect.ExpectationFailure;
import com.ralvinix.dpushell.service.Tokenized;
import com.ralvinix.dpushell.service.Tokenizer;
import com.ralvinix.toolchain.CppConstant;

import java.util.ArrayList;
import java.util.List;

class GenericCommandProcessor {
    /**
     * Filled by withVariables, which appends, so order of substitution is the order variables were
     * added.
     */
    private final List<CppConstant> variables = new ArrayList<>();

    GenericCommandProcessor withVariables(List<CppConstant> variables) {
        this.variables.addAll(variables);
        return this;
    }

    /**
     * Plain text replacement, applied once per variable in list order, with a null value becoming
     * an empty string. For example, with N=4, "run $N" becomes "run 4". Names that share a prefix
     * depend on order: if A comes before AB, "$AB" turns into A's value followed by "B".
     */
    private String replaceVariablesInCommand(String command) {
        for (CppConstant eachVariable : variables) {
            String replacedBy = (eachVariable.value() == null) ? "" : eachVariable.value();
            command = command.replace("$" + eachVariable.name(), replacedBy);
        }
        return command;
    }

    /**
     * Returns false as soon as a handler returns false. It returns true at end of input, or when
     * the context stops execution between lines.
     */
    boolean getAndExecuteCommands() throws Exception {
        while (ExecutionContext.instance().shouldContinueExecution()) {
            String eachLine = ExecutionContext.instance().reader().readLine();
            if (eachLine == null) {
                return true;
            }
            // Substitution runs before the comment check, so a value starting with "#" or "//" can
            // turn a line into a comment.
            String actualInput = replaceVariablesInCommand(eachLine).trim();
            if (actualInput.isEmpty() || isACommentLine(actualInput)) {
                continue;
            }
            if (ExecutionContext.instance().isRawModeEnabled()) {
                ExecutionContext.instance().outputs().echo(actualInput);
            }
            Tokenized tokens = Tokenizer.instance().tokenize(actualInput);
            CommandDescriptor thisCommand = tokens.getCommand();
            // A line whose first token matches no command is skipped silently.
            if (thisCommand == null) {
                continue;
            }
            try {
                if (!thisCommand.handler().execute(tokens)) {
                    return false;
                }
                // Expect and sleep commands skip the flush, so outputs registered before them stay
                // attached for the commands that follow.
                if (needToFlushOutputsAfter(thisCommand)) {
                    ExecutionContext.instance().outputs().flush();
                }
            } catch (ExpectationFailure failure) {
                // An expectation failure is reported, then the process exits with status 1.
                ExecutionContext.instance().outputs().error("expectation failure: " + failure.getMessage());
                System.exit(1);
                continue;
            }
        }
        return true;
    }

    private boolean needToFlushOutputsAfter(CommandDescriptor command) {
        return !(command instanceof ExpectCommand) && !(command instanceof SleepCommand);
    }

    private static boolean isACommentLine(String line) {
        return line.startsWith("#") || line.startsWith("//");
    }
}
