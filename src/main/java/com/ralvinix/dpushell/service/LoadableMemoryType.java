/*
 * Three loadable memory kinds, named iram, mram and wram.
 */
package com.ralvinix.dpushell.service;

public enum LoadableMemoryType {
    iram,
    mram,
    wram
}
