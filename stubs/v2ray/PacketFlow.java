/*
 * Stand-in for the v2ray core library (v2ray.PacketFlow): where the core writes packets back to
 * the TUN interface.
 */
package v2ray;

public interface PacketFlow {
    void writePacket(byte[] packet);
}
