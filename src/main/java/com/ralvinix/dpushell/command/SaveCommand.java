/*
 * Implements the shell's save command, which dumps one DPU memory (iram, mram or wram) to a file
 * either as raw binary or converted by V48Converter or V64Converter. The handler reads memory
 * type, output format and path from the tokenized input, then takes one of two routes: bin grabs
 * straight into the target path, while the other formats grab into a temporary file and stream it
 * through a converter into the target. Both routes share doSave, which picks the grab call on
 * Dpu.service() for the current Dpu.id(). One shared instance is handed out by instance().
 */
package com.ralvinix.dpushell.command;

import com.ralvinix.dpuservice.client.exceptions.CantConnectToDpuServiceException;
import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;
import com.ralvinix.dpushell.service.Dpu;
import com.ralvinix.dpushell.service.PrintableMemoryType;
import com.ralvinix.dpushell.service.SaveOutputType;
import com.ralvinix.dpushell.service.ServiceErrorReporter;
import com.ralvinix.dpushell.service.Tokenized;
import com.ralvinix.dpushell.service.V48Converter;
import com.ralvinix.dpushell.service.V64Converter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import jline.console.ConsoleReader;
import jline.console.completer.AggregateCompleter;
import jline.console.completer.ArgumentCompleter;
import jline.console.completer.EnumCompleter;
import jline.console.completer.FileNameCompleter;
import jline.console.completer.NullCompleter;
import jline.console.completer.StringsCompleter;

final class SaveCommand implements CommandDescriptor {
    private final static SaveCommand instance = new SaveCommand();

    /**
     * Arguments are read in order; as soon as any getter yields null the handler returns true
     * without contacting the DPU or touching any file.
     */
    private final static CommandHandler doSave =
            (Tokenized input) -> {
                // retrieve
                PrintableMemoryType target = input.getOneOf("memory type", PrintableMemoryType.class);
                if (target == null)
                    return true;
                SaveOutputType outputType = input.getOneOf("output type", SaveOutputType.class);
                if (outputType == null)
                    return true;

                Path path = input.getPath();
                if (path == null)
                    return true;

                // Raw binary needs no conversion, so it skips the temporary file and lets the
                // service write the target path directly.
                if (outputType == SaveOutputType.bin) {
                    return saveMemory(target, path);
                } else {
                    return saveAndConvertMemoryToVectorForm(target, path, outputType);
                }
            };

    /**
     * Any PrintableMemoryType constant other than iram and mram lands in the default branch and
     * grabs WRAM, so a constant added without its own case dumps WRAM.
     */
    private static void doSave(PrintableMemoryType memoryType, Path targetPath)
            throws CantConnectToDpuServiceException, IOException, DpuServiceException {
        switch (memoryType) {
            case iram:
                Dpu.service().grabIram(Dpu.id(), targetPath);
                break;
            case mram:
                Dpu.service().grabMram(Dpu.id(), targetPath);
                break;
            default:
                Dpu.service().grabWram(Dpu.id(), targetPath);
                break;
        }
    }

    /**
     * Returns false only when the service cannot be reached; service or I/O errors are printed and
     * still return true, like success.
     */
    private static boolean saveMemory(PrintableMemoryType type, Path targetPath) {
        try {
            doSave(type, targetPath);
        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to get memory", e).print();
            return false;
        } catch (DpuServiceException | IOException e) {
            ServiceErrorReporter.fromException("failed to get memory", e).print();
            return true;
        }
        return true;
    }

    private static boolean saveAndConvertMemoryToVectorForm(PrintableMemoryType memoryType, Path targetPath, SaveOutputType outputType) {
        Path tempBinaryDumpFile = null;
        try {
            // The suffix is the enum constant's name with no leading dot, so the file is named
            // dpu_save, then random characters, then for example iram.
            tempBinaryDumpFile = Files.createTempFile("dpu_save", memoryType.toString());
            doSave(memoryType, tempBinaryDumpFile);
            switch (outputType) {
                case v48_iram:
                    // newOutputStream with no options creates targetPath or truncates an existing
                    // one before the converter writes into it.
                    V48Converter.toConvert(Files.newInputStream(tempBinaryDumpFile)).into(Files.newOutputStream(targetPath)).run();
                    break;
                case v64_wram:
                    V64Converter.toConvert(Files.newInputStream(tempBinaryDumpFile)).into(Files.newOutputStream(targetPath)).run();
                    break;
                // The handler sends bin to saveMemory, so this case is not reached from it; if it
                // were, memory would be grabbed into the temp file and nothing written to
                // targetPath.
                case bin:
                default:
                    break;
            }
        } catch (IOException e) {
            ServiceErrorReporter.fromException("failed to read or write file(s)", e).print();
            return true;
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromException("failed to get memory", e).print();
            return true;
        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to get memory", e).print();
            // As in saveMemory, only a connection failure yields false; the finally block still
            // runs and removes the temp file.
            return false;
        } finally {
            // The path stays null when createTempFile itself threw, so there is nothing to delete;
            // the delete result is ignored and a file that cannot be removed goes unreported.
            if (tempBinaryDumpFile != null) {
                //noinspection ResultOfMethodCallIgnored
                tempBinaryDumpFile.toFile().delete();
            }
        }
        return true;
    }

    @Override
    public String[] keywords() {
        return new String[]{"save"};
    }

    @Override
    public CommandHandler handler() {
        return doSave;
    }

    @Override
    public String help() {
        return "Saves the contents of memory <M> into < file> in the specified format <fmt> ( bin | v48_iram | v64_wram )";
    }

    @Override
    public String syntax() {
        return "save <M> <fmt> < file>";
    }

    @Override
    public void addOptionalCompleter(ConsoleReader reader) {
        // Completion is positional: keyword, memory type, output format, file name, then any
        // further tokens are accepted with no suggestions.
        ArgumentCompleter forTheseArgs = new ArgumentCompleter(
                new StringsCompleter(keywords()), // command itself
                new EnumCompleter(PrintableMemoryType.class),
                new EnumCompleter(SaveOutputType.class),
                new FileNameCompleter(),
                new NullCompleter() // allow some more junk...
        );
        reader.addCompleter(new AggregateCompleter(forTheseArgs));
    }

    static SaveCommand instance() {
        return instance;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
