// Stand-in for the maker's DPU service entities: the call stack of a thread.
package com.ralvinix.dpuservice.commons.entity;

import java.util.List;

public record Backtrace(List<CallStackEntry> toJavaList) {
    public record CallStackEntry(String unwrapFunctionName,
                                 int pc,
                                 int stackPointer,
                                 int callR,
                                 boolean isScopeValid,
                                 List<String> variablesAsJavaList) {}
}
