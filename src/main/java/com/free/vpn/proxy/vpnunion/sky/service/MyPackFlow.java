/*
 * Adapts a FileOutputStream to the v2ray PacketFlow callback, writing each packet the library
 * hands back straight to the stream; an IOException is ignored, dropping that packet.
 */
package com.free.vpn.proxy.vpnunion.sky.service;

import java.io.FileOutputStream;
import java.io.IOException;

import v2ray.PacketFlow;

public class MyPackFlow implements PacketFlow {
  private FileOutputStream flowOutputStream;

  public MyPackFlow(FileOutputStream mInterface) {
    flowOutputStream = mInterface;
  }

  @Override
  public void writePacket(byte[] packet) {
    try {
      //不需要加字节长度
      flowOutputStream.write(packet);
    } catch (IOException e) {
    }
  }
}
