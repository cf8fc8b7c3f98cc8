/*
 * Keeps one shared list of breakpoints, one entry per program counter, each limited either to
 * every thread or to a set of thread ids, and mirrors its changes to the DPU service. Adding asks
 * the service first and records the breakpoint locally only when that call returns true. Deleting
 * drops the local entry, then asks the service to clear the pc. A pc is cleared on the service
 * only once no thread is left on it. restoreBreakpoints replays the local list to the service, and
 * breakpointAsString renders a pc with its matching program label.
 */
package com.ralvinix.dpushell.debug;

import com.ralvinix.dpuservice.client.exceptions.CantConnectToDpuServiceException;
import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;
import com.ralvinix.dpushell.assembly.ExecutionContext;
import com.ralvinix.dpushell.service.Dpu;
import com.ralvinix.dpushell.service.ServiceErrorReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class BreakpointManager {

  private static final BreakpointManager instance = new BreakpointManager();
  /**
   * Holds at most one entry per pc, because the only place entries are added is
   * getOrCreateBreakpointAt, which reuses an existing match.
   */
  private List<BreakpointDescription> trackedBreakpoints;

  private BreakpointManager() {
    trackedBreakpoints = new ArrayList<>();
  }

  public static BreakpointManager instance() {
    return instance;
  }

  /**
   * Returns the live list, not a copy, so a caller that deletes while iterating must copy it
   * first, as clear does.
   */
  public Iterable<BreakpointDescription> listBreakpoints() {
    return trackedBreakpoints;
  }

  private BreakpointDescription getOrCreateBreakpointAt(int pc) {
    for(BreakpointDescription eachBreakpoint : trackedBreakpoints) {
      if(eachBreakpoint.pc() == pc) {
        return eachBreakpoint;
      }
    }
    BreakpointDescription newBreakpoint = BreakpointDescription.atPc(pc);
    trackedBreakpoints.add(newBreakpoint);
    return newBreakpoint;
  }

  private BreakpointDescription getBreakpointAt(int pc) {
    for(BreakpointDescription eachBreakpoint : trackedBreakpoints) {
      if(eachBreakpoint.pc == pc) {
        return eachBreakpoint;
      }
    }
    return null;
  }

  private void unregisterBreakpoint(BreakpointDescription breakpoint) {
    trackedBreakpoints.remove(breakpoint);
  }

  /**
   * Sends an enable request for the pc and prints each trace line the service returns, indented
   * and in green; returns false when the service cannot be reached.
   */
  private boolean registerBreakpointToServiceAtPc(int pc) {
    try {
      List<String> response = Dpu.service().setBreakpoint(Dpu.id(), pc, true);
      for(String eachTrace : response) {
        ExecutionContext.instance().outputs()
            .print("\t" + ExecutionContext.instance().outputs().green() + eachTrace);
      }
    } catch(CantConnectToDpuServiceException e) {
      ServiceErrorReporter.fromConnectionException("failed to set breakpoint", e).print();
      return false;
    } catch(DpuServiceException e) {
      ServiceErrorReporter.fromServiceException("failed to set breakpoint", e).print();
    }
    return true;
  }

  /**
   * Local state changes only after the service call succeeds, so a failed connection leaves the
   * tracked list as it was.
   */
  public boolean addBreakpoint(int pc) {
    if(registerBreakpointToServiceAtPc(pc)) {
      getOrCreateBreakpointAt(pc).forEveryThread();
      return true;
    }
    return false;
  }

  public boolean addBreakpoint(int pc, int threadId) {
    if(registerBreakpointToServiceAtPc(pc)) {
      getOrCreateBreakpointAt(pc).forThread(threadId);
      return true;
    }
    return false;
  }

  private boolean removeBreakpointFromServiceAtPc(int pc) {
    try {
      List<String> response = Dpu.service().setBreakpoint(Dpu.id(), pc, false);
      for(String eachTrace : response) {
        ExecutionContext.instance().outputs()
            .print("\t" + ExecutionContext.instance().outputs().green() + eachTrace);
      }
    } catch(CantConnectToDpuServiceException e) {
      ServiceErrorReporter.fromConnectionException("failed to delete breakpoint", e).print();
      return false;
    } catch(DpuServiceException e) {
      ServiceErrorReporter.fromServiceException("failed to delete breakpoint", e).print();
    }
    return true;
  }

  public boolean deleteBreakpoint(int pc) {
    BreakpointDescription breakpoint = getBreakpointAt(pc);
    if(breakpoint == null) {
      // The service request is sent whether or not the pc is tracked locally.
      return removeBreakpointFromServiceAtPc(pc);
    } else {
      unregisterBreakpoint(breakpoint);
      return removeBreakpointFromServiceAtPc(pc);
    }
  }

  public boolean deleteBreakpoint(int pc, int threadId) {
    BreakpointDescription breakpoint = getBreakpointAt(pc);
    if(breakpoint == null) {
      return removeBreakpointFromServiceAtPc(pc);
    } else {
      // Removes just this thread; the service breakpoint stays until no thread remains. For
      // example, with threads 1 and 2 on a pc, deleting thread 1 returns true without any service
      // call.
      breakpoint.withoutThread(threadId);
      if(! breakpoint.hasRegisteredThreads()) {
        unregisterBreakpoint(breakpoint);
        return removeBreakpointFromServiceAtPc(pc);
      } else {
        return true;
      }

    }
  }

  public boolean deleteAllBreakpoints(int threadId) {
    boolean status = true;
    // Iterates a copy because unregisterBreakpoint removes from trackedBreakpoints, which would
    // break iteration over the live list.
    for(BreakpointDescription breakpoint : new ArrayList<>(trackedBreakpoints)) {
      breakpoint.withoutThread(threadId);
      if(! breakpoint.hasRegisteredThreads()) {
        unregisterBreakpoint(breakpoint);
        status = removeBreakpointFromServiceAtPc(breakpoint.pc);
      }
      // status changes only when a removal is sent, and the first failed removal ends the loop,
      // leaving later entries untouched.
      if(! status) {
        break;
      }
    }
    return status;
  }

  public boolean deleteAllBreakpoints() {
    boolean status = true;
    for(BreakpointDescription breakpoint : new ArrayList<>(trackedBreakpoints)) {
      unregisterBreakpoint(breakpoint);
      status = removeBreakpointFromServiceAtPc(breakpoint.pc);
      if(! status) {
        break;
      }
    }
    return status;
  }

  /**
   * Each pc here is already tracked, so getOrCreateBreakpointAt returns the existing entry and the
   * list being iterated does not grow.
   */
  public void restoreBreakpoints() {
    for(BreakpointDescription eachBreakpoint : listBreakpoints()) {
      if(eachBreakpoint.appliesToEveryThread()) {
        addBreakpoint(eachBreakpoint.pc);
      } else {
        for(int eachThreadId : eachBreakpoint.listThreads()) {
          addBreakpoint(eachBreakpoint.pc, eachThreadId);
        }
      }
    }
  }


  public boolean hasBreakpoints() {
    return ! trackedBreakpoints.isEmpty();
  }

  public boolean isBreakpointSetForPcAndThread(int pc, int threadId) {
    BreakpointDescription breakpoint = getBreakpointAt(pc);
    if(breakpoint != null) {
      return breakpoint.appliesToThread(threadId);
    } else {
      return false;
    }
  }

  public void clear() {
    // Gathers the pcs first, since deleteBreakpoint removes entries from the live list.
    ArrayList<Integer> pcList = new ArrayList<>();
    for(BreakpointDescription eachBreakpoint : listBreakpoints()) {
      pcList.add(eachBreakpoint.pc());
    }

    for(int eachPc : pcList) {
      deleteBreakpoint(eachPc);
    }
  }

  private String breakpointAsString(int pc) {
    StringBuilder builder = new StringBuilder(32);
    // Pads to four hex digits, so pc 26 gives @PC=0x001a; wider values print in full.
    builder.append("@PC=0x").append(String.format("%04x", pc));
    Map<String, Integer> labels = ExecutionContext.instance().getProgramLabelTracker().currentLabels();

    // Appends only the first label whose address equals the pc, in the map's iteration order.
    for(Map.Entry<String, Integer> eachEntry : labels.entrySet()) {
      if(eachEntry.getValue() == pc) {
        builder.append(" (").append(eachEntry.getKey()).append(")");
        break;
      }
    }

    return builder.toString();
  }

  public String breakpointAsString(BreakpointDescription breakpoint) {
    return breakpointAsString(breakpoint.pc());
  }
}
