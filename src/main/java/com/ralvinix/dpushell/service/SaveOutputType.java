/*
 * Enumerates the three output formats that a save can be written in.
 */
package com.ralvinix.dpushell.service;

public enum SaveOutputType {
    bin,
    v48_iram,
    v64_wram
}
