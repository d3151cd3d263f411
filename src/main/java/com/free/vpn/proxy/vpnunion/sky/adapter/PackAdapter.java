/*
 * Backs a ListView of purchasable packs, showing each Pack's name, content and time with a check
 * icon and selected styling. getView reuses rows through a ViewHolder kept in the row's tag, fills
 * the texts, then calls notifyState to style the row from Pack.isSelect(). Taps are forwarded to
 * the ChoicePackInterface as a position. The adapter changes no selection itself, so the look
 * changes only when the list is redrawn, for example via setData.
 */
package com.free.vpn.proxy.vpnunion.sky.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.free.vpn.proxy.vpnunion.sky.R;
import com.free.vpn.proxy.vpnunion.sky.bean.Pack;
import com.free.vpn.proxy.vpnunion.sky.util.ChoicePackInterface;

import java.util.List;

public class PackAdapter extends android.widget.BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<Pack> data;

    /**
     * The packInterface is required, because every row tap calls it without a null check.
     */
    public PackAdapter(Context context, List<Pack> data, ChoicePackInterface packInterface) {
        super();
        this.context = context;
        this.data = data;
        this.inflater = LayoutInflater.from(context);
        this.packInterface = packInterface;
    }

    public void setData(List<Pack> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Pack getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across setData calls.
        return position;
    }

    /**
     * notifyState styles whichever holder getView last stored here, so it must be called right
     * after getView assigns the row being built.
     */
    private ViewHolder holder = null;
    private ChoicePackInterface packInterface;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A null convertView means no row to recycle, so the layout is inflated and its views
        // cached in a new holder stored as the tag. Reused rows read that holder back.
        if (convertView == null) {
            // Inflating without a parent means the layout's root layout parameters are not
            // applied.
            convertView = inflater.inflate(R.layout.item_pack, null);
            holder = new ViewHolder();
            holder.iv_chack = convertView.findViewById(R.id.iv_chack);
            holder.tv_top = convertView.findViewById(R.id.tv_top);
            holder.tv_right = convertView.findViewById(R.id.tv_right);
            holder.tv_tip = convertView.findViewById(R.id.tv_tip);

            holder.rl_item_pack = convertView.findViewById(R.id.rl_item_pack);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Pack bean = getItem(position);
        holder.tv_top.setText(bean.getPackName());
        holder.tv_right.setText(bean.getContent());
        holder.tv_tip.setText(bean.getPackTime());
        // Every row sets both selected and unselected styles, so a recycled row never keeps the
        // previous item's look.
        if (bean.isSelect()) {
            notifyState(true);
        } else {
            notifyState(false);
        }

        holder.rl_item_pack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured at bind time, so after a data change without a redraw
                // it may point at another pack.
                packInterface.choicePack(position);
            }
        });

        return convertView;
    }


    /**
     * Selected rows get select05, the list_pack_select background and the shape_pack tip.
     * Unselected rows get select04, list_pack_no and shape_pack_select.
     */
    private void notifyState(boolean selected) {

        if (selected) {
            holder.iv_chack.setImageResource(R.mipmap.select05);
            holder.rl_item_pack.setBackground(context.getResources().getDrawable(R.drawable.list_pack_select));
            holder.tv_tip.setBackground(context.getResources().getDrawable(R.drawable.shape_pack));
        } else {
            holder.iv_chack.setImageResource(R.mipmap.select04);
            holder.rl_item_pack.setBackground(context.getResources().getDrawable(R.drawable.list_pack_no));
            holder.tv_tip.setBackground(context.getResources().getDrawable(R.drawable.shape_pack_select));
        }
    }


    /**
     * Caches the row's child views so recycled rows skip findViewById.
     */
    private class ViewHolder {
        TextView tv_top;
        TextView tv_right;
        TextView tv_tip;
        ImageView iv_chack;
        RelativeLayout rl_item_pack;
    }

}
