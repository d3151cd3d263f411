/*
 * Event carrying one of two event types and a string attribute that defaults to empty.
 */
package com.free.vpn.proxy.vpnunion.sky.base;

public class ClassEvent {

  public enum EventType {
    SWITCH_LANG, SELECT_LINE;
  }

  public EventType eventType;
  public String attr = "";

  public ClassEvent(EventType eventType) {
    this.eventType = eventType;
  }
}
