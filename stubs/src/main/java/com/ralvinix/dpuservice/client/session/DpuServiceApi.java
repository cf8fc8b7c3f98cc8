// Stand-in for the maker's DPU service client: the requests that a client makes to a DPU service, each on the
// DPU that allocateDpu (or attachDpu) gave. S is the run status that the service answers.
package com.ralvinix.dpuservice.client.session;

import com.ralvinix.dpuservice.client.MemoryRange;
import com.ralvinix.dpuservice.client.exceptions.CantConnectToDpuServiceException;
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

public interface DpuServiceApi<S extends DpuRunStatus> {

    // session

    int allocateDpu(DpuTargetDefinition target, String dpuId, String sliceId) throws CantConnectToDpuServiceException, DpuServiceException;

    int attachDpu(DpuTargetDefinition target, String dpuId, String sliceId, String hostPid) throws CantConnectToDpuServiceException, DpuServiceException;

    void endSession();

    void assertThatServerIsCompliant() throws CantConnectToDpuServiceException, DpuServiceException;

    BackendConfiguration getTargetBackendConfiguration(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException;

    BackendConfiguration getBackendConfiguration(DpuType type, String profile) throws CantConnectToDpuServiceException, DpuServiceException;

    // memories and programs

    LoadedProgramInfo loadProgram(int dpuId, Path program) throws CantConnectToDpuServiceException, DpuServiceException;

    LoadedProgramInfo attachProgram(int dpuId, Path program) throws CantConnectToDpuServiceException, DpuServiceException;

    ProgramSymbols getProgramSymbols(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException;

    void loadIram(int dpuId, Path binary) throws CantConnectToDpuServiceException, DpuServiceException;

    void loadIramWithTbit48(int dpuId, Path tbit) throws CantConnectToDpuServiceException, DpuServiceException, TbitException, IOException;

    void loadWram(int dpuId, Path binary) throws CantConnectToDpuServiceException, DpuServiceException;

    void loadMram(int dpuId, Path binary) throws CantConnectToDpuServiceException, DpuServiceException;

    void grabIram(int dpuId, Path binary) throws CantConnectToDpuServiceException, DpuServiceException, IOException;

    void grabWram(int dpuId, Path binary) throws CantConnectToDpuServiceException, DpuServiceException, IOException;

    void grabMram(int dpuId, Path binary) throws CantConnectToDpuServiceException, DpuServiceException, IOException;

    MemoryDump dumpIram(int dpuId, MemoryRange instructions) throws CantConnectToDpuServiceException, DpuServiceException;

    MemoryDump dumpIramWithoutInjectedBreakpointInstructions(int dpuId, MemoryRange instructions) throws CantConnectToDpuServiceException, DpuServiceException;

    MemoryDump dumpWram(int dpuId, MemoryRange words) throws CantConnectToDpuServiceException, DpuServiceException;

    MemoryDump dumpMram(int dpuId, MemoryRange bytes) throws CantConnectToDpuServiceException, DpuServiceException;

    void reset(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException;

    // running

    void boot(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException;

    void cont(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException;

    S poll(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException;

    S stepOnce(int dpuId, int thread) throws CantConnectToDpuServiceException, DpuServiceException;

    S stepInto(int dpuId, int thread) throws CantConnectToDpuServiceException, DpuServiceException;

    S stepOver(int dpuId, int thread) throws CantConnectToDpuServiceException, DpuServiceException;

    S stepOut(int dpuId, int thread) throws CantConnectToDpuServiceException, DpuServiceException;

    ThreadRegistersAndFlags getThreadRegistersAndFlags(int dpuId, int thread) throws CantConnectToDpuServiceException, DpuServiceException;

    List<Integer> getTaskletList(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException;

    StackInfo getStackInfo(int dpuId, int tasklet) throws CantConnectToDpuServiceException, DpuServiceException;

    void startStdoutLogcat(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException;

    void stopStdoutLogcat(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException;

    List<String> getStdoutLogcatMessages(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException;

    // breakpoints

    List<String> setBreakpoint(int dpuId, int pc, boolean set) throws CantConnectToDpuServiceException, DpuServiceException;

    int setBreakpointAt(int dpuId, int pc, boolean enabled, List<Integer> threads, String condition) throws CantConnectToDpuServiceException, DpuServiceException;

    void removeBreakpoint(int dpuId, int breakpointId, List<Integer> threads) throws CantConnectToDpuServiceException, DpuServiceException;

    void removeAllBreakpoints(int dpuId, List<Integer> threads) throws CantConnectToDpuServiceException, DpuServiceException;

    void manageBreakpointState(int dpuId, int breakpointId, boolean enabled) throws CantConnectToDpuServiceException, DpuServiceException;

    Map<Integer, BreakpointList.Breakpoint> listBreakpoints(int dpuId, List<Integer> threads) throws CantConnectToDpuServiceException, DpuServiceException;

    List<Integer> getBreakpointsAt(int dpuId, int pc) throws CantConnectToDpuServiceException, DpuServiceException;

    // debug information

    Map<Integer, String> getFileMapping(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException;

    List<FunctionInfo> getFunctionsFrom(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException;

    SourceLocation getSourceLocationForInstructionAddress(int dpuId, int pc) throws CantConnectToDpuServiceException, DpuServiceException;

    int getInstructionAddressForSourceLocation(int dpuId, int fileId, int line, int column) throws CantConnectToDpuServiceException, DpuServiceException;

    List<Type> getDefinedTypesFor(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException;

    void cleanDebugInfoFor(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException;

    TypedValue getVariableDebug(int dpuId, String name, int thread) throws CantConnectToDpuServiceException, DpuServiceException;

    TypedValue getVariableDebug(int dpuId, String name, int thread, VariableScope scope) throws CantConnectToDpuServiceException, DpuServiceException;

    List<TypedVariables.TypedVariable> getVariableListDebug(int dpuId, int thread) throws CantConnectToDpuServiceException, DpuServiceException;

    int evaluateExpression(int dpuId, String expression, int thread) throws CantConnectToDpuServiceException, DpuServiceException;

    Backtrace backtrace(int dpuId, int thread) throws CantConnectToDpuServiceException, DpuServiceException;

    // runtime structures

    List<String> getSemaphoreIds(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException;

    List<String> getBarrierIds(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException;

    SyncStructure getSyncStructure(int dpuId, String name, SyncStructureCommand kind) throws CantConnectToDpuServiceException, DpuServiceException;

    List<Integer> getWaitQueue(int dpuId, int waitQueueStatus) throws CantConnectToDpuServiceException, DpuServiceException;

    Map<String, Boolean> getMutexes(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException;

    HeapPointerInfo getHeapPointer(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException;
}
