/*
 * Sink for error, normal, log and echoed messages, plus color code strings that callers put into
 * text. The four RAW_ prefixes label those message kinds.
 */
package com.ralvinix.dpushell.service;

public interface Output {
    String RAW_ERROR_PREFIX = "E:";
    String RAW_STANDARD_PREFIX = "O:";
    String RAW_LOG_PREFIX = "L:";
    String RAW_INPUT_PREFIX = "I:";

    void error(String message);

    void print(String message);

    void log(String message);

    void echo(String message);

    void flush();

    void logo();

    String red();

    String green();

    String yellow();

    String blue();

    String magenta();

    String cyan();

    String white();

    String deflt();
}
