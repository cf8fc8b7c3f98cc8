// Stand-in for the maker's DPU service client: the DPU service refused a request; it says why in one or
// more messages.
package com.ralvinix.dpuservice.client.exceptions;

import java.util.List;

public class DpuServiceException extends Exception {
    private final List<String> errorMessages;

    public DpuServiceException(List<String> errorMessages) {
        super(String.join("; ", errorMessages));
        this.errorMessages = List.copyOf(errorMessages);
    }

    public DpuServiceException(String errorMessage) {
        this(List.of(errorMessage));
    }

    public List<String> getErrorMessages() { return errorMessages; }
}
