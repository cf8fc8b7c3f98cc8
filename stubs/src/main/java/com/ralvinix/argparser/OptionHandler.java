// Stand-in for the maker's command-line parser library (com.ralvinix.argparser): what to do with an option.
package com.ralvinix.argparser;

public interface OptionHandler {

    /** Called once per value; userArgument is the converted value, or null for an option without argument. */
    <T> boolean handleOption(T userArgument);
}
