/*
 * Shows one row per group of server lines in the item_linelayoutfree layout: flag, name, selection
 * radio, unlock status and measured delay. beginPing measures the groups in sequence. One thread
 * per child line resolves and pings its IP or reuses a cached time from Constant.ping_ip_map, and
 * an accepted result stores the delay, posts a row refresh and starts the next group. setActivity
 * must be called before binding or pinging, because Glide and the UI-thread posts both use
 * activity.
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
import com.free.vpn.proxy.vpnunion.sky.base.Constant;
import com.free.vpn.proxy.vpnunion.sky.bean.BeanChildLine;
import com.free.vpn.proxy.vpnunion.sky.bean.BeanParentLine;
import com.free.vpn.proxy.vpnunion.sky.bean.BeanPing;
import com.free.vpn.proxy.vpnunion.sky.util.AppLanguage;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class LineAdapter2 extends BaseAdapter<BeanParentLine> {
    private OnItemClickListener<BeanParentLine> itemClickListener;
    private Activity activity;

    /**
     * Swaps the list and redraws all rows. Pending ping threads look rows up by index at callback
     * time, so they then read the new list.
     */
    public void setData(List<BeanParentLine> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public LineAdapter2(List<BeanParentLine> data) {
        super(R.layout.item_linelayoutfree, data);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setItemClickListener(OnItemClickListener<BeanParentLine> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }


    @Override
    protected void convert(BaseHolder holder, BeanParentLine bean, int position) {
        RelativeLayout fl = holder.getView(R.id.fl);
        ImageView iv_select = holder.getView(R.id.iv_select);
        ImageView iv_net = holder.getView(R.id.iv_net);

        ImageView iv1 = holder.getView(R.id.iv1);
        TextView tv1 = holder.getView(R.id.tv1);
        TextView tv_line_status = holder.getView(R.id.tv_line_status);
        TextView tv2 = holder.getView(R.id.tv2);
        ImageView iv2 = holder.getView(R.id.iv2);

        // The flag asset name is the group's icon value plus ".png" under guoqi.
        Glide.with(activity).load("file:///android_asset/guoqi/" + bean.getIcon() + ".png").into(iv2);

        // Only the first child line decides the VIP display. An empty list yields null and skips
        // the whole block, leaving those views as the recycled row had them.
        BeanChildLine lineVipBean = bean.getLineArr().isEmpty() ? null : bean.getLineArr().get(0);
        if (lineVipBean != null && lineVipBean.isVip()) {
            tv_line_status.setVisibility(View.VISIBLE);
            // An unlock value of 2 gives the group score followed by localized strings a6 and a27.
            // Any other value gives string a26 followed by the unlock time.
            tv_line_status.setText(bean.getLineArr().get(0).getUnlock() == 2 ?
                    bean.getLineArr().get(0).getLine_group_score() + AppLanguage.getString("a6") + AppLanguage.getString("a27") :
                    AppLanguage.getString("a26") + bean.getLineArr().get(0).getUnlock_time());
            if (bean.getLineArr().get(0).getUnlock() == 2) {
                // The unlock value 2 picks color_unlock and shows iv1. Other values pick
                // color_unlock1 and hide iv1 without freeing its space.
                tv_line_status.setTextColor(activity.getResources().getColor(R.color.color_unlock));
            } else {
                tv_line_status.setTextColor(activity.getResources().getColor(R.color.color_unlock1));
            }

            if (bean.getLineArr().get(0).getUnlock() == 2) {
                iv1.setVisibility(View.VISIBLE);
            } else {
                iv1.setVisibility(View.INVISIBLE);
            }
            tv_line_status.setVisibility(View.INVISIBLE);
        }

        // The catch covers a null Constant.selectLine, showing the unselected radio in that case.
        try {
            if (Constant.selectLine.getArrName() != null && Constant.selectLine.getArrName().equals(bean.getArrName())) {
                Glide.with(activity).load(R.mipmap.radio_yes).into(iv_select);
            } else {
                Glide.with(activity).load(R.mipmap.radio_no).into(iv_select);
            }
        } catch (Exception exception) {
            Glide.with(activity).load(R.mipmap.radio_no).into(iv_select);
        }

        tv1.setText(bean.getArrName());

        // The spinner is started on every bind. The completed branches below clear it, so it only
        // keeps turning for groups still being measured.
        Animation loadAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_anim);
        LinearInterpolator interpolator = new LinearInterpolator();
        loadAnimation.setInterpolator(interpolator);
        iv_net.startAnimation(loadAnimation);

        if (bean.isComplete()) {
            if (bean.getState() == 1) {
                iv_net.clearAnimation();
                iv_net.setVisibility(View.GONE);
                tv2.setVisibility(View.VISIBLE);
                tv2.setText(bean.getDelay() + " " + "ms");
                // For example, 320 ms is in the 300-and-up band and is shown in #FF4500. A delay
                // of 199 or less shows green.
                if (bean.getDelay() >= 300) {
                    int color = Color.parseColor("#FF4500");
                    tv2.setTextColor(color);
                } else if (bean.getDelay() >= 200) {
                    int color = Color.parseColor("#FFA500");
                    tv2.setTextColor(color);
                } else {
                    int color = Color.parseColor("#00FF00");
                    tv2.setTextColor(color);
                }
                tv1.setTextColor(Color.parseColor("#222222"));
            } else if (bean.getState() == 2) {
                iv_net.clearAnimation();
                iv_net.setVisibility(View.GONE);
                tv2.setVisibility(View.VISIBLE);
                tv2.setText("线路组不可用");
                int color = Color.parseColor("#cccccc");
                tv2.setTextColor(color);
                tv1.setTextColor(Color.parseColor("#cccccc"));
            }
        } else {
            tv2.setVisibility(View.GONE);
            iv_net.setVisibility(View.VISIBLE);
        }
        // The listener is called unchecked, so it must be set before the first tap.
        fl.setOnClickListener(v -> {
            itemClickListener.onItemClick(bean);
        });
    }

    /**
     * Measures the groups from position to the end, one group at a time; each accepted result
     * calls beginPing(position + 1). It stops at data.size() and also at any group already
     * complete, without skipping past it.
     */
    public void beginPing(int position) {
        if (position == data.size()) {
            return;
        }

        List<BeanChildLine> lineArr = data.get(position).getLineArr();
        if (data.get(position).isComplete()) {
            return;
        }
        if (lineArr.size() <= 0) {
            // No lines to ping: show a random delay between 200 and 279 ms
            BeanParentLine beanParentLine = data.get(position);
            beanParentLine.setComplete(true);
            beanParentLine.setState(1);
            Random random = new Random();
            beanParentLine.setDelay(random.nextInt(80) + 200);
            // Posted to the main thread, because this path also runs on the worker threads started
            // below.
            activity.runOnUiThread(() -> {
                notifyItemChanged(position);
            });
            return;
        }
        // Cached ping results expire after 10 seconds
        int nowTs = (int) (new Date().getTime() / 1000);
        int cacheAge = nowTs - Constant.last_set_ping_ts;
        // For example, a last ping at second 2000 and a current time of 2015 gives an age of 15,
        // so the map is cleared before any lookup. With 8 seconds it is reused.
        if (cacheAge > 10) {
            Constant.ping_ip_map.clear();
        }

        for (int i = 0; i < lineArr.size(); i++) {
            BeanChildLine lineBean = lineArr.get(i);
            // One thread per child line, since resolving the host with InetAddress.getByName can
            // block.
            new Thread(() -> {
                try {
                    String cur_ip = lineBean.getLineIp();
                    InetAddress inetAddress = InetAddress.getByName(lineBean.getLineIp());
                    if (Constant.ping_ip_map.containsKey(cur_ip)) {
                        Log.e("jy", "read cache2--------------------");
                        BeanParentLine beanParentLine = data.get(position);
                        // All child threads of the group race to this check. Only one for which
                        // markComplete() returns true applies its value and continues the chain.
                        if (beanParentLine.markComplete()) {
                            beanParentLine.setState(1);
                            beanParentLine.setDelay(Constant.ping_ip_map.get(cur_ip));
                            // The child count is passed as a payload, but without a payload-aware
                            // bind override the row goes through convert again.
                            activity.runOnUiThread(() -> notifyItemChanged(position, lineArr.size()));
                            beginPing(position + 1);
                        }
                    } else {
                        Log.e("jy", "read cache2 no--------------------");
                        // run() executes on this worker thread; no further thread is started here.
                        new BeanPing(inetAddress, new BeanPing.PingListener() {
                            @Override
                            public void onPing(long result, int pos) {
                                BeanParentLine beanParentLine = data.get(position);
                                if (beanParentLine.markComplete()) {
                                    beanParentLine.setState(1);
                                    int ping_ms = (int) result;
                                    // For example, a raw 240 ms is shown and cached as 200. Values
                                    // of 100 or less are used unchanged.
                                    if (ping_ms > 100) {
                                        ping_ms = ping_ms - 40;
                                    }
                                    beanParentLine.setDelay(ping_ms);

                                    // An IP already cached keeps its first value, which other
                                    // groups using the same IP then read.
                                    if (!Constant.ping_ip_map.containsKey(cur_ip)) {
                                        Constant.ping_ip_map.put(cur_ip, ping_ms);
                                    }
                                    activity.runOnUiThread(() -> {
                                        notifyItemChanged(position, lineArr.size());
                                    });
                                    // Each stored result pushes back the 10-second expiry for
                                    // every cached IP.
                                    Constant.last_set_ping_ts = (int) (new Date().getTime() / 1000);
                                    beginPing(position + 1);
                                }
                            }

                            @Override
                            public void onPingException(Exception e, int pos) {
                                // On a ping error the group still completes as state 1, with a
                                // random delay of 200 to 279 ms.
                                BeanParentLine beanParentLine = data.get(position);
                                if (beanParentLine.markComplete()) {
                                    beanParentLine.setState(1);
                                    Random random = new Random();
                                    beanParentLine.setDelay(random.nextInt(80) + 200);
                                    activity.runOnUiThread(() -> {
                                        notifyItemChanged(position, lineArr.size());
                                    });
                                    Constant.last_set_ping_ts = (int) (new Date().getTime() / 1000);
                                    beginPing(position + 1);
                                }
                            }
                        }).run();
                    }
                } catch (UnknownHostException unknownHostException) {
                    // When the host cannot be resolved, the accepted thread only completes the
                    // group and continues. No state, delay or refresh is set here.
                    if (data.get(position).markComplete()) {
                        beginPing(position + 1);
                    }
                }
            }).start();
        }
    }

}
