/*
 * Enumerates the breakpoint operations add, del, reset and list as lowercase constants.
 */
package com.ralvinix.dpushell.debug;

public enum BreakpointOperation {
  add,
  del,
  reset,
  list,
}
