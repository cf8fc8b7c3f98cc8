// Stand-in for the maker's DPU service entities: what loading a program wrote into the memories.
package com.ralvinix.dpuservice.commons.entity;

public record LoadedProgramInfo(boolean wasLoaded, int iramUsage, int wramUsageInBytes, int mramUsageInBytes) {}
