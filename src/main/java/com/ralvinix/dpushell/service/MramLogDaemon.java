/*
 * Gives a LogGatherer a message source that asks the DPU service for the stdout logcat messages of
 * the current Dpu id.
 */
package com.ralvinix.dpushell.service;

import com.ralvinix.dpuservice.client.exceptions.CantConnectToDpuServiceException;
import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;
import com.ralvinix.dpuservice.client.session.DpuServiceApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MramLogDaemon extends LogGatherer {
    private static List<String> getLogcatMessagesOnMram() throws CantConnectToDpuServiceException, DpuServiceException {
        DpuServiceApi<?> service = Dpu.service();
        // With no service, an empty list is returned instead of null. Either way, the caller gets
        // a list it cannot modify.
        return (service != null) ? Collections.unmodifiableList(service.getStdoutLogcatMessages(Dpu.id())) : Collections.unmodifiableList(new ArrayList<>());
    }

    private static GetMessages getMessages() {
        // The service is looked up each time this source is invoked, not when the daemon is built.
        return MramLogDaemon::getLogcatMessagesOnMram;
    }

    public MramLogDaemon() throws CantConnectToDpuServiceException { super(getMessages()); }
}
