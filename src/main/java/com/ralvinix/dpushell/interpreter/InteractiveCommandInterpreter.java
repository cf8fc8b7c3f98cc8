/*
 * Runs the shell on a jline ConsoleReader. It sets the console as the context's reader and a
 * colored output over the console's writer, then sets up the prompt, interrupt handling, history
 * and completion. A banner is printed unless raw mode is on, and GenericCommandProcessor runs
 * until input ends or the user interrupts. However the session ends, the finally block stops
 * execution, shuts down the DPU service and restores the terminal.
 */
package com.ralvinix.dpushell.interpreter;

import com.ralvinix.dpushell.assembly.ExecutionContext;
import com.ralvinix.dpushell.command.CommandDescriptor;
import com.ralvinix.dpushell.command.CommandInstance;
import com.ralvinix.dpushell.service.Dpu;
import com.ralvinix.dpushell.service.GenericReader;
import com.ralvinix.dpushell.service.Outputs;
import com.ralvinix.dpushell.service.PrintWriterBasedOutput;
import com.ralvinix.toolchain.CppConstant;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import jline.TerminalFactory;
import jline.console.ConsoleReader;
import jline.console.UserInterruptException;
import jline.console.completer.StringsCompleter;

public final class InteractiveCommandInterpreter {
    private final ConsoleReader reader;

    public InteractiveCommandInterpreter(ConsoleReader reader) {
        this.reader = reader;
    }

    private static void initializeReader(ConsoleReader reader) {
        // The prompt colors come from the context's outputs, so this must run after run() has
        // installed them.
        reader.setPrompt(ExecutionContext.instance().outputs().green() + "> " + ExecutionContext.instance().outputs().deflt());
        // With interrupts handled, Ctrl-C makes readLine throw UserInterruptException; run()
        // catches it and ends the session quietly.
        reader.setHandleUserInterrupt(true);
        reader.setHistoryEnabled(true);
    }

    private static void registerCommandsTo(ConsoleReader reader) {
        // Completes command keywords; each command may then add its own completer for its
        // arguments.
        reader.addCompleter(new StringsCompleter(CommandInstance.listOfCommandKeywords()));
        for (CommandDescriptor eachCommand : CommandInstance.orderedListOfCommands()) {
            eachCommand.addOptionalCompleter(reader);
        }
    }

    private void banner() {
        // Raw mode suppresses the banner, so the console shows only echoed input and command
        // output.
        if (ExecutionContext.instance().isRawModeEnabled()) {
            return;
        }
        ExecutionContext.instance().outputs().logo();
        ExecutionContext.instance().outputs().print("DPU Shell - version 2020.3.0 - Copyright (c) 2014-2019 - Acme Systems");
        ExecutionContext.instance().outputs().print("Type 'help' for help on commands");
        ExecutionContext.instance().outputs().print("");
    }

    private static GenericReader toReadConsole(ConsoleReader reader) {
        // A null from readLine at end of input makes the processor loop return.
        return reader::readLine;
    }

    public void run(List<CppConstant> variables) {
        try {
            PrintWriterBasedOutput output = new PrintWriterBasedOutput(new PrintWriter(reader.getOutput()));
            // Must come before initializeReader, because the prompt reads colors from these
            // outputs.
            ExecutionContext.instance().withReader(toReadConsole(reader)).withOutput(new Outputs(output.withColorsAllowed(true)));
            initializeReader(reader);
            registerCommandsTo(reader);
            GenericCommandProcessor processor = new GenericCommandProcessor().withVariables(variables);
            banner();
            try {
                // The boolean result is ignored; the interactive session ends either way.
                processor.getAndExecuteCommands();
            } catch (IOException ioe) {
                System.err.println("Fatal error when reading user input: " + ioe.getMessage());
            } catch (UserInterruptException e) {
                // Ignore
            } catch (Exception exception) {
                exception.printStackTrace();
                System.err.println("unexpected error: " + exception.getMessage());
            }
        } finally {
            // Cleanup has its own catch, so a failure here never hides the outcome. It also runs
            // when setup itself threw.
            try {
                ExecutionContext.instance().stopExecution();
                Dpu.shutdown(Dpu.service());
                TerminalFactory.get().restore();
            } catch (Exception e) {
                //ignore
            }
        }
    }
}
