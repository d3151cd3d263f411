/*
 * Runs a VPN packet loop on its own thread. IP packets read from the tunnel file descriptor are
 * fed into a v2ray instance, which writes replies back through a MyPackFlow wrapping the same
 * descriptor. run starts the instance and reports CONNECTED, loops while isRunning is true, then
 * closes the descriptor and streams, reports STOPPED and closes the instance. stopThread only
 * clears the flag, so the loop ends after the current blocking read returns or fails. The inner
 * Service lets v2ray ask the VpnService to protect its own sockets from being routed through the
 * tunnel.
 */
package com.free.vpn.proxy.vpnunion.sky.util;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.free.vpn.proxy.vpnunion.sky.base.Constant;
import com.free.vpn.proxy.vpnunion.sky.service.MyPackFlow;
import com.free.vpn.proxy.vpnunion.sky.service.TTVpnService;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import v2ray.Instance;
import v2ray.V2ray;
import v2ray.VPNServer;

public class TTVPNThread extends Thread {
    final String TAG = "XMVPNThread";
    private TTVpnService vpnService;
    volatile AtomicBoolean isRunning;
    private ParcelFileDescriptor mInterface;
    private FileOutputStream outputStream = null;
    private FileInputStream inputStream = null;
    private MyPackFlow packFlow;
    private Instance v2rayInstance;
    private String vpnParams;

    public TTVPNThread(TTVpnService vpnService, ParcelFileDescriptor parcelFileDescriptor,Instance instance,String params) {
        this.vpnService = vpnService;
        isRunning = new AtomicBoolean();
        mInterface = parcelFileDescriptor;
        v2rayInstance = instance;
        vpnParams = params;
    }


    public void stopThread() {
        isRunning.set(false);
        packFlow = null;
    }


    @Override
    public void run() {

        // Set before v2ray starts so that a startup failure below can clear it and skip the read
        // loop.
        isRunning.set(true);
        outputStream = new FileOutputStream(mInterface.getFileDescriptor());
        inputStream = new FileInputStream(mInterface.getFileDescriptor());
        packFlow = new MyPackFlow(outputStream);

        Service service = new Service(vpnService);
        try {
            // If creating or starting the instance throws, isRunning becomes false, the loop is
            // skipped and cleanup still reports STOPPED.
            v2rayInstance = V2ray.new_(vpnParams, "3s", packFlow, service);
            v2rayInstance.start();
            vpnService.changeState(Constant.CONNECTED);
        } catch (Exception e) {
            e.printStackTrace();
            isRunning.set(false);
        }

        // The buffer is reused for every read, and only the bytes actually read are copied for
        // v2ray, so a 60-byte read passes a 60-byte array. Reads of zero or fewer bytes are
        // skipped without ending the loop.
        ByteBuffer byteBuffer = ByteBuffer.allocate(1501);
        while (isRunning.get()) {
            try {
                int size = inputStream.read(byteBuffer.array());
                if (size > 0) {
                    byteBuffer.limit(size);
                    V2ray.inputPacket(v2rayInstance,Arrays.copyOf(byteBuffer.array(), size));
                    byteBuffer.clear();
                }
            } catch (Exception e) {
                // Any read or injection error ends the loop and falls through to cleanup.
                isRunning.set(false);
            }
        }

        try {
            mInterface.close();
            inputStream.close();
            outputStream.close();
            vpnService.changeState(Constant.STOPPED);
            // The instance is closed after the tunnel streams and then set to null.
            if (v2rayInstance!=null){
                v2rayInstance.close();
                v2rayInstance = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private class Service implements VPNServer {

        private VpnService vpnService;

        public Service(VpnService vpnService) {
            this.vpnService = vpnService;
        }

        @Override
        public long protect(long fd) {
            // v2ray expects a long, so the boolean result of protect is mapped to 1 when the
            // socket was protected and 0 when it was not; the descriptor is narrowed to int.
            return vpnService.protect((int) fd)?1:0;
        }
    }

}
