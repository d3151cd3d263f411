/*
 * Shows the sign-in reward screen: a seven-day strip with per-day colours and scores, the user's
 * score, and the unlock score of the user's line group. onCreate first collects the views and
 * click handlers, then shows a banner, creates the "signin" reward ad and sets the localized
 * labels. initData then sends two independent requests through ADResponseConverter. The first
 * fills the score and beanList and repaints the strip. The second sets the unlock text. Failures
 * of either request are ignored. The sign button shows the reward ad when it is valid and
 * otherwise calls signIn directly.
 */
package com.free.vpn.proxy.vpnunion.sky.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.free.vpn.proxy.vpnunion.sky.R;
import com.free.vpn.proxy.vpnunion.sky.RXModel.RXSignList;
import com.free.vpn.proxy.vpnunion.sky.RXModel.RXUserLine;
import com.free.vpn.proxy.vpnunion.sky.ad.ADUtil;
import com.free.vpn.proxy.vpnunion.sky.ad.JPRewardAd;
import com.free.vpn.proxy.vpnunion.sky.base.ADResponseConverter;
import com.free.vpn.proxy.vpnunion.sky.base.BaseActivity;
import com.free.vpn.proxy.vpnunion.sky.util.AppLanguage;
import com.free.vpn.proxy.vpnunion.sky.util.Tools;
import com.rxjava.rxlife.RxLife;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;

import rxhttp.RxHttp;

/**
 * 福利中心
 */
