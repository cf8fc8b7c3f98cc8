// Stand-in for the maker's command-line parser library (com.ralvinix.argparser): one word, given as a String.
package com.ralvinix.argparser;

public class StringOptionArgument extends OptionArgument {

    StringOptionArgument(String name, boolean severalWords) {
        super(name, severalWords);
    }

    public static StringOptionArgument expectingStringsCalled(String name) {
        return new StringOptionArgument(name, false);
    }
}
