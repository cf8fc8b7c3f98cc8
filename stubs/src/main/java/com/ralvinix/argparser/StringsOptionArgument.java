// Stand-in for the maker's command-line parser library (com.ralvinix.argparser): one or more words, each given as a String.
package com.ralvinix.argparser;

public class StringsOptionArgument extends StringOptionArgument {

    private StringsOptionArgument(String name) {
        super(name, true);
    }

    public static StringsOptionArgument expectingStringsCalled(String name) {
        return new StringsOptionArgument(name);
    }
}
