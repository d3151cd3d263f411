/*
 * The thread and its stopper share only isRunning: stopThread clears it, and the read loop checks
 * it before each read. Outbound packets flow from the TUN input stream through inputPacket into
 * the core, while the core's replies go out through JPPackFlow, which wraps the interface's output
 * stream. Protector lets the core exclude its own sockets from the tunnel through
 * VpnService.protect. Create it with an established interface and a config, start it, then call
 * stopThread to end it.
 */
package com.free.vpn.proxy.vpnunion.sky.util;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.free.vpn.proxy.vpnunion.sky.base.Constant;
import com.free.vpn.proxy.vpnunion.sky.service.JPPackFlow;
import com.free.vpn.proxy.vpnunion.sky.service.JPService;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import v2ray.Instance;
import v2ray.V2ray;
import v2ray.VPNServer;

/**
 * JPService's tunnel thread: starts the v2ray core on the config, reports CONNECTED,
 * passes the packets read from the TUN interface to the core until stopThread (or until the core
 * fails to start or a packet fails to pass), then closes the interface and the core and reports
 * STOPPED.
 */
public class JPThread extends Thread {
    private JPService vpnService;
    private volatile AtomicBoolean isRunning;
    private ParcelFileDescriptor mInterface;
    private FileOutputStream outputStream = null;
    private FileInputStream inputStream = null;
    private JPPackFlow packFlow;
    private Instance v2rayInstance;
    private String config;

    public JPThread(JPService vpnService, ParcelFileDescriptor parcelFileDescriptor, String config) {
        this.vpnService = vpnService;
        isRunning = new AtomicBoolean();
        mInterface = parcelFileDescriptor;
        this.config = config;
    }

    public void stopThread() {
        isRunning.set(false);
        packFlow = null;
    }

    @Override
    public void run() {
        // Set here rather than in the constructor, so a stopThread call made before run begins is
        // overridden.
        isRunning.set(true);
        outputStream = new FileOutputStream(mInterface.getFileDescriptor());
        inputStream = new FileInputStream(mInterface.getFileDescriptor());
        packFlow = new JPPackFlow(outputStream);

        try {
            v2rayInstance = V2ray.new_(config, "3s", packFlow, new Protector(vpnService));
            v2rayInstance.start();
            // Reached only after the core has started; on failure the loop is skipped and STOPPED
            // follows.
            vpnService.changeState(Constant.CONNECTED);
        } catch (Exception e) {
            e.printStackTrace();
            isRunning.set(false);
        }

        ByteBuffer byteBuffer = ByteBuffer.allocate(1501);
        // The read blocks, so after stopThread the loop exits only once another packet arrives or
        // the read fails.
        while (isRunning.get()) {
            try {
                int size = inputStream.read(byteBuffer.array());
                if (size > 0) {
                    byteBuffer.limit(size);
                    // A copy of exactly size bytes is handed over, so the next read into the
                    // shared buffer cannot alter it.
                    V2ray.inputPacket(v2rayInstance, Arrays.copyOf(byteBuffer.array(), size));
                    byteBuffer.clear();
                }
            } catch (Exception e) {
                isRunning.set(false);
            }
        }

        // An exception in any close skips the steps after it, including the STOPPED report.
        try {
            mInterface.close();
            inputStream.close();
            outputStream.close();
            vpnService.changeState(Constant.STOPPED);
            if (v2rayInstance != null) {
                v2rayInstance.close();
                v2rayInstance = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static class Protector implements VPNServer {
        private VpnService vpnService;

        Protector(VpnService vpnService) {
            this.vpnService = vpnService;
        }

        @Override
        public long protect(long fd) {
            // The core gets 1 for a protected socket and 0 otherwise; the descriptor is narrowed
            // to int.
            return vpnService.protect((int) fd) ? 1 : 0;
        }
    }
}
