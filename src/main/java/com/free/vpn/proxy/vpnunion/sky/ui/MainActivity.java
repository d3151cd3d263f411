/*
 * Drives the main screen of a VPN client. It signs the device in with a saved token or a device
 * ID, downloads and caches the server line list, restores the chosen line, and connects or
 * disconnects through the inherited bgService. Requests go out through RxHttp and chain together:
 * auto-login fetches the line list, which downloads a zip only when its MD5 changed, and the
 * cached file is then parsed into lineData and Constant.selectLine. The connect button checks VIP
 * time, asks for VPN consent, then builds a config on a worker thread while a progress ring
 * animates on the main thread until isConnect turns true. All five request methods share one
 * max_retry counter, so together they get at most five retries over the activity's life.
 */
package com.free.vpn.proxy.vpnunion.sky.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.HttpException;
import com.free.vpn.proxy.vpnunion.sky.AIDLProfile;
import com.free.vpn.proxy.vpnunion.sky.AppLoader;
import com.free.vpn.proxy.vpnunion.sky.R;
import com.free.vpn.proxy.vpnunion.sky.RXModel.RXAdList;
import com.free.vpn.proxy.vpnunion.sky.RXModel.RXLine;
import com.free.vpn.proxy.vpnunion.sky.RXModel.RXLogin;
import com.free.vpn.proxy.vpnunion.sky.RXModel.RXUpdate;
import com.free.vpn.proxy.vpnunion.sky.ad.ADUtil;
import com.free.vpn.proxy.vpnunion.sky.ad.JPInterstitialAd;
import com.free.vpn.proxy.vpnunion.sky.ad.JPRewardAd;
import com.free.vpn.proxy.vpnunion.sky.base.AbsConnection;
import com.free.vpn.proxy.vpnunion.sky.base.Constant;
import com.free.vpn.proxy.vpnunion.sky.bean.BeanChildLine;
import com.free.vpn.proxy.vpnunion.sky.bean.BeanParentLine;
import com.free.vpn.proxy.vpnunion.sky.bean.v2ray.V2rayBuild;
import com.free.vpn.proxy.vpnunion.sky.bean.v2ray.V2rayModel;
import com.free.vpn.proxy.vpnunion.sky.service.KeepService;
import com.free.vpn.proxy.vpnunion.sky.util.AppLanguage;
import com.free.vpn.proxy.vpnunion.sky.util.SPUtil;
import com.free.vpn.proxy.vpnunion.sky.util.Tools;
import com.free.vpn.proxy.vpnunion.sky.util.UserMgr;
import com.free.vpn.proxy.vpnunion.sky.widgets.Loading;
import com.free.vpn.proxy.vpnunion.sky.widgets.LoginDialog;
import com.free.vpn.proxy.vpnunion.sky.widgets.SystemDialog;
import com.free.vpn.proxy.vpnunion.sky.widgets.TasksCompletedView;
import com.kyleduo.switchbutton.SwitchButton;
import com.rxjava.rxlife.RxLife;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.MediaType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rxhttp.RxHttp;
import rxhttp.wrapper.exception.ParseException;

public class MainActivity extends AbsConnection {

    private final String TAG = "MainActivity";
    private FrameLayout adContent;
    public FrameLayout huaweiContent;

    /**
     * Request code passed to startActivityForResult for the system VPN consent screen;
     * onActivityResult matches on it to resume the connect flow.
     */
    public static final int REQUEST_CODE_VPN_PREPARE = 0;

    private TextView tv_state;
    private ImageView ivState;
    private RelativeLayout rl_conn;
    private TasksCompletedView  v_conn;
    public Runnable connectRunnable = null;
    /**
     * Set when the user declines VPN consent; the progress runnable checks it first and stops
     * rescheduling itself once it is true.
     */
    protected boolean isCancelStart = false;
    /**
     * Shared by check_vip, post_user_info, post_autoLogin, post_getLine and post_checkUpdate. It
     * is only ever incremented, so the first five retryable failures across all of them retry and
     * every later one falls through to logging.
     */
    private int max_retry = 0;
    /**
     * Percentage shown on the v_conn ring, from 0 up to 100; the progress runnable changes it in
     * steps of 0.1, 1, 2 or 100.
     */
    protected float mConnectProgress = 0;
    /**
     * Created in findIds on the main thread, so runnables posted to it run on the UI thread and
     * may touch views.
     */
    protected Handler progressHandler;
    private Random random = new Random();
    private Loading mLoading;

    private TextView  tv_lastvipshow,tv_text0,tv_text1,tv_text2,tv_text3,tv_text4,tv_text5;

    private TextView tvSelect;
    private ImageView ivGq,ivvip;
    /**
     * Parent lines parsed by showLines from the cached line file; resetParentModel searches it for
     * the saved group id.
     */
    private final List<BeanParentLine> line1Data = new ArrayList<>();
    private final List<BeanParentLine> lineData = new ArrayList<>();

    DrawerLayout drawer;
    protected LoginDialog alertDialog;
    private Handler handler;
    private Runnable runnable;

    //免费
    private Button bt_get_free;


    private JPInterstitialAd interstitialAd;

    private JPRewardAd rewardAd;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findIds();
        initAD();
        post_checkUpdate();
        registerReceiver(homeKeyReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        IntentFilter intentFilter = new IntentFilter("task.intent.action.flush_user");
        registerReceiver(flush_user_Receiver, intentFilter);
        Log.e("jy","exec onCreate.");
    }

