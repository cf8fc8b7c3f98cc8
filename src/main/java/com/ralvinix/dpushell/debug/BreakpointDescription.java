/*
 * Describes a breakpoint as a program counter plus one flag per thread, with the flag array sized
 * from numberOfDpuThreads(). A description is built by chaining: atPc starts with no thread
 * flagged, then forThread or forEveryThread set flags and return the same object. Package code can
 * clear a flag with withoutThread and test hasRegisteredThreads, and listThreads returns the
 * flagged ids in ascending order.
 */
package com.ralvinix.dpushell.debug;

import com.ralvinix.properties.DpuServiceProperties;

import java.util.ArrayList;
import java.util.List;

public final class BreakpointDescription {

  final int pc;
  final boolean[] registeredThreads;

  private BreakpointDescription(int pc) {
    this.pc = pc;
    registeredThreads =  new boolean[ DpuServiceProperties.numberOfDpuThreads()];
  }

  public static BreakpointDescription atPc(int pc) {
    return new BreakpointDescription(pc);
  }

  public BreakpointDescription forEveryThread() {
    for(int eachThreadId = 0; eachThreadId < registeredThreads.length; eachThreadId++) {
      forThread(eachThreadId);
    }
    return this;
  }

  public BreakpointDescription forThread(int threadId) {
    // A thread id outside 0 to numberOfDpuThreads()-1 throws ArrayIndexOutOfBoundsException, and
    // so does any other method that takes an id.
    registeredThreads[threadId] = true;
    return this;
  }

  void withoutThread(int threadId) {
    registeredThreads[threadId] = false;
  }

  boolean hasRegisteredThreads() {
    for(boolean registeredThread : registeredThreads) {
      if(registeredThread) {
        return true;
      }
    }
    return false;
  }

  public boolean appliesToEveryThread() {
    for(boolean registeredThread : registeredThreads) {
      if(! registeredThread) {
        return false;
      }
    }
    return true;
  }

  boolean appliesToThread(int threadId) {
    return registeredThreads[threadId];
  }

  public Iterable<Integer> listThreads() {
    List<Integer> listOfThreads = new ArrayList<>();
    for(int eachThreadId = 0; eachThreadId < registeredThreads.length; eachThreadId++) {
      if(registeredThreads[eachThreadId]) {
        listOfThreads.add(eachThreadId);
      }
    }
    return listOfThreads;
  }

  public int pc() {
    return pc;
  }
}
