/*
 * Runs the launch screen: it fetches a URL list, then a version check, and then either signs the
 * stored user in again or opens LoginActivity. When the storage permission is missing, asking for
 * it only delays the first request, because getUrls runs whether or not it is granted. A
 * successful URL fetch also starts the language-pack download and the IP-country lookup, and for
 * non-VIP users a five-second CountDownTimer that ends by asking AppLoader to show an ad. The
 * asynchronous callbacks share urlComplete and isAdend: several delayed login attempts check
 * urlComplete, and the route into LoginActivity depends on isAdend.
 */
package com.free.vpn.proxy.vpnunion.sky.ui;

import android.Manifest;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.free.vpn.proxy.vpnunion.sky.AppLoader;
import com.free.vpn.proxy.vpnunion.sky.MainActivity;
import com.free.vpn.proxy.vpnunion.sky.R;
import com.free.vpn.proxy.vpnunion.sky.mode.DownloadModel;
import com.free.vpn.proxy.vpnunion.sky.util.ActivityStack;
import com.free.vpn.proxy.vpnunion.sky.util.AlertView;
import com.free.vpn.proxy.vpnunion.sky.util.AppLanguage;
import com.free.vpn.proxy.vpnunion.sky.util.Loading;
import com.free.vpn.proxy.vpnunion.sky.util.SPUtil;
import com.free.vpn.proxy.vpnunion.sky.util.SystemDialog;
import com.free.vpn.proxy.vpnunion.sky.util.Utils;
import com.free.vpn.proxy.vpnunion.sky.util.http.DownloadCallBack;
import com.free.vpn.proxy.vpnunion.sky.util.http.FLHttp;
import com.free.vpn.proxy.vpnunion.sky.util.http.FLHttpDownload;
import com.free.vpn.proxy.vpnunion.sky.util.http.RequestCallBack;
import com.free.vpn.proxy.vpnunion.sky.util.http.URLParams;
import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.callback.RequestCallback;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuperSplash extends AppCompatActivity {
    /**
     * Countdown length in seconds; createTimer multiplies it by 1000, so 5 gives a 5000 ms timer
     * ticking once a second.
     */
    private static final long COUNTER_TIME = 5L;

    /**
     * Assigned from the background thread started in downloadLanguage and holds the latest
     * language-pack download.
     */
    private FLHttpDownload downloadRequest;

    /**
     * Set to true 1500 ms after the URL list arrives, or at once when the fetch fails but a cached
     * list exists; the 150 ms delayed login retries in toHome skip login while it is false.
     */
    protected boolean urlComplete = false;
    /**
     * The only permission requested here; its result does not change what happens next.
     */
    private final String PERMISSIONS = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private Loading loading;

    /**
     * Handles the URL list reply requested in getUrls; only its two paths set urlComplete and call
     * toHome.
     */
    private RequestCallBack callBack = new RequestCallBack() {
        @Override
        public void requestSuccess(int code, String response) {
            try {
                JSONObject json = new JSONObject(response);
                JSONObject data = json.getJSONObject("data");
                // Expects a reply shaped as {"data":{"data":"..."}}; the inner string is cached
                // as-is under key.urls, so a later failed fetch can fall back to it.
                SPUtil.putString("key.urls", data.getString("data"));

                getLanguageInfo();
                getAreaForIp();
                // Runs 1500 ms after success, so the version check in toHome starts after the
                // language and country requests were sent; it does not wait for their replies.
                AppLoader.applicationHandler.postDelayed(() -> {

                    urlComplete = true;
                    toHome();
                }, 1500);

                // For non-VIP users this starts another countdown besides the one from getUrls;
                // each countdown that finishes calls showAdIfAvailable.
                if (!AppLoader.get().isVip()) {
                    createTimer(COUNTER_TIME);
                }

            } catch (JSONException e) {
                // A reply without the expected data object ends here; urlComplete stays false and
                // this callback never calls toHome.
                e.printStackTrace();
            }

        }

        @Override
        public void requestFailed(int code, String response) {
            // An empty string means no list was ever cached, as on a first launch without network.
            String urlsStr = SPUtil.getString("key.urls", "");
            if (urlsStr.equals("")) {
                // With nothing cached the flow cannot go on, so a non-cancelable dialog offers a
                // single button that clears every activity but this one and exits the process.
                SystemDialog systemDialog = new SystemDialog(SuperSplash.this);
                systemDialog.setCancelable(false);
                systemDialog.setValue(AppLanguage.getString("k229"));
                systemDialog.setMessage(AppLanguage.getString("k217"));
                systemDialog.setClick(view -> {
                    ActivityStack.removeAllExcept(SuperSplash.this);
                    systemDialog.dismiss();
                    System.exit(0);
                });
                systemDialog.show();
            } else {
                // With a cached list the flow continues at once, without the 1500 ms delay of the
                // success path.
                urlComplete = true;
                toHome();
            }

        }
    };
    /**
     * True once the splash may leave for LoginActivity; it starts as the VIP flag and is set by
     * the countdown's finish or by the ad-completion callback.
     */
    boolean isAdend = false;
    /**
     * Seconds left on the running countdown, rounded up in onTick and zeroed in onFinish.
     */
    private long secondsRemaining;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to run before setContentView below, or Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // Clears the translucent flags so the bar colors below take effect, and lays content
            // out under the status and navigation bars.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN); // 兼容底部
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT); // 设置底部
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23+ this call replaces the flags set above, dropping LAYOUT_STABLE and
            // LAYOUT_HIDE_NAVIGATION and asking for dark status-bar icons.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        // When a navigation bar is reported, it is painted black, overriding the transparent color
        // set above.
        if (Utils.hasNavigationBar(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        setContentView(R.layout.activity_splash);

        loading = new Loading(this);
        loading.setCancelable(false);

        // VIP users start with isAdend already true and never get a countdown.
        isAdend = AppLoader.get().isVip();
        // Both branches end in getUrls; the permission only decides whether it runs now or after
        // the user answers.
        if (PermissionX.isGranted(this, PERMISSIONS)) {
            getUrls();
        } else {
            checkPermission();
        }

    }

    /**
     * PermissionX calls onResult once the user answers; getUrls runs even when the permission is
     * denied.
     */
    private void checkPermission() {
        PermissionX.init(SuperSplash.this)
                .permissions(PERMISSIONS)
                .request(new RequestCallback() {
                    @Override
                    public void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList) {
                        // Without the storage the device id stays in the app's own files (Tools.getAppRootPath).
                        getUrls();
                    }
                });
    }

    /**
     * Starts the launch sequence: it posts the geo data write to the application handler, sends
     * the URL list request handled by callBack, and starts the ad countdown for non-VIP users.
     */
    private void getUrls() {
        AppLoader.applicationHandler.post(() -> {
            Utils.writeGeoIp();
        });
        // Request code -2 selects the URL list call; its reply goes to callBack.
        FLHttp urlsRequest = new FLHttp(-2, callBack);
        urlsRequest.request();

        if (!AppLoader.get().isVip()) {
            createTimer(COUNTER_TIME);
        }
    }

    /**
     * Sends the version check as request 1005 and uses data.update_info to decide between logging
     * in, forcing an update and offering one. The reply is handled on the UI thread because it may
     * build dialogs.
     */
    protected void toHome() {


        RequestCallBack upCallBack = new RequestCallBack() {
            @Override
            public void requestSuccess(int code, String response) {
                Log.e("up", "upapp  :" + response);
                runOnUiThread(() -> {
                    try {
                        String lan = SPUtil.getString("key.language", "US").toLowerCase();
                        JSONObject json = new JSONObject(response);
                        JSONObject data = json.getJSONObject("data");
                        // 0 goes on to login, 1 shows a dialog whose only way forward is the
                        // store, and 2 shows a dialog that can be skipped; any other value leads
                        // nowhere further.
                        int update_info = data.getInt("update_info");
                        if (update_info == 0) {
                            login();
                        } else if (update_info == 1) {
                            AlertView alertDialog = new AlertView(SuperSplash.this);
                            alertDialog.setTitle(AppLanguage.getString("k231"));
                            alertDialog.setCancelable(false);
                            JSONObject app_update_info = data.getJSONObject("app_update_info");
                            String memo = app_update_info.getString("app_update_memo");
                            alertDialog.setMessage(memo);

                            // Closing the forced-update dialog stores key.logout as true and ends
                            // the process, so login cannot be reached without updating.
                            alertDialog.setBtn_cancel(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertDialog.dismiss();
                                    SPUtil.putBoolean("key.logout", true);
                                    System.exit(0);
                                    SuperSplash.this.finish();

                                }
                            }, AppLanguage.getString("k230"));

                            alertDialog.setBtn_ok(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    rateNow();
                                }
                            }, AppLanguage.getString("k229"));

                            alertDialog.show();
                        } else if (update_info == 2) { // 提示
                            // both buttons
                            AlertView alertDialog = new AlertView(SuperSplash.this);
                            alertDialog.setCancelable(false);
                            alertDialog.setTitle(AppLanguage.getString("k231"));
                            JSONObject app_update_info = data.getJSONObject("app_update_info");
                            String memo = app_update_info.getString("app_update_memo");
                            alertDialog.setMessage(memo);

                            alertDialog.setBtn_cancel(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertDialog.dismiss();
                                    // Login runs 150 ms after the dialog closes, and only once the
                                    // URL list has settled.
                                    AppLoader.applicationHandler.postDelayed(() -> {
                                        if (urlComplete) {
                                            login();
                                        }

                                    }, 150);

                                }
                            }, AppLanguage.getString("k230"));

                            alertDialog.setBtn_ok(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    rateNow();
                                }
                            }, AppLanguage.getString("k229"));

                            alertDialog.show();
                        }
                    } catch (JSONException e) {
                        // A reply missing update_info or the update memo falls through to the same
                        // delayed login as a skipped update.
                        AppLoader.applicationHandler.postDelayed(() -> {
                            if (urlComplete) {
                                login();
                            }

                        }, 150);
                    }
                });

            }

            @Override
            public void requestFailed(int code, String response) {
                // A failed version check does not block startup; login is tried the same delayed
                // way.
                AppLoader.applicationHandler.postDelayed(() -> {
                    if (urlComplete) {
                        login();
                    }
                }, 150);
            }
        };
        FLHttp up = new FLHttp(1005, upCallBack);
        up.request();
    }

    /**
     * Opens this app's store listing, preferring the store app and falling back to a browser page;
     * when neither resolves, or the launch throws ActivityNotFoundException, nothing happens.
     */
    public void rateNow() {
        try {

            /*
             * A market:// URI opens the Google Play app directly.
             */
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("market://details?id=" + getPackageName()));

            /*
             * Restrict the intent to the Google Play app.
             */
            marketIntent.setPackage("com.android.vending");
            if (marketIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(marketIntent);
            } else {

                /*
                 * No Google Play app installed: fall back to the website version.
                 */

                Intent webIntent = new Intent(Intent.ACTION_VIEW);
                webIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                if (webIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(webIntent);
                }

            }
        } catch (ActivityNotFoundException exception) {

        }
    }

    /**
     * The stored userinfo decides the route: without it the user goes to LoginActivity; with it
     * the device id is sent as request 1012 to refresh userinfo and open MainActivity.
     */
    void login() {
        String userinfo = SPUtil.getString("userinfo", "");
        Log.e("22222222222222", userinfo.isEmpty() + "login: " + userinfo + "____" + isAdend);
        if (userinfo.isEmpty()) {
            // When isAdend is already true the splash leaves at once; otherwise it waits 1200 ms
            // once and then leaves without checking isAdend again.
            if (isAdend) {
                Intent intent = new Intent();
                intent.setClass(this, LoginActivity.class);
                startActivity(intent);
                finish();
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        intent.setClass(SuperSplash.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }, 1200);
            }

        } else {
            try {
                // Newline characters are stripped from the device id before it is sent as free_id.
                String deviceUniqueIdentifier = Utils.getUUID(this).replace("\n", "");
                URLParams jsonBody = new URLParams().setKey("free_id").setValue(deviceUniqueIdentifier);
                FLHttp free = new FLHttp(1012, new RequestCallBack() {
                    @Override
                    public void requestSuccess(int code, String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Only code 0 replaces userinfo and opens MainActivity; any other code
                            // leaves the splash on screen.
                            if (jsonObject.getInt("code") == 0) {
                                SPUtil.putString("userinfo", jsonObject.getString("data"));
                                startActivity(new Intent(SuperSplash.this, MainActivity.class));
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void requestFailed(int code, String response) {
                        // A failed refresh falls back to manual login, which waits for the ad step
                        // when needed.
                        startLogin();
                    }
                }, jsonBody);
                free.request();

            } catch (Exception e) {
                e.printStackTrace();
                startLogin();
            }

        }
    }

    /**
     * Re-posts itself every 1200 ms until isAdend is true, then opens LoginActivity; a non-VIP
     * user keeps waiting until the countdown and ad step end.
     */
    void startLogin() {
        if (isAdend) {
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            startActivity(intent);
            finish();
        } else {
            new Handler().postDelayed(this::startLogin, 1200);
        }
    }

    /**
     * Looks up the device's country by IP with request 1013 and caches it under key.country; a
     * failed request changes nothing.
     */
    private void getAreaForIp() {
        RequestCallBack callBack = new RequestCallBack() {
            @Override
            public void requestSuccess(int code, String response) {

                try {
                    JSONObject json = new JSONObject(response);
                    JSONObject data = json.getJSONObject("data");
                    JSONArray ip_info = data.getJSONArray("ip_info");
                    if (ip_info != null && ip_info.length() >= 3) {
                        // The country is the third item from the end of ip_info: with five items,
                        // index 5 - 3 = 2 is stored. Arrays shorter than three items are skipped.
                        String country = ip_info.getString(ip_info.length() - 3);
                        SPUtil.putString("key.country", country);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

            @Override
            public void requestFailed(int code, String response) {

            }
        };
        FLHttp http = new FLHttp(1013, callBack);
        http.request();
    }


    /**
     * Fetches language package info with request 1003 and passes its URL and MD5 to
     * downloadLanguage; a failed request leaves the current language unchanged.
     */
    private void getLanguageInfo() {
        RequestCallBack callBack = new RequestCallBack() {
            @Override
            public void requestSuccess(int code, String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    JSONObject data = json.getJSONObject("data");
                    JSONObject langInfo = data.getJSONObject("lang_package_info");

                    DownloadModel downloadModel = new DownloadModel();
                    downloadModel.setMd5(langInfo.getString("lang_package_log_md5"));
                    // The checksum is tracked under key.language_md5 and the file goes to the lang
                    // folder; type 1 is passed through to FLHttpDownload.
                    downloadModel.setMd5Key("key.language_md5");
                    downloadModel.setSaveFolder("lang");
                    downloadModel.setType(1);
                    downloadModel.setFileUrl(langInfo.getString("lang_package_log_url"));
                    downloadLanguage(downloadModel);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void requestFailed(int code, String response) {

            }
        };
        FLHttp http = new FLHttp(1003, callBack);
        http.request();
    }

    private void downloadLanguage(DownloadModel model) {
        // The download is started on a new thread rather than on the thread that delivered the
        // reply.
        new Thread(() -> {
            downloadRequest = new FLHttpDownload(this, model, new DownloadCallBack() {
                @Override
                public void onFinish() {
                    // After the pack is downloaded, the saved language (default us) is applied in
                    // lowercase, so a stored US becomes us.
                    String language = SPUtil.getString("key.language", "us");
                    AppLanguage.getInstance().setLang(language.toLowerCase(), null);
                }

                @Override
                public void onError(String err) {
                }
            });
            downloadRequest.download();
        }).start();
    }

    /**
     * Counts down the given seconds in one-second ticks, then moves on to the ad step.
     */
    private void createTimer(long seconds) {

        CountDownTimer countDownTimer =
                new CountDownTimer(seconds * 1000, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Rounds up to whole seconds: 4300 ms left gives 4 + 1 = 5, so the first
                        // tick of a five-second timer reads 5.
                        secondsRemaining = ((millisUntilFinished / 1000) + 1);
                    }

                    @Override
                    public void onFinish() {
                        secondsRemaining = 0;
                        Application application = getApplication();

                        // Without an AppLoader instance no ad can be shown, so the splash is
                        // released straight away.
                        if (!(application instanceof AppLoader)) {
                            isAdend = true;
                            Log.e("33333333", "onFinish: ");
                            return;
                        }

                        ((AppLoader) application).showAdIfAvailable(
                                SuperSplash.this,
                                new AppLoader.OnShowAdCompleteListener() {
                                    @Override
                                    public void onShowAdComplete() {
                                        // Set only when the ad step reports completion; until then
                                        // startLogin keeps re-posting itself.
                                        isAdend = true;
                                        Log.e("4444444444", "onFinish: ");
                                    }
                                });
                    }
                };
        countDownTimer.start();
    }
}
