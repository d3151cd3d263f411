/*
 * Runnable that times one reachability check to an address and reports the result to its
 * PingListener on whatever thread runs it.
 */
package com.free.vpn.proxy.vpnunion.sky.bean;

import java.io.IOException;
import java.net.InetAddress;

/**
 * One echo to a line's address; the round trip in ms goes to the listener.
 */
public class BeanPing implements Runnable {
    private static final int TIMEOUT_MS = 3000;
    private static final int ECHO_ID = 1;

    private final InetAddress dest;
    private final PingListener listener;

    public BeanPing(InetAddress dest, PingListener listener) {
        this.dest = dest;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            long start = System.nanoTime();
            // Blocks for up to 3000 ms, so an unreachable host is reported only after the check
            // gives up.
            boolean reachable = dest.isReachable(TIMEOUT_MS);
            // Elapsed nanoseconds are truncated to milliseconds, e.g. 42,900,000 ns gives 42.
            long ms = (System.nanoTime() - start) / 1000000L;
            if (reachable) {
                // The id passed is always 1.
                listener.onPing(ms, ECHO_ID);
            } else {
                listener.onPingException(new IOException(dest.getHostAddress() + " unreachable"), ECHO_ID);
            }
        } catch (IOException e) {
            listener.onPingException(e, ECHO_ID);
        }
    }

    public interface PingListener {
        void onPing(long ms, int id);

        void onPingException(Exception e, int id);
    }
}
