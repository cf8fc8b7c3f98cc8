// Stand-in for the maker's DPU service client: one IRAM instruction or one 4-byte memory word of a dump, its
// value the little-endian word, its position the instruction index or the byte address.
package com.ralvinix.dpuservice.client.std;

import java.math.BigInteger;

public record MemoryData(long position, BigInteger value) {}
