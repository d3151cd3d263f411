/*
 * One static slot holding a ParentLineModel, readable and writable app-wide.
 */
package com.free.vpn.proxy.vpnunion.sky;

import com.free.vpn.proxy.vpnunion.sky.mode.ParentLineModel;

public class AppConfig {
    public static ParentLineModel selectLine;
}
