// Stand-in for the maker's DPU service client: the kinds of runtime synchronization structure.
package com.ralvinix.dpuservice.client.std;

public enum SyncStructureCommand {
    semaphore,
    barrier
}
