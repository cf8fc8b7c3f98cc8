// Stand-in for the maker's DPU service entities: a line of a source file, the file given by its id.
package com.ralvinix.dpuservice.commons.entity.debugger;

public record SourceLocation(int fileId, int lineNumber) {}
