/*
 * Wraps one rewarded ad. init stores the activity, the ad unit key and a continuation callback;
 * createAndLoadRewardedAd fetches an ad in the background; showRewardedVideo shows it. The
 * continuation runs at once when no ad is loaded, or after the ad is closed once the user has
 * earned the reward. Every close clears the ad and starts loading the next one.
 */
package com.free.vpn.proxy.vpnunion.sky.util;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class GoogleRewardedAd {

    private Activity ac;

    private String key;

    RewardedAd rewardedAds = null;
    /**
     * Set in the reward callback; nothing in this class resets it.
     */
    boolean isadloada = false;
    private adNext lister;

    public GoogleRewardedAd init(Activity ac,String key,adNext lister) {
        this.ac = ac;
        this.key = key;
        this.lister = lister;
        return this;
    }

    public void createAndLoadRewardedAd() {

        // Loads only when no ad is held; on failure the field stays null, so the next call
        // retries.
        if(null==rewardedAds) {
            isLoading = true;
            AdRequest request = new AdRequest.Builder().build();
            RewardedAd.load(ac, key,
                    request, new RewardedAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                            rewardedAds = null;
                            isLoading = false;
                        }
                        @Override
                        public void onAdLoaded(@NonNull RewardedAd ad) {
                            rewardedAds = ad;
                            isLoading = false;
                        }
                    });
        }
    }

    boolean isLoading;

    public void showRewardedVideo() {

        // No ad is ready, so the continuation runs straight away.
        if(null==rewardedAds)
        {
            lister.next();
            return;
        }

        rewardedAds.setFullScreenContentCallback(new FullScreenContentCallback(){
            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                Log.d("TAG", "adError  ." + adError.toString());
                rewardedAds = null;
            }
            @Override
            public void onAdShowedFullScreenContent() {
            }
            @Override
            public void onAdDismissedFullScreenContent() {
                rewardedAds = null;

                // An ad can be shown once, so the reference is dropped and a fresh one requested
                // before continuing.
                createAndLoadRewardedAd();

                if(isadloada)
                {
                    lister.next();
                }
            }
        });

        rewardedAds.show(ac, it -> {
            Log.d("TAG", "The user earned the reward.");
            it.getAmount();
            it.getType();
            isadloada = true;
        });
    }

    public interface adNext
    {
        public void next();
    }
}
