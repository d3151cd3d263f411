/*
 * Fetches the server line list for the stored language and shows it on two tabs, free lines and
 * VIP lines. onCreate builds the tabs behind a loading dialog that cannot be cancelled.
 * post_initData then posts the language and token, and the reply carries a zip URL and an MD5.
 * post_downloadZip unpacks a new zip only when that MD5 differs from the one saved for the
 * language. showLines parses the line JSON from Tools.getLineFromFile, and resetParentModel splits
 * it by is_free into the two fragments. Both requests share one retry counter, and on success or
 * on giving up the dialog is dismissed before showLines runs.
 */
package com.free.vpn.proxy.vpnunion.sky.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.load.HttpException;
import com.free.vpn.proxy.vpnunion.sky.R;
import com.free.vpn.proxy.vpnunion.sky.RXModel.RXLine;
import com.free.vpn.proxy.vpnunion.sky.base.BaseActivity;
import com.free.vpn.proxy.vpnunion.sky.base.Constant;
import com.free.vpn.proxy.vpnunion.sky.bean.BeanChildLine;
import com.free.vpn.proxy.vpnunion.sky.bean.BeanParentLine;
import com.free.vpn.proxy.vpnunion.sky.ui.fragment.Line1Fragment;
import com.free.vpn.proxy.vpnunion.sky.ui.fragment.Line2Fragment;
import com.free.vpn.proxy.vpnunion.sky.util.AppLanguage;
import com.free.vpn.proxy.vpnunion.sky.util.SPUtil;
import com.free.vpn.proxy.vpnunion.sky.util.Tools;
import com.free.vpn.proxy.vpnunion.sky.util.UserMgr;
import com.free.vpn.proxy.vpnunion.sky.widgets.Loading;
import com.google.android.material.tabs.TabLayout;
import com.rxjava.rxlife.RxLife;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.MediaType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rxhttp.RxHttp;
import rxhttp.wrapper.exception.ParseException;

public class LineActivity extends BaseActivity {

    private String TAG = "LineActivity";

    private Loading mLoading;
    /**
     * Shared by both requests and never reset. At most five retries happen across the list request
     * and the download combined, since the check is ++max_retry <= 5.
     */
    private int max_retry = 0;


    /**
     * titleArr and imageResId are indexed by tab position, so their order must match fragmentList:
     * position 0 is fragment2 (free lines), position 1 is fragment1 (VIP lines).
     */
    private String[] titleArr;
    private final List<Fragment> fragmentList = new ArrayList<>();
    private final int[] imageResId = {
            R.mipmap.footer2, R.mipmap.footer1,
    };

    /**
     * line1Data collects VIP parents, line2Data collects free parents and lineData collects every
     * parsed parent. All three are only appended to.
     */
    private final List<BeanParentLine> line1Data = new ArrayList<>();
    private final List<BeanParentLine> line2Data = new ArrayList<>();
    private final List<BeanParentLine> lineData = new ArrayList<>();
    private TextView tv_title;

