// Stand-in for the maker's DPU service client: reads a DPU run status; a faulted run is a DpuRunFailure.
package com.ralvinix.dpuservice.client.helpers;

import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;
import com.ralvinix.dpuservice.client.std.DpuRunStatus;

public final class DpuRunStatusInterpreter {

    public enum EndCause {
        BREAKPOINT_REACHED,
        END_OF_PROGRAM
    }

    public record Result(boolean dpuStillRunning, boolean dpuProgramEnded, int lastThread, int lastPc, EndCause endCause) {}

    public static class DpuRunFailure extends DpuServiceException {
        private final int lastThread;
        private final int lastPc;

        DpuRunFailure(String cause, int lastThread, int lastPc) {
            super(cause);
            this.lastThread = lastThread;
            this.lastPc = lastPc;
        }

        public int getLastThread() { return lastThread; }

        public int getLastPc() { return lastPc; }
    }

    private DpuRunStatusInterpreter() {}

    public static Result fromStatus(DpuRunStatus status) throws DpuRunFailure {
        switch (status.state()) {
            case FAULT:
                throw new DpuRunFailure(status.fault(), status.thread(), status.pc());
            case END_OF_PROGRAM:
                return new Result(false, true, status.thread(), status.pc(), EndCause.END_OF_PROGRAM);
            case BREAKPOINT:
                return new Result(false, false, status.thread(), status.pc(), EndCause.BREAKPOINT_REACHED);
            default:
                return new Result(true, false, status.thread(), status.pc(), null);
        }
    }
}
