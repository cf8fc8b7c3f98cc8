/*
 * Handles "break" and its alias "b", which add, delete or reset breakpoints in the
 * BreakpointManager, or list them. The handler parses an operation. For add and del it then reads
 * a PC given as a number or a program label, and for add, del and reset a list of thread indexes.
 * An empty list targets every thread; otherwise the operation runs thread by thread and stops at
 * the first failure. Completion offers current program labels after "add" and existing breakpoints
 * after "del".
 */
package com.ralvinix.dpushell.command;

import com.ralvinix.dpushell.assembly.ExecutionContext;
import com.ralvinix.dpushell.debug.BreakpointDescription;
import com.ralvinix.dpushell.debug.BreakpointManager;
import com.ralvinix.dpushell.debug.BreakpointOperation;
import com.ralvinix.dpushell.service.Tokenized;

import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import jline.console.ConsoleReader;
import jline.console.completer.AggregateCompleter;
import jline.console.completer.ArgumentCompleter;
import jline.console.completer.Completer;
import jline.console.completer.NullCompleter;
import jline.console.completer.StringsCompleter;

final class BreakCommand implements CommandDescriptor {

    private static final BreakCommand instance = new BreakCommand();

    private static final CommandHandler doBreak = (input) -> {
        BreakpointOperation operation = input.getOneOf("breakpoint operation", BreakpointOperation.class);
        // A null operation means none could be parsed, so the command ends without action.
        if (operation == null) {
            return true;
        }
        List<Integer> breakOnThreads;
        Integer pc;
        switch (operation) {
            case add:
                // The PC may be a number or a label name, with 0 passed as the default; a null
                // result means parsing failed, and the command ends.
                pc = input.getOptionalIntegerOrLabel(0);
                if (pc == null) {
                    return true;
                }
                breakOnThreads = getListOfThreadsFrom(input);
                // A null list signals a parse failure, while an empty list is valid and means
                // every thread.
                if (breakOnThreads == null) {
                    return true;
                }
                return addBreakpoints(pc, breakOnThreads);
            case del:
                pc = input.getOptionalIntegerOrLabel(0);
                if (pc == null) {
                    return true;
                }
                breakOnThreads = getListOfThreadsFrom(input);
                if (breakOnThreads == null) {
                    return true;
                }
                return deleteBreakpoints(pc, breakOnThreads);
            case reset:
                breakOnThreads = getListOfThreadsFrom(input);
                if (breakOnThreads == null) {
                    return true;
                }
                return deleteAllBreakpoints(breakOnThreads);
            // Any other operation, such as list, only prints and always returns true.
            default:
                listBreakpoints();
        }
        return true;
    };

    private static List<Integer> getListOfThreadsFrom(Tokenized input) {
        return input.getListOfThreadIndexes();
    }

    /**
     * An empty list adds one breakpoint that applies to every thread. Otherwise threads are
     * handled in order until one fails; with threads [1, 2, 3] failing on 2, thread 1 keeps its
     * breakpoint, thread 3 is never tried, and the result is false.
     */
    private static boolean addBreakpoints(int pc, List<Integer> threadList) {
        if (threadList.isEmpty()) {
            return BreakpointManager.instance().addBreakpoint(pc);
        } else {
            boolean status = true;
            for (int eachThreadId : threadList) {
                status = BreakpointManager.instance().addBreakpoint(pc, eachThreadId);
                if (!status) {
                    break;
                }
            }
            return status;
        }
    }

    /**
     * Same pattern as adding: an empty list deletes the every-thread breakpoint at this PC,
     * otherwise deletions stop at the first thread that fails.
     */
    private static boolean deleteBreakpoints(int pc, List<Integer> threadList) {
        if (threadList.isEmpty()) {
            return BreakpointManager.instance().deleteBreakpoint(pc);
        } else {
            boolean status = true;
            for (int eachThreadId : threadList) {
                status = BreakpointManager.instance().deleteBreakpoint(pc, eachThreadId);
                if (!status) {
                    break;
                }
            }
            return status;
        }
    }

    /**
     * Clears all breakpoints, or only those of the listed threads, stopping at the first thread
     * whose reset fails.
     */
    private static boolean deleteAllBreakpoints(List<Integer> threadList) {
        if (threadList.isEmpty()) {
            return BreakpointManager.instance().deleteAllBreakpoints();
        } else {
            boolean status = true;
            for (int eachThreadId : threadList) {
                status = BreakpointManager.instance().deleteAllBreakpoints(eachThreadId);
                if (!status) {
                    break;
                }
            }
            return status;
        }
    }

