/*
 * Checks loading, printing, saving and disassembling the three memories, and also the tasklet and
 * stdout commands. IMAGE is a small JSON program image that RunningTest also uses, and
 * instructions() packs instruction words into the byte form that the binary IRAM loader reads.
 * Each test writes its input files into a fresh temporary folder and runs one script through
 * ShellRun in a separate JVM. It then checks the output text or the files the shell wrote.
 */
package com.ralvinix.dpushell;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProgramsAndMemoriesTest {
    /**
     * IRAM holds three words, WRAM holds 8 bytes with counter at offset 4, and MRAM holds 4 bytes.
     * The symbols name addresses in each memory; the ABS ones are plain numbers, here NR_TASKLETS
     * = 2 and a stack size of 256 for tasklet 0. runtime gives the stdout offset, 0.
     */
    static final String IMAGE = "{\"iram\": [17, 18, 19], \"wram\": [0, 0, 0, 0, 7, 0, 0, 0], \"mram\": [72, 105, 33, 0],"
            + " \"symbols\": [{\"name\": \"start\", \"zone\": \"IRAM\", \"value\": 0}, {\"name\": \"middle\", \"zone\": \"IRAM\", \"value\": 2},"
            + " {\"name\": \"counter\", \"zone\": \"WRAM\", \"value\": 4}, {\"name\": \"greeting\", \"zone\": \"MRAM\", \"value\": 0},"
            + " {\"name\": \"NR_TASKLETS\", \"zone\": \"ABS\", \"value\": 2}, {\"name\": \"STACK_SIZE_TASKLET_0\", \"zone\": \"ABS\", \"value\": 256}],"
            + " \"runtime\": {\"stdout\": 0}}";

    @TempDir
    Path folder;

    static byte[] instructions(long... words) {
        // Each long takes 8 bytes, low byte first, so 0x42 becomes 0x42 followed by seven zero
        // bytes.
        ByteBuffer buffer = ByteBuffer.allocate(8 * words.length).order(ByteOrder.LITTLE_ENDIAN);
        Arrays.stream(words).forEach(buffer::putLong);
        return buffer.array();
    }

    @Test
    void fileLoadsAProgramAndNamesItsSymbols() throws Exception {
        Files.writeString(folder.resolve("prog.json"), IMAGE);
        ShellRun run = ShellRun.script(folder, "file prog.json\nprint wram counter\nprint iram middle\nprint mram greeting\n");
        assertTrue(run.out.contains("\tloaded '" + folder.resolve("prog.json") + "'\n"
                + "\t\tTEXT << 3 instructions\n\t\tDATA << 8 bytes\n\t\tMRAM << 4 bytes\n"), run.toString());
        // The WRAM bytes 7 0 0 0 at offset 4 read as the little-endian word 7. It is shown first
        // in hex groups of four digits, then in binary, where 0111 is the last group.
        assertTrue(run.out.contains("0x00000004 | 0000.0007 | 0000.0000 0000.0000 0000.0000 0000.0111 | .... [ counter ] "), run.toString());
        // middle is IRAM word 2, the image's third entry: 19 = 0x13.
        assertTrue(run.out.contains("0x00000002 | 0000.0000.0013 |"), run.toString());
        assertTrue(run.out.contains("| 0x000000000013                                   [ middle ] "), run.toString());
        assertTrue(run.out.contains("0x00000000 | 0021.6948 |"), run.toString());
        assertTrue(run.out.contains("| Hi!. [ greeting ] "), run.toString());
    }

    @Test
    void fileAttachLoadsNoMemory() throws Exception {
        Files.writeString(folder.resolve("prog.json"), IMAGE);
        ShellRun run = ShellRun.script(folder, "file prog.json attach\nprint wram counter\n");
        assertTrue(run.out.contains("\tloaded '" + folder.resolve("prog.json") + "'\n"), run.toString());
        assertFalse(run.out.contains("TEXT <<"), run.toString());
        // With attach the memories are not written, so counter reads 0, yet the symbols still
        // label its address.
        assertTrue(run.out.contains("0x00000004 | 0000.0000 |"), run.toString());
        assertTrue(run.out.contains("[ counter ]"), run.toString());
    }

    @Test
    void aFileThatIsNotAProgramIsReported() throws Exception {
        Files.writeString(folder.resolve("notes.txt"), "some notes");
        ShellRun run = ShellRun.script(folder, "file notes.txt\n");
        assertTrue(run.out.contains("failed to load '" + folder.resolve("notes.txt") + "'\n\t'"
                + folder.resolve("notes.txt") + "' is not a program image"), run.toString());
    }

    @Test
    void binaryFilesLoadIntoEachMemory() throws Exception {
        Files.write(folder.resolve("iram.bin"), instructions(0x123456789abcL, 0x42));
        Files.write(folder.resolve("wram.bin"), new byte[] {1, 2, 3, 4, 5});
        Files.write(folder.resolve("mram.bin"), new byte[] {0, 0, 0, 0, 0x41, 0x42});
        ShellRun run = ShellRun.script(folder, "load iram bin iram.bin\nload wram bin wram.bin\nload mram bin mram.bin\n"
                + "print iram 0 2\nprint wram 0 8\nprint mram 4\n");
        // 0x123456789abc fills IRAM word 0 and 0x42 fills word 1. The five WRAM bytes give the
        // word 0x04030201 and, at offset 4, a word holding only 5. At MRAM offset 4, 0x41 0x42 are
        // read low byte first as 4241.
        assertTrue(run.out.contains("0x00000000 | 1234.5678.9abc |"), run.toString());
        assertTrue(run.out.contains("0x00000001 | 0000.0000.0042 |"), run.toString());
        assertTrue(run.out.contains("0x00000000 | 0403.0201 |"), run.toString());
        assertTrue(run.out.contains("0x00000004 | 0000.0005 |"), run.toString());
        assertTrue(run.out.contains("0x00000004 | 0000.4241 |"), run.toString());
    }

    @Test
    void savedBinaryFilesGiveBackWhatWasLoaded() throws Exception {
        byte[] iram = instructions(0xabcdef012345L, 7);
        byte[] wram = {9, 8, 7, 6, 5, 4, 3};
        Files.write(folder.resolve("iram.bin"), iram);
        Files.write(folder.resolve("wram.bin"), wram);
        ShellRun.script(folder, "load iram bin iram.bin\nload wram bin wram.bin\nsave iram bin iram.out\nsave wram bin wram.out\n");
        byte[] savedIram = Files.readAllBytes(folder.resolve("iram.out"));
        byte[] savedWram = Files.readAllBytes(folder.resolve("wram.out"));
        // save writes the whole memory, 4096 eight-byte IRAM words and 65536 WRAM bytes, so only
        // the prefix is compared with what was loaded.
        assertEquals(4096 * 8, savedIram.length);
        assertArrayEquals(iram, Arrays.copyOf(savedIram, iram.length));
        assertEquals(65536, savedWram.length);
        assertArrayEquals(wram, Arrays.copyOf(savedWram, wram.length));
    }

    @Test
    void savedV48TextLoadsBackAsTheSameIram() throws Exception {
        Files.write(folder.resolve("iram.bin"), instructions(0x111111111111L, 0x222222222222L, 0x333333333333L, 0x444444444444L, 0x555555555555L));
        Files.write(folder.resolve("zeros.bin"), new byte[8 * 5]);
        ShellRun run = ShellRun.script(folder, "load iram bin iram.bin\nsave iram v48_iram iram.v48\n"
                + "load iram bin zeros.bin\nload iram tbit iram.v48\nprint iram 0 5\n");
        List<String> v48 = Files.readAllLines(folder.resolve("iram.v48"));
        // Each v48 line holds four 12-digit words, highest address first, so 4096 words give 1024
        // lines and the fifth word falls on the second line. Loading zeros before the tbit load
        // proves that the words come back from the v48 file.
        assertEquals("444444444444333333333333222222222222111111111111", v48.get(0));
        assertEquals(1024, v48.size());
        for (int index = 0; index < 5; index++) {
            // For example, index 2 gives 0x333333333333, printed as 3333.3333.3333. Every word
            // here has 12 digits, so the fixed substrings fit.
            String word = Long.toHexString(0x111111111111L * (index + 1));
            assertTrue(run.out.contains(String.format("0x%08x | %s.%s.%s |", index, word.substring(0, 4), word.substring(4, 8), word.substring(8))),
                    run.toString());
        }
    }

    @Test
    void aBadTbitLineIsReported() throws Exception {
        // The second line holds characters that are not hex, and the error must name that line.
        Files.writeString(folder.resolve("bad.v48"), "000000000001\n00000000zz02\n");
        ShellRun run = ShellRun.script(folder, "load iram tbit bad.v48\n");
        assertTrue(run.out.contains("failed to load '" + folder.resolve("bad.v48") + "'\n\tline 2 of"), run.toString());
    }

    @Test
    void sourceIsAssembledWithTheIncludePathsAndMacros() throws Exception {
        Files.createDirectory(folder.resolve("include"));
        Files.writeString(folder.resolve("include/values.h"), "#define FROM_HEADER 0x55\n");
        Files.writeString(folder.resolve("prog.S"), "#include \"values.h\"\nstart:\nFROM_HEADER\nFROM_COMMAND_LINE\n");
        // The header is found only through -I, and FROM_COMMAND_LINE is defined only by -D. Each
        // value line after the label becomes one word: 0x55 at start and 0x66 after it.
        ShellRun run = ShellRun.script(folder, "load iram src prog.S\nprint iram start 2\n",
                "-I", folder.resolve("include").toString(), "-DFROM_COMMAND_LINE=0x66");
        assertTrue(run.out.contains("\tloaded '" + folder.resolve("prog.S") + "'"), run.toString());
        assertTrue(run.out.contains("0x00000000 | 0000.0000.0055 |"), run.toString());
        assertTrue(run.out.contains("[ start ]"), run.toString());
        assertTrue(run.out.contains("0x00000001 | 0000.0000.0066 |"), run.toString());
    }

    @Test
    void aSourceLineThatIsNoInstructionFailsTheAssembly() throws Exception {
        Files.writeString(folder.resolve("prog.S"), "start:\n0x1\nadd r0, r1\n");
        ShellRun run = ShellRun.script(folder, "load iram src prog.S\n");
        assertTrue(run.out.contains("failed to assemble program\n\t" + folder.resolve("prog.S") + ":3: cannot assemble 'add r0, r1'"), run.toString());
        assertFalse(run.out.contains("\tloaded"), run.toString());
    }

    @Test
    void disasmWritesEveryIramWordWithItsLabel() throws Exception {
        Files.writeString(folder.resolve("prog.json"), IMAGE);
        ShellRun.script(folder, "file prog.json\ndisasm prog.dis\n");
        List<String> disassembled = Files.readAllLines(folder.resolve("prog.dis"));
        // There is one line per IRAM word, 4096 in all, labelled as print labels them. Word 3 lies
        // past the image's three words and reads as zero.
        assertEquals(4096, disassembled.size());
        assertEquals("0x000000000013                                   [ middle ] ", disassembled.get(2));
        assertEquals("0x000000000000", disassembled.get(3).trim());
    }

    @Test
    void taskletsAreListedWithTheirStacks() throws Exception {
        Files.writeString(folder.resolve("prog.json"), IMAGE);
        ShellRun run = ShellRun.script(folder, "file prog.json\ntasklet\ntasklet 1\ntasklet 5\n");
        // Without an id, tasklet lists both of the NR_TASKLETS = 2 tasklets. Tasklet 1's stack at
        // 0x108 is 0x8 plus tasklet 0's 256 bytes; the image gives no stack size for tasklet 1,
        // and 1024 bytes are expected. Id 5 is past the defined tasklets.
        assertTrue(run.out.contains("Tasklet #0\n\tstack=@0x00000008 (256 bytes)\nTasklet #1\n\tstack=@0x00000108 (1024 bytes)\n"
                + "Tasklet #1\n\tstack=@0x00000108 (1024 bytes)\n"), run.toString());
        assertTrue(run.out.contains("thread #5 is not defined"), run.toString());
    }

    @Test
    void stdoutLinesAreLoggedUntilOff() throws Exception {
        Files.writeString(folder.resolve("prog.json"), IMAGE.replace("[72, 105, 33, 0]", "[104, 105, 10, 116, 104, 101, 114, 101, 10, 0]"));
        Files.write(folder.resolve("more.bin"), "hi\nthere\nagain\n".getBytes());
        // The replacement MRAM bytes are expected to come out as the lines hi and there. more.bin
        // starts with those same two lines, yet the log file must hold only again. Nothing is
        // shown while stdout is off, and lines already printed are not printed again.
        ShellRun run = ShellRun.script(folder, "file prog.json\nstdout on\nsleep 500\nstdout off\nload mram bin more.bin\nsleep 500\n"
                + "stdout on log.txt\nsleep 500\nstdout off\n");
        assertTrue(run.out.contains("  |  hi\n  |  there\nStopping stdout log.\n"), run.toString());
        assertFalse(run.out.contains("again"), run.toString());
        assertEquals(List.of("  |  again"), Files.readAllLines(folder.resolve("log.txt")));
    }
}
