/*
 * Lets the user pick which installed apps go through the proxy. A loading dialog stays up while a
 * background thread builds the list and marks previously chosen apps. The choice is saved in
 * preferences as comma-separated package names under "key.proxy". selectedLists is updated through
 * addProxyApp and removeProxyApp and written out only in onDestroy, so the selection persists only
 * once the activity is destroyed.
 */
package com.free.vpn.proxy.vpnunion.sky.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.free.vpn.proxy.vpnunion.sky.R;
import com.free.vpn.proxy.vpnunion.sky.adapter.AppAdapter;
import com.free.vpn.proxy.vpnunion.sky.base.BaseActivity;
import com.free.vpn.proxy.vpnunion.sky.mode.AppInfo;
import com.free.vpn.proxy.vpnunion.sky.util.Loading;
import com.free.vpn.proxy.vpnunion.sky.util.SPUtil;
import com.free.vpn.proxy.vpnunion.sky.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class APPSelectActivity extends BaseActivity {
    private FrameLayout llBack;
    private ImageView ivSelect;
    private EditText etSearch;
    private RecyclerView appRecycler;
    private Loading mLoading;
    private AppAdapter adapter;
    private List<AppInfo> selectedLists = new ArrayList<>();
    private List<AppInfo> appLists = new ArrayList<>();
    private boolean selectAll = true;
    private String appName = "";
    /**
     * Runs the search filter 100 ms after the Done action.
     */
    private volatile DispatchQueue appQueue = new DispatchQueue("appQueue");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selectapp);
        mLoading = new Loading(this);
        mLoading.setCancelable(false);
        mLoading.setTitle("正在加载应用列表");
        mLoading.show();
        onInit();
    }

    private void onInit() {
        llBack = findViewById(R.id.llBack);
        llBack.setOnClickListener(view -> finish());
        etSearch = findViewById(R.id.etName);
        // The match is a case-sensitive substring on the app name. An empty query leaves the
        // current list as it is rather than restoring all apps, and returning false lets the
        // default editor action also run.
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard();
                appName = etSearch.getText().toString();
                if (!TextUtils.isEmpty(appName)) {
                    appQueue.postMainRunnable(() -> {
                        List<AppInfo> searchList = new ArrayList<>();
                        for (AppInfo app : appLists) {
                            if (app.getAppName().contains(appName)) {
                                searchList.add(app);
                            }
                        }
                        adapter.setData(searchList);
                        adapter.notifyDataSetChanged();
                    }, 100L);
                }
            }
            return false;
        });


        ivSelect = findViewById(R.id.ivSelect);

        // The select-all flag is restored from preferences, defaulting to true on first use.
        selectAll = SPUtil.getBoolean("selectAll", selectAll);

        if (selectAll) {
            ivSelect.setBackgroundResource(R.drawable.ic_quanxuan);
        } else {
            ivSelect.setBackgroundResource(R.drawable.ic_buxuan);

        }
        // The adapter changes first, then the flag flips and is saved, so the icon and the stored
        // flag always describe the new state.
        ivSelect.setOnClickListener(_view -> {
            if (selectAll) {
                adapter.unSelectAll();
                ivSelect.setBackgroundResource(R.drawable.ic_buxuan);

            } else {
                adapter.selectAll();
                ivSelect.setBackgroundResource(R.drawable.ic_quanxuan);

            }
            adapter.notifyDataSetChanged();
            selectAll = !selectAll;
            SPUtil.putBoolean("selectAll", selectAll);
        });
        appRecycler = findViewById(R.id.appRecycler);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(APPSelectActivity.this);
        appRecycler.setLayoutManager(linearLayoutManager);
        adapter = new AppAdapter(appLists);
        adapter.setActivity(APPSelectActivity.this);
        appRecycler.setAdapter(adapter);
        // Loading installed apps can be slow, so it runs off the main thread and only the final
        // refresh is posted back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getApps();
            }
        }).start();

    }

    /**
     * Get the application list
     */
    private void getApps() {
        // This replaces the list the adapter was built with, so the adapter sees the loaded apps
        // only through the setData call below.
        appLists = Utils.getAppList(this);
        //Determine whether it is first selected
        //If not, query the selected list
        if (SPUtil.getBoolean("key.firstSelect", true)) {
            SPUtil.putBoolean("key.firstSelect", false);
            selectedLists.addAll(appLists);
            for (AppInfo app : appLists) app.setSelected(true);
        } else {
            filterApp();
        }
        if (selectAll) {
            adapter.selectAll();
        }
        runOnUiThread(new Runnable()

                      {
                          @Override
                          public void run() {
                              adapter.setData(appLists);
                              adapter.notifyDataSetChanged();
                              mLoading.dismiss();
                          }
                      }

        );
    }

    /**
     * Filter the selected apps
     */
    private void filterApp() {
        // For example "a.b,c.d," splits into "a.b" and "c.d"; names of apps no longer installed
        // find no match and are skipped.
        String proxy = SPUtil.getString("key.proxy", "");
        String[] proxyApp = proxy.split(",");
        for (int i = 0; i < proxyApp.length; i++) {
            AppInfo app = checkAppIsSelect(proxyApp[i]);
            if (app != null) {
                selectedLists.add(app);
            }
        }
    }

    /**
     * Check if the application is selected
     *
     * @param packageName package name of the application
     */
    private AppInfo checkAppIsSelect(String packageName) {
        // The first app with the same package name is marked selected on the shared object and
        // returned.
        for (AppInfo temp : appLists) {
            if (packageName.equals(temp.getPackageName())) {
                temp.setSelected(true);
                return temp;
            }

        }
        return null;
    }

    @Override
    protected void changeLanguageEvent() {

    }

    /**
     * Hide软键盘
     */
    public void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyActivity();
    }

    /**
     * 保存选中的代理应用 Save the selected proxied apps
     */
    private void destroyActivity() {
        // Every package name is followed by a comma, so two apps produce "a.b,c.d,", the form
        // filterApp splits on the next visit.
        StringBuffer proxy = new StringBuffer();
        SPUtil.putString("key.proxy", "");
        for (AppInfo app : selectedLists) {
            proxy.append(app.getPackageName() + ",");
        }
        SPUtil.putString("key.proxy", proxy.toString());
    }

    /**
     * 代理的应用，不包含未选中的 The proxied application does not include unselected
     *
     * @param appInfo AppInfo
     */
    public void addProxyApp(AppInfo appInfo) {
        // Duplicates are judged with List.contains, that is by AppInfo's equals.
        if (!selectedLists.contains(appInfo))
            selectedLists.add(appInfo);
    }

    public void removeProxyApp(AppInfo appInfo) {
        if (selectedLists.contains(appInfo))
            selectedLists.remove(appInfo);
    }
}
