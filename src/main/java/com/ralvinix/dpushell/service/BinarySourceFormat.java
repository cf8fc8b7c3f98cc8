package com.ralvinix.dpushell.service;

public enum BinarySourceFormat {
    /**
     * binary file
     */
    bin,
    /**
     * tbit values
     */
    tbit,
    /**
     * assembly file
     */
    src
}
