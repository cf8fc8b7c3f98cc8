/*
 * Gathers a headline plus zero or more detail messages from a failure, then prints them as error
 * lines through the shared context's output, with each detail indented by a tab. The static
 * factories choose the constructor: the DpuServiceException form takes that exception's list of
 * messages, the general Exception form turns the exception into a single message, and
 * fromErrorMessage has no details. Before printing, each detail has the fixed service prefixes
 * removed.
 */
package com.ralvinix.dpushell.service;

import com.ralvinix.dpuservice.client.exceptions.CantConnectToDpuServiceException;
import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;
import com.ralvinix.dpushell.assembly.ExecutionContext;
import com.ralvinix.toolchain.ClangError;

import java.util.ArrayList;

public final class ServiceErrorReporter {
    private final String errorReport;
    private final Iterable<String> errorMessages;

    private ServiceErrorReporter(String errorReport, DpuServiceException serviceException) {
        this.errorReport = errorReport;
        this.errorMessages = serviceException.getErrorMessages();
    }

    /**
     * Used for any exception that is not statically a DpuServiceException; when getMessage is
     * null, toString supplies the text so the detail line is never "null".
     */
    private ServiceErrorReporter(String errorReport, Exception serviceException) {
        this.errorReport = errorReport;
        this.errorMessages = new ArrayList<String>() {
            {
                add(serviceException.getMessage() == null ? serviceException.toString() : serviceException.getMessage());
            }
        };
    }


    private ServiceErrorReporter(String errorReport) {
        this.errorReport = errorReport;
        this.errorMessages = new ArrayList<>();
    }

    public static ServiceErrorReporter fromServiceException(String errorReport, DpuServiceException serviceException) {
        return new ServiceErrorReporter(errorReport, serviceException);
    }

    public static ServiceErrorReporter fromConnectionException(String errorReport, CantConnectToDpuServiceException connectionException) {
        return new ServiceErrorReporter(errorReport, connectionException);
    }

    public static ServiceErrorReporter fromException(String errorReport, Exception exception) {
        return new ServiceErrorReporter(errorReport, exception);
    }

    public static ServiceErrorReporter fromClangError(String errorReport, ClangError exception) {
        return new ServiceErrorReporter(errorReport, exception);
    }

    public static ServiceErrorReporter fromErrorMessage(String errorReport) {
        return new ServiceErrorReporter(errorReport);
    }

    /**
     * The headline is printed first, then each detail in the order the iterable gives them.
     */
    public void print() {
        ExecutionContext.instance().outputs().error(errorReport);
        for (String eachErrorMessage : errorMessages) {
            String cleanMessage =
                    stripServiceMessagePrefixes(eachErrorMessage);
            ExecutionContext.instance().outputs().error("\t" +
                                               cleanMessage);
        }
    }

    /**
     * Removes both phrases wherever they occur, then trims. "DPU service error bad file" becomes
     * "bad file"; a message that is only "Internal Server Error" would become empty, so the
     * original text is returned to keep the line from being blank.
     */
    private String stripServiceMessagePrefixes(String from) {
        String shouldBeThis = from.replace("DPU service error", "").replace("Internal Server Error", "").trim();
        if (shouldBeThis.isEmpty()) {
            return from;
        }
        return shouldBeThis;
    }
}
