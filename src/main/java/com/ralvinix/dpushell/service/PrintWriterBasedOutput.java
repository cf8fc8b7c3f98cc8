/*
 * Writes shell output to a PrintWriter, optionally wrapping text in ANSI color escapes and, in raw
 * mode, putting a channel marker in front of what each method writes. Each color getter returns an
 * empty string unless the shared context's color mode is COLORED and colors were allowed through
 * withColorsAllowed, so callers can always embed colors in messages. log keeps state between
 * calls, so a message written over several calls gets the cyan "  |  " gutter only where a new
 * line starts. Raw mode is read once from the shared context when the object is built.
 */
package com.ralvinix.dpushell.service;

import com.ralvinix.dpushell.assembly.ExecutionContext;

import java.io.PrintWriter;

public class PrintWriterBasedOutput implements Output {

    private static final String RED = "\u001B[31m";
    private static final String GREEN = "\u001B[32m";
    private static final String YELLOW = "\u001B[33m";
    private static final String BLUE = "\u001B[34m";
    private static final String MAGENTA = "\u001B[35m";
    private static final String CYAN = "\u001B[36m";
    private static final String WHITE = "\u001B[37m";
    private static final String DEFAULT = "\u001B[0m";
    private static final String NO_COLOR = "";
    private final PrintWriter writer;
    private boolean allowColorMode;
    /**
     * Captured at construction, so later changes to the context's raw mode do not affect this
     * writer.
     */
    private boolean rawMode = ExecutionContext.instance().isRawModeEnabled();
    /**
     * True when the next log text begins a new output line and must first get the gutter; starts
     * true so the first log call opens one.
     */
    private boolean shouldInsertPipeNext = true;

    public PrintWriterBasedOutput(PrintWriter writer) {
        this.writer = writer;
    }

    /**
     * Returns this so it can be chained after the constructor; until it is called allowColorMode
     * is false and every color getter yields an empty string.
     */
    public PrintWriterBasedOutput withColorsAllowed(boolean enabled) {
        this.allowColorMode = enabled;
        return this;
    }

    @Override
    public void error(String message) {
        String first = rawMode ? RAW_ERROR_PREFIX : "";
        // The reset code after the message keeps the red from running into later output.
        writer.println(first + red() + message + deflt());
        writer.flush();
    }

    @Override
    public void print(String message) {
        String first = rawMode ? RAW_STANDARD_PREFIX : "";
        writer.println(first + message + deflt());
        writer.flush();
    }

    @Override
    public void log(String message) {
        String first = rawMode ? RAW_LOG_PREFIX : "";
        // The gutter is written only at the start of a line, so log text sent in pieces continues
        // on the same gutter.
        if (shouldInsertPipeNext) {
            shouldInsertPipeNext = false;
            writer.print(first + cyan() + "  |  ");
        }
        // The trailing separator is removed before the replace below so that no empty gutter is
        // added after the last line; the line is ended by the println further down instead. For
        // example "a\nb\n" on a "\n" system prints magenta "a", a newline, a fresh gutter, "b",
        // then a newline, and the next call starts a new gutter.
        if (message.endsWith(System.lineSeparator())) {
            message = message.substring(0, message.length() - System.lineSeparator().length());
            shouldInsertPipeNext = true;
        }
        writer.print(magenta() +
                message.replaceAll(System.lineSeparator(),
                                   System.lineSeparator() +
                                           cyan() +
                                           first +
                                           "  |  " +
                                           magenta()) + deflt());
        if (shouldInsertPipeNext) {
            writer.println();
        }
        writer.flush();
    }

    @Override
    public void echo(String input) {
        // Input is echoed only in raw mode, and without a flush.
        if (rawMode) {
            writer.println(RAW_INPUT_PREFIX + input);
        }
    }

    /**
     * Does nothing; error, print, log and logo flush the writer themselves.
     */
    @Override
    public void flush() {
    }

    /**
     * Puts a color code before every character of the banner: yellow before each 'm' and '-', and
     * the reset code before anything else, such as spaces and newlines. Without colors the banner
     * comes out unchanged.
     */
    private String colorifyLogo() {
        StringBuilder result = new StringBuilder();
        String baseRalvinixLogo = "--------------------------------------------------\n" +
                "-------mmmmm------mmmmm----mmmm--mmmmmmm----------\n" +
                "-------m   m------m   m----m  mmm      mmm--------\n" +
                "-------m   m------m   m----m    mmmmmmm   m-------\n" +
                "-------m   m------m   m----m   m-------m   m------\n" +
                "-------m   m------m   m----m   m--------m  m------\n" +
                "-------m   m------m   m----m   m--------m  m------\n" +
                "-------m   m------m   m----m   m------- m  m------\n" +
                "--------m   mmmmmm    m----m   mm-mmmmmm  m-------\n" +
                "--------mmm           m----m   mmm     mmm--------\n" +
                "----------mmmmmmm--mmmm----m   m--mmmmm-----------\n" +
                "---------------------------m   m------------------\n" +
                "---------------------------m  m-------------------\n" +
                "---------------------------mm---------------------\n" +
                "--------------------------------------------------\n";
        baseRalvinixLogo.chars().forEach(value -> {
            switch (value) {
                case 'm':
                    result.append(yellow()).append((char)value);
                    break;
                case '-':
                    result.append(yellow()).append((char)value);
                    break;
                default:
                    result.append(deflt()).append((char)value);
            }
        });
        return result.toString();
    }

    @Override
    public void logo() {
        // The banner is skipped entirely in raw mode.
        if (rawMode) {
            return;
        }
        String banner = colorifyLogo();
        writer.print(banner);
        writer.println("");
        writer.flush();
    }

    /**
     * Both the shared context's COLORED mode and this writer's own allowColorMode must be set;
     * either one alone gives no color.
     */
    private boolean isColorModeEnabled() {
        return ExecutionContext.instance().colorMode() == ExecutionContext.ColorMode.COLORED && allowColorMode;
    }

    @Override
    public String red() {
        return isColorModeEnabled() ? RED : NO_COLOR;
    }

    @Override
    public String green() {
        return isColorModeEnabled() ? GREEN : NO_COLOR;
    }

    @Override
    public String yellow() {
        return isColorModeEnabled() ? YELLOW : NO_COLOR;
    }

    @Override
    public String blue() {
        return isColorModeEnabled() ? BLUE : NO_COLOR;
    }

    @Override
    public String magenta() {
        return isColorModeEnabled() ? MAGENTA : NO_COLOR;
    }

    @Override
    public String cyan() {
        return isColorModeEnabled() ? CYAN : NO_COLOR;
    }

    @Override
    public String white() {
        return isColorModeEnabled() ? WHITE : NO_COLOR;
    }

    @Override
    public String deflt() {
        return isColorModeEnabled() ? DEFAULT : NO_COLOR;
    }

}
