/*
 * Runs the source-level debugger commands against program.json and program.c, which are copied
 * into a fresh temporary folder before each test. debug() starts the shell in a separate JVM on a
 * script that loads the image with "file program.json" before the test's own commands. Each test
 * then looks for expected stretches of standard output, so the order of lines within one expected
 * string is checked while other output may surround it.
 */
package com.ralvinix.dpushell;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** On src/test/resources/debug: a program image (program.json) of program.c with its debug information. */
class DebuggerTest {
    private static final String AT_MAIN = "Breakpoint reached - @PC=0x0001 on thread 0 [ 0x100000000002 ]\n"
            + "                   - at line 12 of file program.c on tasklet 0 [     int i = 0; ]\n";

    @TempDir
    Path folder;

    @BeforeEach
    void copyProgram() throws Exception {
        for (String eachFile : new String[] {"program.json", "program.c"}) {
            // Path.of on a resource URI needs the resources to be plain files, as in a build
            // output folder; for a resource inside a jar it throws.
            Files.copy(Path.of(getClass().getResource("/debug/" + eachFile).toURI()), folder.resolve(eachFile));
        }
    }

    private ShellRun debug(String script) throws Exception {
        return ShellRun.script(folder, "file program.json\n" + script);
    }

    @Test
    void debugInformationIsListedFetchedAndCleaned() throws Exception {
        // The order matters: whatis works only after fetch, and the last print fails as an unknown
        // variable because clean has dropped the fetched information.
        ShellRun run = debug("dbg_info files\ndbg_info fetch\ndbg_data whatis counter\ndbg_info clean\ndbg_data print counter\n");
        assertTrue(run.out.contains("#0: program.c\ncounter : int\n"), run.toString());
        assertTrue(run.out.contains("failed to get variable\n\tunknown variable 'counter'\n"), run.toString());
    }

    @Test
    void debugBreakpointsAreSetListedChangedAndRemoved() throws Exception {
        // In add, trailing numbers are tasklet ids and "disabled" adds the breakpoint switched
        // off. main resolves to @1 and program.c:14 to @4. disable takes breakpoint number 1;
        // enable work reaches #3 because a breakpoint on work lands at 0x7, as the condition test
        // shows; del takes the same location that created #2.
        ShellRun run = debug("dbg_bkp add main 0\ndbg_bkp add program.c:14 0 1\ndbg_bkp add @0x7 disabled 1 2\ndbg_bkp list 0 1 2\n"
                + "dbg_bkp disable 1\ndbg_bkp enable work\ndbg_bkp del program.c:14\ndbg_bkp list 0 1 2\ndbg_bkp reset\ndbg_bkp list\n");
        assertTrue(run.out.contains("Breakpoint#1 set @1\nBreakpoint#2 set @4\nBreakpoint#3 set @7\n"
                + "#1 @0x1 (enabled) on tasklet(s) 0\n#2 @0x4 (enabled) on tasklet(s) 0, 1\n#3 @0x7 (disabled) on tasklet(s) 1, 2\n"
                + "Breakpoint#2 removed\n#1 @0x1 (disabled) on tasklet(s) 0\n#3 @0x7 (enabled) on tasklet(s) 1, 2\n"), run.toString());
        // After reset the last list prints nothing, so no further "#" line may follow the second
        // listing.
        assertFalse(run.out.contains("#1 @0x1 (disabled) on tasklet(s) 0\n#3 @0x7 (enabled) on tasklet(s) 1, 2\n#"), run.toString());
    }

    @Test
    void unknownBreakpointLocationsAreReported() throws Exception {
        ShellRun run = debug("dbg_bkp add nothing\ndbg_bkp add other.c:3\ndbg_bkp add program.c:99\n");
        assertTrue(run.out.contains("No function corresponding to 'nothing' found.\n"), run.toString());
        assertTrue(run.out.contains("unknown file (known files: program.c)\n"), run.toString());
        assertTrue(run.out.contains("failed to get instruction address for source location\n\tno instruction at line 99 of file #0\n"), run.toString());
    }

