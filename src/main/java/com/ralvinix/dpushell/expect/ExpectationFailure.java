/*
 * An unchecked exception carrying an expectation failure message. Its constructor is
 * package-private, so only this package can create one.
 */
package com.ralvinix.dpushell.expect;

public class ExpectationFailure extends RuntimeException {
  ExpectationFailure(String message) {
    super(message);
  }
}
