/*
 * Turns an ExpectationChecker into an Output sink that collects printed, error and log text and
 * checks it on flush. getOutput returns a new collector with empty lists on each call, and print,
 * error and log append to three separate lists. flush asks the checker about errors, then
 * messages, then logs. It throws ExpectationFailure at the first list the checker rejects, naming
 * the checker description, the message type and the collected lines. The color methods return an
 * empty string, and echo and logo do nothing, so the collected text carries no color codes.
 */
package com.ralvinix.dpushell.expect;

import com.ralvinix.dpushell.service.Output;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Expectation {

  private final String NO_COLOR = "";

  public enum MessageType {
    message,
    error,
    log
  }

  interface ExpectationChecker {
    String description();

    boolean matches(MessageType messageType, List<String> messages);
  }

  private final ExpectationChecker checker;

  public Expectation(ExpectationChecker checker) {
    this.checker = checker;
  }

  private void fail(MessageType messageType, List<String> messages) {
    StringBuilder builder = new StringBuilder();
    messages.forEach(m -> builder.append(m).append("\n"));

    throw new ExpectationFailure(
        "expectation: "
            + checker.description()
            + " failed on "
            + messageType
            + " =\n"
            + builder.toString());
  }

  public Output getOutput() {

    return new Output() {
      private final List<String> messages = new ArrayList<>();
      private final List<String> errors = new ArrayList<>();
      private final List<String> logs = new ArrayList<>();

      @Override
      public void error(String message) {
        // Splitting on carriage returns stores each piece as its own entry: "a\rb" adds "a" and
        // "b", text without \r adds one entry, and an empty string adds one empty entry.
        Collections.addAll(errors, message.split("\\r"));
      }

      @Override
      public void print(String message) {
        Collections.addAll(messages, message.split("\\r"));
      }

      @Override
      public void log(String message) {
        Collections.addAll(logs, message.split("\\r"));
      }

      @Override
      public void echo(String input) {}

      @Override
      public void flush() {
        if (!checker.matches(MessageType.error, errors)) {
          fail(MessageType.error, errors);
        }

        if (!checker.matches(MessageType.message, messages)) {
          fail(MessageType.message, messages);
        }

        if (!checker.matches(MessageType.log, logs)) {
          fail(MessageType.log, logs);
        }
      }

      @Override
      public void logo() {}

      public String red() {
        return NO_COLOR;
      }

      public String green() {
        return NO_COLOR;
      }

      public String yellow() {
        return NO_COLOR;
      }

      public String blue() {
        return NO_COLOR;
      }

      public String magenta() {
        return NO_COLOR;
      }

      public String cyan() {
        return NO_COLOR;
      }

      public String white() {
        return NO_COLOR;
      }

      public String deflt() {
        return NO_COLOR;
      }
    };
  }
}
