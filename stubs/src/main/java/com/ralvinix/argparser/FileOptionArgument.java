// Stand-in for the maker's command-line parser library (com.ralvinix.argparser): one existing file, given as a Path.
package com.ralvinix.argparser;

import java.nio.file.Files;
import java.nio.file.Path;

public class FileOptionArgument extends OptionArgument {

    FileOptionArgument(String name, boolean severalWords) {
        super(name, severalWords);
    }

    public static FileOptionArgument expectingAFileCalled(String name) {
        return new FileOptionArgument(name, false);
    }

    @Override
    Object convert(String word) {
        Path path = Path.of(word);
        if (!Files.exists(path)) {
            throw new IllegalArgumentException("no such file or directory: " + word);
        }
        return path;
    }
}
