/*
 * A composite Output. Every call goes to a master output, and error, print and log also go to the
 * additional outputs registered since the last flush. Echo, the logo and color codes use the
 * master alone. flush touches only the additional outputs and then drops them, so each
 * registration lasts until the next flush; GenericCommandProcessor flushes after most commands.
 */
package com.ralvinix.dpushell.service;

import com.ralvinix.dpushell.assembly.ExecutionContext;

import java.util.ArrayList;
import java.util.List;

public class Outputs implements Output {
    private final Output master;
    /**
     * Emptied by every flush, even when one of its flushes throws.
     */
    private final List<Output> optionals = new ArrayList<>();

    public Outputs(Output master) {
        this.master = master;
    }

    public void registerAdditionalOutput(Output more) {
        optionals.add(more);
    }

    private void clearAdditionalOutputs() {
        optionals.clear();
    }

    @Override
    public void error(String message) {
        master.error(message);
        optionals.forEach(o -> o.error(message));
        // Checked after every output got the message. When the context traps errors, the process
        // exits with status 1.
        if (ExecutionContext.instance().mustTrapErrors()) {
            System.exit(1);
        }
    }

    @Override
    public void print(String message) {
        master.print(message);
        optionals.forEach(o -> o.print(message));
    }

    @Override
    public void log(String message) {
        master.log(message);
        optionals.forEach(o -> o.log(message));
    }

    @Override
    public void echo(String input) {
        master.echo(input);
    }

    @Override
    public void flush() {
        // The master is never flushed here. If one flush throws, the outputs after it are skipped,
        // but the list is still cleared.
        try {
            for (Output eachAdditionalOutput : optionals) {
                eachAdditionalOutput.flush();
            }
        } finally {
            clearAdditionalOutputs();
        }
    }

    @Override
    public void logo() {
        master.logo();
    }

    @Override
    public String red() {
        return master.red();
    }

    @Override
    public String green() {
        return master.green();
    }

    @Override
    public String yellow() {
        return master.yellow();
    }

    @Override
    public String blue() {
        return master.blue();
    }

    @Override
    public String magenta() {
        return master.magenta();
    }

    @Override
    public String cyan() {
        return master.cyan();
    }

    @Override
    public String white() {
        return master.white();
    }

    @Override
    public String deflt() {
        return master.deflt();
    }
}
