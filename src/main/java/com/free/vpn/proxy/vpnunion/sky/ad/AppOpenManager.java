/*
 * Loads and shows a full-screen app-open ad whenever the whole app returns to the foreground. The
 * constructor registers for activity callbacks, which track the current activity, and for process
 * lifecycle events, whose ON_START calls showAdIfAvailable once setBean has supplied a slot. A
 * loaded ad is cached with its load time and treated as usable for one hour. Showing it sets
 * isShowingAd, and dismissal clears the cache and fetches the next ad. setBean must run before any
 * fetch, because AD_UNIT_ID is only set there.
 */
package com.free.vpn.proxy.vpnunion.sky.ad;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.free.vpn.proxy.vpnunion.sky.AppLoader;
import com.free.vpn.proxy.vpnunion.sky.RXModel.RXAdList;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

public class AppOpenManager implements Application.ActivityLifecycleCallbacks, LifecycleObserver {
    private String TAG = "开屏广告";

    /**
     * AD_UNIT_ID
     */
    private static String AD_UNIT_ID;

    /**
     * Log tag.
     */
    private static final String LOG_TAG = "AppOpenManager";

    /**
     * Cached ad; null until a load succeeds, and reset to null after dismissal.
     */
    private AppOpenAd appOpenAd = null;

    private AppOpenAd.AppOpenAdLoadCallback loadCallback;

    private Activity currentActivity;

    private RXAdList.Item bean;

    /**
     * Wall-clock milliseconds of the last successful load, read by the freshness check.
     */
    private long loadTime = 0;

    /**
     * Static, so the showing flag is shared by all instances.
     */
    private static boolean isShowingAd = false;

    /**
     * Constructor
     */
    public AppOpenManager() {
        Log.e("开屏广告", "加载开屏广告");
        // Registers with the application so currentActivity is known when an ad must be shown.
        AppLoader.applicationContext.registerActivityLifecycleCallbacks(this);
        // Because the process lifecycle is observed, onStart fires when the app as a whole comes
        // to the foreground, not once per activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    public void setBean(RXAdList.Item bean) {
        this.bean = bean;
        // Requires a non-null bean, because param is read directly. AD_UNIT_ID is static, so the
        // last call on any instance sets the unit id for all of them.
        AD_UNIT_ID = bean.param;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // Without a slot, foreground events are ignored, so nothing loads before setBean.
        if (bean != null) {
            showAdIfAvailable();
        }
    }

    /**
     * Creates and returns ad request.
     */
    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Utility method to check if ad was loaded less than n hours ago.
     */
    private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
        // Example: a load 30 minutes ago gives 1,800,000 ms, which is below 3,600,000 for one
        // hour, so the ad counts as fresh.
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }

    /**
     * Check if ad exists and can be shown.
     */
    public boolean isAdAvailable() {
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(1);
    }


    /**
     * Loads a new ad unless a usable one is already cached.
     */
    public void fetchAd() {
        // Have unused ad, no need to fetch another.
        if (isAdAvailable()) {
            return;
        }

        // The callback only stores the ad and its time. A failed load leaves appOpenAd null, so
        // the next foreground event tries again.
        loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        // Called when an app open ad has loaded.
                        Log.e(TAG, "google开屏广告加载成功");
                        appOpenAd = ad;
                        loadTime = (new Date()).getTime();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Called when an app open ad has failed to load.
                        Log.e(TAG, "google开屏广告加载失败");
                    }
                };
        AdRequest request = getAdRequest();
        // The load uses the application context, so it does not depend on any activity being
        // alive.
        AppOpenAd.load(
                AppLoader.applicationContext,
                AD_UNIT_ID,
                request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                loadCallback);
    }


    /**
     * ActivityLifecycleCallback methods.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Both started and resumed record the activity, so show targets the one now visible.
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Any destroyed activity clears the reference, not only the current one.
        currentActivity = null;
    }

    /**
     * Shows the ad if one isn't already showing.
     */
    public void showAdIfAvailable() {
        // Only show ad if there is not already an app open ad currently showing
        // and an ad is available.
        if (!isShowingAd && isAdAvailable()) {
            showGoogleAd();
        } else {
            // An ad is already showing or none is fresh, so a load is requested for a later
            // foreground. fetchAd returns early if a fresh ad is cached.
            Log.e(LOG_TAG, "Can not show ad.");
            fetchAd();
        }
    }

    private void showGoogleAd() {
        Log.e(TAG, "显示谷歌开屏广告");
        FullScreenContentCallback fullScreenContentCallback =
                new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Set the reference to null so isAdAvailable() returns false.
                        appOpenAd = null;
                        isShowingAd = false;
                        // Loads the next ad right away so it is ready for the next return to the
                        // foreground.
                        fetchAd();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {

                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Set only once the ad is on screen; from then on showAdIfAvailable will
                        // not show a second one.
                        isShowingAd = true;
                    }
                };
        appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
        // Shows over whichever activity the lifecycle callbacks recorded last.
        appOpenAd.show(currentActivity);
    }
}
