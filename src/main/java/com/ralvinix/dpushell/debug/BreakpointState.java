/*
 * Pairs each breakpoint state with a boolean that toBoolean returns: true for enabled, false for
 * disabled.
 */
package com.ralvinix.dpushell.debug;

public enum BreakpointState {
  enabled(true),
  disabled(false);

  private boolean booleanValue;

  BreakpointState(boolean isEnabled) {
    this.booleanValue = isEnabled;
  }

  public boolean toBoolean() {
    return booleanValue;
  }
}
