/*
 * Renders memory words as text: dotted hex of the low 4 bytes or of 6 bytes, 4 printable ASCII
 * characters, or a bit string interleaved with separators and color strings placed by a Decorators
 * table. One shared instance does the formatting, and the static factories build the two decorator
 * layouts from the current execution context's outputs.
 */
package com.ralvinix.dpushell.service;

import com.ralvinix.dpushell.assembly.ExecutionContext;

import java.math.BigInteger;

public final class PrettyMemoryFormat {
    /**
     * Maps a bit index to a string printed just before that bit. The array length sets how many
     * low bits binStringOf shows, and unset slots add nothing.
     */
    public static class Decorators {
        private final String[] decorators;

        private Decorators(int decoratedStringLength) {
            this.decorators = new String[decoratedStringLength];
        }

        Decorators withDecorator(int atIndex, String value) {
            decorators[atIndex] = value;
            return this;
        }

        int length() {
            return decorators.length;
        }

        String atIndex(int index) {
            return decorators[index];
        }
    }

    public static Decorators toDisplayBinaryInstructions() {
        // Puts color strings before bits 47, 43, 38, 33, 28 and 23, which gives colored fields of
        // 4, 5, 5, 5 and 5 bits. The low 24 bits are then split into groups of four with
        // alternating dot and space.
        return new Decorators(48)
                .withDecorator(47, ExecutionContext.instance().outputs().blue())
                .withDecorator(43, " " + ExecutionContext.instance().outputs().cyan())
                .withDecorator(38, " " + ExecutionContext.instance().outputs().green())
                .withDecorator(33, " " + ExecutionContext.instance().outputs().magenta())
                .withDecorator(28, " " + ExecutionContext.instance().outputs().white())
                .withDecorator(3, ".")
                .withDecorator(23, " " + ExecutionContext.instance().outputs().yellow())
                .withDecorator(7, " ")
                .withDecorator(11, ".")
                .withDecorator(15, " ")
                .withDecorator(19, ".");
    }

    public static Decorators toDisplayBinaryData() {
        // Shows 32 bits as eight groups of four, as in 1111.0000 1111.0000 1111.0000 1111.0000,
        // with a color string before bit 31.
        return new Decorators(32)
                .withDecorator(3, ".")
                .withDecorator(7, " ")
                .withDecorator(11, ".")
                .withDecorator(15, " ")
                .withDecorator(19, ".")
                .withDecorator(23, " ")
                .withDecorator(31, ExecutionContext.instance().outputs().yellow())
                .withDecorator(27, ".");
    }

    public String hexStringOf4Bytes(BigInteger value) {
        //Keep only the last 8 hex digits
        long v = value.longValue();
        // For example, 0x12345678 formats as 0000000012345678, whose last 8 digits 12345678 become
        // 1234.5678; bits above the low 32 are dropped.
        String valueString = String.format("%016x", v);
        return prettyPrintHex(valueString.substring(valueString.length()-8, valueString.length()));
    }

    public String asciiStringOf4Bytes(BigInteger value) {
        StringBuilder builder = new StringBuilder(128);
        byte[] bytes = value.toByteArray();
        int swapByteIndex = bytes.length - 1; //toByteArray is big-endian: read in reverse order here
        for (int eachByte = 0; eachByte < 4; eachByte++) {
            if (eachByte >= bytes.length) {
                builder.append('.');
                continue;
            }
            // Bytes are signed, so values 0x80 and above are negative and print as '.'. For
            // example, 0x41424344 is read low byte first and gives DCBA, while 0x41 gives A
            // followed by three dots.
            int thisByte = bytes[swapByteIndex--];
            if (thisByte >= 0x20 && thisByte <= 0x7e) {
                builder.append((char)thisByte);
            } else {
                builder.append('.');
            }
        }
        return builder.toString();
    }

    public String hexStringOf6Bytes(BigInteger value) {
        // Left-pads to 12 hex digits, so 0xabc becomes 000000000abc and then 0000.0000.0abc.
        String asRawResult = String.format("%12s",value.toString(16)).replace(' ', '0');
        return prettyPrintHex(asRawResult);
    }

    public String binStringOf(BigInteger value, Decorators decorators) {
        StringBuilder builder = new StringBuilder(128);
        // Walks from the highest bit down so the text reads most significant first, with any
        // decorator emitted before its bit.
        for (int eachBit = decorators.length() - 1; eachBit >= 0; eachBit--) {
            String decorator = decorators.atIndex(eachBit);
            if (decorator != null) {
                builder.append(decorator);
            }
            if (value.testBit(eachBit)) {
                builder.append("1");
            } else {
                builder.append("0");
            }
        }
        return builder.toString();
    }

    private static String prettyPrintHex(String from) {
        StringBuilder builder = new StringBuilder(64);
        for (int eachIndex = 0; eachIndex < from.length(); eachIndex++) {
            if (eachIndex != 0 && (eachIndex % 4) == 0) {
                builder.append('.');
            }
            builder.append(from.charAt(eachIndex));
        }
        return builder.toString();
    }

    private static PrettyMemoryFormat instance = new PrettyMemoryFormat();
    public static PrettyMemoryFormat instance() { return instance; }
}
