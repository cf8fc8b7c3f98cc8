/*
 * Enumerates two variable operation kinds, get and list.
 */
package com.ralvinix.dpushell.debug;

public enum VariableOperation {
  get,
  list
}
