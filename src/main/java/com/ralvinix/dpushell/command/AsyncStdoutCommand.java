/*
 * Handles the "stdout" shell command, which turns the DPU's stdout log stream on or off and
 * chooses where the log daemon writes. The handler reads an on/off state and an optional file
 * path. It builds an Outputs target, either the console outputs or an uncolored file output, and
 * installs it on the ExecutionContext. Only when the requested state differs from the last one
 * applied does it ask the DPU service to start or stop its stdout logcat, and then start or stop
 * the local log daemon. The handler returns false only when the service cannot be reached.
 */
package com.ralvinix.dpushell.command;

import com.ralvinix.dpuservice.client.exceptions.CantConnectToDpuServiceException;
import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;
import com.ralvinix.dpushell.assembly.ExecutionContext;
import com.ralvinix.dpushell.service.Dpu;
import com.ralvinix.dpushell.service.FileBasedOutput;
import com.ralvinix.dpushell.service.Outputs;
import com.ralvinix.dpushell.service.ServiceErrorReporter;
import com.ralvinix.dpushell.service.Tokenized;

import java.io.IOException;
import java.nio.file.Path;

import jline.console.ConsoleReader;
import jline.console.completer.AggregateCompleter;
import jline.console.completer.ArgumentCompleter;
import jline.console.completer.FileNameCompleter;
import jline.console.completer.NullCompleter;
import jline.console.completer.StringsCompleter;

public class AsyncStdoutCommand implements CommandDescriptor {

    private enum LogSettingState {
        on,
        off;
    }

    private static final AsyncStdoutCommand instance = new AsyncStdoutCommand();

    static AsyncStdoutCommand instance() {
        return instance;
    }

    /**
     * Last state applied, shared by every call; it starts off and changes only after both the
     * service call and the daemon switch went through, so a failed switch leaves it as it was and
     * the next call tries again.
     */
    private static LogSettingState currentSettingState = LogSettingState.off;

    private static boolean doLogSetting(Tokenized input) {
        LogSettingState newState = input.getOneOf("stdout log state", LogSettingState.class);
        // A null state means no on/off value could be read, so the command ends here without
        // touching outputs or the service.
        if (newState == null) {
            return true;
        }
        Path outputPath = input.getOptionalPath(null);
        Outputs outputs;
        // With no path, the log goes to the shell's own outputs.
        if (outputPath == null) {
            outputs = ExecutionContext.instance().outputs();
        } else {
            try {
                // Colors are turned off for file output.
                outputs = new Outputs(new FileBasedOutput(outputPath).withColorsAllowed(false));
            } catch (IOException e) {
                // Opening the file failed, so the daemon output and the state are both left
                // unchanged.
                ServiceErrorReporter.fromErrorMessage("cannot log into file '" + outputPath.toAbsolutePath().toString() + "': " + e.getMessage()).print();
                return true;
            }
        }
        // The output target is installed before the state check, so "stdout on trace.log" while
        // already on only redirects the running log to the new file.
        ExecutionContext.instance().setMramLogDaemonOutput(outputs);
        if (newState == currentSettingState) {
            return true;
        }
        switch (newState) {
            case on:
                try {
                    Dpu.service().startStdoutLogcat(Dpu.id());
                } catch (CantConnectToDpuServiceException e) {
                    ServiceErrorReporter.fromConnectionException("failed to start stdout log", e)
                            .print();
                    // A connection failure returns false, while a service error below is printed
                    // and returns true; in both cases the daemon and state stay unchanged.
                    return false;
                } catch (DpuServiceException e) {
                    ServiceErrorReporter.fromServiceException("failed to start stdout log", e)
                            .print();
                    return true;
                }
                // The local daemon starts only after the service has accepted the start request.
                ExecutionContext.instance().startMramLogDaemon();
                break;
            case off:
                try {
                    Dpu.service().stopStdoutLogcat(Dpu.id());
                } catch (CantConnectToDpuServiceException e) {
                    ServiceErrorReporter.fromConnectionException("failed to stop stdout log", e)
                            .print();
                    return false;
                } catch (DpuServiceException e) {
                    ServiceErrorReporter.fromServiceException("failed to stop stdout log", e)
                            .print();
                    return true;
                }
                // The daemon stops only after the service has accepted the stop request.
                ExecutionContext.instance().stopMramLogDaemon();
        }
        currentSettingState = newState;
        return true;
    }

    @Override
    public String[] keywords() {
        return new String[] { "stdout" };
    }

    @Override
    public CommandHandler handler() {
        return AsyncStdoutCommand::doLogSetting;
    }

    @Override
    public String help() {
        return "Set the stdout log behaviour and can redirect the traces to a file";
    }

    @Override
    public String syntax() {
        return "stdout [on <file_path>*|off]";
    }

    @Override
    public void addOptionalCompleter(ConsoleReader reader) {
        // Completion offers two shapes: "stdout on" followed by a file name, and "stdout off" with
        // nothing after it.
        ArgumentCompleter forTheseArgsOn = new ArgumentCompleter(new StringsCompleter(keywords()),
                new StringsCompleter("on"),
                new FileNameCompleter(),
                new NullCompleter());

        ArgumentCompleter forTheseArgsOff = new ArgumentCompleter(new StringsCompleter(keywords()),
                new StringsCompleter("off"),
                new NullCompleter());
        reader.addCompleter(new AggregateCompleter(forTheseArgsOn, forTheseArgsOff));
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