    /**
     * Listens for the system close-dialogs broadcast and records a home-key press in
     * Constant.CLICK_HOME when the broadcast's reason extra equals "homekey".
     */
    private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //表示按了home键,程序直接进入到后台
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                if (TextUtils.equals(reason, "homekey")) {
                    Constant.CLICK_HOME = true;
                }
            }
        }
    };


    /**
     * Lets other components force a refresh of the account data by sending the
     * "task.intent.action.flush_user" broadcast.
     */
    private BroadcastReceiver flush_user_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent re_intent) {
            String action = re_intent.getAction();
            if (action.equals("task.intent.action.flush_user")) {
                flush_user_msg();
            }
        }
    };

    /**
     * Refreshes the account data and the selected line each time the screen comes back, so changes
     * made in LineActivity, LoginActivity or PayListActivity show up on return.
     */
    protected void onResume() {
        Log.e("jy","exec onResume.");
        // Chooses between post_user_info and post_autoLogin by whether a token is stored.
        flush_user_msg();
        setLine();

        Log.e("jy","exec onResume1.");
        TimerTask task = new TimerTask() {
            public void run() {
                if (Constant.selectLine != null && Constant.selectLine.getFree() == 0 && isConnect) {
                    Log.e("jy", "onResume到期了_______");
                }
            }
        };

        Log.e("jy","TimerTask task start");
        super.onResume();
    }


    @Override
    protected void onStart() {
        // Syncs the connect button with the service's current state. A missing service is shown as
        // stopped; states other than STOPPED and CONNECTED leave the views as they are.
        try {
            if (bgService == null || bgService.getState() == Constant.STOPPED) {
                //停止状态
                ivState.setBackgroundResource(R.mipmap.conn_ico3);
                tv_state.setText(AppLanguage.getString("k259"));
                rl_conn.setEnabled(true);

            } else if (bgService.getState() == Constant.CONNECTED) {
                //连接状态
                ivState.setBackgroundResource(R.mipmap.conn_ico1);
                tv_state.setText(AppLanguage.getString("k258"));
                rl_conn.setEnabled(true);
            }
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage());
        }
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(homeKeyReceiver);
        unregisterReceiver(flush_user_Receiver);
    }

    @Override
    protected void SwitchLang() {
        setValues();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_VPN_PREPARE) {
            if (resultCode == RESULT_OK) {
                isCancelStart = false;
                startV2Ray();
            } else {
                isCancelStart = true;
            }
        }
    }

    /**
     * Builds the proxy config for one server entry and hands it to the background service. Runs on
     * the worker thread started by assignLine. The accel mode ("smart" unless swMode stored "all")
     * and the optional target package under "key.proxy" are read fresh here, so switch changes
     * apply from the next connect.
     */
    private void toConnect(BeanChildLine childLine) {
        V2rayModel model = new V2rayModel();
        model.path = childLine.getPath();
        model.host = childLine.getHost();
        model.serverName = childLine.getServerName();
        model.address = childLine.getLineIp();
        model.port = childLine.getLinePort();
        // The user's uuid is the credential in the config, so it must be stored by a login call
        // before connecting.
        model.uuid = UserMgr.get_uuid();
        String def = "smart";
        String model_key = "key.accelmode";
        String searchModel = SPUtil.getString(model_key, def);
        String config = V2rayBuild.build(model, searchModel);
        Log.e("jy", "v2ray.config(" + searchModel + ")");
        AIDLProfile radioProfile = new AIDLProfile();
        radioProfile.setModel(searchModel);
        String key = "key.proxy";
        String byPackName = SPUtil.getString(key, "");
        radioProfile.setTargetApp(byPackName);
        radioProfile.setConfig(config);
        try {
            Log.e("jy", "--------------toconnect bgservice.start.");
            // If start throws, the catch below only logs, and Constant.connectedLine, KeepService
            // and the interstitial are all skipped.
            bgService.start(radioProfile);
            Intent intent = new Intent(this, KeepService.class);
            startService(intent);
            // Records which parent line the running connection belongs to, separately from
            // selectLine, which the user may change later.
            Constant.connectedLine = Constant.selectLine;
            interstitialAd.show();
        } catch (final Exception e) {
            Log.e("jy", "error" + e.getMessage());
            e.printStackTrace();
        }

    }


    /**
     * Same consent check as the connect button: VpnService.prepare returns null once the app
     * already holds VPN permission, otherwise an intent for the system dialog whose answer arrives
     * in onActivityResult.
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
    public void onBackPressed() {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);
    }


    /**
     * Single entry point to start connecting, used after consent is granted and from the connect
     * button.
     */
    private void startV2Ray() {
        assignLine();
    }

    /**
     * Turns one ip_pools array into child server entries tagged with the parent line's id and
     * title. Each element needs string fields ip, host, path, servername, port_2, line_pool_id,
     * weight and id. The first JSONException stops the loop and returns the entries parsed so far;
     * a non-numeric port_2 or weight throws NumberFormatException out of the method.
     */
    private List<BeanChildLine> getChildLines(JSONArray iplist, String lineId, String lineName) {
        List<BeanChildLine> childLines = new ArrayList<>();
        int len = iplist.length();
        for (int i = 0; i < len; i++) {
            try {
                JSONObject iline = iplist.getJSONObject(i);
                BeanChildLine childLine = new BeanChildLine();
                childLine.setParentId(lineId);
                childLine.setAlertId(54);
                childLine.setDelay(0);
                childLine.setLineIp(iline.getString("ip"));
                childLine.setHost(iline.getString("host"));
                String path = iline.getString("path");
                childLine.setPath(path);
                childLine.setServerName(iline.getString("servername"));
                childLine.setLinePort(Integer.parseInt(iline.getString("port_2")));
                // Prefixes the pool id, for example line_pool_id "3" becomes "ip_pool_3".
                childLine.setIp_pool_name("ip_pool_"+iline.getString("line_pool_id"));
                childLine.setLineweight(Integer.valueOf(iline.getString("weight")));
                childLine.setLineName(lineName);
                childLine.setLineId(iline.getString("id"));
                childLine.setSelected(false);
                childLines.add(childLine);
            } catch (JSONException e) {
                e.printStackTrace();
                break;
            }
        }
        return childLines;
    }


    /**
     * Restores the saved line selection on resume. An empty saved name shows the "choose a line"
     * text and leaves Constant.selectLine as it is. Otherwise it shows the saved name and flag,
     * then rebuilds the matching parent line from the cached line file and makes it the current
     * selection.
     */
    public void setLine() {
        Log.e("jy","setLine start.");
        String def = "";
        String key_line_name = "key.line_name";
        String line_name = SPUtil.getString(key_line_name, def);
        if (!line_name.equals(""))
        {
            tvSelect.setText(SPUtil.getString("key.line_name"));
            String key_line_icon = "key.line_icon";
            String line_icon = SPUtil.getString(key_line_icon, "");
            String cdndir = "file:///android_asset/guoqi";

            Glide.with(this)
                .load(cdndir + "/" + line_icon + ".png")
                .into(ivGq);

            String key_line_group_id = "key.line_group_id";
            String selectedLineId = SPUtil.getString(key_line_group_id);
            String fileContent = Tools.getLineFromFile();
            try {
                // The line file is a JSON object holding a "lines" array and an "ip_pools" object
                // whose keys are the lines' ip_pool values.
                JSONObject jlines = new JSONObject(fileContent);
                JSONObject ip_pools = jlines.getJSONObject("ip_pools");
                JSONArray lines = jlines.getJSONArray("lines");
                int len = lines.length();

                for (int i = 0; i < len; i++) {
                    JSONObject iLine = lines.getJSONObject(i);
                    String line_id = iLine.getString("id");
                    // Only the line whose id equals the saved group id is rebuilt; the loop stops
                    // at the first match.
                    if (line_id.equals(selectedLineId)) {
                        Log.e("jy","setLine ok.");
                        BeanParentLine bpl = new BeanParentLine();
                        bpl.setIcon(iLine.getString("icon"));
                        String myid = iLine.getString("id");
                        String title = iLine.getString("title");
                        bpl.setArrName(title);
                        bpl.setMyId(myid);
                        JSONArray ipArr = ip_pools.getJSONArray(iLine.getString("ip_pool"));
                        bpl.setIp_pool_name(iLine.getString("ip_pool"));
                        List<BeanChildLine> data = getChildLines(ipArr, myid, title);
                        bpl.setLineArr(data);
                        bpl.setFree(iLine.getInt("is_free"));
                        bpl.setSelected(false);
                        Constant.selectLine = bpl;
                        SPUtil.putString(key_line_group_id, myid);
                        // is_free 1 marks a free line and gets the free badge; any other value
                        // gets the VIP badge.
                        if (Constant.selectLine != null && (Constant.selectLine.getFree() == 1))
                        {
                              ivvip.setBackgroundResource(R.mipmap.icon_free);
                            Log.e("jy","set free icon.");
                        }else{
                            ivvip.setBackgroundResource(R.mipmap.icon_vip);
                            Log.e("jy","set vip icon.");
                        }
                        ivvip.setVisibility(View.VISIBLE);

                        ViewGroup.LayoutParams layoutParams = ivvip.getLayoutParams();
                        ViewGroup.LayoutParams layoutParams_gq = ivGq.getLayoutParams();
                        // Sizes the badge from the flag, for example a 40×30 flag gives a 120×30
                        // badge.
                        layoutParams.height = layoutParams_gq.height;
                        layoutParams.width = layoutParams_gq.width * 3 ;
                        ivvip.setLayoutParams(layoutParams);
                        break;
                    }
                }
            } catch (
                JSONException e) {
                // A malformed or missing line file leaves the previous selection in place and
                // dismisses the loading dialog in case a request left it open.
                mLoading.dismiss();
                e.printStackTrace();
            }
        }else{
            tvSelect.setText(AppLanguage.getString("k205"));
        }


    }



    /**
     * Shows the connecting text, then does the slow work off the main thread. Constant.selectLine
     * must be non-null here; the connect button checks it before any path reaches this point.
     */
    private void assignLine() {
         runOnUiThread(() -> tv_state.setText(AppLanguage.getString("a15")));
        new Thread(() -> {
            connectAnimation();
            // Tools.SelLineChildHistory picks one server from the line's pool, keyed by the pool
            // name.
            BeanChildLine childLine = selChildLine(Constant.selectLine);
            toConnect(childLine);
        }).start();
    }



    /**
     * Binds the views and builds the loading dialog, then starts the first account request.
     * post_user_info runs when a token exists; otherwise post_autoLogin signs in with a device ID
     * and goes on to load the lines.
     */
    private void findIds() {
        progressHandler = new Handler();
        mLoading = new Loading(this);
        mLoading.setCancelable(false);
        mLoading.setTitle("Loading");

        adContent = findViewById(R.id.ad_content);
        huaweiContent = findViewById(R.id.huawei_content);
        v_conn=findViewById(R.id.v_conn);

        //dl 设置
        drawerLayout=findViewById(R.id.drawer_layout);
        drawerLayout.setFitsSystemWindows(true);
        drawerLayout.setClipToPadding(false);
        // A transparent scrim keeps the main content undimmed while the side drawer is open.
        drawerLayout.setScrimColor(Color.TRANSPARENT);//去阴影



        tvSelect=findViewById(R.id.tvSelect);

        tv_lastvipshow=findViewById(R.id.tv_lastvipshow);
        tv_text0=findViewById(R.id.tv_text0);
        tv_text1=findViewById(R.id.tv_text1);
        tv_text3=findViewById(R.id.tv_text3);
        tv_text4=findViewById(R.id.tv_text4);
        tv_text5=findViewById(R.id.tv_text5);
        tv_loginout =findViewById(R.id.tv_loginout);
        tv_state=findViewById(R.id.tv_state);
        ivGq=findViewById(R.id.ivGq);
        ivvip=findViewById(R.id.ivvip);
        ivState=findViewById(R.id.ivState);
        rl_conn=findViewById(R.id.rl_conn);

          tv_username=findViewById(R.id.tv_username);
          tv_vip=findViewById(R.id.tv_vip);
          fl_sw=findViewById(R.id.fl_sw);
          sbcode=findViewById(R.id.sb_code);
          String model_key = "key.accelmode";
          String def = "smart";
          String searchModel = SPUtil.getString(model_key, def);
          // The switch shows checked for any stored mode other than "smart", matching what swMode
          // writes.
          sbcode.setChecked(!searchModel.equals("smart"));
          String key_token = UserMgr.get_token();
          if(key_token.length() > 0 )
          {
              post_user_info();
          }else{
              post_autoLogin();
          }
        setValues();
        addEvents();


    }

    /**
     * Puts the banner ad into adContent and prepares the interstitial that toConnect shows after a
     * start. The splash item is handed to the app-open manager only when the ad list has one.
     */
    private void initAD() {
        ADUtil.showBannerAd(this, adContent);
        interstitialAd = new JPInterstitialAd(this, ADUtil.getAd("load_interstitial"));
        RXAdList.Item splash = ADUtil.getAd("splash");
        if (splash != null) {
            AppLoader.appOpenManager.setBean(splash);
        }
    }

    /**
     * Rewrites all translated labels, including the login/logout text chosen by the current login
     * state; SwitchLang calls it again after a language change.
     */
    private void setValues() {
        tv_text0.setText(AppLanguage.getString("k220"));
        tv_text1.setText(AppLanguage.getString("k205"));
        tv_text3.setText(AppLanguage.getString("k239"));
        tv_text4.setText(AppLanguage.getString("a32"));
        tv_text5.setText(AppLanguage.getString("k236"));
        if (UserMgr.has_login()) {
            tv_loginout.setText(AppLanguage.getString("k101"));
        } else {
            tv_loginout.setText(AppLanguage.getString("k3"));
        }
      TextView tq = findViewById(R.id.tv_quanju);
      tq.setText(AppLanguage.getString("k41"));
      TextView tqd = findViewById(R.id.tv_quanjumiaoshu);
      tqd.setText(AppLanguage.getString("k45"));
      findViewById(R.id.ll_quanju).setVisibility(View.INVISIBLE);
       TextView tvlk = findViewById(R.id.collect_title);
       tvlk.setText(AppLanguage.getString("d01"));
       TextView tvls = findViewById(R.id.collect_descript);
       tvls.setText(AppLanguage.getString("d02"));
    }

    /**
     * Closes the drawer first, then starts the target 100 ms later so the close animation begins
     * before the new screen covers it.
     */
    private void push2Intent(Intent intent) {
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
        new Handler().postDelayed(() -> startActivity(intent), 100);
    }

    /**
     * line must be non-null; its pool name and child list come from getChildLines.
     */
    private BeanChildLine selChildLine(BeanParentLine line) {
        List<BeanChildLine> childLines = line.getLineArr();
        return Tools.SelLineChildHistory(line.getIp_pool_name(),childLines);
    }

    private SwitchButton sbcode;
    private FrameLayout fl_sw;
    private TextView tv_username, tv_vip, tv_loginout;
    private DrawerLayout drawerLayout;

    /**
     * Wires the drawer menu, the connect button, logout, purchase and the accel-mode switch. All
     * navigation from the drawer goes through push2Intent.
     */
    private void addEvents() {
        findViewById(R.id.ll_back).setOnClickListener(v -> {
            try {
                if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                } else {
                    drawerLayout.openDrawer(Gravity.LEFT);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        findViewById(R.id.flPrivacy).setOnClickListener(v -> {
            Uri uri = Uri.parse("https://www.app-site.example/privacy.html");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            push2Intent(intent);
        });
        findViewById(R.id.flonlineserv).setOnClickListener(v -> {
            Intent intent2 = new Intent(MainActivity.this, OnlineActivity.class);
            push2Intent(intent2);
        });
        findViewById(R.id.flLine).setOnClickListener(v -> {
            Intent intent2 = new Intent(MainActivity.this, LineActivity.class);
            push2Intent(intent2);
        });
        findViewById(R.id.rl_line).setOnClickListener(v ->{
            Intent intent2 = new Intent(MainActivity.this, LineActivity.class);
            push2Intent(intent2);
        });
        findViewById(R.id.flShare).setOnClickListener(v -> {
            Intent share_intent = new Intent();
            share_intent.setAction(Intent.ACTION_SEND);
            share_intent.setType("text/plain");
            // Shares the app's store page URL built from this package name.
            share_intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + this.getPackageName());
            share_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            share_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share_intent = Intent.createChooser(share_intent, "Share files");
            push2Intent(share_intent);
        });
        findViewById(R.id.flSwitch).setOnClickListener(v -> {
            Intent intent2 = new Intent(MainActivity.this, LanguageActivity.class);
            push2Intent(intent2);
        });
        // Toggles the connection. When connected it stops the service and resets the ring.
        // Otherwise it needs a selected line, checks VIP time against paid lines, then asks for
        // VPN consent or connects directly.
        rl_conn.setOnClickListener(v -> {
              try {
              Log.e("jy","点击了。。。");
              if (bgService!=null && bgService.getState() == Constant.CONNECTED) {
                  Log.e("jy","点击了  if");
                  bgService.stop();
                  stopAnimation();
                  ivState.setBackgroundResource(R.mipmap.conn_ico3);


              }
              else
              {
                  Log.e("jy","点击了  else");
                  // With no line chosen yet, the user is sent to pick one and nothing else
                  // happens.
                  if (Constant.selectLine == null)
                  {
                      Log.e("jy",AppLanguage.getString("k205"));
                      Intent intent = new Intent(this, LineActivity.class);
                      startActivity(intent);
                      return;
                  }
                  int last_vip_sec = UserMgr.get_last_vip_sec();
                  // A paid line (free == 0) with no VIP seconds left prompts the user: logged-in
                  // users are offered the payment list, guests are offered login.
                  boolean need_tip = (Constant.selectLine.getFree() == 0)  &  (last_vip_sec <= 0) ;
                  if (need_tip) {
                      if (UserMgr.has_login()) {
                          alertDialog = new LoginDialog(this);
                          alertDialog.setMessage(AppLanguage.getString("d04"));
                          alertDialog.setClick(v1 -> {
                              startActivity(new Intent(MainActivity.this, PayListActivity.class));
                              alertDialog.dismiss();
                          });
                          alertDialog.show();
                      } else {
                          alertDialog = new LoginDialog(this);
                          alertDialog.setMessage(AppLanguage.getString("d03"));
                          alertDialog.setClick(v12 -> {
                              startActivity(new Intent(MainActivity.this, LoginActivity.class));
                              alertDialog.dismiss();
                          });
                          alertDialog.show();
                      }
                  }
                  Log.e("jy","assignLine0");
                  // A paid line with exactly zero VIP seconds is refused with a short toast before
                  // any VPN work starts.
                  if ((UserMgr.get_last_vip_sec() == 0) && (Constant.selectLine.getFree() == 0)) {
                      Tools.showShort(AppLanguage.getString("a33"));
                      return;
                  }

                  // Null means consent is already granted and the connect can start at once;
                  // otherwise the system dialog opens and onActivityResult continues the flow.
                  Intent vpnIntent = VpnService.prepare(this);

                  if (vpnIntent == null) {
                      startV2Ray();
                      Log.e("jy","intent == null if");
                  } else {
                      startActivityForResult(vpnIntent, REQUEST_CODE_VPN_PREPARE);
                      Log.e("jy","intent == null else");
                  }

              }
              }catch (final RemoteException  e)
              {
                  Log.e("jy",String.valueOf(e.getMessage()));

              }

        });



        // Logout stops any live connection first, then clears the stored user and replaces this
        // screen with the login screen.
        findViewById(R.id.fllogin).setOnClickListener(v -> {
            if (isConnect) {
                try {
                    bgService.stop();
                    stopAnimation();

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            UserMgr.clear_user();

            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            startActivity(intent);
            finish();
        });
        findViewById(R.id.flbuy).setOnClickListener(v -> {

            if (UserMgr.has_login()) {

                Intent intent = new Intent(MainActivity.this, PayListActivity.class);
                startActivity(intent);
            }else{
                // Tells the login flow that the user came from the buy button, so it can continue
                // to payment after signing in.
                Constant.is_login_to_pay =  true;
                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        });
        fl_sw.setOnClickListener(v -> swMode());

    }




    /**
     * Flips the switch and stores the new mode: a switch that was checked (mode "all") goes back
     * to "smart", and an unchecked one becomes "all". The stored value is read by toConnect on the
     * next connect.
     */
    private void swMode() {
        boolean origin = sbcode.isChecked();
        sbcode.setChecked(!origin);

        String model_key = "key.accelmode";
        if (origin) {
            SPUtil.putString(model_key, "smart");
        } else {
            SPUtil.putString(model_key, "all");
        }
        return;
    }



    /**
     * Same token rule as findIds: a stored token refreshes the profile, while a missing one
     * triggers device-ID login.
     */
    private void flush_user_msg() {
        String key_token = UserMgr.get_token();
        if (key_token.length() > 0) {
            post_user_info();
        } else {
            post_autoLogin();
        }
    }


    /**
     * Shows the account name and VIP time, and stops a live connection on a paid line once VIP
     * seconds reach zero. It also sets up the free-reward button and rebuilds rewardAd from the
     * "signin" ad entry.
     */
    private void flush_user_show() {
        Log.e("jy", "flush_user_show()");
        String key_username = UserMgr.get_username();
        tv_username.setText(key_username);
        String vip_time = UserMgr.get_vip_time();
        tv_vip.setText( AppLanguage.getString("a26") + vip_time);
        bt_get_free = findViewById(R.id.bt_get_free);
        if (Constant.selectLine != null ) {
            if (Constant.selectLine.getFree() == 0 && isConnect) {
                try {
                    Log.e("jy", "onResume到期了_______");
                    int last_vip_sec = UserMgr.get_last_vip_sec();
                    boolean over_vip = last_vip_sec <= 0;

                    if (over_vip) {
                        bgService.stop();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        // Once the reward is marked received, the button is shown in its collected state and
        // disabled.
        if (UserMgr.is_received() == true ) {

            bt_get_free.setBackgroundResource(R.mipmap.button_collect_4);
            bt_get_free.setEnabled(false);
        }else{
            // Picks the button image by whether any VIP time remains.
            boolean logined = UserMgr.get_last_vip_sec() <= 0;
            if (logined)
                bt_get_free.setBackgroundResource(R.mipmap.button_collect_0);
            else
                bt_get_free.setBackgroundResource(R.mipmap.button_collect_3);
            bt_get_free.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean res = false;
                    // With no VIP time left, the rewarded ad is tried first; check_vip runs when
                    // the user still has VIP time or when show() returns false.
                    boolean need_free = UserMgr.get_last_vip_sec() <= 0;
                    if(need_free)
                        res = rewardAd.show();
                    else
                        check_vip();
                    if(!res)
                        check_vip();
                }
            });
        }
        RXAdList.Item signin = ADUtil.getAd("signin");
        // The click listener reads rewardAd at click time, so it always uses the instance built by
        // the latest refresh.
        this.rewardAd = new JPRewardAd(this,signin );
    }
    /**
     * Posts the token to check_vip.php. On success it stores the returned account, as a full user
     * when logged in or as a temporary one otherwise, then refreshes the view and marks the reward
     * button collected. Nothing is sent when no token is stored.
     */
    public void check_vip() {
        String key_token = UserMgr.get_token();
        Log.e("jy","check_vip");
        if (!key_token.equals("")) {
            HashMap<String, String> map = new HashMap<>();
            Log.e("jy", "token set");
            String key = "token";
            map.put(key, key_token);
            String main_http = Constant.cur_domain_http;
            String url = main_http + "/app/check_vip.php";
            String body = Tools.buildParams(map);
            RxHttp.postBody(url).setBody(body, MediaType.parse("text/plain; charset=utf-8")).asResponse(RXLogin.class).to(RxLife.to(this))
                    .subscribe(data -> {
                        runOnUiThread(() -> {
                            boolean has_login = UserMgr.has_login();
                            if (has_login)
                                UserMgr.set_user(data);
                            else
                                UserMgr.set_temp_user(data);
                            flush_user_show();
                            Tools.showShort("Success");
                            bt_get_free.setBackgroundResource(R.mipmap.button_collect_4);
                            bt_get_free.setEnabled(false);
                        });
                    }, throwable -> {
                        Log.e("api error", "error url:" + url);
                        boolean is_unknownhost = throwable instanceof UnknownHostException;
                        boolean is_httpexception = throwable instanceof HttpException;
                        // Retries only UnknownHostException and HttpException, and only while the
                        // shared max_retry counter is still 5 or below after incrementing.
                        if (((is_unknownhost) || is_httpexception) && ++max_retry <= 5) {
                            Log.e("jy", "check_vip UnknownHostException " + throwable.getMessage());
                            check_vip();
                        } else {
                            // Other failures and exhausted retries are only logged; ParseException
                            // supplies a server error code, and other throwables log an empty one.
                            String errorCode = throwable instanceof ParseException ? ((ParseException) throwable).getErrorCode() : "";
                            String errorMsg = throwable.getMessage();
                            Log.e("api error", "error code:" + errorCode);
                            Log.e("api error", "error message:" + errorMsg);
                        }
                    });
        }
    }

    /**
     * Fetches the profile for the stored token and saves it the same way check_vip does, choosing
     * full or temporary user by the current login state; the view refresh is posted to the UI
     * thread.
     */
    private void post_user_info() {
        String key_token = UserMgr.get_token();
        Log.e("jy","post_user_info---0");
        if (!key_token.equals("")) {
            String main_http = Constant.cur_domain_http;
            String url = main_http + "/app/user_info.php";
            HashMap<String, String> map = new HashMap<>();
            String key = "token";
            map.put(key, key_token);
            String content = Tools.buildParams(map);
            RxHttp
                    .postBody(url)
                    .setBody(content, MediaType.parse("text/plain; charset=utf-8"))
                    .asResponse(RXLogin.class)
                    .to(RxLife.to(this))
                    .subscribe(data -> {
                        boolean has_login = UserMgr.has_login();
                        if(has_login) {
                            Log.e("jy", "data.username:" + data.username);

                            UserMgr.set_user(data);
                        }
                        else {
                            Log.e("jy", "data.username:temp:" + data.username);

                            UserMgr.set_temp_user(data);
                        }
                        runOnUiThread(() -> {
                            flush_user_show();
                        });
                    },throwable -> {
                        Log.e("api error", "error url:" + url);
                        Log.e("api error", "error url:" + throwable.getMessage());
                        boolean is_unknownhost = throwable instanceof UnknownHostException;
                        boolean is_httpexception = throwable instanceof HttpException;
                        if (((is_unknownhost) || is_httpexception) && ++max_retry <= 5) {
                            post_user_info();
                        } else {
                            String errorCode = throwable instanceof ParseException ? ((ParseException) throwable).getErrorCode() : "";
                            String errorMsg = throwable.getMessage();
                            Log.e("api error", "error code:" + errorCode);
                            Log.e("api error", "error message:" + errorMsg);
                        }
                    });
        }
        return;
    }
    /**
     * Signs in with the device UUID as free_id. Success stores a temporary user, refreshes the
     * view and closes the loading dialog, then requests the line list, which only this login path
     * triggers.
     */
    private void post_autoLogin() {
        mLoading.show();
        // Newlines are stripped so the id is sent as a single-line value.
        String getUID = Tools.getUUID(this).replace("\n", "");
        HashMap<String, String> map = new HashMap<>();
        String key_free_id = "free_id";
        map.put(key_free_id, getUID);
        String content = Tools.buildParams(map);
        Log.e("MainActivity", "autoLogin start.");
        String main_http = Constant.cur_domain_http;
        String url = main_http + "/app/login.php";

        RxHttp
                .postBody(url)
                .setBody(content, MediaType.parse("text/plain; charset=utf-8"))
                .asResponse(RXLogin.class).to(RxLife.to(this)).subscribe(data -> {
            UserMgr.set_temp_user(data);
            runOnUiThread(() -> {
                flush_user_show();
                mLoading.dismiss();
            });
            post_getLine();
        }, throwable -> {
                    Log.e("api error", "error url:" + url);
                    boolean is_unknownhost = throwable instanceof UnknownHostException;
                    boolean is_httpexception = throwable instanceof HttpException;
                    if (((is_unknownhost) || is_httpexception) && ++max_retry <= 5) {
                        // The retry is posted to the UI thread because post_autoLogin shows the
                        // loading dialog first.
                        runOnUiThread(this::post_autoLogin);
                    } else {
                            runOnUiThread(() -> {
                                mLoading.dismiss();
                                // After retries run out, a dialog with no close button and no
                                // cancel shows the error, and its button finishes the activity.
                                final SystemDialog systemDialog = new SystemDialog(this);
                                systemDialog.setCancelable(false);
                                systemDialog.setMessage(throwable.getMessage());
                                systemDialog.hideClose();
                                systemDialog.setTitle(AppLanguage.getString("k228"));
                                systemDialog.setClick((v1) -> {
                                    systemDialog.dismiss();
                                    finish();
                                });
                                systemDialog.show();
                            });
                            String errorCode = throwable instanceof ParseException ? ((ParseException) throwable).getErrorCode() : "";
                            String errorMsg = throwable.getMessage();
                            Log.e("api error", "error code:" + errorCode);
                            Log.e("api error", "error message:" + errorMsg);
                    }
                }
        );
        return;
    }


    /**
     * Requests the line list for the stored language code in lower case, for example "US" becomes
     * "us", then passes the reply to downloadZip on the UI thread.
     */
    private void post_getLine() {
        HashMap<String, String> map = new HashMap<>();
        String key_language = "key.language";
        String default_language = "US";
        String cache_language = SPUtil.getString(key_language, default_language);
        Log.e("line", cache_language.toLowerCase(Locale.ROOT));
        String key = "lang";
        map.put(key, cache_language.toLowerCase(Locale.ROOT));
        String content = Tools.buildParams(map);
        String main_http = Constant.cur_domain_http;
        String url = main_http + "/app/line_list.php";
        RxHttp
                .postBody(url)
                .setBody(content, MediaType.parse("text/plain; charset=utf-8"))
                .asResponse(RXLine.class).to(RxLife.to(this)).subscribe(data -> runOnUiThread(() -> {
            Log.e("jy", "getLine success.");
            downloadZip(data);
        }), throwable -> {
            Log.e("api error", "error url:" + url);
            boolean is_unknownhost = throwable instanceof UnknownHostException;
            boolean is_httpexception = throwable instanceof HttpException;
            if (((is_unknownhost) || is_httpexception) && ++max_retry <= 5) {
                post_getLine();
            } else {
                String errorCode = throwable instanceof ParseException ? ((ParseException) throwable).getErrorCode() : "";
                String errorMsg = throwable.getMessage();
                Log.e("api error", "error code:" + errorCode);
                Log.e("api error", "error message:" + errorMsg);
            }
        });
    }


    /**
     * Keeps one cached line file per language and re-downloads it only when the server's MD5
     * changes. The cache key is built from the reply's app_lang, for example "en" gives
     * "key.en_line_md5". A matching hash skips the download and parses the existing file at once.
     */
    private void downloadZip(RXLine data) {
        Log.e("jy", "downloadZip:" + data.app_lang);
        String key_app_lang = data.app_lang;
        String key_prefix = "key.";
        String key_suffix = "_line_md5";
        String key_line_md5 = key_prefix + key_app_lang + key_suffix;
        String cache_line_md5 = SPUtil.getString(key_line_md5, "");
        if (cache_line_md5.equals(data.line_zip_md5)) {
            showLines();
            mLoading.dismiss();
        } else {
            // mkdir makes only this one level, which is enough because getFilesDir() already
            // exists.
            File profileDir = new File(MainActivity.this.getFilesDir() + "/line");

            if (!profileDir.exists())
                profileDir.mkdir();
            String zipRoot = data.line_zip_url;
            String main_http = Constant.cur_domain_http;
            String url = main_http + zipRoot;
            RxHttp
                    .get(url)
                    .asDownload(profileDir.getPath() + "/line.zip")
                    .to(RxLife.to(this)).subscribe(name -> {
                Log.e(TAG, "name:" + name.toLowerCase());
                byte[] buffer = new byte[1024];
                int count = 0;
                try (FileInputStream fin = new FileInputStream(profileDir.getPath() + "/line.zip");
                     ZipInputStream zinstream = new ZipInputStream(fin)) {
                    ZipEntry ze = null;
                    // Every file entry is written to <lang>/line.txt
                    while ((ze = zinstream.getNextEntry()) != null) {
                        if (!ze.isDirectory()) {
                            // The target folder uses the stored language code, not data.app_lang;
                            // for example "US" writes files/line/us/line.txt.
                            String fileName = profileDir + File.separator + SPUtil.getString("key.language", "US").toLowerCase();
                            File langDir = new File(fileName);
                            if (!langDir.exists())
                                langDir.mkdir();
                            File lineFile = new File(fileName + "/line.txt");
                            // All non-directory entries go to the same line.txt, so when the zip
                            // holds several files the last one's content stays.
                            lineFile.createNewFile();

                            try (FileOutputStream upfile = new FileOutputStream(lineFile)) {
                                while ((count = zinstream.read(buffer)) > 0) {
                                    upfile.write(buffer, 0, count);
                                }
                            }
                        }
                        zinstream.closeEntry();
                    }
                }
                runOnUiThread(() -> {
                    // The new MD5 is stored only after extraction finishes, so a failed download
                    // is retried on the next login.
                    SPUtil.putString(key_line_md5, data.line_zip_md5);
                    mLoading.dismiss();
                    showLines();
                });
            }, throwable -> runOnUiThread(() -> {
                mLoading.dismiss();
                showLines();
            }));
        }
    }
    /**
     * Parses every line in the cached file into lineData, each with its child servers from
     * ip_pools, then restores the saved selection through resetParentModel. A JSON error keeps the
     * lines parsed before it and still runs the restore.
     */
    private void showLines() {
        String lineFileStr = Tools.getLineFromFile();
        Log.e("line", "lineContent:" + lineFileStr);
        try {
            JSONObject jlines = new JSONObject(lineFileStr);
            JSONArray linesArr = jlines.getJSONArray("lines");
            JSONObject ip_pools = jlines.getJSONObject("ip_pools");
            int len = linesArr.length();
            for (int i = 0; i < len; i++) {
                JSONObject iLine = linesArr.getJSONObject(i);

                BeanParentLine bpl = new BeanParentLine();
                String title = iLine.getString("title");
                bpl.setArrName(title);
                bpl.setIcon(iLine.getString("icon"));
                String myid = iLine.getString("id");
                bpl.setMyId(myid);

                String iplist = iLine.getString("ip_pool");

                JSONArray ipArr = ip_pools.getJSONArray(iplist);
                bpl.setIp_pool_name(iplist);
                List<BeanChildLine> data = getChildLines(ipArr, myid, title);
                bpl.setLineArr(data);
                bpl.setFree(iLine.getInt("is_free"));
                bpl.setSelected(false);
                lineData.add(bpl);
            }
            Log.e("line", "showLines ok.");
        } catch (JSONException e) {
            Log.e("line", "showLines error.");
            e.printStackTrace();
        }
        resetParentModel();

    }

    /**
     * Points Constant.selectLine at the parsed line whose id matches the saved group id, taking
     * the first match in lineData. With no saved id, or no match, the current selection stays as
     * it is.
     */
    private void resetParentModel() {
        mLoading.dismiss();
        String key_line_group_id = "key.line_group_id";
        String def = "";

        if ( SPUtil.getString(key_line_group_id, def).equals(""))
            return;
         String selParentId = SPUtil.getString(key_line_group_id);
        for (BeanParentLine bgl : lineData) {
            if (bgl.getMyId().equals(selParentId)) {
                Constant.selectLine = bgl;
                break;
            }
        }

    }

    /**
     * Resets the ring to zero, shows it and starts the self-rescheduling progress runnable; the
     * work is posted to the UI thread because assignLine calls this from a worker thread.
     */
    private void connectAnimation() {
        runOnUiThread(() -> {
            mConnectProgress = 0;
            v_conn.setProgress(0);
            v_conn.setVisibility(View.VISIBLE);
            connectProgress();
        });
    }


    /**
     * Returns the ring and the status text to the disconnected look and re-enables the button;
     * safe to call from any thread because it posts to the UI thread.
     */
    private void stopAnimation() {
        Log.e("jy","stopAnimation------------------------");
        runOnUiThread(() -> {
            connectRunnable = null;
            mConnectProgress = 0;
            v_conn.setVisibility(View.INVISIBLE);
            v_conn.setProgress(0);
            tv_state.setText(AppLanguage.getString("k259"));
            rl_conn.setEnabled(true);
        });

    }

    // Advances the progress ring step by step until the connection is up
    private void connectProgress() {
        // Each tick draws the current value, advances it, and posts a new tick while not
        // connected. Before connecting it climbs by 1 to 91, then by 0.1 to about 99, and then
        // stays pinned at 99.2. Once isConnect is true the step grows (+2 in the 90s, +1 at 99,
        // +100 below 90) and no new tick is posted.
        connectRunnable = () -> {
            if (isCancelStart) return;

            // Caps the drawn value so a +100 jump never shows above 100.
            if (mConnectProgress > 100) {
                mConnectProgress = 100;
            }

            v_conn.setProgress((int) mConnectProgress);
            if (mConnectProgress < 100) {
                if (mConnectProgress > 90 && mConnectProgress < 99) {
                    if (!isConnect) {
                        mConnectProgress += 0.1;
                    } else {
                        mConnectProgress += 2.0F;
                    }
                } else if (mConnectProgress >= 99 && mConnectProgress < 99.9) {
                    if (!isConnect) mConnectProgress = (float) 99.2;
                    else ++mConnectProgress;
                } else {
                    if (isConnect) mConnectProgress += 100.0F;
                    else ++mConnectProgress;
                }
                if (!isConnect) {
                    connectProgress();
                }
            }

            // connected() is called from here only when the value is exactly 100 at this point.
            if (isConnect && mConnectProgress == 100) {
                connected();
            }

        };
        // Each tick waits 20 to 29 ms, because nextInt(10) returns 0 to 9, giving the ring a
        // slightly uneven pace.
        progressHandler.postDelayed(connectRunnable, random.nextInt(10) + 20);

    }
    /**
     * After the base class handles the disconnect, the ring and status are reset only if the
     * service reports STOPPED; a RemoteException while asking is ignored.
     */
    protected void disconnect() {
        Log.e("jy","disconnect()____________");
        super.disconnect();

        try {
            if (bgService.getState() == Constant.STOPPED) {
                stopAnimation();
            }
        } catch (RemoteException ignored) {

        }
    }
    /**
     * After the base class's handling, switches the icon and text to the connected state, hides
     * the ring and resets the progress for the next attempt.
     */
    protected void  connected() {
        super.connected();
        ivState.setBackgroundResource(R.mipmap.conn_ico1);
        v_conn.setVisibility(View.INVISIBLE);
        mConnectProgress = 0;
        tv_state.setText(AppLanguage.getString("k258"));
        rl_conn.setEnabled(true);
    }
    /**
     * Asks upgrade.php whether a newer version exists. An "up" value above 0 shows a
     * non-cancelable dialog whose button opens the store page, and "force" equal to 1 also hides
     * the close button, leaving the store as the only way out. Both values arrive as strings and
     * are parsed with Integer.valueOf.
     */
    private void post_checkUpdate() {
        String content = Tools.buildParams(null);
        String main_http = Constant.cur_domain_http;
        String url = main_http + "/app/upgrade.php";

        RxHttp
                .postBody(url)
                .setBody(content, MediaType.parse("text/plain; charset=utf-8"))
                .asResponse(RXUpdate.class)
                .observeOn(AndroidSchedulers.mainThread())
                .to(RxLife.to(MainActivity.this))
                .subscribe(data -> runOnUiThread(() -> {
                    Log.e("MainActivity", "post_checkUpdate success");
                    String r_up = data.up;
                    int up = Integer.valueOf(r_up);
                    if (up > 0) {
                        final SystemDialog dialog = new SystemDialog(this);
                        dialog.setCancelable(false);
                        String title = AppLanguage.getString("k228");
                        dialog.setTitle(title);
                        String msg = AppLanguage.getString("k231");
                        dialog.setMessage(msg);
                        dialog.setClick(v -> {
                            dialog.dismiss();
                            toMarket();
                        });
                        if (Integer.valueOf(data.force) == 1) {
                            dialog.hideClose();
                        }
                        dialog.show();
                    }
                }), throwable -> {
                    Log.e("api error", "error url:" + url);
                    boolean is_unknownhost = throwable instanceof UnknownHostException;
                    boolean is_httpexception = throwable instanceof HttpException;
                    if (((is_unknownhost) || is_httpexception) && ++max_retry <= 5) {
                        post_checkUpdate();
                    } else {
                        String errorCode = throwable instanceof ParseException ? ((ParseException) throwable).getErrorCode() : "";
                        String errorMsg = throwable.getMessage();
                        Log.e("api error", "error code:" + errorCode);
                        Log.e("api error", "error message:" + errorMsg);
                    }
                });
        return;
    }

    private void toMarket() {
        try {
            Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage("com.android.vending");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
        } catch (Exception e) {
        }
    }
}
