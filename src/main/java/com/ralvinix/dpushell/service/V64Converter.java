/*
 * Configures VxxConverter for four-byte words with no padding, eight words per line, and a
 * four-byte unset word, then runs it once. As with the six-byte variant, it is built with
 * toConvert then into, and run must come after into because it passes the output stream on and
 * closes it. Both streams are closed after the conversion, whether or not it succeeds.
 */
package com.ralvinix.dpushell.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class V64Converter {
    private final InputStream inputStream;
    private OutputStream outputStream;

    private static final byte[] wramUnsetWord = {(byte) 0xAF, (byte) 0xDB, (byte) 0xBD, (byte) 0xFA};
    private static final int FOUR_BYTES_PER_WORD = 4;
    private static final int ZERO_PADDING_BYTES_PER_WORD = 0;
    private static final int EIGHT_WORDS_PER_LINE = 8;

    private V64Converter(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public static V64Converter toConvert(InputStream inputStream) {
        return new V64Converter (inputStream);
    }

    public V64Converter into(OutputStream outputStream) {
        this.outputStream = outputStream;
        return this;
    }

    /**
     * A failure to close the input is ignored so that closing the output still happens; an
     * exception from closing the output propagates and can hide one thrown by the conversion
     * itself.
     */
    public void run() throws IOException {
        try {
            new VxxConverter(inputStream,
                             outputStream,
                             FOUR_BYTES_PER_WORD,
                             ZERO_PADDING_BYTES_PER_WORD,
                             EIGHT_WORDS_PER_LINE,
                             wramUnsetWord).run();
        } finally {
            try {
                inputStream.close ();
            } catch (IOException e) {
            }

            outputStream.close ();
        }
    }
}
