// Stand-in for the maker's DPU service entities: the current and initial heap pointers of a DPU program.
package com.ralvinix.dpuservice.commons;

public record HeapPointerInfo(int currentHeapPointer, int initialHeapPointer) {}
