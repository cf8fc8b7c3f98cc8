// Stand-in for the maker's DPU service entities: the variables visible to a thread, with their type codes.
package com.ralvinix.dpuservice.commons.entity;

public final class TypedVariables {
    private TypedVariables() {}

    public record TypedVariable(String name, int typeCode) {}
}
