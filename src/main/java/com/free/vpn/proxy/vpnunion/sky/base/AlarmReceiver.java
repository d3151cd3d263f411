/*
 * Relays an alarm: on an intent with action task.intent.action.notice it sends a new broadcast
 * with action task.intent.action.flush_user, leaving the work to whatever listens for that action.
 */
package com.free.vpn.proxy.vpnunion.sky.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public  class AlarmReceiver extends BroadcastReceiver {

    private Context context;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        this.context = context;
        Log.e("jy","收到定时广播0");
        if (intent.getAction().equals("task.intent.action.notice")) {
            Log.e("jy","收到定时广播");
            Intent flushIntent=new Intent();
            flushIntent.setAction("task.intent.action.flush_user");
            context.sendBroadcast(flushIntent);
        }
    }
}
