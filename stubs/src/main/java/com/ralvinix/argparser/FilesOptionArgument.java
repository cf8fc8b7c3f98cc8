// Stand-in for the maker's command-line parser library (com.ralvinix.argparser): one or more existing files, each given as a Path.
package com.ralvinix.argparser;

public class FilesOptionArgument extends FileOptionArgument {

    private FilesOptionArgument(String name) {
        super(name, true);
    }

    public static FilesOptionArgument expectingCollectionOfFilesCalled(String name) {
        return new FilesOptionArgument(name);
    }
}
