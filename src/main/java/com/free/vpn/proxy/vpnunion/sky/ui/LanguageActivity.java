/*
 * Lists the languages from the JSON config held by AppLanguage, marks the stored one as selected
 * and shows a banner ad. Tapping a row asks AppLanguage to switch. Only when that reports success
 * is the new key saved, the saved line name and icon dropped, and a SWITCHLANG event posted on
 * EventBus carrying the language name. The list selection and title are then refreshed.
 */
package com.free.vpn.proxy.vpnunion.sky.ui;

import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.free.vpn.proxy.vpnunion.sky.R;
import com.free.vpn.proxy.vpnunion.sky.ad.ADUtil;
import com.free.vpn.proxy.vpnunion.sky.adapter.BaseAdapter;
import com.free.vpn.proxy.vpnunion.sky.adapter.LanguageAdapter;
import com.free.vpn.proxy.vpnunion.sky.base.BaseActivity;
import com.free.vpn.proxy.vpnunion.sky.util.ClassEvent;
import com.free.vpn.proxy.vpnunion.sky.bean.BeanLanguage;
import com.free.vpn.proxy.vpnunion.sky.util.AppLanguage;
import com.free.vpn.proxy.vpnunion.sky.util.SPUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanguageActivity extends BaseActivity {
    private FrameLayout adContent;
    private RecyclerView languageRecycle;
    private LanguageAdapter adapter;
    private List<BeanLanguage> languageList;
    private String lang = "";
    private TextView titleTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        findIds();
        initAd();
    }

    private void findIds() {
        adContent = findViewById(R.id.ad_content);
        titleTv = findViewById(R.id.tv_title);
        titleTv.setText(AppLanguage.getString("k243"));
        findViewById(R.id.tv_back).setOnClickListener(v -> finish());
        languageList = new ArrayList<>();
        // The stored key is matched case-insensitively below, so "US" still selects a config key
        // of "us".
        lang = SPUtil.getString("key.language", "US");//如果用户没有语言数值，则返回US
        Log.e("Lang", "lang:" + lang);
        languageRecycle = findViewById(R.id.rv_lang);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        languageRecycle.setLayoutManager(manager);
        String str = AppLanguage.getInstance().getConfig();
        try {
            JSONArray jsonArray = new JSONArray(str);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                BeanLanguage language = new BeanLanguage();
                // Keys are kept lower-cased in the beans. That lower-cased form is what the click
                // handler saves and later compares with equals.
                language.setKey(jsonObject.getString("langKey").toLowerCase());
                language.setName(jsonObject.getString("langName"));
                language.setSelected(lang.equalsIgnoreCase(jsonObject.getString("langKey")));
                languageList.add(language);
            }
            // The adapter and click listener are attached only after every entry parses. On a
            // JSONException the RecyclerView keeps no adapter, and no rows are shown.
            adapter = new LanguageAdapter(this, languageList);
            adapter.setItemClickListener(itemClickListener);
            languageRecycle.setAdapter(adapter);
        } catch (JSONException e) {
            Log.e("Language", "多语言数据错误");
            e.printStackTrace();
        }

    }

    private void initAd() {
        ADUtil.showBannerAd(this, adContent);
    }

    /**
     * Runs when a row is tapped. The preference and UI updates wait for AppLanguage's asynchronous
     * status callback.
     */
    private BaseAdapter.OnItemClickListener<BeanLanguage> itemClickListener = value -> {
        String key = value.getKey();
        AppLanguage.getInstance().setLang(key, status -> {
            // A false status leaves the stored language, the cached line data and the selection
            // untouched.
            if (!status) return;
            SPUtil.putString("key.language", key);
            // The view and adapter updates are posted to the UI thread because the callback may
            // arrive on another thread.
            runOnUiThread(() -> {
                // The saved line name and icon are cleared whenever the language changes.
                SPUtil.remove("key.line_name");
                SPUtil.remove("key.line_icon");
                SPUtil.putString("key.language", key);
                ClassEvent event = new ClassEvent(ClassEvent.EventType.SWITCHLANG);
                event.attr = value.getName();
                EventBus.getDefault().post(event);
                //设置选中状态
                for (int i = 0; i < languageList.size(); i++) {
                    languageList.get(i).setSelected(languageList.get(i).getKey().equals(key));
                }
                adapter.notifyDataSetChanged();
                // The title is read again so it follows the language just set.
                titleTv.setText(AppLanguage.getString("k243"));
            });
        });
    };

    @Override
    protected void SwitchLang() {

    }
}
