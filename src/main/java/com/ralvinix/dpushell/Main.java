/*
 * Command-line entry point for the DPU shell. It parses options into static fields and a
 * UserArguments holder, connects to the DPU service, and copies variables, include paths and
 * macros into the shared ExecutionContext singleton. It then runs an optional script and starts
 * the interactive interpreter. Option handlers run while options are parsed, so every static field
 * they set is final by the time safeMain connects. Errors end with exit status 1, and any
 * Throwable that escapes safeMain is turned into a bug report by main.
 */
package com.ralvinix.dpushell;

import com.ralvinix.BugReporter;
import com.ralvinix.argparser.EnumOptionArgument;
import com.ralvinix.argparser.FileOptionArgument;
import com.ralvinix.argparser.FilesOptionArgument;
import com.ralvinix.argparser.IntegerOptionArgument;
import com.ralvinix.argparser.Option;
import com.ralvinix.argparser.OptionHandler;
import com.ralvinix.argparser.Options;
import com.ralvinix.argparser.StringOptionArgument;
import com.ralvinix.argparser.StringsOptionArgument;
import com.ralvinix.argparser.UserArgumentException;
import com.ralvinix.dpuservice.client.exceptions.CantConnectToDpuServiceException;
import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;
import com.ralvinix.dpushell.assembly.ExecutionContext;
import com.ralvinix.dpushell.interpreter.InteractiveCommandInterpreter;
import com.ralvinix.dpushell.interpreter.ScriptInterpreter;
import com.ralvinix.dpushell.service.Dpu;
import com.ralvinix.properties.DpuTargetDefinition;
import com.ralvinix.properties.DpuType;
import com.ralvinix.toolchain.CppConstant;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import jline.console.ConsoleReader;

public class Main {

    /**
     * The target type of this default definition seeds dpuType, which is also the default shown in
     * the -t help text.
     */
    static private final DpuTargetDefinition dpuTargetDefinition = DpuTargetDefinition.forAServiceClient("");
    static private DpuType dpuType = dpuTargetDefinition.targetType();
    static private String dpuProfile = "";
    /**
     * Filled only by the -a handler; otherwise passed to Dpu.instance as empty strings.
     */
    static private String dpuHwId = "";
    static private String dpuHwSliceId = "";
    static private String hostPid = "" ;
    /**
     * Holds the values of the -s, -I, -D, -v, -host and -http-port options until safeMain reads
     * them after parsing.
     */
    static private UserArguments userArguments = new UserArguments();

