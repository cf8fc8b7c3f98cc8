package com.ralvinix.dpushell.service;

import java.io.IOException;

public interface GenericReader {
    //closely matches the ConsoleReader.readLine() method
    String readLine() throws IOException;
}
