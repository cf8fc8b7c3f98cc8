/*
 * Lists the program's execution states, each carrying a flag for whether the continue command may
 * be used in it.
 */
package com.ralvinix.dpushell.service;

public enum ProgramExecutionState {

    NOT_BOOTED(false),
    FROZEN(true),
    HALTED(true);

    private final boolean allowsToUseContinue;

    ProgramExecutionState(boolean allowsToUseContinue) {
        this.allowsToUseContinue = allowsToUseContinue;
    }

    public boolean allowsToUseContinue() {
        return allowsToUseContinue;
    }
}
