/*
 * Runs a command against its tokenized arguments, returning a status flag.
 */
package com.ralvinix.dpushell.command;

import com.ralvinix.dpushell.service.Tokenized;

public interface CommandHandler {
    boolean execute(Tokenized arguments);
}
