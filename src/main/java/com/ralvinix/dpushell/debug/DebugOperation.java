/*
 * Enumerates the debug operations, from attach and detach through var, step, bkp, boot and resume.
 */
package com.ralvinix.dpushell.debug;

public enum DebugOperation {
  attach,
  detach,
  types,
  files,
  var,
  step,
  bkp,
  boot,
  resume
}
