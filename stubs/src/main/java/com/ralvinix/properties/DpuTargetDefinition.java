// Stand-in for the maker's properties library: which DPU service to reach (host and port) and which DPU to
// ask it for (type and profile).
package com.ralvinix.properties;

/**
 * forAServiceClient always picks the simulator type; host and port start as localhost:8000, and
 * the profile is only used by toString.
 */
public final class DpuTargetDefinition {
    private static final String DEFAULT_HOST_NAME = "localhost";
    private static final int DEFAULT_HOST_PORT = 8000;

    private final DpuType type;
    private final String profile;
    private String hostName = DEFAULT_HOST_NAME;
    private int hostPort = DEFAULT_HOST_PORT;

    private DpuTargetDefinition(DpuType type, String profile) {
        this.type = type;
        this.profile = profile;
    }

    public static DpuTargetDefinition forAServiceClient(String profile) {
        return new DpuTargetDefinition(DpuType.simulator, profile);
    }

    public static DpuTargetDefinition withUserInput(DpuType type, String profile) {
        return new DpuTargetDefinition(type, profile);
    }

    public DpuTargetDefinition withHostName(String hostName) {
        this.hostName = hostName;
        return this;
    }

    public DpuTargetDefinition withHostPort(int hostPort) {
        this.hostPort = hostPort;
        return this;
    }

    public DpuType targetType() { return type; }

    public String getHostName() { return hostName; }

    public int getHostPort() { return hostPort; }

    @Override
    public String toString() {
        return type + " DPU (profile '" + profile + "') on " + hostName + ":" + hostPort;
    }
}
