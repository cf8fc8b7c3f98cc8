/*
 * Registers the "continue"/"c" shell command, which resumes a booted DPU program. Its handler
 * first checks the execution state and reports an error instead of running when continuing is not
 * allowed. Otherwise it runs the resume through a GenericRunner, in the background when the
 * optional argument is "&".
 */
package com.ralvinix.dpushell.command;

import com.ralvinix.dpushell.assembly.ExecutionContext;
import com.ralvinix.dpushell.service.Dpu;

import jline.console.ConsoleReader;
import jline.console.completer.AggregateCompleter;
import jline.console.completer.ArgumentCompleter;
import jline.console.completer.NullCompleter;
import jline.console.completer.StringsCompleter;

final class ContinueCommand implements CommandDescriptor {

    private final static ContinueCommand instance = new ContinueCommand();

    private final static CommandHandler doContinue = input -> {

        // When continuing is not allowed, the handler prints an error and returns true without
        // touching the DPU.
        if (!ExecutionContext.instance().getProgramExecutionState().allowsToUseContinue()) {
            ExecutionContext.instance().outputs().error("no program running - please boot first");
            return true;
        }

        final String optionalArg = input.getOptionalString();
        // Only the exact string "&" selects background execution; any other argument, or none,
        // runs in the foreground.
        final boolean backgroundExecution = "&".equals(optionalArg);

        // Both suppliers issue the same cont call on the current DPU id.
        return new GenericRunner(
                () -> Dpu.service().cont(Dpu.id()),
                () -> Dpu.service().cont(Dpu.id())
        ).execute(backgroundExecution);
    };

    @Override
    public String[] keywords() {
        return new String[] {"continue", "c"};
    }

    @Override
    public CommandHandler handler() {
        return doContinue;
    }

    @Override
    public String help() {
        return "Run DPU";
    }

    @Override
    public String syntax() {
        return "continue|c";
    }

    @Override
    public void addOptionalCompleter(final ConsoleReader reader) {
        // Completes a keyword in first position and offers nothing after it.
        final ArgumentCompleter forTheseArgs = new ArgumentCompleter(
                new StringsCompleter(this.keywords()),
                new NullCompleter()
        );
        reader.addCompleter(new AggregateCompleter(forTheseArgs));
    }

    static ContinueCommand instance() {
        return instance;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