    /**
     * Each handler runs when parseAndValidateUserInput meets its option. Every handler returns
     * true, except -a, which returns false after printing its own error for malformed input.
     */
    static private Options options = Options
            .forProgram("dpushell")
            .with(new Option()
                    .withShortName("t")
                    .withHelp("specifies the type of DPU to connect to (%B) - default: " + dpuType.toString())
                    .withArgument(EnumOptionArgument.oneOfCalled("type", DpuType.class))
                    .handledBy(
                            new OptionHandler() {
                                public <T> boolean handleOption(T userArgument) {
                                    // The cast holds because the argument was declared as an enum
                                    // of DpuType.class.
                                    dpuType = (DpuType) userArgument;
                                    return true;
                                }
                            })
                    .notRequired()
                    .unique())
            .with(new Option()
                    .withShortName("a")
                    .withHelp("allocates the specified DPU, no default")
                    .withArgument(StringsOptionArgument.expectingStringsCalled("sliceId:dpuId"))
                    .handledBy(
                            new OptionHandler() {
                                public <T> boolean handleOption(T userArgument) {
                                    // "3:7" splits into ["3","7"] and is accepted. "3" and "3:"
                                    // both give one element, since split drops trailing empty
                                    // strings, so both are rejected. In "3:7:9" the third part is
                                    // ignored.
                                    if (userArgument.toString().split(":").length < 2) {
                                        System.err.println("dpushell: -a: expected sliceId:dpuId, got '" + userArgument + "'");
                                        return false;
                                    }
                                    // The slice id is the first field and the DPU id the second,
                                    // so "3:7" gives slice 3 and DPU 7.
                                    dpuHwSliceId = userArgument.toString().split(":")[0];
                                    dpuHwId = userArgument.toString().split(":")[1];
                                    return true;
                                }
                            })
                    .notRequired()
                    .unique())
            .with(new Option()
                    .withShortName("s")
                    .withHelp("run %A first")
                    .withArgument(FileOptionArgument.expectingAFileCalled("script"))
                    .handledBy(
                            new OptionHandler() {
                                public <T> boolean handleOption(T userArgument) {
                                    Path scriptPath = (Path) userArgument;
                                    // Only recorded here; the script runs in safeMain after the
                                    // service connection succeeds.
                                    userArguments.setPathToScriptFile(scriptPath);
                                    return true;
                                }
                            })
                    .notRequired()
                    .unique())
            .with(new Option()
                    .withShortName("p")
                    .withHelp("specifies the profile of the DPU")
                    .withArgument(StringsOptionArgument.expectingStringsCalled("profile"))
                    .handledBy(
                            new OptionHandler() {
                                public <T> boolean handleOption(T userArgument) {
                                    // Used only when connectToService builds the target
                                    // definition.
                                    dpuProfile = (String) userArgument;
                                    return true;
                                }
                            })
                    .notRequired()
                    .unique())
            .with(new Option()
                    .withShortName("nocolor")
                    .withHelp("disable color mode")
                    .handledBy(
                            new OptionHandler() {
                                public <T> boolean handleOption(T userArgument) {
                                    // Unlike most options, -nocolor, -raw and -xerr change the
                                    // ExecutionContext singleton at once, during parsing and
                                    // before any connection.
                                    ExecutionContext.instance().withColorMode(ExecutionContext.ColorMode.BLACK_AND_WHITE);
                                    return true;
                                }
                            })
                    .notRequired()
                    .unique())
            .with(new Option()
                    .withShortName("raw")
                    .withHelp("raw mode for external scripting")
                    .handledBy(
                            new OptionHandler() {
                                public <T> boolean handleOption(T userArgument) {
                                    ExecutionContext.instance().setRawMode();
                                    return true;
                                }
                            })
                    .notRequired()
                    .unique())
            .with(new Option()
                    .withShortName("xerr")
                    .withHelp("exit if an error occurs")
                    .handledBy(
                            new OptionHandler() {
                                public <T> boolean handleOption(T userArgument) {
                                    ExecutionContext.instance().setTrapErrors();
                                    return true;
                                }
                            })
                    .notRequired()
                    .unique())
            .with(new Option()
                    .withShortName("I")
                    .withHelp("add %A to include path")
                    .withArgument(FilesOptionArgument.expectingCollectionOfFilesCalled("directory"))
                    .handledBy(
                            new OptionHandler() {
                                public <T> boolean handleOption(T userArgument) {
                                    Path newPath = (Path) userArgument;
                                    // Made absolute at parse time, so a relative directory
                                    // resolves against the working directory at startup. The
                                    // option is repeatable and each occurrence adds one path.
                                    userArguments.addIncludePath(newPath.toAbsolutePath().toString());
                                    return true;
                                }
                            })
                    .notRequired()
                    .notUnique()
                    .acceptsStuckArgument())
            .with(new Option()
                    .withShortName("D")
                    .withHelp("define constant or macro %A")
                    .withArgument(StringsOptionArgument.expectingStringsCalled("name[=value]"))
                    .handledBy(
                            new OptionHandler() {
                                public <T> boolean handleOption(T userArgument) {
                                    // CppConstant.valueOf parses the name[=value] text. -D feeds
                                    // predefined macros, while -v goes through the same parser
                                    // into user variables.
                                    userArguments.addMacro(CppConstant.valueOf((String)userArgument));
                                    return true;
                                }
                            })
                    .notRequired()
                    .notUnique()
                    .acceptsStuckArgument())
            .with(new Option()
                    .withShortName("v")
                    .withHelp("define variable %A")
                    .withArgument(StringsOptionArgument.expectingStringsCalled("name[=value]"))
                    .handledBy(
                            new OptionHandler() {
                                public <T> boolean handleOption(T userArgument) {
                                    userArguments.addVariable(CppConstant.valueOf((String)userArgument));
                                    return true;
                                }
                            })
                    .notRequired()
                    .notUnique()
                    .acceptsStuckArgument())
            .with(new Option()
                    .withShortName("host")
                    .withHelp("connect to DPU service at %A")
                    .withArgument(StringOptionArgument.expectingStringsCalled("hostname"))
                    .handledBy(
                            new OptionHandler() {
                                public <T> boolean handleOption(T userArgument) {
                                    // Left unset unless given, so getServiceHostNameOrNull returns
                                    // null and the target keeps its own host.
                                    userArguments.setServiceHostName((String) userArgument);
                                    return true;
                                }
                            })
                    .notRequired()
                    .unique())
            .with(new Option()
                    .withShortName("http-port")
                    .withHelp("connect to DPU service on port %A")
                    .withArgument(IntegerOptionArgument.expectingIntegerCalled("port"))
                    .handledBy(
                            new OptionHandler() {
                                public <T> boolean handleOption(T userArgument) {
                                    // The integer argument type has already converted the text, so
                                    // the cast to Integer matches what the parser delivers.
                                    userArguments.setServiceHttpPort((Integer) userArgument);
                                    return true;
                                }
                            })
                    .notRequired()
                    .unique());

