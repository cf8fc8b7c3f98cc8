/*
 * Turns a binary stream of fixed-size records into lines of hex text. Each record is wLenInBytes
 * data bytes followed by padLenInBytes padding bytes, and only the data bytes are kept. Each kept
 * word becomes hex text with its last byte first, or x's when it equals unsetWord. The stack in
 * run collects one line at a time; each write pops it empty, so the next line starts at zero.
 */
package com.ralvinix.dpushell.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Stack;

final class VxxConverter {
    private final InputStream  inputStream;
    private final OutputStream outputStream;
    private final int          wLenInBytes;
    private final int          padLenInBytes;
    private final int          nrUnitsPerLine;
    private final byte[]       unsetWord;
    private final String       aStringOfXs;

    VxxConverter(final InputStream inputStream, final OutputStream outputStream, final int wLenInBytes,
                 final int padLenInBytes, final int nrUnitsPerLine, final byte[] unsetWord) {
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        this.wLenInBytes = wLenInBytes;
        this.padLenInBytes = padLenInBytes;
        this.unsetWord = unsetWord;
        this.nrUnitsPerLine = nrUnitsPerLine;
        // Two x's per byte match the two hex digits per byte, so an unset word is as wide as any
        // other; wLenInBytes 4 gives "xxxxxxxx".
        aStringOfXs = createAStringOfXsForBytes(wLenInBytes);
    }

    private static String createAStringOfXsForBytes(final int length) {
        final StringBuilder builder = new StringBuilder(50);
        for (int eachNibble = 0; eachNibble < 2 * length; eachNibble++) {
            builder.append('x');
        }
        return builder.toString();
    }

    // Reads words from the input and writes them as hex text, nrUnitsPerLine
    // words per line with the last read word first. A partial last line is
    // filled up with x's.
    void run() throws IOException {
        final Stack<String> lineUnderConstruction = new Stack<>(); // index 0 =
                                                                   // out0 (of
                                                                   // line),
                                                                   // index N =
                                                                   // out<N>

        byte[] eachData;
        do {
            eachData = getByteBufferFromInputStream();

            if (eachData != null) {
                final String intermediateString = createStringFromByteBuffer(eachData);
                lineUnderConstruction.push(intermediateString);
                // Writing empties the stack, so this size check is reached again only after
                // nrUnitsPerLine more words.
                if (lineUnderConstruction.size() == nrUnitsPerLine) {
                    writeDataIntoOutputStream(lineUnderConstruction);
                }
            }
        } while (eachData != null);

        if (!lineUnderConstruction.empty()) {
            padWithXs(lineUnderConstruction);
            writeDataIntoOutputStream(lineUnderConstruction);
        }
    }

    private byte[] getByteBufferFromInputStream() throws IOException {
        final byte[] buffer = getAPaddedByteBufferFromInputStream();
        return buffer == null ? null : removePaddingFromByteBuffer(buffer);
    }

    private byte[] getAPaddedByteBufferFromInputStream() throws IOException {
        final byte[] buffer = new byte[wLenInBytes + padLenInBytes];
        // readNBytes blocks until the buffer is full or the stream ends, so 0 means end of input.
        // A short last record keeps zeros in the bytes it did not fill.
        return inputStream.readNBytes(buffer, 0, buffer.length) == 0 ? null : buffer;
    }

    private byte[] removePaddingFromByteBuffer(final byte[] buffer) {
        final byte[] result = new byte[wLenInBytes];
        // Keeps only the leading wLenInBytes bytes and drops the trailing padding.
        System.arraycopy(buffer, 0, result, 0, wLenInBytes);
        return result;
    }

    private String createStringFromByteBuffer(final byte[] buffer) {
        // The check runs on the unpadded word, so unsetWord can only match if its length is
        // wLenInBytes.
        if (Arrays.equals(buffer, unsetWord)) {
            return aStringOfXs;
        }
        return aStringRepresentingBufferFromRightToLeft(buffer);
    }

    private static String aStringRepresentingBufferFromRightToLeft(final byte[] buffer) {
        final StringBuilder builder = new StringBuilder(20);
        // Walking from the last index down gives bytes {0x01, 0x02} the text "0201".
        for (int eachByte = buffer.length - 1; eachByte >= 0; eachByte--) {
            builder.append(String.format("%02x", buffer[eachByte]));
        }
        return builder.toString();
    }

    private void writeDataIntoOutputStream(final Stack<String> data) throws IOException {
        outputStream.write(buildLineFromStack(data).toString().getBytes());
    }

    private String buildLineFromStack(final Stack<String> data) {
        final StringBuilder builder = new StringBuilder(512);
        // Popping returns words newest first, so pushes w0, w1, w2 become "w2w1w0" followed by a
        // newline.
        while (!data.empty()) {
            builder.append(data.pop());
        }
        builder.append('\n');
        return builder.toString();
    }

    private void padWithXs(final Stack<String> underConstruction) {
        // Starts from the current size, so a line holding 2 of 4 words gets exactly 2 fills. The
        // fills are pushed last, so they come out first, at the left of the line.
        for (int padCount = underConstruction.size(); padCount < nrUnitsPerLine; padCount++) {
            underConstruction.push(aStringOfXs);
        }
    }
}
