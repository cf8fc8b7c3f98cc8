/*
 * Implements the dbg_runtime shell command, which reads runtime-environment state from the DPU
 * service and prints it. This covers semaphores and barriers with counters and waiting tasklets,
 * mutexes with lock state, and the heap pointer with derived sizes. Semaphores and barriers share
 * one path, fetch by id and then displaySyncStructure. When no id is given, every id the service
 * lists is shown in turn. Each fetch prints its own errors through ServiceErrorReporter and
 * returns false only for a connection failure, true otherwise. A failed id listing ends the
 * command with true.
 */
package com.ralvinix.dpushell.command;

import com.ralvinix.dpuservice.client.exceptions.CantConnectToDpuServiceException;
import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;
import com.ralvinix.dpuservice.client.std.SyncStructureCommand;
import com.ralvinix.dpuservice.commons.HeapPointerInfo;
import com.ralvinix.dpuservice.commons.SyncStructure;
import com.ralvinix.dpuservice.commons.entity.BackendConfiguration;
import com.ralvinix.dpushell.assembly.ExecutionContext;
import com.ralvinix.dpushell.debug.RTEOperation;
import com.ralvinix.dpushell.service.Dpu;
import com.ralvinix.dpushell.service.ServiceErrorReporter;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;

import jline.console.ConsoleReader;
import jline.console.completer.AggregateCompleter;
import jline.console.completer.ArgumentCompleter;
import jline.console.completer.EnumCompleter;
import jline.console.completer.NullCompleter;
import jline.console.completer.StringsCompleter;

public class DebugRuntimeCommand implements CommandDescriptor {

    private static final DebugRuntimeCommand instance = new DebugRuntimeCommand();

    @Override
    public String[] keywords() {
        return new String[]{"dbg_runtime"};
    }

    @Override
    public CommandHandler handler() {
        return input -> {
            // A null operation ends the command with true; an operation with no case below also
            // returns true without output.
            RTEOperation operation = input.getOneOf("runtime environment operation", RTEOperation.class);
            if (operation == null) return true;

            switch (operation) {
                case sem: {
                    // Without a name, each listed semaphore is shown in list order, stopping at
                    // the first that returns false. A null list means the listing failed and its
                    // error was already printed.
                    String name = input.getOptionalString();
                    if (name == null) {
                        List<String> semaphoreIds = doFetchSemaphoreNames();
                        if (semaphoreIds != null) {
                            for (String semaphoreId : semaphoreIds) {
                                if(!doFetchSemaphore(semaphoreId)) {
                                    return false;
                                }
                            }
                            return true;
                        } else {
                            return true;
                        }
                    }
                    else {
                        return doFetchSemaphore(name);
                    }
                }
                case barrier: {
                    // Same flow as sem, using barrier ids.
                    String name = input.getOptionalString();
                    if (name == null) {
                        List<String> barrierIds = doFetchBarrierNames();
                        if (barrierIds != null) {
                            for (String barrierId : barrierIds) {
                                if (!doFetchBarrier(barrierId)) {
                                    return false;
                                }
                            }
                            return true;
                        } else {
                            return true;
                        }
                    }
                    else {
                        return doFetchBarrier(name);
                    }
                }
                case mutexes:
                    return doFetchMutexes();
                case heap:
                    return doFetchHeap();
            }
            return true;
        };
    }

    /**
     * Returns null after printing either kind of failure, so the caller cannot tell a lost
     * connection from a service error.
     */
    private List<String> doFetchSemaphoreNames() {
        try {
            return Dpu.service().getSemaphoreIds(Dpu.id());
        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to get semaphore ids", e).print();
            return null;
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to get semaphore ids", e).print();
            return null;
        }
    }

    private List<String> doFetchBarrierNames() {
        try {
            return Dpu.service().getBarrierIds(Dpu.id());
        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to get barrier ids", e).print();
            return null;
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to get barrier ids", e).print();
            return null;
        }
    }

    private boolean doFetchSemaphore(String id) {
        try {
            // The SyncStructureCommand value selects which kind of structure the service reads for
            // this id.
            SyncStructure semaphore = Dpu.service().getSyncStructure(Dpu.id(), id, SyncStructureCommand.semaphore);
            return displaySyncStructure(semaphore, id, "Semaphore");
        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to get Semaphore info", e).print();
            return false;
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to get Semaphore info", e).print();
            return true;
        }
    }

    private boolean doFetchBarrier(String id) {
        try {
            SyncStructure barrier = Dpu.service().getSyncStructure(Dpu.id(), id, SyncStructureCommand.barrier);
            return displaySyncStructure(barrier, id, "Barrier");
        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to get Barrier info", e).print();
            return false;
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to get Barrier info", e).print();
            return true;
        }
    }

