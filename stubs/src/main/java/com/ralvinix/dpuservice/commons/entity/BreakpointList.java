// Stand-in for the maker's DPU service entities: the debug breakpoints of a DPU.
package com.ralvinix.dpuservice.commons.entity;

import java.util.List;

public final class BreakpointList {
    private BreakpointList() {}

    public record Breakpoint(int location, boolean isEnabled, List<Integer> threadsAsJavaList) {}
}
