/*
 * Preloads one interstitial ad for an activity and shows it on request. The constructor starts a
 * load when a slot is given. The loaded ad is kept in googleAd with a content callback that clears
 * it on dismissal or show failure. Dismissal also starts the next load, and show falls back to
 * loading when nothing is ready, so a call made before a load completes shows nothing.
 */
package com.free.vpn.proxy.vpnunion.sky.ad;

import android.app.Activity;
import android.util.Log;

import com.free.vpn.proxy.vpnunion.sky.RXModel.RXAdList;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * 插页广告
 */
public class JPInterstitialAd {

    private String TAG = "插页广告";
    private Activity activity;
    /**
     * Null means no slot, and then neither preloading nor show does anything.
     */
    private RXAdList.Item bean;

    private InterstitialAd googleAd;

    public JPInterstitialAd(Activity activity, RXAdList.Item bean) {
        this.activity = activity;
        this.bean = bean;
        if (bean != null) {
            preloadGoogle();
        }
    }

    private void preloadGoogle() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(activity, bean.param, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // The googleAd reference will be null until
                        // an ad is loaded.
                        googleAd = interstitialAd;
                        Log.e("loadAd", "插页广告预加载完成");
                        // The callback is attached at load time, so it applies to whichever show
                        // happens later.
                        googleAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                googleAd = null;
                                Log.e("loadAd", "插页广告关闭");
                                // Reloading after dismissal keeps one ad ready for the next show.
                                preloadGoogle();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.
                                googleAd = null;
                                // No reload follows a show failure; the next show call starts one
                                // instead.
                                Log.e("loadAd", "插页广告显示失败");
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.e("loadAd", loadAdError.getMessage());
                        // Clearing the ad on failure makes the next show start a fresh load.
                        googleAd = null;
                    }
                });
    }

    public void show() {


        Log.e("jy", "插页广告开始展示。");


        if (bean != null) {

            Log.e("jy", "插页广告开始展示1。");


            if (googleAd != null) {

                Log.e("jy", "插页广告开始展示2。");


                // Posted to the UI thread so show can be called from any thread; googleAd is read
                // again when the runnable executes.
                activity.runOnUiThread(() -> googleAd.show(activity));
            } else {


                Log.e("jy", "插页广告开始展示3。");


                // Nothing is shown on this call; the load only prepares an ad for a later one.
                preloadGoogle();
            }
        }
    }
}
