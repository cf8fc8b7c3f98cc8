/*
 * Checks the lines of one message type against a pattern and passes every other type. For
 * starts_with, contains and matches, the list passes when at least one trimmed line matches, so an
 * empty list fails. For not_contains, every trimmed line must lack the pattern, so an empty list
 * passes.
 */
package com.ralvinix.dpushell.expect;

import java.util.List;

public class PatternExpectation implements Expectation.ExpectationChecker {

  public enum Action {
    starts_with,
    contains,
    not_contains,
    matches
  }

  private final Expectation.MessageType messageType;
  private final Action action;
  private final String pattern;

  public PatternExpectation(
      Expectation.MessageType messageType, Action action, String pattern) {
    this.messageType = messageType;
    this.action = action;
    this.pattern = pattern;
  }

  @Override
  public String description() {
    return messageType + " " + action + " '" + pattern + "' ";
  }

  @Override
  public boolean matches(Expectation.MessageType messageType, List<String> messages) {
    if (messageType == this.messageType) {
      if (action != Action.not_contains) {
        for (String eachMessage : messages) {
          if (hasMatch(eachMessage.trim())) {
            return true;
          }
        }
        return false;
      } else {
        for (String eachMessage : messages) {
          if (!hasMatch(eachMessage.trim())) {
            return false;
          }
        }
        return true;
      }
    } else {
      return true;
    }
  }

  private boolean hasMatch(String message) {
    switch (action) {
      case starts_with:
        return message.startsWith(pattern);
      case contains:
        return message.contains(pattern);
      case not_contains:
        return !message.contains(pattern);
      default:
        // This branch serves matches, and String.matches needs the whole trimmed line to match the
        // regular expression: pattern "ab" fails on "abc".
        return message.matches(pattern);
    }
  }
}
