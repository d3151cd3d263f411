package com.free.vpn.proxy.vpnunion.sky.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.free.vpn.proxy.vpnunion.sky.R;
import com.free.vpn.proxy.vpnunion.sky.base.BaseActivity;
import com.free.vpn.proxy.vpnunion.sky.mode.ChildLineModel;
import com.free.vpn.proxy.vpnunion.sky.mode.DownloadModel;
import com.free.vpn.proxy.vpnunion.sky.mode.ParentLineModel;
import com.free.vpn.proxy.vpnunion.sky.util.AppLanguage;
import com.free.vpn.proxy.vpnunion.sky.util.LineUtils;
import com.free.vpn.proxy.vpnunion.sky.util.Loading;
import com.free.vpn.proxy.vpnunion.sky.util.SPUtil;
import com.free.vpn.proxy.vpnunion.sky.util.http.DownloadCallBack;
import com.free.vpn.proxy.vpnunion.sky.util.http.FLHttp;
import com.free.vpn.proxy.vpnunion.sky.util.http.FLHttpDownload;
import com.free.vpn.proxy.vpnunion.sky.util.http.RequestCallBack;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the line-picker screen: two tabs, each backed by one of the line fragments, filled with
 * regions parsed from the locally stored line data. On start it shows a blocking loading dialog
 * and sends request 1002 for the line archive's URL and MD5. It downloads that archive on a worker
 * thread and, whatever the outcome, calls onfinish. onfinish parses the stored regions, then uses
 * request 1015's list of line group ids to split them: regions holding a listed group go to
 * fragment1, the rest to fragment2.
 */
public class NewLineactivity extends BaseActivity {

    /**
     * Page count for MyAdapter; it must equal the size of fragmentList, which getItem indexes
     * directly.
     */
    final static int NUM_ITEMS = 2;

    private Loading mLoading;
    private FLHttpDownload downloadRequest;

    /**
     * Filled only in onfinish's 1015 success path and then handed to the fragments; the code only
     * ever appends to it.
     */
    private ArrayList<ParentLineModel> line1Data = new ArrayList<>();
    private ArrayList<ParentLineModel> line2Data = new ArrayList<>();

    private String[] strings;
    /**
     * Tab icons, indexed by tab position like strings; position 0 is the Line2Fragment tab.
     */
    private int[] imageResId = {R.drawable.footer2, R.drawable.footer1};

    Line1Fragment fragment1;
    Line2Fragment fragment2;
    /**
     * Both outcomes lead into onfinish, so the screen is built from whatever line data is stored
     * locally even when the download fails. Only onError dismisses the dialog here; otherwise
     * onfinish's request callbacks do.
     */
    private DownloadCallBack callBack = new DownloadCallBack() {
        @Override
        public void onFinish() {
            onfinish();
        }

        @Override
        public void onError(String msg) {
            mLoading.dismiss();
            onfinish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newline);
        // initView creates fragment1 and fragment2, which onfinish later fills, so it has to run
        // first.
        initView();
        initData();
    }

    /**
     * Shows a loading dialog that can't be cancelled and fires request 1002. A failed request, or
     * a reply without data.line_zip_info, skips the download and goes straight to onfinish.
     */
    private void initData() {
        mLoading = new Loading(this);
        mLoading.setCancelable(false);
        mLoading.setTitle("Loading...");
        mLoading.show();

        RequestCallBack requestCallBack = new RequestCallBack() {
            @Override
            public void requestSuccess(int hcode, String result) {
                // Moves the dialog and the download start onto the UI thread before touching them.
                runOnUiThread(() -> {
                    try {
                        // The MD5 key is per language: the default "US" gives "key.us_line_md5",
                        // so each language uses a separate key.
                        String language = SPUtil.getString("key.language", "US").toLowerCase();
                        JSONObject json = new JSONObject(result);
                        JSONObject data = json.getJSONObject("data");
                        JSONObject line_zip_info = data.getJSONObject("line_zip_info");
                        DownloadModel downloadModel = new DownloadModel();
                        downloadModel.setMd5(line_zip_info.getString("line_zip_md5"));
                        downloadModel.setMd5Key("key." + language + "_line_md5");
                        downloadModel.setSaveFolder("line");
                        downloadModel.setFileUrl(line_zip_info.getString("line_zip_url"));
                        download(downloadModel);
                    } catch (JSONException e) {
                        mLoading.dismiss();
                        onfinish();
                    }
                });
            }

            @Override
            public void requestFailed(int hcode, String msg) {
                runOnUiThread(() -> {
                    mLoading.dismiss();
                    onfinish();
                });
            }
        };
        new FLHttp(1002, requestCallBack).request();

    }

