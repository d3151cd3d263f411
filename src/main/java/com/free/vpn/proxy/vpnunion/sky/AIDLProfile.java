package com.free.vpn.proxy.vpnunion.sky;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a connect request hands to the VPN service through AIDLService.start: the routing model
 * ("smart" or "all"), the target apps (comma-separated package names, empty for all apps) and
 * the v2ray config JSON.
 */
public class AIDLProfile implements Parcelable {
    private String model = "";
    private String targetApp = "";
    private String config = "";

    public AIDLProfile() {
    }

    protected AIDLProfile(Parcel in) {
        model = in.readString();
        targetApp = in.readString();
        config = in.readString();
    }

    public static final Creator<AIDLProfile> CREATOR = new Creator<AIDLProfile>() {
        @Override
        public AIDLProfile createFromParcel(Parcel in) {
            return new AIDLProfile(in);
        }

        @Override
        public AIDLProfile[] newArray(int size) {
            return new AIDLProfile[size];
        }
    };

    public void setModel(String model) {
        this.model = model;
    }

    public String getTargetApp() {
        return targetApp;
    }

    public void setTargetApp(String targetApp) {
        this.targetApp = targetApp;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(model);
        dest.writeString(targetApp);
        dest.writeString(config);
    }
}
