// Part of the DPU service stand-in: the debug information of a program image (files, lines, functions, types,
// variables, runtime structures), with the values that the simulated DPU's memories hold.
package com.ralvinix.dpuservice.client.session;

import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;
import com.ralvinix.dpuservice.client.std.SyncStructureCommand;
import com.ralvinix.dpuservice.commons.HeapPointerInfo;
import com.ralvinix.dpuservice.commons.SyncStructure;
import com.ralvinix.dpuservice.commons.entity.Backtrace;
import com.ralvinix.dpuservice.commons.entity.TypedVariables;
import com.ralvinix.dpuservice.commons.entity.debugger.FunctionInfo;
import com.ralvinix.dpuservice.commons.entity.debugger.SourceLocation;
import com.ralvinix.dpuservice.commons.entity.debugger.Type;
import com.ralvinix.dpuservice.commons.entity.debugger.TypedValue;
import com.ralvinix.toolchain.ProgramImage;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.MapContext;

final class DebugInformation {
    private static final int DEFAULT_VARIABLE_SIZE = 4;
    private static final JexlEngine jexl = new JexlBuilder().strict(true).silent(false).create();

    private final ProgramImage image;
    private final SimulatedDpu dpu;

    DebugInformation(ProgramImage image, SimulatedDpu dpu) {
        this.image = image;
        this.dpu = dpu;
    }

    Map<Integer, String> fileMapping() {
        return IntStream.range(0, image.files().size()).boxed().collect(Collectors.toMap(id -> id, image.files()::get));
    }

    List<FunctionInfo> functions() { return image.functions(); }

    List<Type> types() { return image.types(); }

    /** @return the source line of the instruction, or null when it has none */
    SourceLocation sourceLocationOf(int pc) {
        return image.lines().stream()
                .filter(eachLine -> eachLine.pc() == pc)
                .map(eachLine -> new SourceLocation(eachLine.file(), eachLine.line()))
                .findFirst().orElse(null);
    }

    /** @param column 0 for any column */
    int pcOf(int fileId, int line, int column) throws DpuServiceException {
        return image.lines().stream()
                .filter(eachLine -> eachLine.file() == fileId && eachLine.line() == line && (column == 0 || eachLine.column() == column))
                .mapToInt(ProgramImage.Line::pc)
                .min()
                .orElseThrow(() -> new DpuServiceException("no instruction at line " + line + (column == 0 ? "" : ":" + column)
                        + " of file #" + fileId));
    }

    /** @return the function that holds the instruction, or null */
    FunctionInfo functionAt(int pc) {
        return image.functions().stream()
                .filter(eachFunction -> eachFunction.startingPc() <= pc && pc <= eachFunction.endingPc())
                .findFirst().orElse(null);
    }

    /** The locals of a function are visible while the PC is in it; the other variables always. */
    private List<ProgramImage.Variable> variablesVisibleAt(int pc) {
        FunctionInfo function = functionAt(pc);
        List<String> visibleLocals = function == null || function.locals() == null ? List.of() : function.locals();
        List<String> allLocals = image.functions().stream()
                .filter(eachFunction -> eachFunction.locals() != null)
                .flatMap(eachFunction -> eachFunction.locals().stream())
                .collect(Collectors.toList());
        return image.variables().stream()
                .filter(eachVariable -> visibleLocals.contains(eachVariable.name()) || !allLocals.contains(eachVariable.name()))
                .collect(Collectors.toList());
    }

    List<TypedVariables.TypedVariable> variableListAt(int pc) {
        return variablesVisibleAt(pc).stream()
                .map(eachVariable -> new TypedVariables.TypedVariable(eachVariable.name(), eachVariable.type()))
                .collect(Collectors.toList());
    }

    TypedValue variableAt(String name, int pc) throws DpuServiceException {
        for (ProgramImage.Variable eachVariable : variablesVisibleAt(pc)) {
            if (eachVariable.name().equals(name)) {
                return valueOf(eachVariable);
            }
        }
        throw new DpuServiceException("unknown variable '" + name + "'");
    }

