/*
 * Holds the current map of label names to integers and tells every registered listener each time
 * that map is replaced. Listeners receive the tracker itself and read the new labels back through
 * currentLabels(). Clearing goes through the same update path.
 */
package com.ralvinix.dpushell.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ProgramLabelTracker {

  public interface ProgramLabelListener {
    void onNewLabels(ProgramLabelTracker generator);
  }

  private Map<String, Integer> currentLabels = new HashMap<>();
  private final List<ProgramLabelListener> listeners = new ArrayList<>();

  public Map<String, Integer> currentLabels() {
    return currentLabels;
  }

  public void updateLabelsWithNew(Map<String, Integer> newLabels) {
    // The new map replaces the old one rather than merging with it, so any label missing from
    // newLabels is gone.
    currentLabels = newLabels;
    for (ProgramLabelListener eachListener : listeners) {
        eachListener.onNewLabels(this);
    }
  }

  public void clearLabels() {
      updateLabelsWithNew(new HashMap<>());
  }

  public void registerListener(ProgramLabelListener listener) {
      listeners.add(listener);
  }
}