public class WelfareActivity extends BaseActivity {
    private String TAG = "WelfareActivity";
    private TextView titleTv, jifenTv, tv_integral, tv_sign;
    /**
     * The lists are indexed by reward-list position: seven day labels (0–6) and their scores, plus
     * six connectors, where connector k sits between day k and day k+1.
     */
    private List<TextView> dayTvList = new ArrayList<>();
    private List<TextView> dayJiFenTvList = new ArrayList<>();
    private List<View> viewLineList = new ArrayList<>();
    private JPRewardAd rewardAd;
    private FrameLayout adContent;//广告布局
    private List<RXSignList.Item> beanList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welfare);
        initViews();
        adContent = findViewById(R.id.ad_content);
        ADUtil.showBannerAd(this,adContent);
        // Created after initViews; the sign click handler reads rewardAd only at click time and
        // null-checks it.
        rewardAd = new JPRewardAd(this, ADUtil.getAd("signin"));
        // Must follow initViews, which assigns the TextViews this writes to.
        setValues();
        initData();
    }



    @Override
    protected void SwitchLang() {

    }


    public void initData() {
        // The same body is reused for both requests.
        String content = Tools.buildAdParams("");
        String url = "https://api.service-host.example/api/signlist.php";
        RxHttp.postBody(url)
                .setConverter(new ADResponseConverter())
                .setBody(content, MediaType.parse("text/plain; charset=utf-8"))
                .asADResponse(RXSignList.class)
                .to(RxLife.to(this))
                .subscribe(evt -> runOnUiThread(() -> {
                    //成功
                    tv_integral.setText(evt.userscore);
                    // Replaces the list wholesale; refreshViews repaints from it.
                    beanList = evt.rewardlist;
                    refreshViews();
                }), throwable -> {
                    //失败
                });
        url = "https://api.service-host.example/api/getuserline.php";
        RxHttp.postBody(url)
                .setConverter(new ADResponseConverter())
                .setBody(content, MediaType.parse("text/plain; charset=utf-8"))
                .asADResponseList(RXUserLine.class)
                .to(RxLife.to(this))
                .subscribe(evt -> runOnUiThread(() -> {
                    Log.e(TAG, "user line success");
                    // Only the first line entry is used; an empty list leaves the unlock text as
                    // it was.
                    if (evt.size() > 0) {
                        RXUserLine bean = evt.get(0);
                        TextView jiesuoTv = findViewById(R.id.jiesuojifen);
                        jiesuoTv.setText(bean.line_group_score + AppLanguage.getString("a3"));
                    }
                }), throwable -> {
                    //失败
                });

    }

    private void initViews() {
        dayTvList.add(findViewById(R.id.tv_day1));
        dayTvList.add(findViewById(R.id.tv_day2));
        dayTvList.add(findViewById(R.id.tv_day3));
        dayTvList.add(findViewById(R.id.tv_day4));
        dayTvList.add(findViewById(R.id.tv_day5));
        dayTvList.add(findViewById(R.id.tv_day6));
        dayTvList.add(findViewById(R.id.tv_day7));

        titleTv = findViewById(R.id.tv_title);
        jifenTv = findViewById(R.id.tv_jifen);
        tv_integral = findViewById(R.id.tv_integral);
        tv_sign = findViewById(R.id.tv_sign);

        dayJiFenTvList.add(findViewById(R.id.tv_dayjifen1));
        dayJiFenTvList.add(findViewById(R.id.tv_dayjifen2));
        dayJiFenTvList.add(findViewById(R.id.tv_dayjifen3));
        dayJiFenTvList.add(findViewById(R.id.tv_dayjifen4));
        dayJiFenTvList.add(findViewById(R.id.tv_dayjifen5));
        dayJiFenTvList.add(findViewById(R.id.tv_dayjifen6));
        dayJiFenTvList.add(findViewById(R.id.tv_dayjifen7));

        viewLineList.add(findViewById(R.id.v1));
        viewLineList.add(findViewById(R.id.v2));
        viewLineList.add(findViewById(R.id.v3));
        viewLineList.add(findViewById(R.id.v4));
        viewLineList.add(findViewById(R.id.v5));
        viewLineList.add(findViewById(R.id.v6));
        TextView guanggaodess = findViewById(R.id.guanggaodes);
        guanggaodess.setText(AppLanguage.getString("a23"));
        //返回
        View view = findViewById(R.id.tv_back);
        view.setOnClickListener(view1 -> finish());
        tv_sign.setOnClickListener(view1 -> {
            // When rewardAd is null neither branch does anything.
            if (rewardAd != null && rewardAd.isValid()) {//有效
                Log.e(TAG, "播放激励广告");
                rewardAd.show();
            } else {
                Log.e(TAG, "激励广告为空");
                if (rewardAd != null) {
                    rewardAd.signIn();
                }
            }
        });
    }

    private void refreshViews() {

        // A signed day gets colours sign1/sign3 and also colours the connector leading into it
        // (i-1) sign3. An unsigned day gets sign2/sign4 and colours the connector after it (i)
        // sign6; day 6 is excepted because it has no following connector. Example [1,1,0]: day 1
        // sets connector 0, day 2 sets connector 2, and connector 1 keeps its layout colour.
        for (int i = 0; i < beanList.size(); i++) {
            if (beanList.get(i).isok == 1) {
                dayJiFenTvList.get(i).setTextColor(ContextCompat.getColor(this, R.color.sign1));
                dayTvList.get(i).setTextColor(ContextCompat.getColor(this, R.color.sign3));
                if (i > 0) {
                    viewLineList.get(i - 1).setBackgroundColor(ContextCompat.getColor(this, R.color.sign3));
                }
            } else {
                if (i != 6)
                    viewLineList.get(i).setBackgroundColor(ContextCompat.getColor(this, R.color.sign6));

                dayJiFenTvList.get(i).setTextColor(ContextCompat.getColor(this, R.color.sign2));
                dayTvList.get(i).setTextColor(ContextCompat.getColor(this, R.color.sign4));
            }
            // Score text is set only for the first six days; the seventh label keeps its layout
            // text.
            if (i < 6) {
                dayJiFenTvList.get(i).setText(beanList.get(i).scroe);
            }
        }
    }

    private void setValues() {
        titleTv.setText(AppLanguage.getString("a4"));
        tv_sign.setText(AppLanguage.getString("a7"));
        jifenTv.setText(AppLanguage.getString("a2"));
    }



}
