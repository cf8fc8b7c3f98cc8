/*
 * An Output that appends to a file through a buffered PrintWriter and prefixes every error message
 * with "error: ".
 */
package com.ralvinix.dpushell.service;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;

public class FileBasedOutput extends PrintWriterBasedOutput {
    public FileBasedOutput(Path outputPath) throws IOException {
        // Append mode keeps existing file contents. If the file cannot be opened, an IOException
        // is thrown.
        super(new PrintWriter(new BufferedWriter(new FileWriter(outputPath.toFile(), true))));
    }

    @Override
    public void error(String message) {
        super.error("error: " + message);
    }
}
