/*
 * Enumerates four lowercase operation constants: sem, barrier, mutexes and heap.
 */
package com.ralvinix.dpushell.debug;

public enum RTEOperation {
  sem,
  barrier,
  mutexes,
  heap
}
