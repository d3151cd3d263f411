/*
 * Adapts a file output stream to v2ray's PacketFlow so packets the engine hands back are written
 * to it; write errors are ignored and the packet is dropped.
 */
package com.free.vpn.proxy.vpnunion.sky.service;

import java.io.FileOutputStream;
import java.io.IOException;

import v2ray.PacketFlow;

public class JPPackFlow implements PacketFlow {
    private FileOutputStream flowOutputStream;

    public JPPackFlow(FileOutputStream flowOutputStream) {
        this.flowOutputStream = flowOutputStream;
    }

    @Override
    public void writePacket(byte[] pack) {
        try {
            flowOutputStream.write(pack);
        } catch (IOException e) {

        }
    }
}
