// Stand-in for the maker's DPU service and its REST client. Nothing is reached over the network: a session is
// in-process, on one simulated DPU (see SimulatedDpu); the host and port are kept and shown. There is no DPU
// hardware here, so a DPU of type hw cannot be allocated.
package com.ralvinix.dpuservice.client.session;

import com.ralvinix.dpuservice.client.MemoryRange;
import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;
import com.ralvinix.dpuservice.client.std.DpuRunStatus;
import com.ralvinix.dpuservice.client.std.MemoryDump;
import com.ralvinix.dpuservice.client.std.SyncStructureCommand;
import com.ralvinix.dpuservice.client.std.ThreadRegistersAndFlags;
import com.ralvinix.dpuservice.client.std.VariableScope;
import com.ralvinix.dpuservice.commons.HeapPointerInfo;
import com.ralvinix.dpuservice.commons.StackInfo;
import com.ralvinix.dpuservice.commons.SyncStructure;
import com.ralvinix.dpuservice.commons.entity.BackendConfiguration;
import com.ralvinix.dpuservice.commons.entity.Backtrace;
import com.ralvinix.dpuservice.commons.entity.BreakpointList;
import com.ralvinix.dpuservice.commons.entity.LoadedProgramInfo;
import com.ralvinix.dpuservice.commons.entity.ProgramSymbols;
import com.ralvinix.dpuservice.commons.entity.TypedVariables;
import com.ralvinix.dpuservice.commons.entity.debugger.FunctionInfo;
import com.ralvinix.dpuservice.commons.entity.debugger.SourceLocation;
import com.ralvinix.dpuservice.commons.entity.debugger.Type;
import com.ralvinix.dpuservice.commons.entity.debugger.TypedValue;
import com.ralvinix.properties.DpuTargetDefinition;
import com.ralvinix.properties.DpuType;
import com.ralvinix.tbit.api.TbitException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public final class DpuRestService implements DpuServiceApi<DpuRunStatus> {
    private static final BackendConfiguration NO_BACKEND = new BackendConfiguration(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

    private final String hostName;
    private final int hostPort;
    private SimulatedDpu dpu = null;
    private int dpuId = -1;

    private DpuRestService(String hostName, int hostPort) {
        this.hostName = hostName;
        this.hostPort = hostPort;
    }

    public static DpuRestService toConnectTo(String hostName, int hostPort) {
        return new DpuRestService(hostName, hostPort);
    }

    private SimulatedDpu dpu(int id) throws DpuServiceException {
        if (dpu == null || id != dpuId) {
            throw new DpuServiceException("DPU #" + id + " is not allocated in this session");
        }
        return dpu;
    }

    // ---- session

    /** @param dpuIndex the DPU in the slice, any when empty; @param sliceId the control interface, any when empty */
    @Override
    public int allocateDpu(DpuTargetDefinition target, String dpuIndex, String sliceId) throws DpuServiceException {
        if (target.targetType() != DpuType.simulator) {
            throw new DpuServiceException("no DPU of type " + target.targetType() + " is available from the service at " + hostName + ":" + hostPort);
        }
        BackendConfiguration geometry = SimulatedDpu.CONFIGURATION;
        int slice;
        int index;
        try {
            slice = sliceId.isEmpty() ? 0 : Integer.parseInt(sliceId);
            index = dpuIndex.isEmpty() ? 0 : Integer.parseInt(dpuIndex);
        } catch (NumberFormatException e) {
            throw new DpuServiceException("invalid DPU '" + sliceId + ":" + dpuIndex + "'");
        }
        if (slice < 0 || slice >= geometry.nrOfControlInterfaces() || index < 0 || index >= geometry.nrOfDpusPerControlInterface()) {
            throw new DpuServiceException("no DPU " + slice + ":" + index + " in a backend of " + geometry.nrOfControlInterfaces()
                    + " control interface(s) of " + geometry.nrOfDpusPerControlInterface() + " DPUs");
        }
        dpu = new SimulatedDpu();
        dpuId = slice * geometry.nrOfDpusPerControlInterface() + index;
        return dpuId;
    }

    /** The simulated DPU belongs to no host process: attaching to it allocates it. */
    @Override
    public int attachDpu(DpuTargetDefinition target, String dpuIndex, String sliceId, String hostPid) throws DpuServiceException {
        return allocateDpu(target, dpuIndex, sliceId);
    }

    @Override
    public void endSession() {
        dpu = null;
        dpuId = -1;
    }

    /** The in-process service is the one this client was written for. */
    @Override
    public void assertThatServerIsCompliant() {}

    @Override
    public BackendConfiguration getTargetBackendConfiguration(int id) throws DpuServiceException {
        dpu(id);
        return SimulatedDpu.CONFIGURATION;
    }

    @Override
    public BackendConfiguration getBackendConfiguration(DpuType type, String profile) {
        return type == DpuType.simulator ? SimulatedDpu.CONFIGURATION : NO_BACKEND;
    }

    // ---- memories and programs

    @Override
    public LoadedProgramInfo loadProgram(int id, Path program) throws DpuServiceException {
        return dpu(id).loadProgram(program, true);
    }

    @Override
    public LoadedProgramInfo attachProgram(int id, Path program) throws DpuServiceException {
        return dpu(id).loadProgram(program, false);
    }

    @Override
    public ProgramSymbols getProgramSymbols(int id) throws DpuServiceException {
        return new ProgramSymbols(dpu(id).program().symbols());
    }

    @Override
    public void loadIram(int id, Path binary) throws DpuServiceException {
        dpu(id).loadIram(binary);
    }

    @Override
    public void loadIramWithTbit48(int id, Path tbit) throws DpuServiceException, TbitException, IOException {
        dpu(id).loadIramWithTbit48(tbit);
    }

    @Override
    public void loadWram(int id, Path binary) throws DpuServiceException {
        dpu(id).loadBytes("WRAM", binary);
    }

    @Override
    public void loadMram(int id, Path binary) throws DpuServiceException {
        dpu(id).loadBytes("MRAM", binary);
    }

    @Override
    public void grabIram(int id, Path binary) throws DpuServiceException, IOException {
        dpu(id).grabIram(binary);
    }

    @Override
    public void grabWram(int id, Path binary) throws DpuServiceException, IOException {
        dpu(id).grabBytes("WRAM", binary);
    }

    @Override
    public void grabMram(int id, Path binary) throws DpuServiceException, IOException {
        dpu(id).grabBytes("MRAM", binary);
    }

    @Override
    public MemoryDump dumpIram(int id, MemoryRange instructions) throws DpuServiceException {
        return dpu(id).dumpIram(instructions);
    }

    /** No breakpoint instruction is ever injected in the simulated IRAM. */
    @Override
    public MemoryDump dumpIramWithoutInjectedBreakpointInstructions(int id, MemoryRange instructions) throws DpuServiceException {
        return dpu(id).dumpIram(instructions);
    }

    @Override
    public MemoryDump dumpWram(int id, MemoryRange words) throws DpuServiceException {
        return dpu(id).dumpWords("WRAM", words);
    }

    @Override
    public MemoryDump dumpMram(int id, MemoryRange bytes) throws DpuServiceException {
        return dpu(id).dumpWords("MRAM", bytes);
    }

    @Override
    public void reset(int id) throws DpuServiceException {
        dpu(id).reset();
    }

    // ---- running

    @Override
    public void boot(int id) throws DpuServiceException {
        dpu(id).boot();
    }

    @Override
    public void cont(int id) throws DpuServiceException {
        dpu(id).cont();
    }

    @Override
    public DpuRunStatus poll(int id) throws DpuServiceException {
        return dpu(id).poll();
    }

    @Override
    public DpuRunStatus stepOnce(int id, int thread) throws DpuServiceException {
        return dpu(id).step(thread, SimulatedDpu.Step.ONCE);
    }

    @Override
    public DpuRunStatus stepInto(int id, int thread) throws DpuServiceException {
        return dpu(id).step(thread, SimulatedDpu.Step.INTO);
    }

    @Override
    public DpuRunStatus stepOver(int id, int thread) throws DpuServiceException {
        return dpu(id).step(thread, SimulatedDpu.Step.OVER);
    }

    @Override
    public DpuRunStatus stepOut(int id, int thread) throws DpuServiceException {
        return dpu(id).step(thread, SimulatedDpu.Step.OUT);
    }

    @Override
    public ThreadRegistersAndFlags getThreadRegistersAndFlags(int id, int thread) throws DpuServiceException {
        return dpu(id).registersOf(thread);
    }

    @Override
    public List<Integer> getTaskletList(int id) throws DpuServiceException {
        return dpu(id).taskletList();
    }

    @Override
    public StackInfo getStackInfo(int id, int tasklet) throws DpuServiceException {
        return dpu(id).stackInfo(tasklet);
    }

    @Override
    public void startStdoutLogcat(int id) throws DpuServiceException {
        dpu(id).startStdoutLog(true);
    }

    @Override
    public void stopStdoutLogcat(int id) throws DpuServiceException {
        dpu(id).startStdoutLog(false);
    }

    @Override
    public List<String> getStdoutLogcatMessages(int id) throws DpuServiceException {
        return dpu(id).stdoutLines();
    }

    // ---- breakpoints

    @Override
    public List<String> setBreakpoint(int id, int pc, boolean set) throws DpuServiceException {
        return dpu(id).setBreakpoint(pc, set);
    }

    @Override
    public int setBreakpointAt(int id, int pc, boolean enabled, List<Integer> threads, String condition) throws DpuServiceException {
        return dpu(id).setBreakpointAt(pc, enabled, threads, condition);
    }

    @Override
    public void removeBreakpoint(int id, int breakpointId, List<Integer> threads) throws DpuServiceException {
        dpu(id).removeBreakpoint(breakpointId, threads);
    }

    @Override
    public void removeAllBreakpoints(int id, List<Integer> threads) throws DpuServiceException {
        dpu(id).removeAllBreakpoints(threads);
    }

    @Override
    public void manageBreakpointState(int id, int breakpointId, boolean enabled) throws DpuServiceException {
        dpu(id).manageBreakpointState(breakpointId, enabled);
    }

    @Override
    public Map<Integer, BreakpointList.Breakpoint> listBreakpoints(int id, List<Integer> threads) throws DpuServiceException {
        return dpu(id).listBreakpoints(threads);
    }

    @Override
    public List<Integer> getBreakpointsAt(int id, int pc) throws DpuServiceException {
        return dpu(id).breakpointsAt(pc);
    }

    // ---- debug information

    @Override
    public Map<Integer, String> getFileMapping(int id) throws DpuServiceException {
        return dpu(id).debugInformation().fileMapping();
    }

    @Override
    public List<FunctionInfo> getFunctionsFrom(int id) throws DpuServiceException {
        return dpu(id).debugInformation().functions();
    }

    @Override
    public SourceLocation getSourceLocationForInstructionAddress(int id, int pc) throws DpuServiceException {
        return dpu(id).debugInformation().sourceLocationOf(pc);
    }

    @Override
    public int getInstructionAddressForSourceLocation(int id, int fileId, int line, int column) throws DpuServiceException {
        return dpu(id).debugInformation().pcOf(fileId, line, column);
    }

    @Override
    public List<Type> getDefinedTypesFor(int id) throws DpuServiceException {
        return dpu(id).debugInformation().types();
    }

    @Override
    public void cleanDebugInfoFor(int id) throws DpuServiceException {
        dpu(id).program().cleanDebugInformation();
    }

    @Override
    public TypedValue getVariableDebug(int id, String name, int thread) throws DpuServiceException {
        return dpu(id).debugInformation().variableAt(name, dpu(id).pcOf(thread));
    }

    @Override
    public TypedValue getVariableDebug(int id, String name, int thread, VariableScope scope) throws DpuServiceException {
        return dpu(id).debugInformation().variableAt(name, scope.pc());
    }

    @Override
    public List<TypedVariables.TypedVariable> getVariableListDebug(int id, int thread) throws DpuServiceException {
        return dpu(id).debugInformation().variableListAt(dpu(id).pcOf(thread));
    }

    @Override
    public int evaluateExpression(int id, String expression, int thread) throws DpuServiceException {
        return dpu(id).debugInformation().evaluate(expression, dpu(id).pcOf(thread));
    }

    @Override
    public Backtrace backtrace(int id, int thread) throws DpuServiceException {
        return dpu(id).debugInformation().backtrace(thread);
    }

    // ---- runtime structures

    @Override
    public List<String> getSemaphoreIds(int id) throws DpuServiceException {
        return dpu(id).debugInformation().syncStructureNames(SyncStructureCommand.semaphore);
    }

    @Override
    public List<String> getBarrierIds(int id) throws DpuServiceException {
        return dpu(id).debugInformation().syncStructureNames(SyncStructureCommand.barrier);
    }

    @Override
    public SyncStructure getSyncStructure(int id, String name, SyncStructureCommand kind) throws DpuServiceException {
        return dpu(id).debugInformation().syncStructure(name, kind);
    }

    /** @return the threads whose bit is set in the wait-queue mask */
    @Override
    public List<Integer> getWaitQueue(int id, int waitQueueStatus) throws DpuServiceException {
        dpu(id);
        return IntStream.range(0, Integer.SIZE).filter(thread -> (waitQueueStatus & (1 << thread)) != 0).boxed().collect(Collectors.toList());
    }

    @Override
    public Map<String, Boolean> getMutexes(int id) throws DpuServiceException {
        return dpu(id).debugInformation().mutexes();
    }

    @Override
    public HeapPointerInfo getHeapPointer(int id) throws DpuServiceException {
        return dpu(id).debugInformation().heapPointer();
    }
}
