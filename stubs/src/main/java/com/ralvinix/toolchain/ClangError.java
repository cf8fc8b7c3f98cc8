// Stand-in for the maker's DPU toolchain library: the toolchain failed; the message holds its diagnostics.
package com.ralvinix.toolchain;

public class ClangError extends Exception {
    public ClangError(String diagnostics) {
        super(diagnostics);
    }
}
