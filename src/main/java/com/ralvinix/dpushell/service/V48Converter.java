/*
 * Configures VxxConverter for six-byte instructions with two padding bytes, four instructions per
 * line, and a six-byte unset word, then runs it once. The object is built with toConvert and then
 * into; run needs into to have been called first, because it hands the output stream on and closes
 * it. Both streams are closed after the conversion, whether or not it succeeds.
 */
package com.ralvinix.dpushell.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class V48Converter {
    private final InputStream inputStream;
    private OutputStream outputStream;

    private static final byte[] iramUnsetWord = {(byte) 0xBD, (byte) 0xFA, (byte) 0xAF, (byte) 0xDB, (byte) 0xBD, (byte) 0xFA};
    private static final int SIX_BYTES_PER_INSTRUCTION = 6;
    private static final int TWO_PADDING_BYTES_PER_INSTRUCTION = 2;
    private static final int FOUR_INSTRUCTIONS_PER_LINE = 4;

    private V48Converter(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public static V48Converter toConvert(InputStream inputStream) {
        return new V48Converter (inputStream);
    }

    public V48Converter into(OutputStream outputStream) {
        this.outputStream = outputStream;
        return this;
    }

    /**
     * Input is closed first with its error ignored, so the output stream is still closed; an error
     * while closing the output propagates and can replace one thrown by the conversion.
     */
    public void run() throws IOException {
        try {
            new VxxConverter(inputStream,
                             outputStream,
                             SIX_BYTES_PER_INSTRUCTION,
                             TWO_PADDING_BYTES_PER_INSTRUCTION,
                             FOUR_INSTRUCTIONS_PER_LINE,
                             iramUnsetWord).run();
        } finally {
            try {
                inputStream.close ();
            } catch (IOException e) {
            }

            outputStream.close ();
        }
    }
}
