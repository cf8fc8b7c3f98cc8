/*
 * Process-wide singleton holding the shell's shared run state: a stack of input readers, the
 * current output sink, the program execution state and its label and variable trackers, compile
 * settings, debug types keyed by code, and numbered saved operations replayed in insertion order.
 * Construction creates the MRAM log daemon and ends the process if the service cannot be reached.
 * A stop flag guarded by a lock lets another thread halt execution. clear() resets only per-run
 * fields; settings, saved operations and debug types survive it.
 */
package com.ralvinix.dpushell.assembly;

import com.ralvinix.dpuservice.client.exceptions.CantConnectToDpuServiceException;
import com.ralvinix.dpuservice.commons.entity.debugger.Type;
import com.ralvinix.dpushell.debug.BreakpointState;
import com.ralvinix.dpushell.debug.SavedOperation;
import com.ralvinix.dpushell.service.GenericReader;
import com.ralvinix.dpushell.service.MramLogDaemon;
import com.ralvinix.dpushell.service.Outputs;
import com.ralvinix.dpushell.service.ProgramExecutionState;
import com.ralvinix.dpushell.service.ProgramLabelTracker;
import com.ralvinix.dpushell.service.ProgramVariableTracker;
import com.ralvinix.toolchain.CppConstant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.stream.Collectors;

public final class ExecutionContext {

    /**
     * Created eagerly when the class loads, so the daemon connection in the constructor is
     * attempted once, on first use of ExecutionContext.
     */
    private final static ExecutionContext instance = new ExecutionContext();

    /**
     * withReader pushes, demoteReader pops and reader() peeks the top; popping or peeking an empty
     * Stack throws EmptyStackException, so pushes and pops must stay paired.
     */
    private Stack<GenericReader> readers = new Stack<>();

    private Outputs outputs;

    private ProgramExecutionState programExecutionState = ProgramExecutionState.NOT_BOOTED;
    private ProgramLabelTracker programLabelTracker = new ProgramLabelTracker();
    private ProgramVariableTracker programVariableTracker = new ProgramVariableTracker();
    /**
     * Kept apart from programVariableTracker; its listeners are registered through
     * listenToMRAMVariableModificationsInPrograms.
     */
    private ProgramVariableTracker programMramVariableTracker = new ProgramVariableTracker();

    private final List<String> includePaths = new ArrayList<>();
    private final List<CppConstant> predefinedMacros = new ArrayList<>();
    private final List<CppConstant> userVariables = new ArrayList<>();

    private int lastThreadId = 0;
    private BreakpointState defaultBreakpointState = BreakpointState.enabled;
    /**
     * Lock object for shouldContinueExecution in stopExecution and shouldContinueExecution().
     */
    private final Boolean executionMonitor = true;
    private boolean trapErrors = false;
    private Map<Integer, SavedOperation> savedOperations = new HashMap<>();
    /**
     * Next key for saveOperation; it only increases, so ids are never reused after removal.
     */
    private int operationId = 0;

    public void saveOperation(SavedOperation operation) {
        // Post-increment gives the first saved operation id 0, the second id 1, and so on.
        savedOperations.put(operationId++, operation);
    }

    public void removeOperation(int idOperation) {
        savedOperations.remove(idOperation);
    }

    public void clearOperations() {
        savedOperations.clear();
    }

    public Map<Integer, SavedOperation> getSavedOperations() {
        return savedOperations;
    }

    public boolean doOperations() {
        // HashMap iteration order is unspecified, so entries are sorted by id to replay in save
        // order; with ids 0 and 2 left after removing 1, operation 0 runs then 2.
        for (Map.Entry<Integer, SavedOperation> opEntry : savedOperations.entrySet().stream().sorted(Map.Entry.comparingByKey()).collect(Collectors.toList()) ) {
            if (!opEntry.getValue().apply()) {
                // Stops at the first operation whose apply() fails, leaving later ones unrun; an
                // empty map yields true.
                return false;
            }
        }
        return true;
    }

    private Map<Integer, Type> debugTypes = new HashMap<>();

    public Map<Integer, Type> getDebugTypes() {
        return  debugTypes;
    }

    public void setDebugTypes(List<Type> types) {
        for(Type type : types) {
            // Types sharing a code replace the earlier entry; entries from previous calls stay
            // until cleanDebugTypes.
            debugTypes.put(type.code(), type);
        }
    }

    public void cleanDebugTypes() {
        debugTypes.clear();
    }

    private MramLogDaemon mramLogDaemon;

    public void stopLogDaemons() {
        stopMramLogDaemon();
    }

    public void startMramLogDaemon() {
        // Every call starts a new thread running the same daemon instance.
        new Thread(mramLogDaemon).start();
    }

    public void stopMramLogDaemon() {
        // The message is printed only when stopExecuting() reports true.
        if (mramLogDaemon.stopExecuting()) {
            outputs().print("Stopping stdout log.");
        }
    }

    public void setMramLogDaemonOutput(Outputs outputs) {
        mramLogDaemon.setOutputs(outputs);
    }

    public BreakpointState getDefaultBreakpointState() {
        return defaultBreakpointState;
    }

    public void setDefaultBreakpointState(BreakpointState defaultBreakpointState) {
        this.defaultBreakpointState = defaultBreakpointState;
    }

