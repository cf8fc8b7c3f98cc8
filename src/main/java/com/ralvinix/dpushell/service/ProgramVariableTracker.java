/*
 * Keeps the program's variables as a name-to-integer map and drops any name that begins with two
 * underscores. After each replacement it notifies the registered listeners, which can read back
 * either the names alone or the full map. Clearing goes through the same update path, so listeners
 * are also told when the map becomes empty.
 */
package com.ralvinix.dpushell.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ProgramVariableTracker {

  public interface ProgramVariableListener {
    void onNewVariables(ProgramVariableTracker generator);
  }

  private Map<String, Integer> currentVariables;
  private final List<ProgramVariableListener> listeners = new ArrayList<>();

  public ProgramVariableTracker() {
    currentVariables = new HashMap<>();
  }

  public Iterable<String> currentVariables() {
      return currentVariables.keySet();
  }

  public Map<String, Integer> currentVariableMap() {
      return currentVariables;
  }

  public void updateVariablesWithNew(Map<String, Integer> newVariables) {
    currentVariables = theListOfNonSystemVariables(newVariables);
    for (ProgramVariableListener eachListener : listeners) {
      eachListener.onNewVariables(this);
    }
  }

  /**
   * For example, {x=1, __sp=4} becomes {x=1}. Collectors.toMap throws a NullPointerException if
   * any kept entry has a null value.
   */
  private Map<String, Integer> theListOfNonSystemVariables(Map<String, Integer> variableMap) {
      return
        variableMap.entrySet()
                   .stream()
                   .filter(eachEntry -> !eachEntry.getKey().startsWith("__"))
                   .collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue()));
  }


  public void clearVariables() {
    updateVariablesWithNew(new HashMap<>());
  }

  public void registerListener(ProgramVariableListener listener) {
      listeners.add(listener);
  }
}
