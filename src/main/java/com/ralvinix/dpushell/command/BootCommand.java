/*
 * Handles "boot" and its alias "r", which boot the current DPU. The handler gives GenericRunner
 * the service's boot call and continue call. An optional "&" argument turns on background
 * execution; any other argument is ignored.
 */
package com.ralvinix.dpushell.command;

import com.ralvinix.dpushell.service.Dpu;

import jline.console.ConsoleReader;
import jline.console.completer.AggregateCompleter;
import jline.console.completer.ArgumentCompleter;
import jline.console.completer.NullCompleter;
import jline.console.completer.StringsCompleter;

final class BootCommand implements CommandDescriptor {

    private static final BootCommand instance = new BootCommand();

    private static final CommandHandler doBoot = (input) -> {
        String optionalArg = input.getOptionalString();
        // a trailing "&" runs the DPU in the background
        boolean backgroundExecution = "&".equals(optionalArg);
        // Both service calls are wrapped in lambdas, so they run only when GenericRunner invokes
        // them, and each reads Dpu.id() at that moment.
        return new GenericRunner(() -> Dpu.service().boot(Dpu.id()),
                () -> Dpu.service().cont(Dpu.id()))
                .execute(backgroundExecution);
    };

    @Override
    public String[] keywords() {
        return new String[] { "boot", "r" };
    }

    @Override
    public CommandHandler handler() {
        return doBoot;
    }

    @Override
    public String help() {
        return "Boot the DPU";
    }

    @Override
    public String syntax() {
        return "boot|r";
    }

    @Override
    public void addOptionalCompleter(ConsoleReader reader) {
        // Completion stops after the keyword, since "&" is the only argument and it is not
        // offered.
        ArgumentCompleter forTheseArgs = new ArgumentCompleter(new StringsCompleter(keywords()),
                new NullCompleter());
        reader.addCompleter(new AggregateCompleter(forTheseArgs));
    }

    static BootCommand instance() {
        return instance;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
