// Stand-in for the maker's DPU service entities: a semaphore or barrier, its counts and its wait queue (bit t
// set: thread t waits).
package com.ralvinix.dpuservice.commons;

public record SyncStructure(int currentCount, int initialCount, int waitQueueStatus) {}
