/*
 * Checks running a program with boot, continue, step, regs, break and reset. prog.S assembles four
 * bare-number words, with start labelling word 0 and loop labelling word 2. prog.json reuses the
 * image from ProgramsAndMemoriesTest, which defines two tasklets.
 */
package com.ralvinix.dpushell;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RunningTest {
    @TempDir
    Path folder;

    @BeforeEach
    void writeProgram() throws Exception {
        Files.writeString(folder.resolve("prog.S"), "start:\n0x1\n0x2\nloop:\n0x3\n0x4\n");
        Files.writeString(folder.resolve("prog.json"), ProgramsAndMemoriesTest.IMAGE);
    }

    @Test
    void bootStopsAtABreakpointAndContinueRunsToTheEnd() throws Exception {
        // break add loop stops at PC 2, whose word is 0x3, and continue then runs to the end.
        ShellRun run = ShellRun.script(folder, "load iram src prog.S\nbreak add loop\nboot\ncontinue\n");
        assertTrue(run.out.contains("Breakpoint reached - @PC=0x0002 (loop) on thread 0 [ 0x000000000003 ]\nEnd of program\n"), run.toString());
    }

    @Test
    void bootInTheBackgroundStopsAtABreakpointToo() throws Exception {
        // "&" boots in the background, so the sleep keeps the script alive until the stop is
        // reported.
        ShellRun run = ShellRun.script(folder, "load iram src prog.S\nbreak add 1\nboot &\nsleep 1500\n");
        assertTrue(run.out.contains("Breakpoint reached - @PC=0x0001 on thread 0"), run.toString());
    }

    @Test
    void stepMovesTheStoppedThreadByOneInstruction() throws Exception {
        // Each step moves one instruction and reports its stop as a breakpoint. PC goes from 1 to
        // 2, then to 3, and the third step ends the program.
        ShellRun run = ShellRun.script(folder, "load iram src prog.S\nbreak add 1\nboot\nstep\nregs\nstep\nstep\n");
        assertTrue(run.out.contains("Breakpoint reached - @PC=0x0002 (loop) on thread 0 [ 0x000000000003 ]\nTHREAD 0:\nPC  0x0002\n"), run.toString());
        assertTrue(run.out.contains("R22 [stkptr] 0x00000000"), run.toString());
        assertTrue(run.out.contains("Breakpoint reached - @PC=0x0003 on thread 0 [ 0x000000000004 ]\nEnd of program\n"), run.toString());
    }

    @Test
    void continueAndStepNeedARunningProgram() throws Exception {
        // Both commands fail before boot, and they fail again once boot has run the program to its
        // end.
        ShellRun run = ShellRun.script(folder, "load iram src prog.S\ncontinue\nstep\nboot\ncontinue\n");
        assertTrue(run.out.contains("no program running - please boot first\nno program running - please boot first\nEnd of program\n"
                + "no program running - please boot first\n"), run.toString());
    }

    @Test
    void aBreakpointForAnotherThreadIsSkipped() throws Exception {
        // Thread 0 reaches middle first and goes on. Thread 1 stops there with its stack pointer
        // at 0x108, the stack start that the tasklet test expects for tasklet 1.
        ShellRun run = ShellRun.script(folder, "file prog.json\nbreak add middle 1\nboot\nregs 1\ncontinue\n");
        assertTrue(run.out.contains("\t...skipping breakpoint @0x2 on thread 0\n"
                + "Breakpoint reached - @PC=0x0002 (middle) on thread 1 [ 0x000000000013 ]\n"), run.toString());
        assertTrue(run.out.contains("R22 [stkptr] 0x00000108"), run.toString());
        assertTrue(run.out.contains("End of program"), run.toString());
    }

    @Test
    void breakpointsAreListedDeletedAndReset() throws Exception {
        // del takes either a label or an address. After reset the list is empty, and boot runs
        // straight to the end.
        ShellRun run = ShellRun.script(folder, "load iram src prog.S\nbreak add start\nbreak add loop 1 3\nbreak add 3\nbreak list\n"
                + "break del start\nbreak del 3\nbreak list\nbreak reset\nbreak list\nboot\n");
        assertTrue(run.out.contains("\t@PC=0x0000 (start) on any thread\n\t@PC=0x0002 (loop) on thread(s) 1 3\n\t@PC=0x0003 on any thread\n"
                + "\t@PC=0x0002 (loop) on thread(s) 1 3\nEnd of program\n"), run.toString());
    }

    @Test
    void resetRunsTheSoftwareResetAndRestoresTheBreakpoints() throws Exception {
        // The breakpoint at 2 survives the reset, but the first three IRAM words no longer hold
        // prog.S's 1, 2 and 3.
        ShellRun run = ShellRun.script(folder, "load iram src prog.S\nbreak add 2\nreset\nbreak list\nprint iram 0 3\n");
        assertTrue(run.out.contains("\thardware reset ok\n\tperforming software reset...\n\trestoring breakpoints...\n"
                + "\t@PC=0x0002 (loop) on any thread\n"), run.toString());
        assertTrue(run.out.contains("0x00000000 | 0000.0000.fff8 |"), run.toString());
        assertTrue(run.out.contains("0x00000001 | 0000.0000.0017 |"), run.toString());
        assertTrue(run.out.contains("0x00000002 | 0000.0000.0100 |"), run.toString());
        assertFalse(run.out.contains("BUG"), run.toString());
    }
}
