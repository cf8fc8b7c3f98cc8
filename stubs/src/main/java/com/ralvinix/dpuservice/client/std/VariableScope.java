// Stand-in for the maker's DPU service client: where to look a variable up, a PC and a stack pointer.
package com.ralvinix.dpuservice.client.std;

public record VariableScope(int pc, int stackPointer) {}
