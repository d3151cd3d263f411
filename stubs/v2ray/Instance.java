/*
 * Stand-in for the v2ray core library (v2ray.Instance): holds the config it was given; start and
 * close only switch a running flag (no real proxying).
 */
package v2ray;

public class Instance {
    private final String config;
    private final PacketFlow packetFlow;
    private final VPNServer vpnServer;
    private volatile boolean running = false;

    Instance(String config, PacketFlow packetFlow, VPNServer vpnServer) {
        this.config = config;
        this.packetFlow = packetFlow;
        this.vpnServer = vpnServer;
    }

    public void start() throws Exception {
        running = true;
    }

    public void close() throws Exception {
        running = false;
    }
}
