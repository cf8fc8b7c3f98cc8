// Stand-in for the maker's properties library: fixed properties of DPUs and of the DPU service.
package com.ralvinix.properties;

public final class DpuServiceProperties {
    private static final int NUMBER_OF_DPU_THREADS = 24;
    private static final int SHELL_LOG_BUFFER_FETCH_PERIOD_IN_MS = 100;

    private DpuServiceProperties() {}

    public static int numberOfDpuThreads() { return NUMBER_OF_DPU_THREADS; }

    public static int shellLogBufferFetchPeriod() { return SHELL_LOG_BUFFER_FETCH_PERIOD_IN_MS; }
}
