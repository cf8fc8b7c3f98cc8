// Stand-in for the maker's DPU service entities: the WRAM stack of a tasklet.
package com.ralvinix.dpuservice.commons;

public record StackInfo(int offset, int length) {}
