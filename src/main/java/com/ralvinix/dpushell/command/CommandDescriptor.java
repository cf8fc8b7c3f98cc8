/*
 * Describes one shell command: keywords, handler, help, syntax, completion and availability.
 */
package com.ralvinix.dpushell.command;

import jline.console.ConsoleReader;

public interface CommandDescriptor {
    String[] keywords();

    CommandHandler handler();

    String help();

    String syntax();

    void addOptionalCompleter(ConsoleReader reader);

    boolean isAvailable();
}
