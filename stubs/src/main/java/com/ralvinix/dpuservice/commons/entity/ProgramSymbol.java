// Stand-in for the maker's DPU service entities: a symbol of a program, in zone IRAM, WRAM, MRAM or ABS.
package com.ralvinix.dpuservice.commons.entity;

public record ProgramSymbol(String name, String zone, int value) {}
