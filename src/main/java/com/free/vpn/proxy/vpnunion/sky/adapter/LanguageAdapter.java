/*
 * Lists languages as selectable rows, each showing a flag, a name and a selection marker. convert
 * styles a row from its BeanLanguage and reports taps to the listener set with
 * setItemClickListener. The adapter itself changes no selection.
 */
package com.free.vpn.proxy.vpnunion.sky.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.free.vpn.proxy.vpnunion.sky.R;
import com.free.vpn.proxy.vpnunion.sky.bean.BeanLanguage;

import java.util.List;

public class LanguageAdapter extends BaseAdapter<BeanLanguage> {
    private OnItemClickListener<BeanLanguage> itemClickListener = null;
    private Activity activity;

    public LanguageAdapter(Activity activity,List<BeanLanguage> data) {
        super(R.layout.item_language, data);
        this.activity = activity;
    }

    public void setItemClickListener(OnItemClickListener<BeanLanguage> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    protected void convert(BaseHolder holder, BeanLanguage bean, int position) {
        RelativeLayout fl = holder.getView(R.id.fl);
        ImageView iv = holder.getView(R.id.iv_flag);
        String key = bean.getKey();
        // The flag comes from the app's assets, named by the language key; for example, key "en"
        // loads guoqi/en.png.
        Glide.with(activity).load("file:///android_asset/guoqi/" + key + ".png").into(iv);
        ImageView iv1 = holder.getView(R.id.iv1);
        holder.setText(R.id.tv1, bean.getName());
        // The selected flag picks both the row background and whether the iv1 marker shows. GONE
        // removes the marker's space from the layout.
        if (bean.isSelected()) {
            fl.setBackgroundResource(R.drawable.shape_select_lang);
        } else {
            fl.setBackgroundResource(R.drawable.shape_no_select_lang);
        }
        iv1.setVisibility(bean.isSelected() ? View.VISIBLE : View.GONE);
        fl.setOnClickListener(v->{
            // Taps before a listener is set do nothing.
            if (itemClickListener != null){
                itemClickListener.onItemClick(bean);
            }
        });
    }

    /**
     * Clears the selected flag on every item. It does not notify the list, so rows redraw only on
     * a later notify.
     */
    private void reset(){
        for (int i = 0; i < data.size(); i++) {
            BeanLanguage bean = data.get(i);
            if (bean.isSelected()){
                bean.setSelected(false);
            }
        }
    }
}
