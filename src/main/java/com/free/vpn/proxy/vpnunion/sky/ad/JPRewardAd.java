/*
 * Drives a rewarded ad for the main and welfare screens and falls back to a server sign-in when no
 * ad is ready. The constructor builds a sign-in dialog and a loading dialog, then starts loading an
 * ad if a slot is given. show plays the cached ad; after dismissal the next ad is loaded, and if a
 * reward was earned the main screen rechecks VIP status and the welfare screen signs in. When no ad
 * is cached, show posts a sign-in request instead and displays the server's message.
 */
package com.free.vpn.proxy.vpnunion.sky.ad;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.free.vpn.proxy.vpnunion.sky.AppLoader;
import com.free.vpn.proxy.vpnunion.sky.RXModel.RXAdList;
import com.free.vpn.proxy.vpnunion.sky.base.BaseActivity;
import com.free.vpn.proxy.vpnunion.sky.ui.MainActivity;
import com.free.vpn.proxy.vpnunion.sky.util.Tools;
import com.free.vpn.proxy.vpnunion.sky.widgets.Loading;
import com.free.vpn.proxy.vpnunion.sky.widgets.SignDialog;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.rxjava.rxlife.RxLife;

import okhttp3.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

import rxhttp.RxHttp;

/**
 * 激励广告
 */
public class JPRewardAd {
    private String TAG = "JPRewardAd";
    private BaseActivity activity;
    private RXAdList.Item bean;
    private SignDialog signDialog;
    private Loading loading;

    private RewardedAd googleAd;

    private static final int MSG_AD_TIMEOUT = 1001;
    private static final int AD_TIMEOUT = 5000;

    /**
     * Becomes true on the first earned reward; nothing in this class sets it back to false.
     */
    private boolean isAdLoad = false;

    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (loading != null) {
                loading.dismiss();
            }
            return false;
        }
    });

    public JPRewardAd(BaseActivity activity, RXAdList.Item bean) {
        this.signDialog = new SignDialog(activity);
        // Both dialogs are non-cancelable, so only the dialog button or code dismisses them.
        this.signDialog.setCancelable(false);
        this.signDialog.setClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signDialog.dismiss();
            }
        });
        this.loading = new Loading(activity);
        this.loading.setCancelable(false);
        this.loading.setTitle("loading");
        this.activity = activity;
        // Without a slot, bean stays null, so show returns false and no load starts.
        if (bean != null) {
            this.bean = bean;
            createGoogleRewardAd();
        }
    }

    /**
     * Also requires a non-empty unit id, a stricter test than the one show uses.
     */
    public boolean isValid() {
        return bean != null && !TextUtils.isEmpty(bean.param);
    }

    private void createGoogleRewardAd() {
        // The worker thread only checks googleAd and then posts to the UI thread, where
        // RewardedAd.load is called.
        new Thread(() -> {
            if (googleAd == null) {
                activity.runOnUiThread(() -> {
                    // 加载谷歌激励广告
                    AdRequest adRequest = new AdRequest.Builder().build();
                    RewardedAd.load(activity, bean.param, adRequest,
                            new RewardedAdLoadCallback() {
                                @Override
                                public void onAdFailedToLoad(LoadAdError loadAdError) {
                                    Log.e("AAA", "onAdFailedToLoad 失败");
                                    // Both load outcomes dismiss the loading dialog on the UI
                                    // thread.
                                    activity.runOnUiThread(() -> loading.dismiss());
                                    googleAd = null;
                                }

                                @Override
                                public void onAdLoaded(RewardedAd ad) {
                                    Log.e("AAA", "onAdLoaded 成功");
                                    activity.runOnUiThread(() -> loading.dismiss());
                                    // showGoogleAd reads this field to choose between playing an
                                    // ad and signing in.
                                    googleAd = ad;
                                }
                            });
                });
            }
        }).start();
    }

    /**
     * Returns true whenever a slot exists, even if the call ends in sign-in rather than an ad.
     */
    public boolean show() {
        if (bean != null) {
            showGoogleAd();
            return true;
        } else {
            return false;
        }
    }

    private void showGoogleAd() {
        // With no cached ad, sign-in runs in place of the ad.
        if (googleAd == null) {
            signIn();
            return;
        }

        googleAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                Log.e(TAG, "显示失败:" + adError.getMessage());
                // Clears the ad after a show failure; no reload is started from here.
                googleAd = null;
            }

            @Override
            public void onAdShowedFullScreenContent() {
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                googleAd = null;
                // The ad is single-use, so it is dropped and the next one is loaded before the VIP
                // check.
                createGoogleRewardAd();
                if (isAdLoad) {
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).check_vip();
                    } else {
                        signIn();
                    }
                }
            }
        });
        // The reward listener only sets the flag; the VIP check waits for dismissal.
        googleAd.show(activity, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                isAdLoad = true;
            }
        });
    }

    public void signIn() {
        String params = Tools.buildAdParams("");
        // Posts ad parameters built by Tools. The subscription is bound to the activity through
        // RxLife, and the response is decrypted before it is parsed as JSON.
        RxHttp.postBody("https://service.example/api/signin.php")
                .setConverter(AppLoader.defaultCover)
                .setBody(params, MediaType.parse("text/plain; charset=utf-8"))
                .asString()
                .to(RxLife.to(activity))
                .subscribe(response -> activity.runOnUiThread(() -> {
                    try {
                        JSONObject obj = new JSONObject(Tools.decryptParams(response, "YOUR_DECRYPT_KEY"));
                        // Code "200" shows the message in the sign-in dialog; any other code
                        // passes it to Tools.showShort.
                        if (obj.getString("code").equals("200")) {
                            signDialog.setMessage(obj.getString("message"));
                            signDialog.show();
                        } else {
                            Tools.showShort(obj.getString("message"));
                        }
                    } catch (JSONException e) {
                        // A malformed response is only logged, and neither dialog changes.
                        e.printStackTrace();
                    }
                }), throwable -> Log.e(TAG, "签到失败2"));
    }

}