    @Test
    void runStopsAtDebugBreakpointsAndReplaysTheMemorisedOperations() throws Exception {
        // "always" memorises the print, so it runs when given, again after the stop at main and
        // again after the end of the program: three counter lines in that order.
        ShellRun run = debug("dbg_bkp add main 0\ndbg_data print counter always\ndbg_run boot\ndbg_run resume\n");
        assertTrue(run.out.contains("int counter = 7\n" + AT_MAIN + "int counter = 7\nEnd of program\nint counter = 7\n"), run.toString());
    }

    @Test
    void aBreakpointConditionDecidesWhetherTheRunStops() throws Exception {
        // Tasklet 1's condition never holds because counter is 7. For tasklet 2, counter + limit =
        // 7 + 3 = 10, so only thread 2 stops, at PC 0x0007, before resume runs to the end.
        ShellRun run = debug("dbg_bkp add work 1 if counter == 99\ndbg_bkp add work 2 if counter + limit == 10\ndbg_run boot\ndbg_run resume\n");
        assertTrue(run.out.contains("Breakpoint reached - @PC=0x0007 on thread 2 [ 0x200000000002 ]\n"
                + "                   - at line 7 of file program.c on tasklet 2 [     int total = step * 2; ]\nEnd of program\n"), run.toString());
    }

    @Test
    void stepsFollowSourceLinesFunctionsAndInstructions() throws Exception {
        ShellRun run = debug("dbg_bkp add main 0\ndbg_run boot\ndbg_step into\ndbg_step over\ndbg_step once 0\ndbg_step out\n");
        assertTrue(run.out.contains(AT_MAIN
                + "Breakpoint reached - @PC=0x0002 on thread 0 [ 0x100000000003 ]\n"
                + "                   - at line 13 of file program.c on tasklet 0 [     work(i); ]\n"
                + "Breakpoint reached - @PC=0x0004 on thread 0 [ 0x100000000005 ]\n"
                + "                   - at line 14 of file program.c on tasklet 0 [     return counter; ]\n"
                + "Breakpoint reached - @PC=0x0005 on thread 0 [ 0x100000000006 ]\n"
                + "                   - at line 15 of file program.c on tasklet 0 [ } ]\n"
                + "Breakpoint reached - @PC=0x0006 (work) on thread 0 [ 0x200000000001 ]\n"), run.toString());
    }

    @Test
    void aStepOfAThreadThatIsNotStoppedFails() throws Exception {
        ShellRun run = debug("dbg_step once\n");
        assertTrue(run.out.contains("failed to step once\n\tthread 0 is not stopped in a running program\n"
                + "\tat line 11 of file program.c on tasklet 0 [ int main() { ]\n"), run.toString());
    }

    @Test
    void dataIsPrintedEvaluatedAndListedFromWram() throws Exception {
        // 42 written as four little-endian bytes. They are loaded into WRAM late in the script, so
        // the first eval still sees 7 and gives 7 * 2 + 3 = 17 = 0x11; afterwards 42 > 3 gives 1.
        Files.write(folder.resolve("counter.bin"), new byte[] {42, 0, 0, 0});
        ShellRun run = debug("dbg_bkp add main 0\ndbg_run boot\ndbg_data print handler\ndbg_data print offset\ndbg_data print cursor\n"
                + "dbg_data print total\ndbg_data type cursor\ndbg_data list\ndbg_data eval counter * 2 + limit\n"
                + "load wram bin counter.bin\ndbg_data print counter\ndbg_data eval counter > limit\n");
        assertTrue(run.out.contains("void (*handler)(int) = work (@0x6)\nint offset = -5\nint * cursor = 0x4\n"), run.toString());
        // total is a local of work, as the backtrace test shows, so at main's breakpoint it is
        // unknown.
        assertTrue(run.out.contains("failed to get variable\n\tunknown variable 'total'\n"), run.toString());
        assertTrue(run.out.contains("cursor : int * (4 bytes, pointer to int)\n"), run.toString());
        assertTrue(run.out.contains("int counter\nint limit\nvoid (*)(int) handler\nint offset\nint i\nint * cursor\n"), run.toString());
        assertTrue(run.out.contains("counter * 2 + limit = 17 = 0x11\n"), run.toString());
        assertTrue(run.out.contains("int counter = 42\ncounter > limit = 1 = 0x1\n"), run.toString());
    }