    /**
     * Resolves the wait queue from the structure's status, then labels each waiting thread. A
     * thread found in the tasklet list prints as its number; any other prints as "Thread#n".
     * Example: waiting [2, 5] with tasklets [0, 1, 2] prints "[2, Thread#5]", and an empty queue
     * prints "[]". Output is a green header with both counters, then a yellow label followed by
     * the list in the default color.
     */
    private boolean displaySyncStructure(SyncStructure struct, String id, String structName) {
        try {
            List<Integer> waitingThreads = Dpu.service().getWaitQueue(Dpu.id(), struct.waitQueueStatus());
            List<Integer> taskletMapping = Dpu.service().getTaskletList(Dpu.id());

            StringJoiner joiner = new StringJoiner(", ", "[", "]");
            for (Integer thread : waitingThreads) {
                // Comparing intValue rather than the Integer objects avoids identity comparison,
                // which fails for boxed values outside the small cached range.
                Optional<Integer> optionalTaskletId = taskletMapping.stream()
                        .filter(entry -> entry.intValue() == thread.intValue())
                        .findFirst();

                String name = optionalTaskletId.map(Object::toString)
                        .orElseGet(() -> "Thread#" + thread);

                joiner.add(name);
            }

            String waitingTaskletsString = joiner.toString();
            ExecutionContext.instance().outputs().print(ExecutionContext.instance().outputs().green() + structName + " '" + id + "' [Initial Counter = " + struct.initialCount() + ", Current Counter = "
                            + struct.currentCount() + "]:");
            ExecutionContext.instance().outputs().print(ExecutionContext.instance().outputs().yellow() + "Tasklets Waiting: " + ExecutionContext.instance().outputs().deflt()
                             + waitingTaskletsString);
        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to get " + structName + " info", e).print();
            return false;
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to get " + structName + " info", e).print();
            return true;
        }
        return true;
    }

    /**
     * Prints one line per mutex sorted by name, red "Locked" or blue "Free". An empty map prints
     * nothing and still returns true.
     */
    private boolean doFetchMutexes() {
        Map<String, Boolean> mutexes;
        try {
            mutexes = Dpu.service().getMutexes(Dpu.id());
            mutexes.entrySet()
                    .stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> {
                        String name = entry.getKey();
                        boolean isLocked = entry.getValue();
                        ExecutionContext.instance().outputs().print(ExecutionContext.instance().outputs().green() + "Mutex '" + name + "'" + (isLocked ?
                                ExecutionContext.instance().outputs().red() + " Locked" : ExecutionContext.instance().outputs().blue() + " Free"));
                    });
            return true;
        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to get mutex info", e).print();
            return false;
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to get mutex info", e).print();
            return true;
        }
    }

    private boolean doFetchHeap() {
        try {
            HeapPointerInfo heapPointerInfo = Dpu.service().getHeapPointer(Dpu.id());
            BackendConfiguration configuration = Dpu.service().getTargetBackendConfiguration(Dpu.id());
            // The backend reports WRAM in words; multiplying by 4 gives bytes, so 16384 words give
            // 65536.
            int sizeWram = configuration.wramSizeInWords() * 4;
            // Both sizes are clamped to [0, WRAM bytes]. Example with 65536 bytes, initial 0x1000
            // and current 0x1800: size is 6144 - 4096 = 2048 and remaining is 65536 - 6144 =
            // 59392. A current pointer below the initial one gives size 0; one beyond WRAM gives
            // remaining 0.
            int currentSizeOrALimit = Math.min(
                    Math.max(0, heapPointerInfo.currentHeapPointer() - heapPointerInfo.initialHeapPointer()), sizeWram);
            int remainingSizeOrALimit = Math.min(
                    Math.max(0, sizeWram - heapPointerInfo.currentHeapPointer()), sizeWram);

            String currentComment = computeCommentForHeapPointer(heapPointerInfo.currentHeapPointer(), sizeWram);
            String initialComment = computeCommentForHeapPointer(heapPointerInfo.initialHeapPointer(), sizeWram);

            // Integer.toHexString prints a negative pointer as eight hex digits of its
            // two's-complement form, and the appended comment marks it invalid.
            ExecutionContext.instance().outputs().print(ExecutionContext.instance().outputs().green() + "Heap [Size = " + currentSizeOrALimit + " bytes, Remaining = "
                    + remainingSizeOrALimit + " bytes, Current Position = 0x"
                    + Integer.toHexString(heapPointerInfo.currentHeapPointer()) + currentComment + ", Initial Position = 0x"
                    + Integer.toHexString(heapPointerInfo.initialHeapPointer()) + initialComment + "]");
            return true;
        } catch (CantConnectToDpuServiceException e) {
            ServiceErrorReporter.fromConnectionException("failed to get heap info", e).print();
            return false;
        } catch (DpuServiceException e) {
            ServiceErrorReporter.fromServiceException("failed to get heap info", e).print();
            return true;
        }
    }

    /**
     * Zero is tested first, so an unset pointer reads "not initialized" before any range check. A
     * value equal to maxValue is accepted as valid.
     */
    private String computeCommentForHeapPointer(int pointerValue, int maxValue) {
        if(pointerValue == 0) {
            return " (not initialized)";
        }
        if(pointerValue < 0 || pointerValue > maxValue) {
            return " (invalid value)";
        }
        return "";
    }

    @Override
    public String help() {
        return "runtime environment operations";
    }

    @Override
    public String syntax() {
        return "dbg_runtime (vbuffer|sem|meetpoint <id>) | (mutexes|heap)";
    }

    @Override
    public void addOptionalCompleter(ConsoleReader reader) {
        // Completion offers the keyword, then the RTEOperation names, and nothing for the id
        // argument.
        final ArgumentCompleter forTheseArgs =
                new ArgumentCompleter(new StringsCompleter(keywords()),
                                      new EnumCompleter(RTEOperation.class),
                                      new NullCompleter());
        reader.addCompleter(new AggregateCompleter(forTheseArgs));
    }

    /**
     * Shared instance created at class load; the class has no instance fields.
     */
    static DebugRuntimeCommand instance() {
        return instance;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
