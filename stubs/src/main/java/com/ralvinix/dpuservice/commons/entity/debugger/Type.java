// Stand-in for the maker's DPU service entities: a type of the debug information of a program, here a base
// type (name, size, signedness); ModifiedType and Subroutine are the others. Types refer to each other by code.
package com.ralvinix.dpuservice.commons.entity.debugger;

import java.math.BigInteger;
import java.util.Map;

public class Type {
    private int code;
    private String name;
    private int size;
    private boolean signed;

    public int code() { return code; }

    public int size() { return size; }

    public String name(Map<Integer, Type> types) { return name; }

    public String details(Map<Integer, Type> types) {
        return " (" + size + " bytes, " + (signed ? "signed" : "unsigned") + ")";
    }

    /** @return the little-endian integer that the bytes hold, in decimal */
    public String format(byte[] value, Map<Integer, Type> types) {
        return valueOf(value).toString();
    }

    /** @return the little-endian integer that the bytes hold */
    public BigInteger valueOf(byte[] value) {
        return littleEndianValueOf(value, signed);
    }

    public static BigInteger littleEndianValueOf(byte[] value, boolean signed) {
        byte[] bigEndian = new byte[value.length + 1];
        for (int eachByte = 0; eachByte < value.length; eachByte++) {
            bigEndian[value.length - eachByte] = value[eachByte];
        }
        if (signed && value.length != 0 && value[value.length - 1] < 0) {
            bigEndian[0] = (byte) 0xff;
        }
        return new BigInteger(bigEndian);
    }

    static String nameOf(Integer code, Map<Integer, Type> types) {
        if (code == null) {
            return "void";
        }
        Type type = types.get(code);
        return type == null ? "<type #" + code + ">" : type.name(types);
    }
}