    private Line1Fragment fragment1;
    private Line2Fragment fragment2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_line);
        findIds();
        post_initData();
    }

    private void findIds() {
        titleArr = new String[]{AppLanguage.getString("a24"), AppLanguage.getString("a25")};

        mLoading = new Loading(this);
        mLoading.setCancelable(false);
        mLoading.setTitle("Loading");
        mLoading.show();

        tv_title = findViewById(R.id.tv_title);

        fragment1 = new Line1Fragment();
        fragment2 = new Line2Fragment();

        // fragment2 is added first so that tab 0 shows free lines and tab 1 shows VIP lines.
        fragmentList.add(fragment2);
        fragmentList.add(fragment1);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        ViewPager viewPager = findViewById(R.id.viewPager);
        MyAdapter myAdapter = new MyAdapter(getSupportFragmentManager());
        viewPager.setAdapter(myAdapter);


        // A positive value opens the screen on the VIP tab (index 1). Zero or a negative value
        // opens the free tab (index 0).
        int last_sec = UserMgr.get_last_vip_sec();

        // The TabLayout listener keeps the tab strip in step with swipes. The override only adds
        // logging.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout) {

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                Log.e("jy", "last_sec:" + last_sec);
            }
        });

        Log.e("jy", "vip1------------");
        // setupWithViewPager creates the tabs from the adapter, so custom tab views can only be
        // attached after this call.
        tabLayout.setupWithViewPager(viewPager);

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);

            tab.setCustomView(myAdapter.getTabView(i));

            if (last_sec > 0) {
                if (i == 1)
                    tabLayout.selectTab(tab);
            } else {
                if (i == 0)
                    tabLayout.selectTab(tab);
            }

        }

        setValues();
        addEvents();
    }

    private void setValues() {
        tv_title.setText(AppLanguage.getString("k205"));
    }

    private void addEvents() {
        findViewById(R.id.llBack).setOnClickListener(v -> finish());
    }

    private void post_initData() {
        HashMap<String, String> param = new HashMap<>();
        // The language is sent lower-cased; the default "US" becomes "us".
        String lang = SPUtil.getString("key.language", "US");
        Log.e("line", lang.toLowerCase(Locale.ROOT));
        param.put("lang", lang.toLowerCase(Locale.ROOT));
        param.put("token", UserMgr.get_token());
        String postBody = Tools.buildParams(param);
        Log.e("line", "initData");
        String url = Constant.cur_domain_http + "/app/line_list.php";
        RxHttp.postBody(url).setBody(postBody, MediaType.parse("text/plain; charset=utf-8"))
                .asResponse(RXLine.class)
                .to(RxLife.to(this))
                .subscribe(res -> {
                    Log.e("line", "线路信息请求成功:" + res.line_zip_md5);
                    runOnUiThread(() -> post_downloadZip(res));
                }, e -> {
                    Log.e("api error", "error url:" + url);
                    // Only UnknownHostException and the imported HttpException are retried, by
                    // calling this method again. Any other error, or a failure after five retries,
                    // falls through to showLines without a fresh download.
                    if ((e instanceof java.net.UnknownHostException
                            || e instanceof HttpException) && ++max_retry <= 5) {
                        post_initData();
                    } else {
                        runOnUiThread(() -> {
                            mLoading.dismiss();
                            showLines();
                        });
                        // ParseException details are only logged. The screen falls back the same
                        // way as for other errors.
                        if (e instanceof ParseException) {
                            ParseException pEx = (ParseException) e;
                            String code = pEx.getErrorCode();
                            String msg = pEx.getMessage();
                            Log.e("api error", "error code:" + code);
                            Log.e("api error", "error message:" + msg);
                        }
                    }
                });
    }


    private void post_downloadZip(RXLine data) {
        Log.e("line", "downloadZip begin.");
        // The MD5 is saved under a key built from the reply's app_lang; app_lang "us" gives
        // key.us_line_md5. A match skips the download entirely.
        String old_md5 = SPUtil.getString("key." + data.app_lang + "_line_md5", "");
        if (old_md5.equals(data.line_zip_md5)) {
            Log.e("line", "md5一致");
            mLoading.dismiss();
            showLines();
        } else {
            // Line files are kept under line/ in the app's private files directory, with one
            // subfolder per language.
            File lineTxtPath = new File(getFilesDir() + File.separator + "line");
            if (!lineTxtPath.exists()) {
                Log.e("line", "创建文件夹");
                lineTxtPath.mkdir();
            }

            Log.e("line", "准备下载线路zip:" + data.line_zip_url);
            String url = Constant.cur_domain_http + data.line_zip_url;
            RxHttp.get(url)
                    .asDownload(lineTxtPath.getPath() + File.separator + "line.zip")
                    .to(RxLife.to(this))
                    .subscribe(res -> {
                        Log.e("line", "name:" + res.toLowerCase());
                        // Every non-directory entry is copied in 1024-byte chunks into the same
                        // line.txt. If the zip holds several files, the last one written is what
                        // remains.
                        byte[] buffer = new byte[1024];
                        try (FileInputStream fis = new FileInputStream(lineTxtPath.getPath() + File.separator + "line.zip");
                             ZipInputStream zis = new ZipInputStream(fis)) {
                            ZipEntry zipEntry;
                            while ((zipEntry = zis.getNextEntry()) != null) {
                                if (!zipEntry.isDirectory()) {

                                    // The folder name comes from the stored language, lower-cased,
                                    // not from app_lang in the reply; stored "US" gives line/us.
                                    File langDir = new File((lineTxtPath + File.separator) + SPUtil.getString("key.language", "US").toLowerCase());
                                    if (!langDir.exists()) {
                                        langDir.mkdir();
                                    }
                                    String filePath = langDir + "/" + "line.txt";
                                    Log.e("line", "存储文件：" + filePath);
                                    File file = new File(filePath);

                                    // createNewFile does nothing if line.txt exists. The
                                    // FileOutputStream then truncates it before writing.
                                    file.createNewFile();
                                    try (FileOutputStream fos = new FileOutputStream(file)) {
                                        int len;
                                        while ((len = zis.read(buffer)) > 0) {
                                            fos.write(buffer, 0, len);
                                        }
                                    }
                                }
                                zis.closeEntry();
                            }
                        }
                        runOnUiThread(() -> {
                            // The new MD5 is recorded only after extraction finishes without an
                            // exception. An interrupted unpack therefore leaves the old MD5, and
                            // the next visit downloads again.
                            SPUtil.putString("key." + data.app_lang + "_line_md5", data.line_zip_md5);
                            mLoading.dismiss();
                            showLines();
                        });
                    }, e -> {
                        Log.e("api error", "error url:" + url);
                        // A retry repeats the same download with the same data. The counter still
                        // includes failures from the list request.
                        if ((e instanceof java.net.UnknownHostException
                                || e instanceof HttpException) && ++max_retry <= 5) {
                            post_downloadZip(data);
                        } else {
                            runOnUiThread(() -> {
                                mLoading.dismiss();
                                showLines();
                            });
                            if (e instanceof ParseException) {
                                ParseException pEx = (ParseException) e;
                                String code = pEx.getErrorCode();
                                String msg = pEx.getMessage();
                                Log.e("api error", "error code:" + code);
                                Log.e("api error", "error message:" + msg);
                            }
                        }
                    });

        }
    }


    /**
     * Each entry of "lines" becomes a parent line whose children come from the ip_pools array
     * named by its ip_pool field. A JSONException stops parsing but keeps the parents added so
     * far. resetParentModel still runs, so the tabs get whatever was parsed.
     */
    private void showLines() {
        String lineContent = Tools.getLineFromFile();
        Log.e("line", "lineContent:" + lineContent);
        try {
            JSONObject jsonObject = new JSONObject(lineContent);

            JSONArray jsonArray = jsonObject.getJSONArray("lines");
            JSONObject poolObject = jsonObject.getJSONObject("ip_pools");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                BeanParentLine parentLine = new BeanParentLine();
                String arrName = object.getString("title");
                parentLine.setArrName(arrName);
                String icon = object.getString("icon");
                parentLine.setIcon(icon);
                String myId = object.getString("id");
                parentLine.setMyId(myId);
                String ip_pool_name = object.getString("ip_pool");
                parentLine.setIp_pool_name(ip_pool_name);
                JSONArray lineArr = poolObject.getJSONArray(ip_pool_name);
                List<BeanChildLine> childLines = getChildLines(lineArr, myId, arrName);
                parentLine.setLineArr(childLines);
                int is_free = object.getInt("is_free");
                parentLine.setFree(is_free);
                parentLine.setSelected(false);
                lineData.add(parentLine);
            }



            Log.e("line", "showLines ok.");

        } catch (JSONException e) {
            Log.e("line", "showLines error.");
            e.printStackTrace();
        }
        resetParentModel();
    }

    /**
     * Gives every child the same starting state: group type 1, unlock 2, an empty unlock time and
     * score "10". A child is marked VIP unless its parent has is_free 1. Free parents go to
     * line2Data for fragment2; all others go to line1Data for fragment1.
     */
    private void resetParentModel() {
        for (BeanParentLine parentLine : lineData) {
            int isFree = parentLine.getFree();
            for (BeanChildLine childLine : parentLine.getLineArr()) {
                childLine.setLine_group_type(1);//默认全部是线路列表状态
                childLine.setUnlock(2);
                childLine.setUnlock_time("");
                childLine.setLine_group_score("10");
                if (isFree == 1) {
                    childLine.setVip(false);
                } else
                    childLine.setVip(true);
            }
            if (isFree == 1) { //免费
                line2Data.add(parentLine);
            } else {//vip
                line1Data.add(parentLine);
            }

        }
        if (fragment1 == null) {
            Log.e("jy", "fragment1 is null");
        } else {
            Log.e("jy", "fragment1 is not null");
        }
        if (line1Data == null) {
            Log.e("jy", "line1Data is null");
        } else {
            Log.e("jy", "line1Data is not null");
        }
        // fragment1 and fragment2 were created in findIds before any request started, so both
        // exist by the time data arrives here.
        fragment1.setData(line1Data);
        fragment2.setData(line2Data);
        Log.e("line", "line1Data size:" + line1Data.size());
        Log.e("line", "line2Data size:" + line2Data.size());

    }

    /**
     * Builds one child per pool entry, tagging each with the parent's id and title. Alert id 54
     * and delay 0 are fixed starting values. A JSONException ends the loop and returns the
     * children built so far.
     */
    private List<BeanChildLine> getChildLines(JSONArray lineArr, String myId, String line_name) {
        List<BeanChildLine> childLines = new ArrayList<>();
        for (int i = 0; i < lineArr.length(); i++) {
            try {
                JSONObject object = lineArr.getJSONObject(i);
                BeanChildLine beanChildLine = new BeanChildLine();
                beanChildLine.setParentId(myId);
                beanChildLine.setAlertId(54);
                beanChildLine.setDelay(0);
                beanChildLine.setLineIp(object.getString("ip"));
                beanChildLine.setHost(object.getString("host"));
                beanChildLine.setPath(object.getString("path"));
                beanChildLine.setServerName(object.getString("servername"));
                // The port is read from the port_2 field as a string and converted to an int.
                beanChildLine.setLinePort(Integer.parseInt(object.getString("port_2")));
                // The pool name is rebuilt from line_pool_id; a value of 3 gives ip_pool_3.
                beanChildLine.setIp_pool_name("ip_pool_" + object.getString("line_pool_id"));
                beanChildLine.setLineweight(Integer.valueOf(object.getString("weight")));
                beanChildLine.setLineName(line_name);
                beanChildLine.setLineId(object.getString("id"));
                beanChildLine.setSelected(false);
                childLines.add(beanChildLine);

            } catch (JSONException e) {
                e.printStackTrace();
                break;
            }
        }
        return childLines;
    }

    /**
     * Serves fragmentList by position. getCount is fixed at 2, which must match the sizes of
     * fragmentList, titleArr and imageResId.
     */
    public class MyAdapter extends FragmentPagerAdapter {


        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }


        public View getTabView(int position) {
            // Inflated with a null parent because TabLayout attaches the view itself through
            // setCustomView.
            View view = LayoutInflater.from(LineActivity.this).inflate(R.layout.tab_item, null);
            TextView textView = view.findViewById(R.id.textView);
            textView.setText(titleArr[position]);
            ImageView imageView = view.findViewById(R.id.imageView);
            imageView.setImageResource(imageResId[position]);
            return view;
        }


        @Override
        public int getCount() {
            return 2;
        }
    }


    @Override
    protected void SwitchLang() {

    }
}
