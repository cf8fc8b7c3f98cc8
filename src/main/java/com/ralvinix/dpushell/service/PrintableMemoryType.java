/*
 * Enumerates the three memory kinds a caller can choose to print.
 */
package com.ralvinix.dpushell.service;

public enum PrintableMemoryType {
    iram,
    mram,
    wram
}
