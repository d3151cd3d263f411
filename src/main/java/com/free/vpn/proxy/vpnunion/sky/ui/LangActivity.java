/*
 * Shows the languages listed in AppLanguage's config, a JSON array of objects with langKey and
 * langName, and marks the one saved under "key.language". Tapping an entry asks
 * AppLanguage.setLang to switch asynchronously. On success the key is saved, a SWITCHLANG
 * ClassEvent carrying the language name is posted on EventBus, the title is updated and the list's
 * selection is redrawn; on failure a toast is shown.
 */
package com.free.vpn.proxy.vpnunion.sky.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.free.vpn.proxy.vpnunion.sky.R;
import com.free.vpn.proxy.vpnunion.sky.adapter.BaseAdapter;
import com.free.vpn.proxy.vpnunion.sky.adapter.LanguageAdapter;
import com.free.vpn.proxy.vpnunion.sky.base.BaseActivity;
import com.free.vpn.proxy.vpnunion.sky.bean.BeanLanguage;
import com.free.vpn.proxy.vpnunion.sky.util.AppLanguage;
import com.free.vpn.proxy.vpnunion.sky.util.ClassEvent;
import com.free.vpn.proxy.vpnunion.sky.util.SPUtil;
import com.free.vpn.proxy.vpnunion.sky.util.Tools;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LangActivity extends BaseActivity {
    private final String TAG = "LineActivity";
    private TextView tv1;
    private TextView tv_back;
    private RecyclerView languageRecycle;
    private LanguageAdapter languageAdapter;
    private List<BeanLanguage> languageList;
    private String lang = "US";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lang);
        init();
    }

    @Override
    protected void changeLanguageEvent() {
        tv_back.setText(AppLanguage.getString("k243"));
        tv1.setText(AppLanguage.getString("k243"));
    }


    private void init() {
        tv1 = findViewById(R.id.tv1);
        tv1.setText(AppLanguage.getString("k243"));
        tv_back = findViewById(R.id.tv_back);
        tv_back.setText(AppLanguage.getString("k243"));

        findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LangActivity.this.finish();
            }
        });

        languageList = new ArrayList<>();
        // The saved key defaults to "US" and is lowercased before comparison, so "US" matches an
        // entry with langKey "us".
        lang = SPUtil.getString("key.language", "US");
        languageRecycle = findViewById(R.id.lineRecycler);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        languageRecycle.setLayoutManager(manager);
        String language = AppLanguage.getInstance().getConfig();
        JSONArray array;
        // A malformed config is swallowed, leaving the adapter unset and the list empty.
        try {
            array = new JSONArray(language);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                BeanLanguage model = new BeanLanguage();
                model.setKey(object.getString("langKey"));
                model.setName(object.getString("langName"));
                if (lang.equalsIgnoreCase(object.getString("langKey"))) {
                    model.setSelected(true);
                } else {
                    model.setSelected(false);
                }
                languageList.add(model);
            }
            languageAdapter = new LanguageAdapter(LangActivity.this, languageList);
            languageAdapter.setItemClickListener(itemClickListener);
            languageRecycle.setAdapter(languageAdapter);
        } catch (JSONException e) {
        }
    }

    private BaseAdapter.OnItemClickListener<BeanLanguage> itemClickListener = item -> {
        final String key = item.getKey();
        // Only the tv1 update is posted through runOnUiThread.
        AppLanguage.getInstance().setLang(key, success -> {
            if (success) {
                SPUtil.putString("key.language", key);
                ClassEvent classEvent = new ClassEvent(ClassEvent.EventType.SWITCHLANG);
                classEvent.attr = item.getName();
                EventBus.getDefault().post(classEvent);
                runOnUiThread(() -> tv1.setText(AppLanguage.getString("k7")));
                // Every entry whose key equals the chosen one is marked and all others are cleared
                // before the list is redrawn.
                for (int i = 0; i < languageList.size(); i++) {
                    if (languageList.get(i).getKey().equals(key)) {
                        languageList.get(i).setSelected(true);
                    } else {
                        languageList.get(i).setSelected(false);
                    }
                }
                languageAdapter.notifyDataSetChanged();
            } else {
                // On failure the saved key and the marked entry stay unchanged.
                Tools.showLong("switch failed");
            }
        });
    };

}
