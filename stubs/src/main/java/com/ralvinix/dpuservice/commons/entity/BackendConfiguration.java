// Stand-in for the maker's DPU service entities: the geometry of the DPUs of a backend.
package com.ralvinix.dpuservice.commons.entity;

public record BackendConfiguration(int chipId,
                                   int nrOfControlInterfaces,
                                   int nrOfDpusPerControlInterface,
                                   int mramSizeInBytes,
                                   int dbgMramSizeInBytes,
                                   int wramSizeInWords,
                                   int iramSizeInInstructions,
                                   int nrOfThreadsPerDpu,
                                   int nrOfAtomicBitsPerDpu,
                                   int nrOfNotifyBitsPerDpu,
                                   int nrOfWorkRegistersPerThread) {}