    /**
     * Runs FLHttpDownload on a new thread so the UI thread isn't blocked. Its result comes back
     * through callBack, whose two methods both end in onfinish.
     */
    private void download(DownloadModel model) {
        mLoading.setTitle("Loading...");
        new Thread(() -> {
            downloadRequest = new FLHttpDownload(NewLineactivity.this, model, callBack);
            downloadRequest.download();
        }).start();
    }

    /**
     * Parses the region JSON from LineUtils.getXianlu into ParentLineModel entries, each with its
     * child lines, then sends request 1015. If the region list can't be parsed, the code stops
     * here with the dialog dismissed and both fragments empty.
     */
    void onfinish() {
        String xianluString = LineUtils.getXianlu();
        List<ParentLineModel> list = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(xianluString);
            int len = jsonArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                ParentLineModel parentLineModel = new ParentLineModel();
                parentLineModel.setArrName(object.getString("line_region_name"));
                parentLineModel.setIcon(object.getString("line_region_icon"));
                parentLineModel.setMyId(object.getString("line_region_id"));
                parentLineModel.setLineArr(getChildLines(object.getJSONArray("line_group_list")));
                parentLineModel.setSelected(false);
                list.add(parentLineModel);
            }
            // A reply whose code isn't 0, or that throws while being read, leaves both fragments
            // without data.
            RequestCallBack requestCallBack = new RequestCallBack() {
                @Override
                public void requestSuccess(int hcode, String result) {
                    mLoading.dismiss();
                    try {
                        JSONObject json = new JSONObject(result);
                        int code = json.getInt("code");
                        if (code == 0) {
                            JSONObject data = json.getJSONObject("data");
                            JSONArray lineArr = data.getJSONArray("line_zip_info");
                            int len = lineArr.length();
                            for (int i = 0; i < len; i++) {
                                JSONObject lineObj = lineArr.getJSONObject(i);
                                String line_group_id = lineObj.getString("line_group_id");
                                // A region goes to line1Data when one of its child lines has a
                                // listed line_group_id. Example: region A holds groups 1 and 2,
                                // region B holds group 3. A reply listing 2 puts A in line1Data.
                                for (ParentLineModel parentLineModel : list) {
                                    List<ChildLineModel> childLines = parentLineModel.getLineArr();
                                    for (ChildLineModel childLineModel : childLines) {
                                        if (childLineModel.getLineId().equals(line_group_id) && !line1Data.contains(parentLineModel)) {
                                            line1Data.add(parentLineModel);
                                        }
                                    }
                                }
                            }

                            // line2Data starts as every region and drops each one whose name
                            // matches a region in line1Data. In the example above, only B remains.
                            line2Data.addAll(list);
                            for (ParentLineModel model : list) {
                                for (ParentLineModel parentLineModel : line1Data) {
                                    if (model.getArrName().equals(parentLineModel.getArrName())) {
                                        line2Data.remove(model);
                                    }
                                }
                            }
                            // Each fragment's setData goes through its adapter, so both fragments
                            // must have run onViewCreated by now.
                            fragment1.setData(line1Data);
                            fragment2.setData(line2Data);
                        }
                    } catch (Exception e) {
                        mLoading.dismiss();
                    }
                }

                @Override
                public void requestFailed(int hcode, String msg) {
                    runOnUiThread(() -> {
                        mLoading.dismiss();
                    });
                }
            };
            new FLHttp(1015, requestCallBack).request();
        } catch (JSONException e) {
            e.printStackTrace();
            mLoading.dismiss();
        }
    }

    /**
     * Builds the child lines of one region from its line_group_list. At the first group missing a
     * field, it stops and returns the lines parsed so far, so later groups in that region are
     * dropped.
     */
    private List<ChildLineModel> getChildLines(JSONArray lineGroups) {
        List<ChildLineModel> list = new ArrayList<>();
        int len = lineGroups.length();
        for (int index = 0; index < len; index++) {
            try {
                JSONObject lineGroup = lineGroups.getJSONObject(index);
                ChildLineModel childLineModel = new ChildLineModel();
                childLineModel.setParentId(lineGroup.getString("line_group_region_id"));
                childLineModel.setAlertId(54);
                childLineModel.setDelay(0);
                childLineModel.setLineIp(lineGroup.getString("line_group_ip"));
                // The port arrives as a string and is converted to an int here.
                childLineModel.setLinePort(Integer.parseInt(lineGroup.getString("line_group_port")));
                childLineModel.setLineName(lineGroup.getString("line_group_name"));
                childLineModel.setLineId(lineGroup.getString("line_group_id"));
                childLineModel.setSelected(false);
                list.add(childLineModel);
            } catch (JSONException e) {
                e.printStackTrace();
                break;
            }
        }
        return list;
    }


    /**
     * Sets the title and back button, creates both fragments and wires them into the ViewPager and
     * TabLayout.
     */
    private void initView() {
        ((TextView) findViewById(R.id.tv_title)).setText(AppLanguage.getString("k205"));
        findViewById(R.id.iv_back).setOnClickListener(view -> finish());
        strings = new String[]{AppLanguage.getString("a24"), AppLanguage.getString("a25")};
        fragment1 = new Line1Fragment();
        fragment2 = new Line2Fragment();
        // This order sets the page positions: Line2Fragment is page 0 and Line1Fragment is page 1,
        // matching strings and imageResId by index.
        fragmentList.add(fragment2);
        fragmentList.add(fragment1);
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        ViewPager viewPager = findViewById(R.id.viewPager);
        MyAdapter myAdapter = new MyAdapter(getSupportFragmentManager());
        viewPager.setAdapter(myAdapter);
        tabLayout.setupWithViewPager(viewPager);

        //给每个Tab设置view
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            // setupWithViewPager has already created one tab per page, so there are two tabs here.
            // Each gets its label and icon from getTabView.
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(myAdapter.getTabView(i));
        }

    }

    /**
     * Initialised when the activity instance is built, so it already exists when initView runs
     * from onCreate, even though it is declared below.
     */
    private List<Fragment> fragmentList = new ArrayList<>();

    @Override
    protected void changeLanguageEvent() {

    }

    /**
     * Serves the two prebuilt fragments by position from fragmentList rather than creating new
     * ones.
     */
    public class MyAdapter extends FragmentPagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // No page titles are returned; each tab's text comes from the custom view set in
            // initView.
            return null;
        }

        //将tab_item.xml下的内容转换成View填充
        public View getTabView(int currentPosition) {
            // currentPosition indexes both strings and imageResId, so only 0 and 1 are valid.
            View view = LayoutInflater.from(NewLineactivity.this).inflate(R.layout.tab_item, null);
            TextView textView = view.findViewById(R.id.textView);
            textView.setText(strings[currentPosition]);
            ImageView imageView = view.findViewById(R.id.imageView);
            imageView.setImageResource(imageResId[currentPosition]);
            return view;
        }
    }
}
