/*
 * Polls a message source in a loop and forwards each returned line to the configured outputs,
 * sleeping the configured period between fetches. The loop ends when stopExecuting() clears the
 * flag, when the thread is interrupted, or when the service fails.
 */
package com.ralvinix.dpushell.service;

import com.ralvinix.dpuservice.client.exceptions.CantConnectToDpuServiceException;
import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;
import com.ralvinix.properties.DpuServiceProperties;

import java.util.List;

class LogGatherer implements Runnable {
    interface GetMessages {
        List<String> getMessages() throws CantConnectToDpuServiceException, DpuServiceException;
    }

    private final GetMessages getMessages;
    /**
     * Volatile so that a stop requested from another thread is seen by the polling loop on its
     * next check.
     */
    private volatile boolean execute = false;
    /**
     * Must be set through setOutputs before the first message arrives in run.
     */
    private Outputs outputs;
    private int period = DpuServiceProperties.shellLogBufferFetchPeriod();

    LogGatherer(GetMessages getMessages) {
        this.getMessages = getMessages;
    }

    @Override
    public void run() {
        execute = true;
        try {
            while (execute) {
                List<String> messages = getMessages.getMessages();
                for (String message : messages) {
                    outputs.log(message);
                }
                    Thread.sleep(period);
            }
        } catch (InterruptedException e) {
            // Ignore
        } catch (DpuServiceException e) {
            // A service error is reported once and ends the loop, as does a lost connection. The
            // finally block clears the flag on every exit path.
            ServiceErrorReporter.fromServiceException("failed to get log", e).print();
        } catch (CantConnectToDpuServiceException e) {
            stopExecuting();
        } finally {
            stopExecuting();
        }
    }


    /**
     * Threadsafe method stopping the execution loop.
     *
     * Returns the value of the status of the daemon (true if it was running).
     */
    public synchronized boolean stopExecuting() {
        boolean previous = execute;
        execute = false;
        return previous;
    }

    public synchronized void setOutputs(Outputs outputs) {
        this.outputs = outputs;
    }
}
