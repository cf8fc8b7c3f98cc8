package com.ralvinix.dpushell;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the shell as a user does: a new JVM running Main with the given options and, when there is one, a
 * script given by -s, its standard input closed.
 */
final class ShellRun {
    final int exitCode;
    final String out;
    final String err;

    private ShellRun(int exitCode, String out, String err) {
        this.exitCode = exitCode;
        this.out = out;
        this.err = err;
    }

    /** Writes the script into the folder and runs the shell there on it. */
    static ShellRun script(Path folder, String script, String... options) throws IOException, InterruptedException {
        // Always the same file name, so each run overwrites the previous script.
        Path scriptFile = Files.writeString(folder.resolve("script.dpu"), script);
        // The caller's options come before "-s <script>".
        List<String> withScript = new ArrayList<>(List.of(options));
        withScript.addAll(List.of("-s", scriptFile.toString()));
        return options(folder, withScript.toArray(new String[0]));
    }

    static ShellRun options(Path folder, String... options) throws IOException, InterruptedException {
        return typing(folder, "", options);
    }

    /** Runs the shell without a script, the input given at its prompt before its standard input is closed. */
    static ShellRun typing(Path folder, String input, String... options) throws IOException, InterruptedException {
        // Runs the same java binary with the test's class path, so Main uses the classes under
        // test.
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                Main.class.getName()));
        command.addAll(List.of(options));
        // Output goes to files rather than pipes, so a large output cannot block the shell while
        // the test waits. The files are read only after it ends.
        Process shell = new ProcessBuilder(command)
                .directory(folder.toFile())
                .redirectOutput(folder.resolve("out.txt").toFile())
                .redirectError(folder.resolve("err.txt").toFile())
                .start();
        shell.getOutputStream().write(input.getBytes());
        // Closing standard input ends a shell reading its prompt instead of leaving it waiting.
        shell.getOutputStream().close();
        // Bounds each run to 60 seconds; a shell that hangs is killed and its output so far is
        // reported.
        if (!shell.waitFor(60, TimeUnit.SECONDS)) {
            shell.destroyForcibly();
            throw new IllegalStateException("the shell did not end: " + Files.readString(folder.resolve("out.txt")));
        }
        return new ShellRun(shell.exitValue(), Files.readString(folder.resolve("out.txt")), Files.readString(folder.resolve("err.txt")));
    }

    @Override
    public String toString() {
        return "exit code " + exitCode + "\n--- out:\n" + out + "--- err:\n" + err;
    }
}
