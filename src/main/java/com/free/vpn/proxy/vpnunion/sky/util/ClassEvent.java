/*
 * Event object carrying a type and an optional text attribute that defaults to empty.
 */
package com.free.vpn.proxy.vpnunion.sky.util;

public class ClassEvent {
    public ClassEvent(EventType eventType) {
        this.eventType = eventType;
    }

    public enum EventType {SWITCHLANG,SELECTLINE,SELECTAPP}

    public EventType eventType;
    public String attr = "";
}
