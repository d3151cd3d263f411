/*
 * Stand-in for the v2ray core library (v2ray.V2ray): only the members the app calls. new_ takes
 * the config and returns an Instance that starts and closes; packets handed in are dropped (no
 * real proxying).
 */
package v2ray;

public abstract class V2ray {

    public static Instance new_(String config, String timeout, PacketFlow packetFlow, VPNServer vpnServer) throws Exception {
        return new Instance(config, packetFlow, vpnServer);
    }

    public static void inputPacket(Instance instance, byte[] packet) {
    }
}