    /*
        Dpushell and local execution synchronization
     */

    private boolean shouldContinueExecution = true;

    public void stopExecution() {
        synchronized (executionMonitor) {
            // clear() sets this flag back to true without taking the lock.
            shouldContinueExecution = false;
        }
    }

    public boolean shouldContinueExecution() {
        synchronized (executionMonitor) {
            return shouldContinueExecution;
        }
    }


    /*
        Chosen UI of the shell application
     */
    public enum ColorMode {
        BLACK_AND_WHITE, COLORED
    }
    private ColorMode colorMode = ColorMode.COLORED;

    private boolean rawMode = false;

    public boolean isRawModeEnabled() { return rawMode; }


    /* ----------------------------------------------------------------------------------------------------------------
     constructors and singleton instance
       ---------------------------------------------------------------------------------------------------------------*/

    /**
     * Initializer inits mramLogDaemon by connecting to the server
     *
     */
    private ExecutionContext() {
        try {
            // The MramLogDaemon constructor can throw CantConnectToDpuServiceException, which ends
            // the process with status 1 below.
            this.mramLogDaemon = new MramLogDaemon();
            // outputs has no initializer and is still null at this point; setMramLogDaemonOutput
            // is the way to hand the daemon a real sink.
            this.mramLogDaemon.setOutputs(this.outputs);
        } catch (CantConnectToDpuServiceException e) {
            System.err.println("Cannot open session to the server - please verify that dpuservice is up and running");
            System.exit(1);
        }
    }

    public static ExecutionContext instance() {
        return instance;
    }


    /* ----------------------------------------------------------------------------------------------------------------
     context management
       ---------------------------------------------------------------------------------------------------------------*/

    public void clear() {
        // Include paths, macros, user variables, saved operations, debug types, colour and raw
        // mode, trapErrors and the default breakpoint state are not reset here.
        this.shouldContinueExecution = true;
        this.readers.clear();
        this.outputs = null;
        this.lastThreadId = 0;
        this.programExecutionState = ProgramExecutionState.NOT_BOOTED;
    }

    public GenericReader reader() {
        return this.readers.peek();
    }

    public ExecutionContext withReader(GenericReader reader) {
        this.readers.push(reader);
        // Returns this so a reader can be pushed and the context used in one expression.
        return this;
    }

    public void demoteReader() {
        this.readers.pop();
    }


    public Outputs outputs() {
        return this.outputs;
    }

    public void withOutput(Outputs outputs) {
        // Only the shell's sink changes; the daemon keeps its own Outputs until
        // setMramLogDaemonOutput is called.
        this.outputs = outputs;
    }

    public ColorMode colorMode() {
        return this.colorMode;
    }

    public void withColorMode(ColorMode colorMode) {
        this.colorMode = colorMode;
    }

    public void setRawMode() {
        this.colorMode = ColorMode.BLACK_AND_WHITE;
        // No method here resets rawMode, and withColorMode changes only the colour mode.
        this.rawMode = true;
    }

    public void setProgramExecutionState(ProgramExecutionState newState) {
        this.programExecutionState = newState;
    }

    public void setLastThreadId(int lastThreadId) {
        this.lastThreadId = lastThreadId;
    }

    public int getLastThreadId() {
        return this.lastThreadId;
    }

    public ProgramExecutionState getProgramExecutionState() {
        return programExecutionState;
    }

    public void listenToLabelModificationsInPrograms(ProgramLabelTracker.ProgramLabelListener listener) {
        this.programLabelTracker.registerListener(listener);
    }

    public void listenToVariableModificationsInPrograms(ProgramVariableTracker.ProgramVariableListener listener) {
        this.programVariableTracker.registerListener(listener);
    }

    public void listenToMRAMVariableModificationsInPrograms(ProgramVariableTracker.ProgramVariableListener listener) {
        this.programMramVariableTracker.registerListener(listener);
    }

    public ProgramLabelTracker getProgramLabelTracker() {
        return programLabelTracker;
    }

    public ProgramVariableTracker getProgramVariableTracker() {
        return programVariableTracker;
    }

    public ProgramVariableTracker getProgramMRAMVariableTracker() {
        return programMramVariableTracker;
    }

    public void setIncludePaths(List<String> includePaths) {
        // Appends rather than replaces, so calling this twice accumulates both lists, duplicates
        // included; the same holds for the two setters below.
        this.includePaths.addAll(includePaths);
    }

    public List<String> getIncludePaths() {
        return Collections.unmodifiableList(this.includePaths);
    }

    public void setPredefinedMacros(List<CppConstant> macros) {
        this.predefinedMacros.addAll(macros);
    }

    public List<CppConstant> getPredefinedMacros() {
        return Collections.unmodifiableList(this.predefinedMacros);
    }

    public void setUserVariables(List<CppConstant> userVariables) {
        this.userVariables.addAll(userVariables);
    }

    public List<CppConstant> userVariables() {
        return Collections.unmodifiableList(this.userVariables);
    }

    /**
     * One-way switch; nothing here turns error trapping back off.
     */
    public void setTrapErrors() { this.trapErrors = true; }
    public boolean mustTrapErrors() { return this.trapErrors; }
}
