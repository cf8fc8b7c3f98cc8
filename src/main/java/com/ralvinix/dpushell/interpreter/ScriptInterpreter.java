/*
 * Runs a script file through GenericCommandProcessor by setting a line reader over the file in the
 * shared ExecutionContext. Unless told to keep the current output, it also sets an uncolored UTF-8
 * output on standard output. run returns the processor's result; failures to open or read the
 * file, and unexpected exceptions, are reported and give false. Once the file was opened, the
 * context's demoteReader is called and the file is closed in all cases.
 */
package com.ralvinix.dpushell.interpreter;

import com.ralvinix.dpushell.assembly.ExecutionContext;
import com.ralvinix.dpushell.service.GenericReader;
import com.ralvinix.dpushell.service.Output;
import com.ralvinix.dpushell.service.Outputs;
import com.ralvinix.dpushell.service.PrintWriterBasedOutput;
import com.ralvinix.toolchain.CppConstant;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public final class ScriptInterpreter {
    private final Path absolutePathToScript;

    private ScriptInterpreter(Path absolutePathToScript) {
        this.absolutePathToScript = absolutePathToScript;
    }

    public static ScriptInterpreter toExecute(Path path) {
        return new ScriptInterpreter(path);
    }

    /**
     * Uses the platform default charset. On failure it reports the error and returns null, which
     * run treats as false.
     */
    private static BufferedReader toReadFile(Path toFile) {
        try {
            return new BufferedReader(new InputStreamReader(Files.newInputStream(toFile), Charset.defaultCharset()));
        } catch (IOException ex) {
            reportError("could not open file '" + toFile + "'");
            return null;
        }
    }

    private static void closeReader(BufferedReader reader) {
        try {
            reader.close();
        } catch (IOException ex) {
            //ignore
        }
    }

    private static GenericReader toReadFile(BufferedReader reader) {
        return reader::readLine;
    }

    /**
     * Falls back to System.err when no outputs are set in the context yet. It always returns
     * false, so callers can return its result directly.
     */
    private static boolean reportError(String message) {
        Output output = ExecutionContext.instance().outputs();
        if (output != null) {
            output.error(message);
        }  else {
            System.err.println(message);
        }
        return false;
    }

    /**
     * The optional flag chooses the output. With no flag or false, a new stdout output replaces
     * the context's output; with true, as runWithExistingOutput passes, the current one is kept.
     */
    public boolean run(List<CppConstant> variables, boolean... useExistingOutput) {
        BufferedReader reader = null;
        try {
            reader = toReadFile(absolutePathToScript);
            if (reader != null) {
                ExecutionContext context = ExecutionContext.instance().withReader(toReadFile(reader));
                if (useExistingOutput.length == 0 || !useExistingOutput[0]) {
                    // Naming the charset by string can throw UnsupportedEncodingException, an
                    // IOException, which is reported by the first catch.
                    PrintWriterBasedOutput output = new PrintWriterBasedOutput(new PrintWriter(new OutputStreamWriter(System.out, "UTF-8")));
                    context.withOutput(new Outputs(output.withColorsAllowed(false)));
                }
                return new GenericCommandProcessor().withVariables(variables).getAndExecuteCommands();
            }
            return false;
        } catch (IOException ex) {
            return reportError("could not read " + absolutePathToScript + ": " + ex.getMessage());
        } catch (Exception exception) {
            exception.printStackTrace();
            return reportError("unexpected error: " + exception.getMessage());
        } finally {
            // Only when the file was opened. If opening failed, the context's reader was never
            // replaced, so nothing needs undoing.
            if (reader != null) {
                ExecutionContext.instance().demoteReader();
                closeReader(reader);
            }
        }
    }

    public boolean runWithExistingOutput(List<CppConstant> variables) {
        return run(variables, true);
    }
}
