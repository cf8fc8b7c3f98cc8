// Stand-in for the maker's DPU service client: the DPU service could not be reached.
package com.ralvinix.dpuservice.client.exceptions;

public class CantConnectToDpuServiceException extends Exception {
    public CantConnectToDpuServiceException(String message) {
        super(message);
    }
}
