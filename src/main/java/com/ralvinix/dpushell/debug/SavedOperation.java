/*
 * Holds a deferred action together with a text description. apply runs the supplier again on every
 * call and returns its Boolean result.
 */
package com.ralvinix.dpushell.debug;

import java.util.function.Supplier;

public class SavedOperation {
  private final String description;
  private final Supplier<Boolean> operation;

  public SavedOperation(String description, Supplier<Boolean> operation) {
    this.description = description;
    this.operation = operation;
  }

  public String getDescription() {
    return description;
  }

  public Boolean apply() {
    return operation.get();
  }
}
