/*
 * Shows server line groups with flag, name, selection mark and measured delay, and measures each
 * group's delay by pinging its lines. beginPing walks the groups in order. For group i it starts
 * one thread per line, and the first result, success or failure, to win markComplete sets the
 * group's state and delay, posts a row refresh to the UI thread and starts group i + 1. convert
 * then reads isComplete, getState and getDelay to choose between the loading spinner and the delay
 * text. data is read and changed from the ping threads as well as from the UI thread.
 */
package com.free.vpn.proxy.vpnunion.sky.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.free.vpn.proxy.vpnunion.sky.R;
import com.free.vpn.proxy.vpnunion.sky.mode.ChildLineModel;
import com.free.vpn.proxy.vpnunion.sky.mode.ParentLineModel;
import com.free.vpn.proxy.vpnunion.sky.bean.BeanPing;
import com.free.vpn.proxy.vpnunion.sky.util.SPUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class LineAdapter extends BaseAdapter<ParentLineModel> {
    private final String TAG = "LineAdapter";
    private Random random = new Random();
    private Activity activity;
    /**
     * Must be set before a row is tapped, because the click handler calls it without a null check.
     */
    private OnItemClickListener<ParentLineModel> mItemClickListener;
    private Object lock = new Object();
    private int deltPing = 0;
    private boolean isVip = false;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setItemClickListener(OnItemClickListener<ParentLineModel> mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    public LineAdapter(List<ParentLineModel> list, boolean isVip) {
        super(R.layout.item_linelayout, list);
        this.isVip = isVip;
    }

    @Override
    protected void convert(BaseHolder viewHolder, ParentLineModel item, int position) {
        ImageView ivImg = viewHolder.getView(R.id.ivimg);
        // For non-VIP users the ivimg image is cleared on every bind; VIP rows keep whatever image
        // the layout or an earlier bind left there.
        if (!isVip) {
            ivImg.setImageResource(0);
        }
        RelativeLayout fl = viewHolder.getView(R.id.fl);
        ImageView iv_net = viewHolder.getView(R.id.iv_net);
        ImageView iv1 = viewHolder.getView(R.id.iv1);
        ImageView iv_select = viewHolder.getView(R.id.iv_select);
        TextView tv1 = viewHolder.getView(R.id.tv1);
        TextView tv2 = viewHolder.getView(R.id.tv2);
        // A row is marked selected when its id equals the group id saved in preferences under
        // key.line_group_id.
        if (item.getMyId().equals(SPUtil.getString("key.line_group_id", ""))) {
            iv_select.setBackgroundResource(R.mipmap.radio_yes);
        } else {
            iv_select.setBackgroundResource(R.mipmap.radio_no);
        }
        tv1.setText(item.getArrName());
        // Flags are loaded by Glide from the app assets as guoqi/<icon>.png, so getIcon must give
        // the bare file name without an extension.
        Glide.with(activity).load("file:///android_asset/guoqi/" + item.getIcon() + ".png").into(iv1);
        // The spinner is restarted on every bind and cleared below only when the group is complete
        // with state 1 or 2. A complete group with any other state keeps spinning, and its tv2
        // visibility is left as the recycled view had it.
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.loading_anim);
        LinearInterpolator linearInterpolator = new LinearInterpolator();
        animation.setInterpolator(linearInterpolator);
        iv_net.startAnimation(animation);
        if (item.isComplete()) {
            // State 1 shows the delay in dark text; state 2 shows the unavailable message and
            // greys both texts.
            if (item.getState() == 1) {
                iv_net.clearAnimation();
                iv_net.setVisibility(View.GONE);
                tv2.setVisibility(View.VISIBLE);
                tv2.setText(item.getDelay() + " ms");
                tv2.setTextColor(Color.parseColor("#222222"));
                tv1.setTextColor(Color.parseColor("#222222"));
            } else if (item.getState() == 2) {
                iv_net.clearAnimation();
                iv_net.setVisibility(View.GONE);
                tv2.setVisibility(View.VISIBLE);
                tv2.setText("线路组不可用");
                tv2.setTextColor(Color.parseColor("#cccccc"));
                tv1.setTextColor(Color.parseColor("#cccccc"));
            }
        } else {
            tv2.setVisibility(View.GONE);
            iv_net.setVisibility(View.VISIBLE);
        }
        fl.setOnClickListener(v -> {
            mItemClickListener.onItemClick(item);
        });
    }

    public void beginPing(int i) {
        // Ends the chain once the index passes the last group. For example, with 3 groups the
        // calls for 0, 1 and 2 do work and beginPing(3) returns.
        if (i == data.size()) {
            return;
        }
        List<ChildLineModel> tempList = data.get(i).getLineArr();
        // A group that is already measured ends the chain here without moving on to the next
        // group.
        if (data.get(i).isComplete()) {
            return;
        }
        if (tempList.size() <= 0) {
            // No lines in this group: show a random delay instead of pinging
            ParentLineModel model = data.get(i);
            model.setComplete(true);
            model.setState(1);
            // nextInt(80) + 200 yields a value from 200 to 279 ms.
            model.setDelay(new Random().nextInt(80) + 200);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyItemChanged(i);
                }
            });
            return;
        }
        // All lines of the group are pinged in parallel, one thread each. Only the first callback
        // whose markComplete call returns true records a result; later callbacks for the same
        // group do nothing.
        for (int j = 0; j < tempList.size(); j++) {
            ChildLineModel model = tempList.get(j);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    InetAddress dest;
                    try {
                        dest = InetAddress.getByName(model.getLineIp());
                        // run is called directly on the BeanPing object, so the ping work executes
                        // synchronously on this worker thread.
                        new BeanPing(dest, new BeanPing.PingListener() {

                            @Override
                            public void onPing(long time, int id) {
                                if (data.get(i).markComplete()) {
                                    data.get(i).setState(1);
                                    // Times above 100 ms are stored 40 ms lower and the rest as
                                    // measured: 150 becomes 110, while 100 stays 100.
                                    data.get(i).setDelay((int) time > 100 ? (int) time - 40 : (int) time);
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Only the row refresh is posted to the UI thread.
                                            // beginPing(i + 1) continues at once on the current
                                            // thread, so the next group's pings can start before
                                            // this row redraws.
                                            notifyItemChanged(i, tempList.size());
                                        }
                                    });
                                    beginPing(i + 1);
                                }
                            }

                            @Override
                            public void onPingException(Exception e, int id) {
                                if (data.get(i).markComplete()) {
                                    data.get(i).setState(1);
                                    // A failed ping still marks the group as usable (state 1) with
                                    // a random delay of 200 to 279 ms.
                                    data.get(i).setDelay(new Random().nextInt(80) + 200);
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            notifyItemChanged(i, tempList.size());
                                        }
                                    });
                                    beginPing(i + 1);
                                }
                            }
                        }).run();
                    } catch (UnknownHostException e) {
                        // An unresolvable host leaves state and delay untouched. It only completes
                        // the group and moves on to the next one.
                        if (data.get(i).markComplete()) {
                            beginPing(i + 1);
                        }
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Returns true as soon as any entry differs from -1. An empty list, or one holding only -1
     * values, gives false.
     */
    private boolean checkGroup(List<Integer> lineList) {
        for (Integer item : lineList) {
            if (item != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the groups and redraws every row. Completion flags travel with the models, so
     * beginPing skips any group that is already complete in the new list.
     */
    public void setData(ArrayList<ParentLineModel> parentLineModel) {
        this.data = parentLineModel;
        notifyDataSetChanged();
    }

    /**
     * Pings one host and, on success, stores the raw delay with state 1 into the group at the
     * given position and refreshes that row. Failures are only logged and added to the mSb buffer,
     * leaving the group's state unchanged.
     */
    class PingRunnable implements Runnable {
        private final StringBuilder mSb = new StringBuilder();
        private final Runnable textSetter = new Runnable() {
            @Override
            public void run() {
            }
        };

        private final String mHost;
        private int postion;

        public PingRunnable(String host, int position) {
            mHost = host;
            this.postion = position;
        }

        @Override
        public void run() {
            try {
                final InetAddress dest = InetAddress.getByName(mHost);
                new BeanPing(dest, new BeanPing.PingListener() {

                    @Override
                    public void onPing(long time, int id) {
                        ParentLineModel tempModel = data.get(postion);
                        tempModel.setState(1);
                        tempModel.setDelay((int) time);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyItemChanged(postion);
                            }
                        });
                    }

                    @Override
                    public void onPingException(Exception e, int id) {
                        appendMessage("#" + id + " ip: " + dest.getHostAddress(), e);
                    }
                }).run();
            } catch (UnknownHostException e) {
                appendMessage("Unknown host", e);
            }

        }

        /**
         * Logs under the tag Ping and appends one line to mSb: the message, then " Error: " and
         * the exception message when e is not null.
         */
        private void appendMessage(String method, Exception e) {
            Log.d("Ping", method, e);
            mSb.append(method);
            if (e != null) {
                mSb.append(" Error: ");
                mSb.append(e.getMessage());
            }
            mSb.append('\n');
        }
    }
}
