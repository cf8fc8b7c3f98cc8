// Stand-in for the maker's command-line parser library (com.ralvinix.argparser): the options of a program and the parser.
package com.ralvinix.argparser;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Options {

    private final String programName;
    private final List<Option> options = new ArrayList<>();

    private Options(String programName) {
        this.programName = programName;
    }

    public static Options forProgram(String programName) {
        return new Options(programName);
    }

    public Options with(Option option) {
        options.add(option);
        return this;
    }

    /** Calls the handlers; false if help was asked for or a handler returned false. */
    public boolean parseAndValidateUserInput(String[] args) throws UserArgumentException {
        Map<Option, Integer> counts = new HashMap<>();
        int i = 0;
        while (i < args.length) {
            String word = args[i++];
            Option option = optionFor(word);
            if (option == null && (word.equals("-h") || word.equals("--help"))) {
                printUsage(System.out);
                return false;
            }
            if (option == null) {
                fail(word.startsWith("-") ? "unknown option " + word : "unexpected argument " + word);
            }
            if (counts.merge(option, 1, Integer::sum) > 1 && option.unique) {
                fail("option -" + option.name + " given more than once");
            }
            List<String> values = new ArrayList<>();
            if (option.argument == null) {
                values.add(null);
            } else if (!word.equals("-" + option.name)) {
                values.add(word.substring(option.name.length() + 1));
            } else if (option.argument.severalWords) {
                while (i < args.length && !args[i].startsWith("-")) {
                    values.add(args[i++]);
                }
            } else if (i < args.length) {
                values.add(args[i++]);
            }
            if (values.isEmpty()) {
                fail("missing " + option.argument.usageName + " after -" + option.name);
            }
            for (String value : values) {
                Object converted = null;
                try {
                    converted = value == null ? null : option.argument.convert(value);
                } catch (IllegalArgumentException e) {
                    fail("-" + option.name + ": " + e.getMessage());
                }
                if (option.handler != null && !option.handler.handleOption(converted)) {
                    return false;
                }
            }
        }
        for (Option option : options) {
            if (option.required && !counts.containsKey(option)) {
                fail("missing option -" + option.name);
            }
        }
        return true;
    }

    /** The option called exactly like the word, else the longest one that accepts an argument stuck to it. */
    private Option optionFor(String word) {
        Option stuck = null;
        for (Option option : options) {
            if (word.equals("-" + option.name)) {
                return option;
            }
            if (option.stuckArgument && option.argument != null && word.startsWith("-" + option.name)
                    && (stuck == null || option.name.length() > stuck.name.length())) {
                stuck = option;
            }
        }
        return stuck;
    }

    private void fail(String message) throws UserArgumentException {
        System.err.println(programName + ": " + message);
        printUsage(System.err);
        throw new UserArgumentException(message);
    }

    private void printUsage(PrintStream out) {
        out.println("usage: " + programName + " [options]");
        for (Option option : options) {
            out.println(option.usageLine());
        }
    }
}
