// Stand-in for the maker's properties library: the types of DPU a DPU service drives.
package com.ralvinix.properties;

public enum DpuType {
    simulator,
    hw
}
