// Stand-in for the maker's DPU service client: the PC, flags and work registers of one DPU thread.
package com.ralvinix.dpuservice.client.std;

import com.ralvinix.Longword;

import java.util.List;

/**
 * Getters return the given values; the PC prints as at least four lowercase hex digits.
 */
public final class ThreadRegistersAndFlags {
    private final int pc;
    private final boolean zeroFlag;
    private final boolean carryFlag;
    private final List<Longword> workRegisters;

    public ThreadRegistersAndFlags(int pc, boolean zeroFlag, boolean carryFlag, List<Longword> workRegisters) {
        this.pc = pc;
        this.zeroFlag = zeroFlag;
        this.carryFlag = carryFlag;
        this.workRegisters = workRegisters;
    }

    public int getPcAsIntegerIfDefined() { return pc; }

    public String getPcAsStringIfDefined() { return String.format("%04x", pc); }

    public String getZeroFlagAsStringIfDefined() { return zeroFlag ? "1" : "0"; }

    public String getCarryFlagAsStringIfDefined() { return carryFlag ? "1" : "0"; }

    public List<Longword> getWorkRegisters() { return workRegisters; }
}
