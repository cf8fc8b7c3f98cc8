// Stand-in for the maker's command-line parser library (com.ralvinix.argparser): a wrong command line.
package com.ralvinix.argparser;

public class UserArgumentException extends Exception {

    public UserArgumentException(String message) {
        super(message);
    }
}
