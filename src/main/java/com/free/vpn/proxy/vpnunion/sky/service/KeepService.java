/*
 * Keeps a repeating wakeup alarm alive for as long as this service exists: creation schedules a
 * broadcast to AlarmReceiver every 60 seconds, and destruction cancels it. The service is sticky
 * and refuses binding.
 */
package com.free.vpn.proxy.vpnunion.sky.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.free.vpn.proxy.vpnunion.sky.base.AlarmReceiver;

public class KeepService extends Service {
    private static final String TAG = "KeepService";

    @Override
    public void onCreate() {
        super.onCreate();

        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.setAction("task.intent.action.notice");
        // 发送包含intent的广播
        PendingIntent pi = PendingIntent.getBroadcast(this,
                0, intent,  PendingIntent.FLAG_IMMUTABLE);
        // The first alarm is due now and then repeats every 60000 ms of elapsed time, waking the
        // device if it sleeps.
        long dateTime =  SystemClock.elapsedRealtime();
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                dateTime, 60000L, pi);

    }

    public void onDestroy() {
        super.onDestroy();

        // Same component, action and request code as in onCreate, so the PendingIntent matches the
        // scheduled one and cancel removes that alarm.
        Intent stickyIntent = new Intent(this, AlarmReceiver.class);
        stickyIntent.setAction("task.intent.action.notice");
        PendingIntent broadcast = PendingIntent.getBroadcast(this,
                0, stickyIntent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(broadcast);
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }


}
