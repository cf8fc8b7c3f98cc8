/*
 * Implements the tasklet command, which prints the id and stack location of one tasklet or of all
 * of them. With no argument it asks the service for the number of threads per DPU and walks every
 * index. It prints only indices found in the service's tasklet list and counts them in a field, so
 * it can report when none exist. With an index, that tasklet is printed or reported as undefined.
 * Connection failures end the command with false, while service errors are reported and yield
 * true.
 */
package com.ralvinix.dpushell.command;

import com.ralvinix.dpuservice.client.exceptions.CantConnectToDpuServiceException;
import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;
import com.ralvinix.dpuservice.commons.StackInfo;
import com.ralvinix.dpushell.assembly.ExecutionContext;
import com.ralvinix.dpushell.service.Dpu;
import com.ralvinix.dpushell.service.ServiceErrorReporter;

import java.util.List;

import jline.console.ConsoleReader;

final class TaskletCommand implements CommandDescriptor {
    private final static TaskletCommand instance = new TaskletCommand();

    static TaskletCommand instance() {
        return instance;
    }

    /**
     * Number of tasklets printed by the current listing; it is reset before each walk and read
     * after it, so it only has meaning within one call.
     */
    private int taskletCount;

    private final CommandHandler doTasklet = input -> {
        // -1 is the default when no index is given and selects the listing of all tasklets; a null
        // result ends the command with true.
        Integer targetTasklet = input.getOptionalThreadIndex(-1);
        if (targetTasklet == null)
            return true;
        boolean status = true;

        if (targetTasklet == -1) {
            int nrThreads;
            try {
                nrThreads = Dpu.service().getTargetBackendConfiguration(Dpu.id()).nrOfThreadsPerDpu();
            } catch (DpuServiceException e) {
                ServiceErrorReporter.fromServiceException("failed to get tasklet info", e).print();
                return true;
            } catch (CantConnectToDpuServiceException e) {
                ServiceErrorReporter.fromConnectionException("failed to post data", e).print();
                return false;
            }
            taskletCount = 0;
            // Printing happens in the update clause, so each index from 0 to nrThreads-1 is
            // handled after the condition passes; with 4 threads, indices 0 to 3 are printed. The
            // walk stops early once a print returns false, which only a connection failure
            // produces.
            for (int eachPotentialTaskletIndex = 0;
                 status && eachPotentialTaskletIndex < nrThreads;
                 status = printTaskletInformationOrIgnore(eachPotentialTaskletIndex), eachPotentialTaskletIndex++) ;
            if (taskletCount == 0)
                ExecutionContext.instance().outputs().print("no tasklet defined");
        } else {
            status = printTaskletInformation(targetTasklet);
        }
        return status;
    };

    private boolean printTaskletInformationOrIgnore(int taskletIndex) {
        try {
            // The tasklet list is fetched again for every index; indices missing from it are
            // skipped silently and are not counted.
            List<Integer> mapping = Dpu.service().getTaskletList(Dpu.id());
            if (! mapping.contains(taskletIndex))
                return true;
            taskletCount+= 1;
            return printInformationOfValidTasklet(taskletIndex);
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to get tasklet info", e).print();
            return true;
        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to post data", e).print();
            return false;
        }
    }

    private boolean printTaskletInformation(int taskletIndex) {
        try {
            List<Integer> mapping = Dpu.service().getTaskletList(Dpu.id());
            if (! mapping.contains(taskletIndex)) {
                // Unlike the listing, an explicitly requested index that is not in the list is
                // reported as an error, yet the call still returns true.
                ServiceErrorReporter.fromErrorMessage("thread #" + taskletIndex + " is not defined").print();
                return true;
            }
            return printInformationOfValidTasklet(taskletIndex);
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to get tasklet info", e).print();
            return true;
        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to post data", e).print();
            return false;
        }
    }

    private String aBriefDescriptionOfTasklet(int taskletId) {
        return "Tasklet #" + taskletId;
    }

    private String aDescriptionOfStack(int taskletId) throws CantConnectToDpuServiceException, DpuServiceException {
        StackInfo stackInfo = Dpu.service().getStackInfo(Dpu.id(), taskletId);
        // The offset is zero-padded hex: offset 4096 with length 256 gives "stack=@0x00001000 (256
        // bytes)".
        return "stack=@0x" + String.format("%08x", stackInfo.offset() ) + " (" + stackInfo.length() + " bytes)";
    }

    private boolean printInformationOfValidTasklet(int taskletId) throws CantConnectToDpuServiceException, DpuServiceException {
        // The output is two lines, the tasklet id followed by the indented stack description;
        // service exceptions from the stack query propagate to the caller's handlers.
        ExecutionContext.instance().outputs().print(aBriefDescriptionOfTasklet(taskletId)
                + "\n\t"
                + aDescriptionOfStack(taskletId));
        return true;
    }

    @Override
    public String[] keywords() {
        return new String[] {"tasklet" };
    }

    @Override
    public CommandHandler handler() {
        return doTasklet;
    }

    @Override
    public String help() {
        return "Prints a description of tasklet <t> (every tasklet, by default)";
    }

    @Override
    public String syntax() {
        return "tasklet [<t>]";
    }

    /**
     * No completer is registered, so the tasklet index gets no completion.
     */
    @Override
    public void addOptionalCompleter(ConsoleReader reader) {

    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
