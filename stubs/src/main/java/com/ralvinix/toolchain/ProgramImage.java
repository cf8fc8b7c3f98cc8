// Stand-in for the DPU program format (an ELF file for the maker's toolchain): a JSON program image, written by
// the stand-in clang or by hand, read by the DPU service stand-in. Every key is optional; see the README.
package com.ralvinix.toolchain;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;
import com.ralvinix.dpuservice.commons.entity.ProgramSymbol;
import com.ralvinix.dpuservice.commons.entity.debugger.FunctionInfo;
import com.ralvinix.dpuservice.commons.entity.debugger.ModifiedType;
import com.ralvinix.dpuservice.commons.entity.debugger.Subroutine;
import com.ralvinix.dpuservice.commons.entity.debugger.Type;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ProgramImage {
    /** A source line of an instruction, its file given by its index in `files`. */
    public record Line(int pc, int file, int line, int column) {}

    /** A variable of the debug information: its type code, its memory zone and its address there. */
    public record Variable(String name, int type, String zone, int address) {}

    /** The WRAM addresses of the runtime structures, and the MRAM address of the stdout buffer. */
    public record Runtime(Map<String, Integer> semaphores,
                          Map<String, Integer> barriers,
                          Map<String, Integer> mutexes,
                          Integer heapPointer,
                          Integer heapPointerReset,
                          Integer stdout) {}

    private static final Gson plainGson = new Gson();
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Type.class, (JsonDeserializer<Type>) (json, typeOfT, context) -> {
                String kind = json.getAsJsonObject().has("kind") ? json.getAsJsonObject().get("kind").getAsString() : "base";
                switch (kind) {
                    case "pointer": return plainGson.fromJson(json, ModifiedType.class);
                    case "subroutine": return plainGson.fromJson(json, Subroutine.class);
                    case "base": return plainGson.fromJson(json, Type.class);
                    default: throw new JsonParseException("unknown type kind '" + kind + "'");
                }
            })
            .setPrettyPrinting()
            .create();

    private long[] iram = {};
    private byte[] wram = {};
    private byte[] mram = {};
    private List<ProgramSymbol> symbols = new ArrayList<>();
    private List<String> files = new ArrayList<>();
    private List<Line> lines = new ArrayList<>();
    private List<FunctionInfo> functions = new ArrayList<>();
    private List<Type> types = new ArrayList<>();
    private List<Variable> variables = new ArrayList<>();
    private Runtime runtime = new Runtime(Map.of(), Map.of(), Map.of(), null, null, null);

    private ProgramImage() {}

    public ProgramImage(long[] iram, List<ProgramSymbol> symbols, List<String> files, List<Line> lines, List<FunctionInfo> functions) {
        this.iram = iram;
        this.symbols = symbols;
        this.files = files;
        this.lines = lines;
        this.functions = functions;
    }

    /** @throws IOException when the file cannot be read or is not a program image */
    public static ProgramImage readFrom(Path path) throws IOException {
        try {
            ProgramImage image = gson.fromJson(Files.readString(path), ProgramImage.class);
            if (image == null) {
                throw new IOException("'" + path + "' is empty");
            }
            return image;
        } catch (JsonParseException | IllegalStateException e) {
            throw new IOException("'" + path + "' is not a program image");
        }
    }

    public void writeTo(Path path) throws IOException {
        Files.writeString(path, gson.toJson(this));
    }

    public long[] iram() { return iram; }

    public byte[] wram() { return wram; }

    public byte[] mram() { return mram; }

    public List<ProgramSymbol> symbols() { return symbols; }

    public List<String> files() { return files; }

    public List<Line> lines() { return lines; }

    public List<FunctionInfo> functions() { return functions; }

    public List<Type> types() { return types; }

    public List<Variable> variables() { return variables; }

    public Runtime runtime() { return runtime; }

    /** Drops the debug information: files, lines, functions, types and variables. */
    public void cleanDebugInformation() {
        files = List.of();
        lines = List.of();
        functions = List.of();
        types = List.of();
        variables = List.of();
    }
}
