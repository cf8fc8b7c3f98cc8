/*
 * Offers the strings returned by a supplier as completions, building a new StringsCompleter on
 * every request so the candidates follow changes made after installation.
 */
package com.ralvinix.dpushell.command;

import java.util.List;
import java.util.function.Supplier;

import jline.console.completer.Completer;
import jline.console.completer.StringsCompleter;

public class DynamicCompleter implements Completer {
    private Supplier<String[]> supplier;

    public DynamicCompleter(Supplier<String[]> supplier) {
        this.supplier = supplier;
    }

    @Override
    public int complete(String buffer, int cursor, List<CharSequence> candidates) {
        StringsCompleter completer = new StringsCompleter(supplier.get());
        return completer.complete(buffer, cursor, candidates);
    }
}
