// Stand-in for the maker's command-line parser library (com.ralvinix.argparser): one word, given as an Integer.
package com.ralvinix.argparser;

public class IntegerOptionArgument extends OptionArgument {

    private IntegerOptionArgument(String name) {
        super(name, false);
    }

    public static IntegerOptionArgument expectingIntegerCalled(String name) {
        return new IntegerOptionArgument(name);
    }

    @Override
    Object convert(String word) {
        try {
            return Integer.valueOf(word);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(usageName + " must be an integer, not '" + word + "'");
        }
    }
}
