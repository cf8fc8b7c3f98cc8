/*
 * Checks the command line and the script machinery: options, the prompt, comments, variables, raw
 * and error modes, sourcing, sleep, expectations and config. Every test starts the shell in its
 * own JVM through ShellRun and checks its exit code, standard output or standard error.
 */
package com.ralvinix.dpushell;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartTest {
    @TempDir
    Path folder;

    @Test
    void connectsToTheGivenServiceThenRunsTheScriptUntilQuit() throws Exception {
        // quit ends the script, so config hw never runs and its message is missing. The connection
        // line repeats the type, profile, host and port given.
        ShellRun run = ShellRun.script(folder, "quit\nconfig hw\n",
                "-nocolor", "-t", "simulator", "-p", "fast", "-host", "dpus.example", "-http-port", "4321");
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.out.contains("connecting to simulator DPU (profile 'fast') on dpus.example:4321 ..."), run.toString());
        assertTrue(run.out.contains("Starting DPU shell"), run.toString());
        assertFalse(run.out.contains("backend information unavailable"), run.toString());
    }

    @Test
    void withoutScriptTakesCommandsAtThePrompt() throws Exception {
        // Without -s the input arrives at the prompt, and closing standard input after it ends the
        // shell with exit code 0.
        ShellRun run = ShellRun.typing(folder, "config hw\n", "-nocolor");
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.out.contains("Type 'help' for help on commands"), run.toString());
        assertTrue(run.out.contains("backend information unavailable"), run.toString());
    }

    @Test
    void nocolorLeavesOutTheColourCodes() throws Exception {
        // ESC followed by "[" starts an ANSI escape sequence. Such sequences appear by default and
        // are absent with -nocolor.
        assertTrue(ShellRun.options(folder).out.contains("\u001B["));
        assertFalse(ShellRun.options(folder, "-nocolor").out.contains("\u001B["));
    }

    @Test
    void helpOptionPrintsTheUsage() throws Exception {
        ShellRun run = ShellRun.options(folder, "-h");
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.out.contains("-t <type>"), run.toString());
        assertTrue(run.out.contains("(simulator|hw)"), run.toString());
        assertFalse(run.out.contains("Starting DPU shell"), run.toString());
    }

    @Test
    void unknownOrRepeatedOptionsAreRefusedWithTheUsage() throws Exception {
        // An unknown option, a repeated -t and a port that is not a number each end with exit code
        // 1 and the usage on standard error.
        for (String[] options : new String[][] { {"-bogus"}, {"-t", "hw", "-t", "simulator"}, {"-http-port", "eighty"} }) {
            ShellRun run = ShellRun.options(folder, options);
            assertEquals(1, run.exitCode, run.toString());
            assertTrue(run.err.startsWith("dpushell: "), run.toString());
            assertTrue(run.err.contains("usage: dpushell"), run.toString());
        }
    }

    @Test
    void unavailableDpusAreRefused() throws Exception {
        // Neither -t hw nor -a 0:99 connects here, so the shell ends with code 1 before its
        // banner.
        for (String[] options : new String[][] { {"-t", "hw"}, {"-a", "0:99"} }) {
            ShellRun run = ShellRun.script(folder, "quit\n", options);
            assertEquals(1, run.exitCode, run.toString());
            assertTrue(run.err.contains("failed to connect to service: "), run.toString());
            assertFalse(run.out.contains("Starting DPU shell"), run.toString());
        }
    }

    @Test
    void userVariablesAreReplacedInCommands() throws Exception {
        // -v backend=hw makes $backend expand to hw before the command runs.
        ShellRun run = ShellRun.script(folder, "config $backend\n", "-v", "backend=hw");
        assertTrue(run.out.contains("Configuration of backend type 'hw'"), run.toString());
    }

    @Test
    void rawModePrefixesInputsOutputsAndErrors() throws Exception {
        // With -raw, each echoed input line starts with I:, each output line with O: and each
        // error with E:.
        ShellRun run = ShellRun.script(folder, "config hw\nbogus\n", "-raw");
        assertTrue(run.out.contains("I:config hw\nO:Configuration of backend type 'hw'\n"), run.toString());
        assertTrue(run.out.contains("E:unknown command 'bogus'"), run.toString());
    }

    @Test
    void xerrEndsTheShellOnTheFirstError() throws Exception {
        ShellRun run = ShellRun.script(folder, "bogus\nconfig hw\n", "-xerr");
        assertEquals(1, run.exitCode, run.toString());
        assertFalse(run.out.contains("Configuration of backend type"), run.toString());
    }

    @Test
    void scriptsSkipCommentsAndReportWrongCommands() throws Exception {
        // Comment lines, whether they start with # or //, and blank lines print nothing, so
        // exactly three lines lie between the banner and the config output. 19 is the length of
        // "Starting DPU shell\n".
        ShellRun run = ShellRun.script(folder, "# a comment\n// another one\n\nbogus\nregs 99\nconfig hw\n");
        assertEquals("unknown command 'bogus'\ninvalid index '99'\nConfiguration of backend type 'hw'\n",
                run.out.substring(run.out.indexOf("Starting DPU shell\n") + 19, run.out.indexOf("backend information")), run.toString());
    }

    @Test
    void helpListsTheCommands() throws Exception {
        ShellRun run = ShellRun.script(folder, "help\n");
        assertTrue(run.out.contains("sleep duration (ms)"), run.toString());
        assertTrue(run.out.contains("dbg_backtrace [<tasklet_id>]"), run.toString());
    }

    @Test
    void sourceRunsASecondScriptAndReportsAMissingOne() throws Exception {
        Files.writeString(folder.resolve("second.dpu"), "config hw\n");
        // The sourced script's config hw output shows that it ran; the missing file gives both the
        // open error and the failure message.
        ShellRun run = ShellRun.script(folder, "source second.dpu\nsource missing.dpu\n");
        assertTrue(run.out.contains("backend information unavailable"), run.toString());
        assertTrue(run.out.contains("could not open file '" + folder.resolve("missing.dpu") + "'"), run.toString());
        assertTrue(run.out.contains("script execution failed"), run.toString());
    }

    @Test
    void sleepSuspendsTheScript() throws Exception {
        // Subtracting the time of a run with sleep 0 removes JVM start-up and leaves roughly the
        // 2000 ms sleep; 1.5 s allows for timing noise.
        long start = System.nanoTime();
        ShellRun.script(folder, "sleep 2000\n");
        long withSleep = System.nanoTime() - start;
        start = System.nanoTime();
        ShellRun.script(folder, "sleep 0\n");
        assertTrue(withSleep - (System.nanoTime() - start) > 1_500_000_000L);
    }

    @Test
    void metExpectationsLetTheScriptGoOn() throws Exception {
        // Each expectation is met by the command after it: bogus fails with "unknown command", and
        // config hw gives no error, so the shell ends with 0.
        ShellRun run = ShellRun.script(folder, "expect error contains unknown\nbogus\nexpect no_error\nconfig hw\n");
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.out.contains("backend information unavailable"), run.toString());
    }

    @Test
    void anUnmetExpectationEndsTheShell() throws Exception {
        // The unmet expectation ends the shell with code 1 before the two config commands run.
        ShellRun run = ShellRun.script(folder, "expect message contains nothing of the sort\nconfig hw\nconfig\n");
        assertEquals(1, run.exitCode, run.toString());
        assertTrue(run.out.contains("expectation failure: expectation: message contains 'nothing of the sort'"), run.toString());
        assertFalse(run.out.contains("chip id"), run.toString());
    }

    @Test
    void configPrintsTheBackendConfiguration() throws Exception {
        // The WRAM size of 0x10000 matches the 65536 bytes that save writes in
        // ProgramsAndMemoriesTest, while config hw only reports that its information is
        // unavailable.
        ShellRun run = ShellRun.script(folder, "config\nconfig hw\n");
        assertTrue(run.out.contains("\tnumber of DPUs per control interface = 8\n"), run.toString());
        assertTrue(run.out.contains("\tWRAM size = 0x10000 bytes\n"), run.toString());
        assertTrue(run.out.contains("Configuration of backend type 'hw'\nbackend information unavailable\n"), run.toString());
    }
}