    /**
     * Builds the target from the type and profile, overrides host and port only when they are
     * non-null, then creates the Dpu instance with the -a ids. The shutdown hook is added only
     * after that call returns, so an exit caused by a failed connection never runs it.
     */
    static private void connectToService(DpuType ofType, String profile, String hostNameOrNull, Integer hostPortOrNull)
            throws CantConnectToDpuServiceException, DpuServiceException {
        DpuTargetDefinition target = DpuTargetDefinition.withUserInput(ofType, profile);
        if (hostNameOrNull != null) {
            target.withHostName(hostNameOrNull);
        }
        if (hostPortOrNull != null) {
            target.withHostPort(hostPortOrNull);
        }
        // Printed before connecting, so the user sees the resolved target even if the connection
        // fails.
        System.out.println("connecting to " + target + " ...");
        Dpu.instance(target,dpuHwId,dpuHwSliceId, hostPid);
        // The hook runs on normal JVM exit and on every later System.exit, and shuts down whatever
        // Dpu.service() returns at that time.
        Runtime.getRuntime().addShutdownHook(
                new Thread(
                        () -> Dpu.shutdown(Dpu.service())
                )
        );
    }

    /**
     * Reads variables back from the context, which safeMain fills before either interpreter is
     * started.
     */
    static private List<CppConstant> userVariables() {
        return ExecutionContext.instance().userVariables();
    }

    static private void runInteractiveMode() {
        ConsoleReader reader;
        try {
            // If the console cannot be created, the method only prints and returns, so safeMain
            // still stops the log daemons and ends without an interactive session.
            reader = new ConsoleReader();
        } catch(IOException e) {
            System.err.println("failed to initialize console: " + e.getMessage());
            return;
        }

        new InteractiveCommandInterpreter(reader).run(userVariables());
    }

    static private void safeMain(String[] args) {
        try {
            // When parsing returns false, nothing else happens and no connection is made, although
            // the handlers for options already seen have run.
            if (options.parseAndValidateUserInput(args)) {
                try {
                    connectToService(dpuType, dpuProfile, userArguments.getServiceHostNameOrNull(),
                            userArguments.getServiceHttpPortOrNull());
                } catch (CantConnectToDpuServiceException | DpuServiceException e) {
                    System.err.println("failed to connect to service: " + e.getMessage());
                    // No shutdown hook is registered yet at this point, so exiting here skips
                    // Dpu.shutdown.
                    System.exit(1);
                }
                System.out.println("Starting DPU shell");

                // The context must be filled before the script or interactive interpreter call
                // userVariables(), or they would see no -v variables, include paths or macros.
                ExecutionContext.instance().setUserVariables(userArguments.variables());
                ExecutionContext.instance().setIncludePaths(userArguments.includePaths());
                ExecutionContext.instance().setPredefinedMacros(userArguments.macroConstants());
                if (userArguments.getPathToScriptFile() != null) {
                    // A script whose run returns false ends the program with status 1 and no
                    // interactive session. A successful script falls through into interactive
                    // mode.
                    if (!ScriptInterpreter.toExecute(userArguments.getPathToScriptFile()).run(userVariables())) {
                        System.exit(1);
                    }
                }
                runInteractiveMode();
                // Reached only after the interactive session returns.
                ExecutionContext.instance().stopLogDaemons();
            }
        } catch (UserArgumentException e) {
            ExecutionContext.instance().stopLogDaemons();
            System.exit(1);
        } catch (Exception e) {
            System.err.println("===== unexpected error caught =====");
            e.printStackTrace();
            ExecutionContext.instance().stopLogDaemons();
            System.exit(1);
        }
    }

    /**
     * Catches any Throwable, Errors included, that escapes safeMain. It saves a bug report and
     * prints where it went, or, if saving fails with IOException, prints a message built from the
     * throwable itself.
     */
    public static void main(String[] args) {
        try {
            safeMain(args);
        } catch (Throwable t) {
            try {
                Path path = BugReporter.saveReport(t);
                BugReporter.printMessage(path, System.err);
            } catch (IOException e) {
                BugReporter.printMessage(t, System.err);
            }
        }
    }
}
