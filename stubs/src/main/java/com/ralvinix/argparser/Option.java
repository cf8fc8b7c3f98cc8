// Stand-in for the maker's command-line parser library (com.ralvinix.argparser): one option, built fluently.
package com.ralvinix.argparser;

public class Option {

    String name;
    String help = "";
    OptionArgument argument;
    OptionHandler handler;
    boolean required = true;
    boolean unique = true;
    boolean stuckArgument = false;

    public Option withShortName(String name) { this.name = name; return this; }
    public Option withHelp(String help) { this.help = help; return this; }
    public Option withArgument(OptionArgument argument) { this.argument = argument; return this; }
    public Option handledBy(OptionHandler handler) { this.handler = handler; return this; }
    public Option notRequired() { required = false; return this; }
    public Option unique() { unique = true; return this; }
    public Option notUnique() { unique = false; return this; }
    public Option acceptsStuckArgument() { stuckArgument = true; return this; }

    String usageLine() {
        if (argument == null) {
            return String.format("  %-24s %s", "-" + name, help);
        }
        return String.format("  %-24s %s", "-" + name + " " + argument.usageName, argument.describe(help));
    }
}
