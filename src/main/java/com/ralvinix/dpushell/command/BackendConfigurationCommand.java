/*
 * Handles the "config" command, which prints a DPU backend's configuration. With no type argument,
 * it fetches the configuration of the current target DPU. With a DpuType, it fetches the
 * configuration for that backend type, passing a "backend=<type>" option string, and prints a
 * header naming the type. Both paths use one formatter that writes each field on a tab-indented
 * line with its value colored blue, through the ExecutionContext outputs. A connection failure
 * makes the handler return false; a service error is printed and returns true.
 */
package com.ralvinix.dpushell.command;

import com.ralvinix.dpuservice.client.exceptions.CantConnectToDpuServiceException;
import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;
import com.ralvinix.dpuservice.commons.entity.BackendConfiguration;
import com.ralvinix.dpushell.assembly.ExecutionContext;
import com.ralvinix.dpushell.service.Dpu;
import com.ralvinix.dpushell.service.ServiceErrorReporter;
import com.ralvinix.properties.DpuType;

import jline.console.ConsoleReader;
import jline.console.completer.AggregateCompleter;
import jline.console.completer.ArgumentCompleter;
import jline.console.completer.EnumCompleter;
import jline.console.completer.NullCompleter;
import jline.console.completer.StringsCompleter;

public final class BackendConfigurationCommand implements CommandDescriptor {

    private static final BackendConfigurationCommand instance = new BackendConfigurationCommand();

    static BackendConfigurationCommand instance() {
        return instance;
    }

    private static final CommandHandler doConfig = (input) -> {
        // A null result means no type was given, which selects the configuration of the DPU
        // currently targeted by Dpu.id().
        DpuType requestedType = input.getOptionalOneOfOrNull(DpuType.class);
        if (requestedType == null) {
            return printTargetBackendConfiguration();
        } else {
            return printBackendConfiguration(requestedType);
        }
    };

    /**
     * Prints with no header line, unlike the per-type variant, since the target is implied.
     */
    private static boolean printTargetBackendConfiguration() {
        BackendConfiguration configuration;
        try {
            // Both the fetch and the print sit inside the try, so nothing is printed when the
            // fetch fails.
            configuration = Dpu.service().getTargetBackendConfiguration(Dpu.id());
            printBackendConfiguration(configuration);
            return true;
        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to get backend configuration", e)
                    .print();
            return false;
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to get backend configuration", e)
                    .print();
            return true;
        }
    }

    /**
     * Asks for a configuration by type rather than by DPU id; the second argument is built from
     * the type's text, so a type printing as "foo" sends "backend=foo".
     */
    private static boolean printBackendConfiguration(DpuType requestedType) {
        try {
            BackendConfiguration configuration = Dpu.service().getBackendConfiguration(requestedType, "backend=" + requestedType.toString());
            // The header is printed only after a successful fetch, so a failed request prints just
            // the error.
            ExecutionContext.instance().outputs().print("Configuration of backend type '" + requestedType + "'");
            printBackendConfiguration(configuration);
            return true;
        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to get backend configuration", e)
                    .print();
            return false;
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to get backend configuration", e)
                    .print();
            return true;
        }
    }

    /**
     * Formats a fetched configuration; zero control interfaces is taken to mean the backend gave
     * no usable information, and then only one line is printed.
     */
    private static void printBackendConfiguration(BackendConfiguration configuration) {
        if (configuration.nrOfControlInterfaces() == 0) {
            ExecutionContext.instance().outputs().print("backend information unavailable");
        } else {
            // Integer.toHexString prints the chip id unsigned in lowercase hex; for example, a
            // chip id of 255 prints as "0xff".
            ExecutionContext.instance().outputs().print("\tchip id = " + ExecutionContext.instance().outputs().blue() + "0x" + Integer.toHexString(configuration.chipId()) + ExecutionContext.instance().outputs().deflt());
            // Counts use Integer.toUnsignedString, so an int with its top bit set prints as its
            // unsigned 32-bit value instead of a negative number.
            ExecutionContext.instance().outputs().print("\tnumber of control interfaces = " + ExecutionContext.instance().outputs().blue() + Integer.toUnsignedString(configuration.nrOfControlInterfaces()) + ExecutionContext.instance().outputs().deflt());
            ExecutionContext.instance().outputs().print("\tnumber of DPUs per control interface = " + ExecutionContext.instance().outputs().blue() + Integer.toUnsignedString(configuration.nrOfDpusPerControlInterface()) + ExecutionContext.instance().outputs().deflt());
            ExecutionContext.instance().outputs().print("\tMRAM size = " + ExecutionContext.instance().outputs().blue() + "0x" + Integer.toHexString(configuration.mramSizeInBytes()) + ExecutionContext.instance().outputs().deflt() + " bytes");
            // The debug MRAM line appears only when its size is nonzero.
            if (configuration.dbgMramSizeInBytes() != 0) {
                ExecutionContext.instance().outputs().print("\tDebug MRAM size = " + ExecutionContext.instance().outputs().blue() + "0x" + Integer.toHexString(configuration.dbgMramSizeInBytes()) + ExecutionContext.instance().outputs().deflt() + " bytes");
            }
            // WRAM comes in words and is multiplied by 4 to print bytes; for example, 0x1000 words
            // becomes 16384, printed as "0x4000".
            ExecutionContext.instance().outputs().print("\tWRAM size = " + ExecutionContext.instance().outputs().blue() + "0x" + Integer.toHexString(configuration.wramSizeInWords() * 4) + ExecutionContext.instance().outputs().deflt() + " bytes");
            // IRAM is printed as a count of instructions, not bytes, unlike the other memory
            // sizes.
            ExecutionContext.instance().outputs().print("\tIRAM size = " + ExecutionContext.instance().outputs().blue() + "0x" + Integer.toHexString(configuration.iramSizeInInstructions()) + ExecutionContext.instance().outputs().deflt() + " instructions");
            ExecutionContext.instance().outputs().print("\tnumber of threads per DPU = " + ExecutionContext.instance().outputs().blue() + Integer.toUnsignedString(configuration.nrOfThreadsPerDpu()) + ExecutionContext.instance().outputs().deflt());
            ExecutionContext.instance().outputs().print("\tnumber of atomic bits per DPU = " + ExecutionContext.instance().outputs().blue() + Integer.toUnsignedString(configuration.nrOfAtomicBitsPerDpu()) + ExecutionContext.instance().outputs().deflt());
            ExecutionContext.instance().outputs().print("\tnumber of notify bits per DPU = " + ExecutionContext.instance().outputs().blue() + Integer.toUnsignedString(configuration.nrOfNotifyBitsPerDpu()) + ExecutionContext.instance().outputs().deflt());
            ExecutionContext.instance().outputs().print("\tnumber of work registers per thread = " + ExecutionContext.instance().outputs().blue() + Integer.toUnsignedString(configuration.nrOfWorkRegistersPerThread()) + ExecutionContext.instance().outputs().deflt());
        }
    }

    @Override
    public CommandHandler handler() {
        return doConfig;
    }

    @Override
    public String[] keywords() {
        return new String[] { "config" };
    }

    @Override
    public String help() {
        return "get the backend configuration for DPUs of type <type> (the current target type by default)";
    }

    @Override
    public String syntax() {
        return "config [<type>]";
    }

    @Override
    public void addOptionalCompleter(ConsoleReader reader) {
        ArgumentCompleter forTheseArgs = new ArgumentCompleter(new StringsCompleter(keywords()),
                new EnumCompleter(DpuType.class),
                new NullCompleter());
        reader.addCompleter(new AggregateCompleter(forTheseArgs));
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