    @Test
    void memorisedOperationsAreListedPlayedAndForgotten() throws Exception {
        // Each "always" operation gets the next number and runs once when given. play 1 repeats
        // #1, and after forget 0 drops #0, play all runs only #1. The negative check below shows
        // that the list after forget all is empty.
        ShellRun run = debug("dbg_data print limit always\ndbg_data eval always 0 limit + 1\ndbg_data memo list\ndbg_data memo play 1\n"
                + "dbg_data memo forget 0\ndbg_data memo play all\ndbg_data memo forget all\ndbg_data memo list\n");
        assertTrue(run.out.contains("int limit = 3\nlimit + 1 = 4 = 0x4\n#0: print limit 0\n#1: eval 0 limit + 1\n"
                + "limit + 1 = 4 = 0x4\nlimit + 1 = 4 = 0x4\n"), run.toString());
        assertFalse(run.out.contains("#1: eval 0 limit + 1\nlimit + 1 = 4 = 0x4\nlimit + 1 = 4 = 0x4\n#"), run.toString());
    }

    @Test
    void backtraceShowsTheFunctionAndItsLocals() throws Exception {
        ShellRun run = debug("dbg_bkp add work 1\ndbg_run boot\ndbg_backtrace 1\n");
        // total = 4 agrees with step = 2 through the source line total = step * 2.
        assertTrue(run.out.contains(">>> work\t@PC=0x7 [STRKPTR=0x448 CALLR=0x0]\n\tstep = 2\n\ttotal = 4\n"), run.toString());
    }

    @Test
    void runtimeStructuresAreReadFromWram() throws Exception {
        ShellRun run = debug("dbg_runtime sem\ndbg_runtime barrier bar\ndbg_runtime barrier nothing\ndbg_runtime mutexes\ndbg_runtime heap\n");
        assertTrue(run.out.contains("Semaphore 'sem' [Initial Counter = 2, Current Counter = 1]:\nTasklets Waiting: [0, 2]\n"
                + "Barrier 'bar' [Initial Counter = 3, Current Counter = 0]:\nTasklets Waiting: [1]\n"
                + "failed to get Barrier info\n\tunknown barrier 'nothing'\n"
                + "Mutex 'free_lock' Free\nMutex 'lock' Locked\n"
                + "Heap [Size = 128 bytes, Remaining = 65280 bytes, Current Position = 0x100, Initial Position = 0x80]\n"), run.toString());
    }

    @Test
    void disasmShowsTheWordsOfAFunction() throws Exception {
        ShellRun run = debug("dbg_disasm work\ndbg_disasm 0x2\ndbg_disasm nothing\ndbg_disasm 0x99\n");
        // By address, 0x2 lists the whole function that holds it, which starts at 0x0000, so that
        // listing directly follows work's last word 0x9. Each word line is padded with 34 spaces.
        assertTrue(run.out.contains("0x0006 | 0x200000000001" + " ".repeat(34) + "\n0x0007 | 0x200000000002"), run.toString());
        assertTrue(run.out.contains("0x0009 | 0x200000000004" + " ".repeat(34) + "\n0x0000 | 0x100000000001"), run.toString());
        assertTrue(run.out.contains("0x0005 | 0x100000000006" + " ".repeat(34) + "\nThere is no defined function with the name 'nothing'\n"
                + "There is no defined function at the address @0x99\n"), run.toString());
    }
}
