// Stand-in for the maker's DPU service entities: a pointer to another type of the debug information.
package com.ralvinix.dpuservice.commons.entity.debugger;

import java.util.Map;

/**
 * Named 'target *', or 'ret (*)(params)' for subroutine targets; values print as 0x hex.
 */
public class ModifiedType extends Type {
    private int referencedType;

    public int referencedType() { return referencedType; }

    @Override
    public String name(Map<Integer, Type> types) {
        Type referenced = types.get(referencedType);
        if (referenced instanceof Subroutine) {
            return ((Subroutine) referenced).pointerName(types);
        }
        return nameOf(referencedType, types) + " *";
    }

    @Override
    public String details(Map<Integer, Type> types) {
        return " (" + size() + " bytes, pointer to " + nameOf(referencedType, types) + ")";
    }

    @Override
    public String format(byte[] value, Map<Integer, Type> types) {
        return "0x" + valueOf(value).toString(16);
    }
}
