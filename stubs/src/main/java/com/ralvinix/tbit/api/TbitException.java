// Stand-in for the maker's tbit library: a tbit file could not be read.
package com.ralvinix.tbit.api;

public class TbitException extends Exception {
    public TbitException(String message) {
        super(message);
    }
}
