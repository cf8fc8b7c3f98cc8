// Stand-in for the maker's DPU toolchain package. clang runs Debian's C preprocessor `cpp`, then assembles
// what it printed into a program image: `name:` is a label at the next instruction, a number (0x... or
// decimal) is one 48-bit instruction, a blank line is skipped, anything else is an error. objdump lists the
// labels of an image; swreset is the software-reset source that ships with the package.
package com.ralvinix.toolchain;

import com.ralvinix.dpuservice.commons.entity.ProgramSymbol;
import com.ralvinix.dpuservice.commons.entity.debugger.FunctionInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Clang.execute turns each -Wl,--defsym=name=value option into an ABS symbol and ignores every
 * other option. It runs cpp into a temporary file that is deleted afterwards, then assembles the
 * printed lines, using cpp's line markers to keep each instruction's file and line. Each label
 * also becomes a FunctionInfo that runs from its own instruction index up to the one before the
 * next label, or to the last instruction. Its after-prologue PC equals its start, and it has no
 * locals: labels at 0 and 3 over five instructions give 0–2 and 3–4. A failed write of the image
 * becomes a ClangError. Each swreset call copies the resource to a new temporary file that is
 * removed at exit.
 */
public final class DpuPackage {
    private static final String SWRESET_RESOURCE = "/dpu/swreset.S";
    private static final Pattern LINE_MARKER = Pattern.compile("# (\\d+) \"(.*)\".*");
    private static final Pattern LABEL = Pattern.compile("([A-Za-z_.$][A-Za-z0-9_.$]*):");
    private static final Pattern DEFSYM = Pattern.compile("-Wl,--defsym=([A-Za-z_][A-Za-z0-9_]*)=(.+)");
    private static final long INSTRUCTION_MASK = (1L << 48) - 1;

    private final Class<?> locatedBy;

    private DpuPackage(Class<?> locatedBy) {
        this.locatedBy = locatedBy;
    }

    public static DpuPackage basedOnClassLocation(Class<?> locatedBy) {
        return new DpuPackage(locatedBy);
    }

    public Clang clang() { return new Clang(); }

    public Objdump objdump() { return new Objdump(); }

    /** @return the path of the software-reset source, copied out of the package */
    public String swreset() throws IOException {
        Path source = Files.createTempFile("swreset", ".S");
        source.toFile().deleteOnExit();
        try (InputStream shipped = locatedBy.getResourceAsStream(SWRESET_RESOURCE)) {
            if (shipped == null) {
                throw new IOException("the software-reset source is missing from the DPU package");
            }
            Files.copy(shipped, source, StandardCopyOption.REPLACE_EXISTING);
        }
        return source.toString();
    }

    public static final class Clang {
        public void execute(Path source, Path output, List<String> includePaths, List<CppConstant> macros, List<String> options)
                throws ClangError {
            List<ProgramSymbol> symbols = new ArrayList<>();
            for (String eachOption : options) {
                Matcher defsym = DEFSYM.matcher(eachOption);
                if (defsym.matches()) {
                    symbols.add(new ProgramSymbol(defsym.group(1), "ABS", parseNumber(defsym.group(2))));
                }
            }
            try {
                assemble(preprocess(source, includePaths, macros), symbols).writeTo(output);
            } catch (IOException e) {
                throw new ClangError("failed to write '" + output + "': " + e.getMessage());
            }
        }

        private static List<String> preprocess(Path source, List<String> includePaths, List<CppConstant> macros) throws ClangError {
            List<String> command = new ArrayList<>(List.of("cpp", "-x", "assembler-with-cpp"));
            if (includePaths != null) {
                includePaths.forEach(eachPath -> command.add("-I" + eachPath));
            }
            macros.forEach(eachMacro -> command.add("-D" + eachMacro));
            try {
                Path preprocessed = Files.createTempFile("dpu", ".i");
                try {
                    command.addAll(List.of(source.toString(), "-o", preprocessed.toString()));
                    Process cpp = new ProcessBuilder(command).redirectErrorStream(true).start();
                    String diagnostics = new String(cpp.getInputStream().readAllBytes());
                    if (cpp.waitFor() != 0) {
                        throw new ClangError(diagnostics.trim());
                    }
                    return Files.readAllLines(preprocessed);
                } finally {
                    Files.deleteIfExists(preprocessed);
                }
            } catch (IOException | InterruptedException e) {
                throw new ClangError("failed to run cpp: " + e.getMessage());
            }
        }

        private static ProgramImage assemble(List<String> preprocessed, List<ProgramSymbol> symbols) throws ClangError {
            List<Long> instructions = new ArrayList<>();
            List<String> files = new ArrayList<>();
            List<ProgramImage.Line> lines = new ArrayList<>();
            List<String> labelFiles = new ArrayList<>();
            String file = "";
            int lineNumber = 0;
            for (String eachLine : preprocessed) {
                Matcher marker = LINE_MARKER.matcher(eachLine);
                if (marker.matches()) {
                    lineNumber = Integer.parseInt(marker.group(1));
                    file = marker.group(2);
                    continue;
                }
                int thisLine = lineNumber++;
                String text = eachLine.trim();
                if (text.isEmpty()) {
                    continue;
                }
                if (!files.contains(file)) {
                    files.add(file);
                }
                Matcher label = LABEL.matcher(text);
                if (label.matches()) {
                    symbols.add(new ProgramSymbol(label.group(1), "IRAM", instructions.size()));
                    labelFiles.add(file);
                    continue;
                }
                long instruction;
                try {
                    instruction = text.startsWith("0x") ? Long.parseLong(text.substring(2), 16) : Long.parseLong(text);
                } catch (NumberFormatException e) {
                    instruction = -1;
                }
                if (instruction < 0 || instruction > INSTRUCTION_MASK) {
                    throw new ClangError(file + ":" + thisLine + ": cannot assemble '" + text + "'");
                }
                lines.add(new ProgramImage.Line(instructions.size(), files.indexOf(file), thisLine, eachLine.indexOf(text) + 1));
                instructions.add(instruction);
            }
            List<FunctionInfo> functions = new ArrayList<>();
            List<ProgramSymbol> labelSymbols = symbols.stream().filter(s -> s.zone().equals("IRAM")).toList();
            for (int eachLabel = 0; eachLabel < labelSymbols.size(); eachLabel++) {
                int start = labelSymbols.get(eachLabel).value();
                int end = eachLabel + 1 < labelSymbols.size() ? labelSymbols.get(eachLabel + 1).value() - 1 : instructions.size() - 1;
                functions.add(new FunctionInfo(labelSymbols.get(eachLabel).name(), labelFiles.get(eachLabel), start, end, start, List.of()));
            }
            return new ProgramImage(instructions.stream().mapToLong(Long::longValue).toArray(), symbols, files, lines, functions);
        }

        private static int parseNumber(String text) throws ClangError {
            try {
                return text.startsWith("0x") ? Integer.parseUnsignedInt(text.substring(2), 16) : Integer.parseInt(text);
            } catch (NumberFormatException e) {
                throw new ClangError("invalid symbol value '" + text + "'");
            }
        }
    }

    public static final class Objdump {
        /** @return the IRAM symbols (labels) of a program image */
        public Map<String, Integer> filterLabels(Path image) throws IOException {
            Map<String, Integer> labels = new HashMap<>();
            for (ProgramSymbol eachSymbol : ProgramImage.readFrom(image).symbols()) {
                if (eachSymbol.zone().equals("IRAM")) {
                    labels.put(eachSymbol.name(), eachSymbol.value());
                }
            }
            return labels;
        }
    }
}
