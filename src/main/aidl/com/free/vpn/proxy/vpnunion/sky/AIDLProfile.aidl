package com.free.vpn.proxy.vpnunion.sky;

parcelable AIDLProfile;
