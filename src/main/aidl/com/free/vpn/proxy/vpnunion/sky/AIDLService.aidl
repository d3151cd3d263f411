package com.free.vpn.proxy.vpnunion.sky;

import com.free.vpn.proxy.vpnunion.sky.AIDLCallback;
import com.free.vpn.proxy.vpnunion.sky.AIDLProfile;

interface AIDLService {
    int getState();
    void start(in AIDLProfile profile);
    void stop();
    void registerCallback(AIDLCallback cb);
    void unregisterCallback(AIDLCallback cb);
}
