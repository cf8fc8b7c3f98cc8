// Stand-in for the maker's DPU service client: the run status of a DPU, as the service answers it.
package com.ralvinix.dpuservice.client.std;

public record DpuRunStatus(State state, int thread, int pc, String fault) {
    public enum State {
        RUNNING,
        BREAKPOINT,
        END_OF_PROGRAM,
        FAULT
    }
}