    private static void listBreakpoints() {
        for (BreakpointDescription eachBreakpoint : BreakpointManager.instance().listBreakpoints()) {
            printBreakpoint(eachBreakpoint);
        }
    }

    private static void printBreakpoint(BreakpointDescription breakpoint) {
        // Each breakpoint prints either as an every-thread entry or with its specific thread ids.
        if (breakpoint.appliesToEveryThread()) {
            printBreakpointForEveryThread(breakpoint);
        } else {
            printBreakpointForSpecificThreads(breakpoint);
        }
    }

    private static void printBreakpointForEveryThread(BreakpointDescription breakpoint) {
        ExecutionContext.instance().outputs().print(ExecutionContext.instance().outputs().green()
                + "\t" + BreakpointManager.instance().breakpointAsString(breakpoint)
                + ExecutionContext.instance().outputs().deflt()
                + " on any thread");
    }

    private static void printBreakpointForSpecificThreads(BreakpointDescription breakpoint) {
        ExecutionContext.instance().outputs().print(ExecutionContext.instance().outputs().green() +
                "\t" + BreakpointManager.instance().breakpointAsString(breakpoint) +
                ExecutionContext.instance().outputs().deflt() +
                " on thread(s)" +
                listOfThreads(breakpoint));
    }

    /**
     * Each id gets a leading space, so threads 1 and 3 give " 1 3", which prints as "on thread(s)
     * 1 3".
     */
    private static String listOfThreads(BreakpointDescription breakpoint) {
        StringBuilder builder = new StringBuilder(128);
        for (int threadId : breakpoint.listThreads()) {
            builder.append(" ");
            builder.append(threadId);
        }
        return builder.toString();
    }

    private BreakCommand() {}

    @Override
    public String[] keywords() {
        return new String[] { "break", "b" };
    }

    @Override
    public CommandHandler handler() {
        return doBreak;
    }

    @Override
    public String help() {
        return "Add/delete a breakpoint at instruction <PC> for every thread <t> (every thread by default), or list breakpoints";
    }

    @Override
    public String syntax() {
        return "break|b add|del|reset|list [<PC>] [<t>]*";
    }

    /**
     * A single static completer shared by every console; its instance initializer registers the
     * label listener once, when this class initializes.
     */
    private static Completer breakpointLocationCompleter = new Completer() {
        private final StringsCompleter stringsCompleter = new StringsCompleter();
        {
            ExecutionContext.instance().listenToLabelModificationsInPrograms((tracker) -> {
                // The list is cleared before refilling, so labels removed from the program stop
                // being offered.
                stringsCompleter.getStrings().clear();
                for (String eachLabel : tracker.currentLabels().keySet()) {
                    stringsCompleter.getStrings().add(eachLabel);
                }
            });
        }
        @Override
        public int complete(String buffer, int cursor, List<CharSequence> candidates) {
            return stringsCompleter.complete(buffer, cursor, candidates);
        }
    };

    @Override
    public void addOptionalCompleter(ConsoleReader reader) {
        ArgumentCompleter forTheseArgsAdd = new ArgumentCompleter(new StringsCompleter(keywords()),
                new StringsCompleter("add"),
                breakpointLocationCompleter,
                new NullCompleter());
        // offer existing breakpoints, by label name when one matches their PC
        ArgumentCompleter forTheseArgsDel = new ArgumentCompleter(new StringsCompleter(keywords()),
                new StringsCompleter("del"),
                new DynamicCompleter(() -> StreamSupport.stream(BreakpointManager.instance().listBreakpoints().spliterator(), false)
                        .map((bk) -> {
                            // A linear scan maps each breakpoint's PC to a label. When several
                            // labels share that PC, the first in the map's iteration order wins; a
                            // PC with no label is offered as decimal text, and distinct() drops
                            // repeats such as per-thread breakpoints at one PC.
                            Map<String, Integer> labels = ExecutionContext.instance().getProgramLabelTracker().currentLabels();
                            for (Map.Entry<String, Integer> eachEntry : labels.entrySet()) {
                                if (bk.pc() == eachEntry.getValue()) {
                                    return eachEntry.getKey();
                                }
                            }
                            return Integer.toString(bk.pc());
                        })
                        .distinct()
                        .toArray(String[]::new)),
                new NullCompleter());
        // "reset" and "list" complete only the operation word; no thread indexes are offered.
        ArgumentCompleter forTheseArgsDefault = new ArgumentCompleter(new StringsCompleter(keywords()),
                new StringsCompleter("reset", "list"),
                new NullCompleter());
        reader.addCompleter(new AggregateCompleter(forTheseArgsAdd, forTheseArgsDel, forTheseArgsDefault));
    }

    static BreakCommand instance() {
        return instance;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
