// Stand-in for the maker's DPU disassembler. It does not know the DPU instruction set: an instruction is
// rendered as its 48-bit word, `0x` and 12 hex digits, the form that the stand-in assembler reads back.
package com.ralvinix.disasm;

import java.math.BigInteger;
import java.util.Map;

public final class DpuDisassembler {
    private DpuDisassembler() {}

    /** @param labels the program's labels, which a real disassembler would put in place of the addresses */
    public static String prettyDecode(BigInteger instruction, Map<String, Integer> labels) {
        return String.format("0x%012x", instruction);
    }
}
