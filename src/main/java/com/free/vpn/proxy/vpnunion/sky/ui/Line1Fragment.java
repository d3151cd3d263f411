/*
 * Shows one tab of line regions in a RecyclerView through LineAdapter and turns a tap into a saved
 * line choice. The hosting activity calls setData once the region list is ready, which also starts
 * the adapter's ping pass. A tap on an available line is accepted only when the stored user info
 * reports remaining days above zero. In that case the choice is written to SPUtil and
 * AppConfig.selectLine and the activity closes; otherwise the payment list opens.
 */
package com.free.vpn.proxy.vpnunion.sky.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.free.vpn.proxy.vpnunion.sky.AppConfig;
import com.free.vpn.proxy.vpnunion.sky.R;
import com.free.vpn.proxy.vpnunion.sky.adapter.LineAdapter;
import com.free.vpn.proxy.vpnunion.sky.mode.ParentLineModel;
import com.free.vpn.proxy.vpnunion.sky.util.AppLanguage;
import com.free.vpn.proxy.vpnunion.sky.util.SPUtil;
import com.free.vpn.proxy.vpnunion.sky.util.Tools;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 线路选择列表界面
 */
public class Line1Fragment extends Fragment {

    private RecyclerView lineRecycler;
    private ArrayList<ParentLineModel> lineData;
    private LineAdapter lineAdapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without a parent, so the root view takes no layout params from the container.
        return inflater.inflate(R.layout.fragment_line1, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lineRecycler = view.findViewById(R.id.lineRecycler);
        lineData = new ArrayList<>();

        // The adapter starts on an empty list; setData later replaces it. Line2Fragment passes
        // false where this passes true.
        lineAdapter = new LineAdapter(lineData, true);
        lineAdapter.setActivity(getActivity());

        lineRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        lineAdapter.setItemClickListener(selectLine -> {
            if (selectLine.isAvailable()) {
                String jsonStr = SPUtil.getString("userinfo", "");
                try {
                    // Reads user_info.user_day from the JSON saved under "userinfo". If that text
                    // can't be parsed or lacks these keys, the JSONException is caught below and
                    // the tap has no other effect.
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    JSONObject userInfo = jsonObj.getJSONObject("user_info");
                    int user_day = userInfo.getInt("user_day");
                    if (user_day > 0) {
                        SPUtil.putString("key.line_group_id", selectLine.getMyId());
                        SPUtil.putString("key.line_icon", selectLine.getIcon());
                        SPUtil.putString("key.line_name", selectLine.getArrName());
                        // Line type 1 marks a choice made from this tab; Line2Fragment stores 0.
                        SPUtil.putInt("key.linetype", 1);
                        AppConfig.selectLine = selectLine;
                        getActivity().finish();
                    } else {//剩余天数不足，前往充值界面
                        // With zero or negative days nothing is saved; the payment list opens and
                        // a toast shows two joined language strings.
                        startActivity(new Intent(getActivity(), PayListActivity.class));
                        Tools.showShort(AppLanguage.getString("a26") + AppLanguage.getString("a33"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                Tools.showShort("当前线路不可用");
            }
        });
        lineRecycler.setAdapter(lineAdapter);
    }

    /**
     * 更新内容
     */
    public void setData(ArrayList<ParentLineModel> datas) {
        // Only valid between onViewCreated and onDestroy, because lineAdapter is created in the
        // first and set to null in the second. The adapter then pings from position 0.
        this.lineData = datas;
        lineAdapter.setData(lineData);
        lineAdapter.beginPing(0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        lineAdapter = null;
    }


}
