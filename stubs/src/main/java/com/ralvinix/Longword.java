// Stand-in for the maker's 32-bit word (com.ralvinix.Longword): built from little-endian bytes or from an int.
package com.ralvinix;

public class Longword {

    private final int value;

    private Longword(int value) {
        this.value = value;
    }

    public static Longword fromInteger(int value) {
        return new Longword(value);
    }

    /** bytes[0] is the lowest byte; missing high bytes are 0. */
    public static Longword fromBytesInOrder(byte[] bytes) {
        int value = 0;
        for (int i = 0; i < Math.min(4, bytes.length); i++) {
            value |= (bytes[i] & 0xff) << (8 * i);
        }
        return new Longword(value);
    }

    public int toInteger() {
        return value;
    }

    public String toBinaryString() {
        return String.format("%32s", Integer.toBinaryString(value)).replace(' ', '0');
    }

    @Override
    public String toString() {
        return String.format("%08x", value);
    }
}