    private TypedValue valueOf(ProgramImage.Variable variable) throws DpuServiceException {
        Type type = typeOf(variable);
        int size = type == null ? DEFAULT_VARIABLE_SIZE : type.size();
        return new TypedValue(variable.type(), dpu.read(variable.zone(), variable.address(), size));
    }

    private Type typeOf(ProgramImage.Variable variable) {
        return image.types().stream().filter(eachType -> eachType.code() == variable.type()).findFirst().orElse(null);
    }

    /** Each visible variable stands for its integer value; true and false count as 1 and 0. */
    int evaluate(String expression, int pc) throws DpuServiceException {
        MapContext context = new MapContext();
        for (ProgramImage.Variable eachVariable : variablesVisibleAt(pc)) {
            Type type = typeOf(eachVariable);
            byte[] bytes = valueOf(eachVariable).value();
            BigInteger value = type == null ? Type.littleEndianValueOf(bytes, false) : type.valueOf(bytes);
            context.set(eachVariable.name(), value.longValue());
        }
        Object result;
        try {
            result = jexl.createExpression(expression.trim()).evaluate(context);
        } catch (JexlException e) {
            // JEXL's message starts with where it was evaluated, in the service
            String detail = e.getMessage().substring(e.getMessage().indexOf(' ') + 1);
            throw new DpuServiceException("cannot evaluate '" + expression.trim() + "': " + detail);
        }
        if (result instanceof Boolean) {
            return (Boolean) result ? 1 : 0;
        }
        if (result instanceof Number) {
            return ((Number) result).intValue();
        }
        throw new DpuServiceException("'" + expression.trim() + "' is not an integer");
    }

    Backtrace backtrace(int thread) throws DpuServiceException {
        int pc = dpu.pcOf(thread);
        FunctionInfo function = functionAt(pc);
        if (function == null) {
            throw new DpuServiceException("no function holds PC 0x" + Integer.toHexString(pc) + " of thread " + thread);
        }
        return new Backtrace(List.of(new Backtrace.CallStackEntry(function.name(), pc,
                dpu.registerOf(thread, SimulatedDpu.STACK_POINTER), dpu.registerOf(thread, SimulatedDpu.CALL_REGISTER),
                true, function.locals() == null ? List.of() : function.locals())));
    }

    // ---- runtime structures, read from WRAM

    List<String> syncStructureNames(SyncStructureCommand kind) {
        return new ArrayList<>(syncStructures(kind).keySet());
    }

    /** A semaphore or barrier is three WRAM words: current count, initial count, wait-queue mask. */
    SyncStructure syncStructure(String name, SyncStructureCommand kind) throws DpuServiceException {
        Integer address = syncStructures(kind).get(name);
        if (address == null) {
            throw new DpuServiceException("unknown " + kind + " '" + name + "'");
        }
        return new SyncStructure(dpu.readWord("WRAM", address), dpu.readWord("WRAM", address + 4), dpu.readWord("WRAM", address + 8));
    }

    private Map<String, Integer> syncStructures(SyncStructureCommand kind) {
        Map<String, Integer> structures = kind == SyncStructureCommand.semaphore ? image.runtime().semaphores() : image.runtime().barriers();
        return structures == null ? Map.of() : new TreeMap<>(structures);
    }

    Map<String, Boolean> mutexes() throws DpuServiceException {
        Map<String, Boolean> mutexes = new TreeMap<>();
        if (image.runtime().mutexes() != null) {
            for (Map.Entry<String, Integer> eachMutex : image.runtime().mutexes().entrySet()) {
                mutexes.put(eachMutex.getKey(), dpu.read("WRAM", eachMutex.getValue(), 1)[0] != 0);
            }
        }
        return mutexes;
    }

    HeapPointerInfo heapPointer() throws DpuServiceException {
        return new HeapPointerInfo(wordOrZero(image.runtime().heapPointer()), wordOrZero(image.runtime().heapPointerReset()));
    }

    private int wordOrZero(Integer address) throws DpuServiceException {
        return address == null ? 0 : dpu.readWord("WRAM", address);
    }
}
