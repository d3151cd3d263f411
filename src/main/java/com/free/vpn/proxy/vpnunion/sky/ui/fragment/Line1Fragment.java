/*
 * Shows one list of line groups and lets the user pick one. The list may arrive before or after
 * the view exists: setData stores it and, once the adapter is there, hands it over and calls
 * beginPing(0); otherwise onViewCreated picks it up. A tap saves the group's id, icon and name
 * under the key.line_* preferences, sets Constant.selectLine and finishes the host activity.
 */
package com.free.vpn.proxy.vpnunion.sky.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.free.vpn.proxy.vpnunion.sky.R;
import com.free.vpn.proxy.vpnunion.sky.adapter.LineAdapter1;
import com.free.vpn.proxy.vpnunion.sky.base.Constant;
import com.free.vpn.proxy.vpnunion.sky.bean.BeanParentLine;
import com.free.vpn.proxy.vpnunion.sky.util.SPUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The VIP lines of LineActivity.
 */
public class Line1Fragment extends Fragment {

    private List<BeanParentLine> lineData = new ArrayList<>();
    private LineAdapter1 lineAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_line1, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView lineRecycler = view.findViewById(R.id.lineRecycler);
        lineAdapter = new LineAdapter1(lineData);
        lineAdapter.setActivity(getActivity());
        // The preferences and Constant.selectLine are written before finish, so both hold the pick
        // once the host closes.
        lineAdapter.setItemClickListener(selectLine -> {
            SPUtil.putString("key.line_group_id", selectLine.getMyId());
            SPUtil.putString("key.line_icon", selectLine.getIcon());
            SPUtil.putString("key.line_name", selectLine.getArrName());
            Constant.selectLine = selectLine;
            getActivity().finish();
        });
        lineRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        lineRecycler.setAdapter(lineAdapter);
        // Covers data that came through setData before the view existed; an empty list starts no
        // ping.
        if (!lineData.isEmpty()) {
            lineAdapter.beginPing(0);
        }
    }

    /**
     * The lines arrived; before the view exists they wait for onViewCreated.
     */
    public void setData(List<BeanParentLine> data) {
        lineData = data;
        if (lineAdapter != null) {
            lineAdapter.setData(lineData);
            lineAdapter.beginPing(0);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the adapter dropped, a later setData only stores the list until the view is
        // rebuilt.
        lineAdapter = null;
    }
}
