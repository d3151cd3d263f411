/*
 * Stand-in for the v2ray core library (v2ray.VPNServer): the core asks it to protect its own
 * sockets from the VPN.
 */
package v2ray;

public interface VPNServer {
    long protect(long fd);
}
