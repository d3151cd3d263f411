package com.free.vpn.proxy.vpnunion.sky;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.free.vpn.proxy.vpnunion.sky.ad.AppOpenManager;
import com.free.vpn.proxy.vpnunion.sky.base.ResponseConverter;
import com.free.vpn.proxy.vpnunion.sky.util.AppLanguage;
import com.free.vpn.proxy.vpnunion.sky.util.SPUtil;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import rxhttp.RxHttpPlugins;
import rxhttp.wrapper.callback.IConverter;

public class AppLoader extends Application {
    public static Application applicationContext;
    public static Handler applicationHandler;
    public static AppLoader app;
    public static AppOpenManager appOpenManager;
    /**
     * Hands the body over as it came (a String); JPRewardAd.signIn decrypts it itself.
     */
    public static IConverter defaultCover;

    public static AppLoader get() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        applicationContext = this;
        applicationHandler = new Handler(Looper.getMainLooper());
        // Every API answer read through RxHttp is decrypted by ResponseConverter.
        RxHttpPlugins.setConverter(new ResponseConverter());
        defaultCover = new IConverter() {
            @Override
            public <T> T convert(ResponseBody body, Type type, boolean onResultDecoder) throws IOException {
                try {
                    return (T) body.string();
                } finally {
                    body.close();
                }
            }

            @Override
            public <T> RequestBody convert(T value) {
                return null;
            }
        };
        AppLanguage.getInstance().onInit();
        appOpenManager = new AppOpenManager();
    }

    /**
     * VIP while the stored user info (other version) has days left.
     */
    public boolean isVip() {
        try {
            JSONObject userinfo = new JSONObject(SPUtil.getString("userinfo", ""));
            return userinfo.getJSONObject("user_info").getInt("user_day") > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Shows the app-open ad when one is loaded (else a load is started), then lets the caller go on.
     */
    public void showAdIfAvailable(Activity activity, OnShowAdCompleteListener onShowAdCompleteListener) {
        appOpenManager.showAdIfAvailable();
        onShowAdCompleteListener.onShowAdComplete();
    }

    public interface OnShowAdCompleteListener {
        void onShowAdComplete();
    }
}
