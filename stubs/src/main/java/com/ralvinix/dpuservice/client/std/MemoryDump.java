// Stand-in for the maker's DPU service client: the words of a memory dump, read one after the other.
package com.ralvinix.dpuservice.client.std;

import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;

import java.util.Iterator;
import java.util.List;

public final class MemoryDump {
    private final Iterator<MemoryData> words;

    public MemoryDump(List<MemoryData> words) {
        this.words = words.iterator();
    }

    /** @return the next word, or null after the last one */
    public MemoryData next() throws DpuServiceException {
        return words.hasNext() ? words.next() : null;
    }

    public void close() {}
}
