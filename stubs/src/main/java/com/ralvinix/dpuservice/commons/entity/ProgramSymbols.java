// Stand-in for the maker's DPU service entities: the symbols of a program.
package com.ralvinix.dpuservice.commons.entity;

import java.util.List;

public record ProgramSymbols(List<ProgramSymbol> toJavaList) {}
