/*
 * Runs the main VPN screen. It fills a side drawer and a connect panel with localized text and
 * stored account and server-line data, and starts or stops the tunnel through the bgService
 * binding inherited from BaseConn. A connect tap goes through clickConnect to doneAdComplete,
 * which gets system VPN consent if needed, and then to assignLine. On a worker thread, assignLine
 * picks a random server from AppConfig.selectLine, probes it over TCP and hands a generated config
 * to the service in toConnect. setLine rebuilds AppConfig.selectLine from cached region JSON in
 * onCreate and onResume. A five-second Handler task resets the UI if isConnect is still false, and
 * for non-VIP users banner and interstitial ads are loaded.
 */
package com.free.vpn.proxy.vpnunion.sky;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.free.vpn.proxy.vpnunion.sky.base.BaseConn;
import com.free.vpn.proxy.vpnunion.sky.base.Constant;
import com.free.vpn.proxy.vpnunion.sky.mode.ChildLineModel;
import com.free.vpn.proxy.vpnunion.sky.mode.ParentLineModel;
import com.free.vpn.proxy.vpnunion.sky.mode.V2rayConfig;
import com.free.vpn.proxy.vpnunion.sky.ui.APPSelectActivity;
import com.free.vpn.proxy.vpnunion.sky.ui.LangActivity;
import com.free.vpn.proxy.vpnunion.sky.ui.LoginActivity;
import com.free.vpn.proxy.vpnunion.sky.ui.NewLineactivity;
import com.free.vpn.proxy.vpnunion.sky.ui.PayListActivity;
import com.free.vpn.proxy.vpnunion.sky.util.AppLanguage;
import com.free.vpn.proxy.vpnunion.sky.util.LineUtils;
import com.free.vpn.proxy.vpnunion.sky.util.Loading;
import com.free.vpn.proxy.vpnunion.sky.util.SPUtil;
import com.free.vpn.proxy.vpnunion.sky.util.Tools;
import com.free.vpn.proxy.vpnunion.sky.util.Utils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.kyleduo.switchbutton.SwitchButton;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseConn {

    /**
     * Interstitial ad unit used by loadAd; the banner in loadBanner sets its own unit id.
     */
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    /**
     * Ring image animated by connectAnimation while a connection is attempted, then cleared and
     * hidden by connected() and made visible again by stopAnimations.
     */
    private ImageView iv_connect;
    /**
     * Status image that connected() switches to vpn_status2 and stopAnimations switches back to
     * vpn_status1.
     */
    private ImageView iv_connect1;
    private ImageView iv_guoqi;
    private TextView tvLine;
    private TextView tvState;
    RelativeLayout rl_connect;
    private FrameLayout adContainerView;
    AdManagerAdView adView;
    private Loading mLoading;
    private TextView tv_loginout;
    DrawerLayout drawer;
    TextView tv_username;
    TextView tv_vip;
    private FrameLayout llBack;
    private FrameLayout fllang;
    /**
     * Created fresh by each time5CheckConnect call and set back to null by connected(), so it is
     * only non-null while a connect attempt is waiting for its five-second check.
     */
    Handler handler = null;
    /**
     * The pending five-second check posted on handler; connected() removes it so a late success
     * does not trigger the timeout reset.
     */
    Runnable mySecondTask = null;
    /**
     * Makes the global-layout listener in refreshAdaptiveBanner load the banner only on the first
     * layout pass, since the listener stays registered and fires on every relayout.
     */
    private boolean initialLayoutComplete = false;
    private SwitchButton sbcode;//滑动选择按钮
    private FrameLayout fl_sw;//滑动按钮
    private TextView tv_quanju;
    private TextView tv_quanjumiaoshu;


    /**
     * Flips the switch and saves the mode it now shows: if it was checked (all) it becomes
     * unchecked and "smart" is stored, and the other way round. Checked therefore means "all", the
     * same mapping onCreate and changeLanguageEvent use when they read the key. toConnect reads
     * the key, so a change only affects the next connection.
     */
    private void swMode() {
        boolean isChecked = sbcode.isChecked();
        sbcode.setChecked(!isChecked);
        if (isChecked) {
            SPUtil.putString("key.accelmode", "smart");
        } else {
            SPUtil.putString("key.accelmode", "all");
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // Opens the purchase list and closes the drawer if it is open, as every drawer entry below
        // does.
        findViewById(R.id.flbuy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, PayListActivity.class);
                startActivity(intent);

                if (drawer.isDrawerOpen(Gravity.LEFT)) {
                    drawer.closeDrawer(Gravity.LEFT);
                }
            }
        });


        tv_text0 = findViewById(R.id.tv_text0);
        tv_text0.setText(AppLanguage.getString("k220"));
        tv_username = findViewById(R.id.tv_username);
        tv_vip = findViewById(R.id.tv_vip);
        // userinfo holds a JSON object with a user_info member carrying user_email and user_day.
        // If it is empty or a field is missing, JSONException is caught and the labels keep their
        // layout text.
        String str = SPUtil.getString("userinfo", "");
        try {
            JSONObject jsonObject = new JSONObject(str);
            tv_username.setText(jsonObject.getJSONObject("user_info").getString("user_email"));
            String vipText = AppLanguage.getString("a26") + jsonObject.getJSONObject("user_info").getString("user_day");
            tv_vip.setText(vipText);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        iv_connect = findViewById(R.id.iv_connect);
        iv_connect1 = findViewById(R.id.iv_connect1);
        mLoading = new Loading(this);
        mLoading.setCancelable(false);
        // The only dismiss call for this dialog in this class is in setLine's JSON error path.
        mLoading.setTitle("加载中");
        tv_quanjumiaoshu = findViewById(R.id.tv_quanjumiaoshu);
        sbcode = findViewById(R.id.sb_code);
        tv_quanju = findViewById(R.id.tv_quanju);
        fl_sw = findViewById(R.id.fl_sw);
        String model = SPUtil.getString("key.accelmode", "smart");

        // Any stored mode other than "smart" shows as checked, so the default "smart" leaves the
        // switch off.
        sbcode.setChecked(!model.equals("smart"));
        tv_quanju.setText(AppLanguage.getString("k224"));
        tv_quanjumiaoshu.setText(AppLanguage.getString("k45"));

        fl_sw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swMode();
            }
        });

        // Replaces the label set just above, so on first display the label shows k225, while
        // changeLanguageEvent later sets it to k224.
        tv_quanju.setText(AppLanguage.getString("k225"));

        tvLine = findViewById(R.id.tv_linename);
        rl_connect = findViewById(R.id.rl_connect);
        tvState = findViewById(R.id.tv_start);
        // Both the label and the whole panel call clickConnect with tvState, so the two controls
        // are disabled and re-enabled together.
        tvState.setOnClickListener(view -> clickConnect(tvState));
        rl_connect.setOnClickListener(v -> clickConnect(tvState));
        tvState.setText(AppLanguage.getString("k259"));
        iv_guoqi = findViewById(R.id.iv_guoqi);
        // A non-empty saved name means a line was picked earlier. Its icon name selects a PNG
        // under the guoqi assets folder, and with no saved line the placeholder text k205 is
        // shown.
        String name = SPUtil.getString("key.line_name", "");
        if (!name.equals("")) {
            String icon = SPUtil.getString("key.line_icon", "");
            Glide.with(this).load("file:///android_asset/guoqi/" + icon + ".png").into(iv_guoqi);//从assets文件夹加载

            tvLine.setText(SPUtil.getString("key.line_name"));
        } else {
            tvLine.setText(AppLanguage.getString("k205"));
        }

        // Resolves AppConfig.selectLine from the saved region, so a connect tap right after
        // startup has servers to choose from.
        setLine();

        // The drawer entry and the panel below both open the line picker. onResume runs setLine on
        // return, so the new choice is picked up.
        findViewById(R.id.flLine).setOnClickListener(v -> {
            startActivity(new Intent(this, NewLineactivity.class));
            if (drawer.isDrawerOpen(Gravity.LEFT)) {
                drawer.closeDrawer(Gravity.LEFT);
            }
        });

        findViewById(R.id.rl_line).setOnClickListener(v -> {
            startActivity(new Intent(this, NewLineactivity.class));
            if (drawer.isDrawerOpen(Gravity.LEFT)) {
                drawer.closeDrawer(Gravity.LEFT);
            }
        });

        // Opens the app selection screen; toConnect later passes the "key.proxy" preference to the
        // service as the target app setting.
        findViewById(R.id.flRaoxing).setOnClickListener(v -> {
            startActivity(new Intent(this, APPSelectActivity.class));
            if (drawer.isDrawerOpen(Gravity.LEFT)) {
                drawer.closeDrawer(Gravity.LEFT);
            }
        });
        tv_loginout = findViewById(R.id.tv_loginout);
        tv_loginout.setText(AppLanguage.getString("k101"));
        tv_loginout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stops the running tunnel before logging out; a RemoteException is only logged
                // and the logout still goes ahead.
                if (isConnect) {
                    try {
                        bgService.stop();
                        iv_connect.clearAnimation();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }


                // Clearing userinfo makes the account parsing in onCreate and onResume fail into
                // its catch. finish() removes this screen so Back does not return to it from the
                // login screen.
                SPUtil.putString("userinfo", "");
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();

            }
        });
        // Assigned after the click listeners above that use it, which works because those
        // listeners only read it when tapped, after onCreate has returned.
        drawer = findViewById(R.id.drawer_layout);  //首页抽屉布局
        drawer.setFitsSystemWindows(true);
        drawer.setClipToPadding(false);
        // A transparent scrim leaves the main content undimmed while the drawer is open.
        drawer.setScrimColor(Color.TRANSPARENT);
        llBack = findViewById(R.id.llBack);
        // Toggles the left drawer open or closed from the menu button.
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (drawer.isDrawerOpen(Gravity.LEFT)) {
                    drawer.closeDrawer(Gravity.LEFT);
                } else {
                    drawer.openDrawer(Gravity.LEFT);
                }

            }
        });
        fllang = findViewById(R.id.fllang);
        fllang.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, LangActivity.class);
            startActivity(intent);
            if (drawer.isDrawerOpen(Gravity.LEFT)) {
                drawer.closeDrawer(Gravity.LEFT);
            }
        });
        // Opens the terms page in whatever app handles ACTION_VIEW for the URL, then closes the
        // drawer.
        findViewById(R.id.flAbout).setOnClickListener(v -> {
            Uri uri = Uri.parse("https://www.vpn-app.example/terms.html");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            if (drawer.isDrawerOpen(Gravity.LEFT)) {
                drawer.closeDrawer(Gravity.LEFT);
            }
        });
        findViewById(R.id.flprivacy).setOnClickListener(v -> {
            Uri uri = Uri.parse("https://www.vpn-app.example/privacy.html");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            if (drawer.isDrawerOpen(Gravity.LEFT)) {
                drawer.closeDrawer(Gravity.LEFT);
            }
        });
        // Sends the store listing link as plain text through a system chooser.
        findViewById(R.id.flshare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawer.isDrawerOpen(Gravity.LEFT)) {
                    drawer.closeDrawer(Gravity.LEFT);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // 设置分享内容
                shareIntent.putExtra(Intent.EXTRA_TEXT, " https://play.google.com/store/apps/details?id=com.free.vpn.proxy.vpnunion.sky");
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(shareIntent, "分享文件"));
            }
        });

        tv_text1 = findViewById(R.id.tv_text1);
        tv_setting = findViewById(R.id.tv_setting);
        tv_text3 = findViewById(R.id.tv_text3);
        tv_text4 = findViewById(R.id.tv_text4);
        tv_text5 = findViewById(R.id.tv_text5);
        tv_text6 = findViewById(R.id.tv_text6);
        tv_text1.setText(AppLanguage.getString("k205"));
        tv_text3.setText(AppLanguage.getString("k204"));
        tv_text4.setText(AppLanguage.getString("k241"));
        tv_text5.setText(AppLanguage.getString("k239"));
        tv_text6.setText(AppLanguage.getString("k236"));
        tv_setting.setText(AppLanguage.getString("a32"));

        // Ads are set up only when the user is not VIP at creation time. For VIP users
        // interstitialAd stays null, so clickConnect shows nothing.
        if (!AppLoader.get().isVip()) {
            refreshAdaptiveBanner();
            loadAd();
        }
    }

    /**
     * Success callback: re-enables both controls, shows the connected image and stops and hides
     * the ring. It then cancels the pending timeout and drops the handler and task, so the next
     * attempt builds new ones.
     */
    @Override
    protected void connected() {
        super.connected();
        tvState.setText("已连接");
        tvState.setEnabled(true);
        rl_connect.setEnabled(true);
        iv_connect1.setImageResource(R.mipmap.vpn_status2);
        iv_connect.clearAnimation();
        iv_connect.setVisibility(View.INVISIBLE);

        handler.removeCallbacks(mySecondTask);
        mySecondTask = null;
        handler = null;
    }

    /**
     * Resets the UI only when the service itself reports STOPPED; other states leave the screen as
     * it is, and a RemoteException is ignored.
     */
    @Override
    protected void disconnect() {
        super.disconnect();
        try {
            if (bgService.getState() == Constant.STOPPED) {
                stopAnimations();
            }
        } catch (RemoteException e) {

        }
    }

    /**
     * Acts as a toggle. When the service is CONNECTED it stops it and restores the idle UI.
     * Otherwise it disables both controls to block repeat taps, starts the ring and runs
     * doneAdComplete. It arms the five-second timeout and shows a loaded interstitial. The
     * controls come back through connected(), stopAnimations or the RemoteException branch, and
     * any other exception is only logged.
     */
    private void clickConnect(TextView view) {
        try {

            if (bgService.getState() == Constant.CONNECTED) {
                bgService.stop();
                stopAnimations();
            } else {
                view.setEnabled(false);
                rl_connect.setEnabled(false);
                try {
                    if (bgService.getState() == Constant.CONNECTED) {
                        bgService.stop();
                        stopAnimations();
                    } else {
                        connectAnimation();
                        doneAdComplete();
                        time5CheckConnect();

                        // Shown after the connection work has started, so the ad covers the screen
                        // while the tunnel comes up. Its callbacks clear the reference afterwards,
                        // so one loaded ad is shown at most once.
                        if (interstitialAd != null) {
                            interstitialAd.show(this);
                        }
                    }
                } catch (RemoteException e) {
                    view.setEnabled(true);
                    rl_connect.setEnabled(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Restores the idle look: enabled controls, idle label, vpn_status1 image and a visible ring.
     * It does not stop a running ring animation, so the failure paths call
     * iv_connect.clearAnimation() before it.
     */
    private void stopAnimations() {
        tvState.setEnabled(true);
        rl_connect.setEnabled(true);
        tvState.setText(AppLanguage.getString("k259"));
        iv_connect1.setImageResource(R.mipmap.vpn_status1);
        iv_connect.setVisibility(View.VISIBLE);
    }

    /**
     * Runs connect_anim on the ring with a linear interpolator, so the animation runs at constant
     * speed with no easing at the ends.
     */
    private void connectAnimation() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.connect_anim);
        animation.setInterpolator(new LinearInterpolator());
        iv_connect.startAnimation(animation);

    }

    /**
     * Request code that onActivityResult matches to the result of the VPN consent screen.
     */
    public static final int REQUEST_CODE_VPN_PREPARE = 0;
    private RSAPublicKey publicKey;

    /**
     * VpnService.prepare returns null when the app already holds VPN consent, so the connection
     * starts at once. Otherwise the system consent screen opens and onActivityResult continues. If
     * the user declines, nothing starts, and the timeout from time5CheckConnect later resets the
     * UI.
     */
    private void doneAdComplete() {
        Intent intent = VpnService.prepare(this);
        if (intent == null) {
            startV2Ray();
        } else {
            startActivityForResult(intent, REQUEST_CODE_VPN_PREPARE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a granted consent moves on to starting the connection; a cancelled result leaves
        // the reset to the five-second timeout.
        if (requestCode == REQUEST_CODE_VPN_PREPARE && resultCode == RESULT_OK) {
            startV2Ray();
        }
    }

    /**
     * Server selection and probing run in assignLine.
     */
    private void startV2Ray() {
        assignLine();
    }

    /**
     * Runs on a new thread because Android does not allow socket I/O on the main thread. With no
     * selected region it prompts, resets the UI and opens the line picker. Otherwise it picks one
     * server at random and checks it with a one-line TCP probe before connecting. Any exception
     * here, such as a refused connection or a read timeout, is only logged, and the UI is then
     * reset by the five-second timeout.
     */
    private void assignLine() {
        new Thread(() -> {
            try {
                if (AppConfig.selectLine == null) {
                    runOnUiThread(()->{
                        Tools.showShort("请选择线路");
                        stopAnimations();
                        Intent intent = new Intent(MainActivity.this, NewLineactivity.class);
                        startActivity(intent);
                    });
                    return;
                }
                Random random = new Random();
                List<ChildLineModel> lines = AppConfig.selectLine.getLineArr();
                // nextInt(size) returns an index from 0 to size - 1, so with three servers each of
                // indexes 0, 1 and 2 can be picked. An empty list makes nextInt throw, and the
                // outer catch only logs it.
                ChildLineModel childLineModel = lines.get(random.nextInt(lines.size()));
                Socket socket = new Socket(InetAddress.getByName(childLineModel.getLineIp()), childLineModel.getLinePort());
                // The two-second limit applies to the readLine below, not to opening the
                // connection.
                socket.setSoTimeout(2000);
                socket.setTcpNoDelay(true);
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // The probe is "ping" followed by the millisecond clock without its first digit; a
                // clock value of 1234567890123 gives "ping234567890123".
                String PING = "ping" + (System.currentTimeMillis() + "").substring(1);
                out.writeBytes(PING + '\n');
                String PONG = in.readLine();
                socket.close();
                // The reply is compared after lowercasing, so "PONG" or "Pong" also count as a
                // healthy server.
                if (PONG.toLowerCase().equals("pong")) {
                    String str = SPUtil.getString("userinfo", "");
                    JSONObject jsonObject = new JSONObject(str);
                    // A key.linetype of 0 lets any user connect. Any other value requires VIP, and
                    // non-VIP users get a toast and the idle UI instead.
                    int linetype = SPUtil.getInt("key.linetype", 0);
                    if (linetype == 0) {
                        toConnect(childLineModel);
                    } else {
                        if (AppLoader.get().isVip()) {
                            toConnect(childLineModel);
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Utils.toast(AppLanguage.getString("a26") + AppLanguage.getString("a33"));
                                    iv_connect.clearAnimation();
                                    stopAnimations();
                                }
                            });
                        }
                    }
                } else {
                    runOnUiThread(() -> {
                        Utils.toast(AppLanguage.getString("k263"));
                        iv_connect.clearAnimation();
                        stopAnimations();
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Builds the tunnel profile. The config JSON comes from V2rayConfig.create with the server's
     * IP and port, the stored uuid or its fallback, and a mode number of 3 for "all" or 2
     * otherwise. The profile also carries the mode string and the "key.proxy" target app value. A
     * RemoteException from start is only logged, so the timeout then resets the UI.
     */
    private void toConnect(ChildLineModel childLineModel) {
        V2rayConfig v2rayConfig = new V2rayConfig();
        String useId = SPUtil.getString("key.uuid", "00000000-0000-0000-0000-000000000000");
        String model = SPUtil.getString("key.accelmode", "smart");
        // Any stored mode other than "all", including "smart" and unknown values, maps to 2.
        int state = 2;
        if (model.equals("all")) {
            state = 3;
        }
        String json = v2rayConfig.create(childLineModel.getLineIp(), childLineModel.getLinePort(), useId, 0, state);
        AIDLProfile profile = new AIDLProfile();
        profile.setModel(model);
        profile.setTargetApp(SPUtil.getString("key.proxy", ""));
        profile.setConfig(json);
        try {
            bgService.start(profile);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-applies localized text after a language change. The state label is set to the idle text
     * k259 whatever the connection state, and the switch is re-read from the saved mode.
     */
    @Override
    protected void changeLanguageEvent() {
        tv_text1.setText(AppLanguage.getString("k205"));
        tv_text3.setText(AppLanguage.getString("k204"));
        tv_text4.setText(AppLanguage.getString("k241"));
        tv_text5.setText(AppLanguage.getString("k239"));
        tv_text6.setText(AppLanguage.getString("k236"));
        tv_setting.setText(AppLanguage.getString("a32"));
        tvState.setText(AppLanguage.getString("k259"));

        String model = SPUtil.getString("key.accelmode", "smart");
        sbcode.setChecked(!model.equals("smart"));
        tv_quanju.setText(AppLanguage.getString("k224"));
        tv_quanjumiaoshu.setText(AppLanguage.getString("k45"));
        tv_loginout.setText(AppLanguage.getString("k101"));
        tv_text0.setText(AppLanguage.getString("k220"));

    }

    /**
     * The drawer labels below are found in onCreate and relabelled in changeLanguageEvent.
     */
    private TextView tv_text0;
    private TextView tv_text1;
    private TextView tv_setting;
    private TextView tv_text3;
    private TextView tv_text4;
    private TextView tv_text5;
    private TextView tv_text6;

    /**
     * Creates a Handler on the calling thread's looper, which is the main thread when called from
     * clickConnect. After 5000 ms, if isConnect is still false, it stops the service, shows k263
     * and restores the idle UI. Because the task already runs on the main thread, the
     * runOnUiThread block runs at once. Each call replaces the handler and mySecondTask fields.
     */
    private void time5CheckConnect() {
        handler = new Handler();
        mySecondTask = () -> {
            if (!isConnect) {
                try {
                    bgService.stop();
                    runOnUiThread(() -> {
                        Utils.toast(AppLanguage.getString("k263"));
                        iv_connect.clearAnimation();
                        stopAnimations();
                    });
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
        handler.postDelayed(mySecondTask, 5000);
    }

    /**
     * Refreshes the account labels and the state label, then re-resolves the selected region, so
     * changes made in the line picker, login or purchase screens show on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        String str = SPUtil.getString("userinfo", "");
        try {
            JSONObject jsonObject = new JSONObject(str);
            tv_username.setText(jsonObject.getJSONObject("user_info").getString("user_email"));
            String vipText = AppLanguage.getString("a26") + jsonObject.getJSONObject("user_info").getString("user_day");
            tv_vip.setText(vipText);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            if (!isConnect) {
                tvState.setText(AppLanguage.getString("k259"));
            } else if (isConnect) {
                tvState.setText(AppLanguage.getString("k258"));
            }
        } catch (Exception e) {
        }
        setLine();
    }

    /**
     * When a line name is saved, it shows that name and its icon. It then finds the region whose
     * line_region_id equals the saved "key.line_group_id" in the cached JSON from
     * LineUtils.getXianlu. The first match becomes AppConfig.selectLine together with its servers.
     * With no match, or no saved name, AppConfig.selectLine keeps its previous value. A JSON error
     * dismisses mLoading and is logged.
     */
    public void setLine() {
        String name = SPUtil.getString("key.line_name", "");

        if (!name.equals("")) {
            tvLine.setText(SPUtil.getString("key.line_name"));
            String icon = SPUtil.getString("key.line_icon", "");
            Glide.with(this).load("file:///android_asset/guoqi/" + icon + ".png").into(iv_guoqi);
            //获取当前线路存放的id
            String myAreaId = SPUtil.getString("key.line_group_id");
            //根据id 查找对应地区的线路
            String linesData = LineUtils.getXianlu();
            try {
                JSONArray jsonArray = new JSONArray(linesData);
                JSONObject jsonObject;
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    String cName = jsonObject.getString("line_region_id");
                    if (cName.equals(myAreaId)) {
                        ParentLineModel lineWithArrModel = new ParentLineModel();
                        lineWithArrModel.setArrName(jsonObject.getString("line_region_name"));
                        lineWithArrModel.setIcon(jsonObject.getString("line_region_icon"));
                        lineWithArrModel.setMyId(jsonObject.getString("line_region_id"));
                        // The region's servers come from its line_group_list array, parsed by
                        // getChildLines.
                        lineWithArrModel.setLineArr(getChildLines(jsonObject.getJSONArray("line_group_list")));
                        lineWithArrModel.setSelected(false);
                        AppConfig.selectLine = lineWithArrModel;
                        break;
                    }
                }


            } catch (JSONException e) {
                mLoading.dismiss();
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns each line_group_list entry into a ChildLineModel with IP, port, name and ids, using
     * fixed alert and delay values and leaving it unselected. The port arrives as a string and is
     * parsed to an int. On the first JSONException the loop stops and returns what it has, so if
     * entries 0 and 1 parse and entry 2 fails, the list holds two servers.
     */
    private List<ChildLineModel> getChildLines(JSONArray jsonArray) {
        List<ChildLineModel> lineArr = new ArrayList<>();

        int len = jsonArray.length();
        JSONObject jsonObject;
        for (int i = 0; i < len; i++) {
            try {
                jsonObject = jsonArray.getJSONObject(i);
                ChildLineModel childLineModel = new ChildLineModel();
                childLineModel.setParentId(jsonObject.getString("line_group_region_id"));
                childLineModel.setAlertId(54);
                childLineModel.setDelay(0);
                childLineModel.setLineIp(jsonObject.getString("line_group_ip"));
                childLineModel.setLinePort(Integer.parseInt(jsonObject.getString("line_group_port")));
                childLineModel.setLineName(jsonObject.getString("line_group_name"));
                childLineModel.setLineId(jsonObject.getString("line_group_id"));
                childLineModel.setSelected(false);
                lineArr.add(childLineModel);
            } catch (JSONException e) {
                e.printStackTrace();
                break;
            }
        }
        return lineArr;
    }

    /**
     * Converts the banner width from pixels to dp by dividing by screen density: a container 1080
     * px wide at density 2.75 gives 392 dp. If the container has not been measured yet (width 0),
     * the full screen width is used instead. The result is an anchored adaptive size for the
     * current orientation.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        float adWidthPixels = adContainerView.getWidth();
        if (adWidthPixels == 0) {
            adWidthPixels = widthPixels;
        }
        int adWidth = (int) (adWidthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Creates a new banner view, replaces whatever the container held, and sets the size before
     * the request, since the ad view needs a size before it loads. The listener hides the
     * container when loading fails and shows it when an ad arrives.
     */
    private void loadBanner(AdSize adSize) {
        adView = new AdManagerAdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
        adView.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_light));
        adContainerView.removeAllViews();
        adContainerView.addView(adView);
        adView.setAdSizes(adSize);

        AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Code to execute when an ad request fails.
                super.onAdFailedToLoad(loadAdError);
                // Logs the load error; the container is hidden so the empty banner takes no space.
                Log.e("2222222222", "onAdFailedToLoad: " + loadAdError.toString());
                adContainerView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                // Code to execute when an ad finishes loading.
                super.onAdLoaded();
                adContainerView.setVisibility(View.VISIBLE);
            }


            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
                super.onAdOpened();
            }
        });

        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    /**
     * Waits for the first layout pass so getAdSize can read the container's measured width.
     * initialLayoutComplete keeps later passes from loading again.
     */
    private void refreshAdaptiveBanner() {
        adContainerView = findViewById(R.id.ad_view_container);

        ViewTreeObserver viewTreeObserver = adContainerView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (!initialLayoutComplete) {
                            initialLayoutComplete = true;
                            loadBanner(getAdSize());
                        }
                    }
                });
    }

    private InterstitialAd interstitialAd;


    /**
     * Loads one interstitial into interstitialAd. It is cleared when the ad is dismissed, which
     * also starts the next load, and when it fails to show or to load. Only dismissal triggers a
     * reload, so after a load failure no interstitial is available until loadAd is called again.
     */
    public void loadAd() {

        AdRequest adRequest = new AdRequest.Builder().build();


        InterstitialAd.load(this, AD_UNIT_ID, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // The interstitialAd reference will be null until
                        // an ad is loaded.
                        MainActivity.this.interstitialAd = interstitialAd;
                        Log.i("loadAd", "onAdLoaded");

                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                MainActivity.this.interstitialAd = null;
                                Log.d("loadAd", "The ad was dismissed.");
                                // Loads the next ad right away so one is ready for a later connect
                                // tap.
                                loadAd();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                MainActivity.this.interstitialAd = null;
                                Log.d("loadAd", "The ad failed to show.");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                Log.d("loadAd", "The ad was shown.");
                            }
                        });


                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error
                        Log.i("loadAd", loadAdError.getMessage());
                        // Clears the activity's field, so the null checks in clickConnect and
                        // showInterstitial skip showing an ad.
                        interstitialAd = null;

                        String error =
                                String.format(
                                        "domain: %s, code: %d, message: %s",
                                        loadAdError.getDomain(), loadAdError.getCode(), loadAdError.getMessage());

                    }
                });
    }

    /**
     * Shows the interstitial if one is loaded and does nothing else in that case. Otherwise it
     * reloads an ad for non-VIP users and runs the same connect or disconnect toggle as
     * clickConnect, with the controls disabled until a callback or the RemoteException branch
     * re-enables them.
     */
    private void showInterstitial(TextView view) {
        // Show the ad if it's ready. Otherwise reload the ad and start connecting.
        if (interstitialAd != null) {
            interstitialAd.show(this);
        } else {
            if (!AppLoader.app.isVip()) {
                loadAd();
            }
            view.setEnabled(false);
            rl_connect.setEnabled(false);
            try {
                if (bgService.getState() == Constant.CONNECTED) {
                    bgService.stop();
                    stopAnimations();
                } else {
                    connectAnimation();
                    doneAdComplete();
                    time5CheckConnect();
                }
            } catch (RemoteException e) {
                view.setEnabled(true);
                rl_connect.setEnabled(true);
            }

        }
    }
}
