package com.free.vpn.proxy.vpnunion.sky;

interface AIDLCallback {
    void stateChanged(int state, String msg);
    void trafficUpdated(long txRate, long rxRate, long txTotal, long rxTotal);
}
