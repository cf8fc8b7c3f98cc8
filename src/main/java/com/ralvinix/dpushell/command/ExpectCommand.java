/*
 * Implements the "expect" shell command, which registers an Expectation as an additional output of
 * the execution context. The first argument picks the kind: no_error and no_answer register fixed
 * checks, error, message and log register a pattern check on that message type, and after sleeps
 * for a given time instead. The handler returns false only when a required argument is missing.
 */
package com.ralvinix.dpushell.command;

import com.ralvinix.dpushell.assembly.ExecutionContext;
import com.ralvinix.dpushell.expect.ExpectNoAnswer;
import com.ralvinix.dpushell.expect.ExpectNoError;
import com.ralvinix.dpushell.expect.Expectation;
import com.ralvinix.dpushell.expect.PatternExpectation;
import com.ralvinix.dpushell.service.Tokenized;

import jline.console.ConsoleReader;
import jline.console.completer.AggregateCompleter;
import jline.console.completer.ArgumentCompleter;
import jline.console.completer.EnumCompleter;
import jline.console.completer.NullCompleter;

public final class ExpectCommand implements CommandDescriptor {

    /**
     * The names error, message and log are passed to Expectation.MessageType.valueOf, so they must
     * match constants there exactly; renaming one makes valueOf throw.
     */
    private enum ExpectationKey {
        no_error, no_answer, after, message, log, error
    }

    /**
     * Singleton.
     */
    private static final ExpectCommand instance = new ExpectCommand();

    /**
     * Create the command to put an expectation on the next command
     */
    private static final CommandHandler registerExpect = input -> {
        var key = input.getOneOf("expectation", ExpectationKey.class);
        // When getOneOf yields null the handler registers nothing and returns false.
        if (key != null) {
            switch (key) {
            case no_error:
                return registerExpectNoError();
            case no_answer:
                return registerExpectNoAnswer();
            case after:
                return trySleeping(input);
            default:
                // Reached for error, message and log.
                return registerAdvancedExpect(key, input);
            }
        }
        return false;
    };

    /**
     * Each call registers a new, separate expectation.
     */
    private static boolean registerExpectNoError() {
        ExecutionContext.instance().outputs().registerAdditionalOutput(new Expectation(new ExpectNoError()).getOutput());
        return true;
    }

    private static boolean registerExpectNoAnswer() {
        ExecutionContext.instance()
                .outputs()
                .registerAdditionalOutput(new Expectation(new ExpectNoAnswer()).getOutput());
        return true;
    }

    /**
     * A missing or negative duration skips the wait but still succeeds; an interrupt ends the wait
     * early without reporting anything.
     */
    private static boolean trySleeping(Tokenized input) {
        Integer durationMs = input.getInteger("duration (ms)");
        if (durationMs == null || durationMs < 0) {
            return true;
        } else {
            try {
                Thread.sleep(durationMs);
            } catch (InterruptedException ignored) { // Nothing
            }
            return true;
        }
    }

    /**
     * Needs a match type and then a pattern; if either is absent nothing is registered and false
     * is returned, e.g. key log with action contains and pattern "done" yields
     * PatternExpectation(MessageType.log, contains, "done").
     */
    private static boolean registerAdvancedExpect(ExpectationKey key, Tokenized input) {
        var match = input.getOneOf("match type", PatternExpectation.Action.class);
        if (match != null) {
            String pattern = input.getStringExpression("pattern");
            if (pattern != null) {
                var expect = new PatternExpectation(Expectation.MessageType.valueOf(key.name()), match, pattern);
                ExecutionContext.instance().outputs().registerAdditionalOutput(new Expectation(expect).getOutput());
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    public String[] keywords() {
        return new String[] { "expect" };
    }

    /**
     * Return a command that registers an expectation on the next output.
     * 
     * @return the handler registering the expectation
     */
    @Override
    public CommandHandler handler() {
        return registerExpect;
    }

    @Override
    public String help() {
        return "put an expectation on the results of the next command";
    }

    @Override
    public String syntax() {
        return "expect <no_error|no_message|error|message|log> "
                + "[<starts_with|matches|contains|not_contains> '<pattern>']";
    }

    @Override
    public void addOptionalCompleter(ConsoleReader reader) {
        var forTheseArgs = new ArgumentCompleter(
                new EnumCompleter(ExpectationKey.class),
                new NullCompleter());
        reader.addCompleter(new AggregateCompleter(forTheseArgs));

    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    static ExpectCommand instance() {
        return instance;
    }

}
