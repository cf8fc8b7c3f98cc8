// Stand-in for the maker's command-line parser library (com.ralvinix.argparser): base of the option arguments.
package com.ralvinix.argparser;

public abstract class OptionArgument {

    final String usageName;
    final boolean severalWords;

    protected OptionArgument(String name, boolean severalWords) {
        this.usageName = "<" + name + ">";
        this.severalWords = severalWords;
    }

    /** The help text with %A (and, for enums, %B) replaced. */
    String describe(String help) {
        return help.replace("%A", usageName);
    }

    /** The word as the handler gets it (here the word itself); throws IllegalArgumentException saying what is wrong. */
    Object convert(String word) {
        return word;
    }
}
