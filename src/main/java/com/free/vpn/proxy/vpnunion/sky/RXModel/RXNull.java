/*
 * Declares no fields, so an instance carries no data at all.
 */
package com.free.vpn.proxy.vpnunion.sky.RXModel;

public class RXNull {
}
