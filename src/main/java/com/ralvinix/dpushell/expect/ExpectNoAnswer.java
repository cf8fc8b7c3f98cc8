/*
 * Checks that output holds no visible text for any message type. A list passes when each line is
 * empty after trimming, so an empty list also passes.
 */
package com.ralvinix.dpushell.expect;

import java.util.List;

public class ExpectNoAnswer implements Expectation.ExpectationChecker {

  @Override
  public String description() {
    return "no answer returned";
  }

  @Override
  public boolean matches(Expectation.MessageType messageType, List<String> messages) {
    for (String eachMessage : messages) {
      if (!eachMessage.trim().isEmpty()) {
        return false;
      }
    }
    return true;
  }
}
