// Stand-in for the maker's DPU service client: an inclusive range of positions in a DPU memory.
package com.ralvinix.dpuservice.client;

public final class MemoryRange {
    private int start;
    private int end;

    private MemoryRange() {}

    public static MemoryRange aMemoryRange() { return new MemoryRange(); }

    public MemoryRange startingAtPosition(int start) {
        this.start = start;
        return this;
    }

    public MemoryRange endingAtPosition(int end) {
        this.end = end;
        return this;
    }

    public int start() { return start; }

    public int end() { return end; }
}
