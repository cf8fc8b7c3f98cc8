/*
 * Passes the message and log lists unconditionally, and passes the error list only when it is
 * empty, so even a blank error line fails.
 */
package com.ralvinix.dpushell.expect;

import java.util.List;

public class ExpectNoError implements Expectation.ExpectationChecker {

  @Override
  public String description() {
    return "no error reported";
  }

  @Override
  public boolean matches(Expectation.MessageType messageType, List<String> messages) {
    if (messageType != Expectation.MessageType.error) {
      return true;
    } else {
      return messages.isEmpty();
    }
  }
}
