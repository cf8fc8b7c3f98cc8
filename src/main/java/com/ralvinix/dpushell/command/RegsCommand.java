/*
 * Prints the program counter, zero flag, carry flag and every work register of one thread on the
 * current DPU. The handler reads an optional thread index from the tokens and fetches that
 * thread's registers and flags from the DPU service. It prints a thread header and passes the
 * result to printRegisters, which writes one line per value with a green label. Work-register
 * labels come from theFriendlyNameOf, which joins a zero-padded index with an optional alias so
 * that the value columns line up.
 */
package com.ralvinix.dpushell.command;

import com.ralvinix.Longword;
import com.ralvinix.dpuservice.client.exceptions.CantConnectToDpuServiceException;
import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;
import com.ralvinix.dpuservice.client.std.ThreadRegistersAndFlags;
import com.ralvinix.dpushell.assembly.ExecutionContext;
import com.ralvinix.dpushell.service.Dpu;
import com.ralvinix.dpushell.service.ServiceErrorReporter;
import com.ralvinix.dpushell.service.Tokenized;

import java.util.HashMap;
import java.util.Map;

import jline.console.ConsoleReader;
import jline.console.completer.AggregateCompleter;
import jline.console.completer.ArgumentCompleter;
import jline.console.completer.NullCompleter;
import jline.console.completer.StringsCompleter;

final class RegsCommand implements CommandDescriptor {
    private static final RegsCommand instance = new RegsCommand();

    @Override
    public String[] keywords() {
        return new String[] { "regs" };
    }

    @Override
    public CommandHandler handler() {
        return (Tokenized input) -> {
            try {
                // A null index makes the handler print nothing, fetch nothing and still return
                // true.
                Integer tid = input.getOptionalThreadIndex(0);
                if (tid != null) {
                    ThreadRegistersAndFlags registersAndFlags = Dpu.service().getThreadRegistersAndFlags(Dpu.id(), tid);
                    ExecutionContext.instance().outputs().print("THREAD " + tid + ":");
                    printRegisters(registersAndFlags);
                }
                return true;
            } catch (CantConnectToDpuServiceException e) {
                ServiceErrorReporter.fromConnectionException("failed to get registers", e).print();
                return false;
            } catch (DpuServiceException e) {
                ServiceErrorReporter.fromServiceException("failed to get registers", e).print();
                return true;
            }
        };
    }

    private static void printRegisters(ThreadRegistersAndFlags registersAndFlags) {
        // The flag and counter helpers return strings that are printed with a literal "0x" prefix;
        // any formatting inside them happens in the called methods.
        ExecutionContext.instance().outputs().print(
                ExecutionContext.instance().outputs().green() +
                        "PC  " +
                        ExecutionContext.instance().outputs().deflt() +
                        "0x" + registersAndFlags.getPcAsStringIfDefined());
        ExecutionContext.instance().outputs().print(
                ExecutionContext.instance().outputs().green() +
                        "ZF  " +
                        ExecutionContext.instance().outputs().deflt() +
                        "0x" + registersAndFlags.getZeroFlagAsStringIfDefined());
        ExecutionContext.instance().outputs().print(
                ExecutionContext.instance().outputs().green() +
                        "CF  " +
                        ExecutionContext.instance().outputs().deflt() +
                        "0x" + registersAndFlags.getCarryFlagAsStringIfDefined());
        // The index follows the order of getWorkRegisters(), so the first register listed is
        // labelled R00, the next R01, and so on.
        int workRegisterIndex = 0;
        for (Longword eachWorkRegister : registersAndFlags.getWorkRegisters()) {
            // Each line shows the label in green, the value after "0x" using the Longword's string
            // form, then its binary string in yellow.
            ExecutionContext.instance().outputs().print(
                    ExecutionContext.instance().outputs().green() +
                            theFriendlyNameOf(workRegisterIndex++) +
                            ExecutionContext.instance().outputs().deflt() +
                            " 0x" + eachWorkRegister +
                            ExecutionContext.instance().outputs().yellow() +
                            " " + eachWorkRegister.toBinaryString());
        }
    }

    /**
     * Aliases for two register indexes. Each alias is exactly eight characters, matching the
     * eight-space filler used for registers without an alias.
     */
    private static final Map<Integer, String> friendlyRegisterNames = new HashMap<Integer, String>() {
        {
            put(23, "[callr] ");
            put(22, "[stkptr]");
        }
    };

    /**
     * For example, index 5 gives "R05 " followed by eight spaces, and index 22 gives "R22
     * [stkptr]". Both labels are 12 characters wide for indexes 0 to 99.
     */
    private static String theFriendlyNameOf(int registerIndex) {
        String friendlyName = friendlyRegisterNames.get(registerIndex);
        return String.format("R%02d ", registerIndex) + (friendlyName == null ? "        " : friendlyName);
    }

    @Override
    public String help() {
        return "Prints the registers of thread <t>";
    }

    @Override
    public String syntax() {
        return "regs <t>";
    }

    @Override
    public void addOptionalCompleter(ConsoleReader reader) {
        ArgumentCompleter forTheseArgs = new ArgumentCompleter(new StringsCompleter(keywords()), new NullCompleter());
        reader.addCompleter(new AggregateCompleter(forTheseArgs));
    }

    static RegsCommand instance() {
        return instance;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
