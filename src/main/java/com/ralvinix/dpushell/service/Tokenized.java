/*
 * Holds the words of one command line plus a read cursor, and hands them out one at a time to
 * typed getters. Words are added through package-private addWord, then getCommand takes the first
 * word as the command keyword, and argument parsing calls the getters in the order the command's
 * syntax needs. Required getters consume a word and, on missing or bad input, print an error
 * through the shared output and return null. Optional getters return a default when input has run
 * out; those built on peekNextItem leave a word they cannot parse for the next getter. Numbers may
 * be decimal or "0x"-prefixed hexadecimal.
 */
package com.ralvinix.dpushell.service;

import com.ralvinix.dpushell.assembly.ExecutionContext;
import com.ralvinix.dpushell.command.CommandDescriptor;
import com.ralvinix.dpushell.command.CommandInstance;
import com.ralvinix.properties.DpuServiceProperties;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class Tokenized {

    private final List<String> words = new ArrayList<> ();
    /**
     * Index of the next unread word; it only grows and never passes words.size().
     */
    private int readIndex = 0;

    void addWord(String word) {
        words.add (word);
    }

    /**
     * Returns null at the end of input rather than throwing, which every getter uses as its
     * "missing" signal.
     */
    private String nextItem() {
        if (readIndex == words.size ()) {
            return null;
        } else {
            return words.get (readIndex++);
        }
    }

    private String peekNextItem() {
        if (readIndex == words.size ()) {
            return null;
        } else {
            return words.get (readIndex);
        }
    }

    /**
     * Consumes the keyword. Null is returned both for an unknown keyword and for a command that is
     * not available now, and each case prints its own error.
     */
    public CommandDescriptor getCommand() {
        String item = nextItem ();
        if (item != null) {
            CommandDescriptor thisCommand = CommandInstance.instance ().getDescriptorForKeyword (item);
            if (thisCommand == null) {
                ExecutionContext.instance ().outputs ().error ("unknown command '" + item + "'");
            } else if (!thisCommand.isAvailable ()) {
                ExecutionContext.instance ().outputs ().error ("command '" + item + "' not available in current context");
                thisCommand = null;
            }
            return thisCommand;
        } else {
            ExecutionContext.instance ().outputs ().error ("no command found");
            return null;
        }
    }

    /**
     * Hex is parsed unsigned, so "0xFFFFFFFF" gives -1, while decimal goes through parseInt, so
     * "-5" is accepted. Only lowercase "0x" counts as hex: "0X10" fails, as does a bare "0x".
     * Failures throw NumberFormatException, which is an IllegalArgumentException, so callers
     * catching either are covered.
     */
    private static int intFromString(String item) {
        if (item.startsWith ("0x")) {
            return Integer.parseUnsignedInt (item.substring (2), 16);
        }
        return Integer.parseInt (item);
    }

    /**
     * Null and the default mean different things: the default means no word was left, and null
     * means a word was consumed but was not a number.
     */
    public Integer getOptionalInteger(int withDefault) {
        String item = nextItem ();
        if (item == null) {
            return withDefault;
        } else {
            try {
                return intFromString (item);
            } catch (IllegalArgumentException e) {
                ExecutionContext.instance ().outputs ().error ("invalid integer value '" + item + "'");
                return null;
            }
        }
    }

    public Integer getOptionalIntegerOrLabel(int withDefault) {
        String item = nextItem ();
        if (item == null) {
           return withDefault;
        } else {
            // The label map is checked before parsing, so a label whose name looks like a number
            // wins over the number.
            Integer fetchedLabelIfAny = ExecutionContext.instance().getProgramLabelTracker().currentLabels().get(item);
            if (fetchedLabelIfAny == null) {
                try {
                    return intFromString(item);
                } catch (IllegalArgumentException e) {
                    ExecutionContext.instance().outputs().error("invalid integer or label value '" + item + "'");
                    return null;
                }
            } else {
              return fetchedLabelIfAny;
            }
        }
    }

    /**
     * The variables map must not be null; a variable mapped to null is treated as absent and its
     * name is then parsed as a number.
     */
    public Integer getOptionalIntegerOrVariable(int withDefault, Map<String, Integer> variables) {
        String item = nextItem();
        if (item == null) {
           return withDefault;
        } else {
            Integer fetchedVariableIfAny = variables.get(item);
            if (fetchedVariableIfAny == null) {
                try {
                    return intFromString(item);
                } catch (IllegalArgumentException e) {
                    ExecutionContext.instance().outputs().error("invalid integer value '" + item + "'");
                    return null;
                }
            } else {
              return fetchedVariableIfAny;
            }
        }
    }

    public Integer getInteger(String nickName) {
        String item = nextItem ();
        if (item == null) {
            ExecutionContext.instance ().outputs ().error (nickName + " argument missing");
            return null;
        } else {
            try {
                return intFromString (item);
            } catch (NumberFormatException e) {
                ExecutionContext.instance ().outputs ().error ("invalid number '" + item + "'");
                return null;
            }
        }
    }

    /**
     * Valid indexes run from 0 to numberOfDpuThreads() - 1; if that count were 16, "16" would be
     * rejected with an error and null.
     */
    public Integer getThreadIndex(String nickName) {
        Integer tid = getInteger (nickName);
        if (tid != null) {
            if (tid >= DpuServiceProperties.numberOfDpuThreads() || tid < 0) {
                ExecutionContext.instance ().outputs ().error ("invalid index '" + tid + "'");
                return null;
            }
        }
        return tid;
    }

    /**
     * Only a valid, in-range number is consumed. A non-numeric word is left unread and the default
     * is returned, so a following getter can use it; a number out of range is also left unread but
     * gives an error and null.
     */
    public Integer getOptionalThreadIndex(int defaultValue) {
        String item = peekNextItem ();
        if (item == null) {
            return defaultValue;
        } else {
            try {
                int tid = intFromString (item);
                if (tid >= DpuServiceProperties.numberOfDpuThreads() || tid < 0) {
                    ExecutionContext.instance ().outputs ().error ("invalid index '" + tid + "'");
                    return null;
                }
                ++readIndex;
                return tid;

            } catch (IllegalArgumentException e) {
                return defaultValue;
            }
        }
    }

    /**
     * Reads numbers until input runs out, which getOptionalInteger reports as -1, or until a word
     * is not a number, where it has already printed an error. A literal "-1" word also ends the
     * list. Any index out of range makes the whole result null.
     */
    public List<Integer> getListOfThreadIndexes() {
        List<Integer> tids = new ArrayList<> ();
        for (
                Integer tid = getOptionalInteger(-1);
                tid != null && tid != -1;
                tid = getOptionalInteger(-1))
        {
            if (tid >= DpuServiceProperties.numberOfDpuThreads() || tid < 0) {
                ExecutionContext.instance ().outputs ().error ("invalid index '" + tid + "'");
                return null;
            }
            tids.add (tid);
        }
        return Collections.unmodifiableList (tids);
    }

    /**
     * A word starting with "-" names an index to exclude: "3 -5" gives include [3], exclude [5].
     * Reading stops, without consuming, at the first word that is not a number. With nothing
     * included the list starts from allTids, which is then returned and edited by removeAll, so
     * allTids must be modifiable; for example "-2" alone yields allTids without 2. Ranges are not
     * checked here.
     */
    public List<Integer> getListOfThreadIndexesWithExclusion(List<Integer> allTids) {
        List<Integer> tids = new ArrayList<> ();
        List<Integer> excludedTids = new ArrayList<> ();
        String item = peekNextItem ();
        while (item != null) {
            boolean excluded;
            if (item.startsWith ("-")) {
                excluded = true;
                item = item.substring (1);
            } else {
                excluded = false;
            }
            try {
                int tid = intFromString (item);
                if (excluded) {
                    excludedTids.add (tid);
                } else {
                    tids.add (tid);
                }
            } catch (IllegalArgumentException e) {
                break;
            }
            ++readIndex;
            item = peekNextItem ();
        }
        if (tids.isEmpty ()) {
            tids = allTids;
        }
        tids.removeAll (excludedTids);
        return tids;
    }

    /**
     * The word must match a constant name exactly, including case.
     */
    public <T extends Enum<T>> T getOneOf(String nickName, Class<T> clazz) {
        String item = nextItem ();
        if (item == null) {
            ExecutionContext.instance ().outputs ().error (nickName + " argument missing");
            return null;
        } else {
            try {
                return Enum.valueOf (clazz, item);
            } catch (IllegalArgumentException e) {
                ExecutionContext.instance ().outputs ().error ("invalid " + nickName + " argument");
                return null;
            }
        }
    }

    /**
     * The word is consumed only when it names a constant; otherwise it is left for the next
     * getter.
     */
    public <T extends Enum<T>> T getOptionalOneOf(Class<T> clazz, T defaultValue) {
        String item = peekNextItem ();
        if (item == null) {
            return defaultValue;
        } else {
            try {
                T result = Enum.valueOf (clazz, item);
                nextItem ();
                return result;
            } catch (IllegalArgumentException e) {
                return defaultValue;
            }
        }
    }

    public <T extends Enum<T>> T getOptionalOneOfOrNull(Class<T> clazz) {
        String item = peekNextItem ();
        if (item == null) {
            return null;
        } else {
            try {
                T result = Enum.valueOf (clazz, item);
                nextItem ();
                return result;
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    /**
     * A relative path is resolved against the process's working directory.
     */
    public Path getPath() {
        String path = nextItem ();
        if (path == null) {
            ExecutionContext.instance ().outputs ().error ("no file specified");
            return null;
        } else {
            return Paths.get (path).toAbsolutePath ();
        }
    }

    public Path getOptionalPath(Path withDefault) {
        String item = nextItem ();
        if (item == null) {
            return withDefault;
        } else {
            return Paths.get (item).toAbsolutePath ();
        }
    }

    /**
     * Reads all remaining words. On the first bad word it prints an error and returns an empty
     * list, leaving any later words unread; an empty list is also what no words at all produce.
     */
    public List<Integer> getListOfIntegers() {
        List<Integer> ints = new ArrayList<> ();
        for (String item = nextItem (); item != null; item = nextItem ()) {
            try {
                ints.add (intFromString (item));
            } catch (NumberFormatException e) {
                ExecutionContext.instance ().outputs ().error ("invalid integer argument '" + item + "'");
                return new ArrayList<> ();
            }
        }
        return ints;
    }

    public String getString(String name) {
        String str = nextItem ();
        if (str == null) {
            ExecutionContext.instance ().outputs ().error ("no specified " + name);
            return null;
        }
        return str;
    }

    public String getOptionalString() {
        if (peekNextItem() == null) {
            return null;
        }
        return nextItem ();
    }

    /**
     * Joins all remaining words with single spaces, so any other spacing in the original input is
     * not kept.
     */
    public String getStringExpression(String name) {
        StringBuilder builder = new StringBuilder ();
        for (String currentItem = nextItem (); currentItem != null; currentItem = nextItem ()) {
            builder.append (currentItem);
            builder.append (" ");
        }
        String pattern = builder.toString ().trim();
        if (pattern.isEmpty ()) {
            ExecutionContext.instance ().outputs ().error ("no specified " + name);
            return null;
        }
        return pattern;
    }
}
