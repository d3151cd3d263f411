/*
 * Lists line regions for the other tab, on the same layout as Line1Fragment. Here the adapter is
 * built with false, and a tap on an available line is saved without checking the user's remaining
 * days. The choice goes to SPUtil under the same keys with line type 0 and into
 * AppConfig.selectLine, then the hosting activity closes. Unavailable lines only show a toast.
 */
package com.free.vpn.proxy.vpnunion.sky.ui;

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
import com.free.vpn.proxy.vpnunion.sky.util.SPUtil;
import com.free.vpn.proxy.vpnunion.sky.util.Tools;

import java.util.ArrayList;

/**
 * 线路选择列表界面
 */
public class Line2Fragment extends Fragment {

    private RecyclerView lineRecycler;
    private ArrayList<ParentLineModel> lineData;
    private LineAdapter lineAdapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_line1, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lineRecycler = view.findViewById(R.id.lineRecycler);
        lineData = new ArrayList<>();

        lineAdapter = new LineAdapter(lineData, false);
        lineAdapter.setActivity(getActivity());

        lineRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        lineAdapter.setItemClickListener(selectLine -> {
            if (selectLine.isAvailable()) {
                SPUtil.putString("key.line_group_id", selectLine.getMyId());
                SPUtil.putString("key.line_icon", selectLine.getIcon());
                SPUtil.putString("key.line_name", selectLine.getArrName());
                // Type 0 tells this tab's choice apart from Line1Fragment's, which stores 1.
                SPUtil.putInt("key.linetype", 0);
                AppConfig.selectLine = selectLine;
                getActivity().finish();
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
        this.lineData = datas;
        // Needs onViewCreated to have run and onDestroy not yet, since lineAdapter is created in
        // the first and set to null in the second. The adapter's ping pass then starts from
        // position 0.
        lineAdapter.setData(lineData);
        lineAdapter.beginPing(0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        lineAdapter = null;
    }


}
