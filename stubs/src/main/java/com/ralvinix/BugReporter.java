// Stand-in for the maker's bug reporter (com.ralvinix.BugReporter): saves or prints the stack trace of an unexpected error.
package com.ralvinix;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

public class BugReporter {

    private BugReporter() {
    }

    public static Path saveReport(Throwable t) throws IOException {
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        Path report = Files.createTempFile("dpushell-bug", ".txt");
        Files.writeString(report, trace.toString());
        return report;
    }

    public static void printMessage(Path report, PrintStream out) {
        out.println("An unexpected error happened. The report is in " + report);
    }

    public static void printMessage(Throwable t, PrintStream out) {
        out.println("An unexpected error happened:");
        t.printStackTrace(out);
    }
}
