/*
 * Enumerates the three step kinds, in, over and out, as lowercase constants.
 */
package com.ralvinix.dpushell.debug;

public enum StepOperation {
  in,
  over,
  out
}
