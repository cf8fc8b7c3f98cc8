/*
 * Keeps one shared set of per-thread stepping flags, reached through instance(). The array is
 * sized once from numberOfDpuThreads() when the class initializes. Callers mark, unmark or query a
 * single thread id, or clear every flag at once.
 */
package com.ralvinix.dpushell.debug;

import com.ralvinix.properties.DpuServiceProperties;

import java.util.Arrays;

public final class StepPointManager {

  private static final StepPointManager instance = new StepPointManager();

  private boolean[] stepMark;

  public static StepPointManager instance() {
    return instance;
  }

  private StepPointManager() {
    stepMark = new boolean[DpuServiceProperties.numberOfDpuThreads()];
  }

  public void clear() {
    Arrays.fill(stepMark, false);
  }

  public void unmarkThread(int threadId) {
    stepMark[threadId] = false;
  }

  public void markThread(int threadId) {
    stepMark[threadId] = true;
  }

  public boolean isMarkedAsStepping(int threadId) {
    return stepMark[threadId];
  }
}
