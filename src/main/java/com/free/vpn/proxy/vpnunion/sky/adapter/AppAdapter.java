/*
 * Binds installed-app entries to rows of a switch list and keeps each AppInfo's selected flag in
 * step with the host APPSelectActivity's proxy app set. Rows are coloured alternately. Tapping a
 * row's switch, or calling selectAll or unSelectAll, flips the flag and tells the activity to add
 * or remove the app. setActivity must therefore be called before any of these.
 */
package com.free.vpn.proxy.vpnunion.sky.adapter;

import android.graphics.Color;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.free.vpn.proxy.vpnunion.sky.R;
import com.free.vpn.proxy.vpnunion.sky.mode.AppInfo;
import com.free.vpn.proxy.vpnunion.sky.ui.APPSelectActivity;

import java.util.List;

public class AppAdapter extends BaseAdapter<AppInfo> {
    private APPSelectActivity activity;

    public AppAdapter(List<AppInfo> list) {
        super(R.layout.item_raoxing, list);
    }

    public void setActivity(APPSelectActivity activity) {
        this.activity = activity;
    }

    /**
     * Replaces the backing list without notifying the adapter, so the caller must trigger the
     * redraw itself.
     */
    public void setData(List<AppInfo> mList) {
        this.data = mList;
    }

    @Override
    protected void convert(BaseHolder viewHolder, AppInfo item, int position) {
        RelativeLayout rlRoot = viewHolder.getView(R.id.rlRoot);
        // Even positions get the grey background and odd ones white: position 0 is grey, 1 white,
        // 2 grey.
        if (position % 2 == 0) {
            rlRoot.setBackgroundColor(Color.parseColor("#efefef"));
        } else {
            rlRoot.setBackgroundColor(Color.parseColor("#ffffff"));
        }
        ImageView itemIcon = viewHolder.getView(R.id.itemIcon);
        ImageView ivSwitch = viewHolder.getView(R.id.ivSwitch);
        TextView itemName = viewHolder.getView(R.id.itemName);
        itemIcon.setBackground(item.getIcon());
        itemName.setText(item.getAppName());
        if (item.isSelected()) {
            ivSwitch.setBackgroundResource(R.drawable.ic_switch_on);
        } else {
            ivSwitch.setBackgroundResource(R.drawable.ic_switch_off);
        }
        ivSwitch.setOnClickListener(v -> {
            // The branch reads the flag before it is flipped at the end, so the switch image and
            // the activity call follow the old state. Flipping first would invert both.
            if (item.isSelected()) {
                ivSwitch.setBackgroundResource(R.drawable.ic_switch_off);
                activity.removeProxyApp(item);
            } else {
                ivSwitch.setBackgroundResource(R.drawable.ic_switch_on);
                activity.addProxyApp(item);
            }
            item.setSelected(!item.isSelected());
        });

    }

    public void selectAll() {
        // Only the model flags and the activity's set change here. Visible switches keep their old
        // image until the rows are rebound.
        for (AppInfo item : data) {
            item.setSelected(true);
            activity.addProxyApp(item);
        }
    }

    public void unSelectAll() {
        for (AppInfo item : data) {
            item.setSelected(false);
            activity.removeProxyApp(item);
        }
    }


}
