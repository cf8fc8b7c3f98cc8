/*
 * Implements the sleep command, which blocks the calling thread for a given number of
 * milliseconds; one shared instance comes from instance() and no tab completion is registered.
 */
package com.ralvinix.dpushell.command;

import com.ralvinix.dpushell.service.Tokenized;

import jline.console.ConsoleReader;

public final class SleepCommand implements CommandDescriptor {
    private final static SleepCommand instance = new SleepCommand();

    private final static CommandHandler doSleep =
            (Tokenized input) -> {
                Integer sleepDuration = input.getInteger("sleep duration");
                // A missing or negative duration skips sleeping; zero passes through to
                // Thread.sleep, which returns at once.
                if (sleepDuration == null || sleepDuration < 0)
                    return true;
                try {
                    // An interrupt only ends the wait early; the handler returns true on every
                    // path.
                    Thread.sleep(sleepDuration);
                } catch (InterruptedException ignored) { }
                return true;
            };

    @Override
    public String[] keywords() {
        return new String[] {"sleep" };
    }

    @Override
    public CommandHandler handler() {
        return doSleep;
    }

    @Override
    public String help() {
        return "suspend for the specified amount of time";
    }

    @Override
    public String syntax() {
        return "sleep duration (ms)";
    }

    @Override
    public void addOptionalCompleter(ConsoleReader reader) {
        // no completer here
    }

    static SleepCommand instance() {
        return instance;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

}
