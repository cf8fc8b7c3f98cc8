// Stand-in for the maker's DPU service entities: the bytes of a variable and the code of its type.
package com.ralvinix.dpuservice.commons.entity.debugger;

public record TypedValue(int typed, byte[] value) {}
