/*
 * Holds one process-wide DPU connection: the first call to instance(...) opens a REST session to
 * the target host and port, allocates or attaches a DPU, and checks that the server is compliant.
 * The static service() and id() accessors then read that stored connection.
 */
package com.ralvinix.dpushell.service;

import com.ralvinix.dpuservice.client.exceptions.CantConnectToDpuServiceException;
import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;
import com.ralvinix.dpuservice.client.session.DpuRestService;
import com.ralvinix.dpuservice.client.session.DpuServiceApi;
import com.ralvinix.properties.DpuTargetDefinition;

public final class Dpu {
    private static Dpu instance = null;

    private final DpuServiceApi<?> dpuService;
    private final int dpuId;

    private Dpu(
            DpuTargetDefinition targetDefinition,
            String dpuHwId,
            String dpuHwSliceId,
            String hostPid)
            throws CantConnectToDpuServiceException, DpuServiceException {
        dpuService = DpuRestService.toConnectTo(targetDefinition.getHostName(), targetDefinition.getHostPort());
        // Any empty identifier means a new DPU is allocated; only when all three are set does it
        // attach to that hardware slice and host process. Each string must be non-null.
        if (dpuHwId.isEmpty() || dpuHwSliceId.isEmpty() || hostPid.isEmpty()) {
            dpuId = dpuService.allocateDpu(targetDefinition, dpuHwId, dpuHwSliceId);
        } else {
            dpuId = dpuService.attachDpu(targetDefinition, dpuHwId, dpuHwSliceId, hostPid);
        }
    }

    public static void shutdown(DpuServiceApi<?> service) {
        service.endSession();
    }

    public DpuServiceApi dpuService() {
        return dpuService;
    }

    public int dpuId() {
        return dpuId;
    }

    /**
     * Synchronized so concurrent first calls build only one Dpu. Once it is built, later calls
     * ignore their arguments and return the same object.
     */
    public static synchronized Dpu instance(
            DpuTargetDefinition targetDefinition,
            String dpuHwId,
            String dpuHwSliceId,
            String hostPid)
            throws CantConnectToDpuServiceException, DpuServiceException {
        if (instance == null) {
            instance = new Dpu(targetDefinition, dpuHwId, dpuHwSliceId, hostPid);
            //noinspection unchecked
            instance.dpuService().assertThatServerIsCompliant();
        }
        return instance;
    }

    /**
     * Both static accessors read the stored instance, so instance(...) must have succeeded before
     * either is called.
     */
    public static DpuServiceApi<?> service() {
        return instance.dpuService();
    }

    public static int id() {
        return instance.dpuId;
    }
}
