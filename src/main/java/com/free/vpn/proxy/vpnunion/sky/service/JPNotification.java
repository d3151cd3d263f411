/*
 * Keeps the VPN service's foreground notification (id 1) in step with screen and lock state, and
 * shows live traffic figures while the screen is on. A screen broadcast receiver feeds update().
 * Unless forced, update() acts only while the service reports CONNECTED. Screen-on registers an
 * AIDL callback on the service binder, and each trafficUpdated call rewrites the text and reposts;
 * screen-off hides the notification and unregisters the callback. destroy() must run when the
 * tunnel stops to release the receiver and the callback and remove the notification.
 */
package com.free.vpn.proxy.vpnunion.sky.service;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.os.RemoteException;

import androidx.core.content.ContextCompat;

import com.free.vpn.proxy.vpnunion.sky.AIDLCallback;
import com.free.vpn.proxy.vpnunion.sky.R;
import com.free.vpn.proxy.vpnunion.sky.base.Constant;
import com.free.vpn.proxy.vpnunion.sky.bean.TrafficMonitor;
import com.free.vpn.proxy.vpnunion.sky.ui.MainActivity;

public class JPNotification {

    /**
     * Set only on Android O and above; setVisible reads it only behind the same version check.
     */
    private NotificationChannel mChannel = null;
    private JPService service;
    private Notification.Builder builder;
    /**
     * Starts true, so a first setVisible(false, ...) counts as a change and lowers the importance.
     */
    private boolean isVisible = true;
    private NotificationManager notificationManager;
    private Notification.BigTextStyle style;
    private BroadcastReceiver lockReceiver;
    /**
     * Guards unregisterCallback so the binder is asked to unregister only after a registration was
     * recorded.
     */
    private boolean callbackRegistered = false;
    private boolean showOnUnlock;
    private IntentFilter screenFilter;
    private KeyguardManager keyGuard;

    public JPNotification(JPService vpnService, boolean showOnUnlock) {
        lockReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Passes forceShow false, so screen events are ignored unless the service is
                // CONNECTED.
                update(intent.getAction(), false);
            }
        };
        service = vpnService;
        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must equal the one given to setChannelId below, or the notification
            // has no channel on O and above.
            mChannel = new NotificationChannel("vpn_channel", service.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(mChannel);

            PendingIntent contentIntent = PendingIntent.getActivity(service, 0,
                    new Intent(service, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), PendingIntent.FLAG_IMMUTABLE);
            builder = new Notification.Builder(service).setChannelId("vpn_channel")
                    .setContentTitle(service.getString(R.string.app_name))
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.ic_v);
        } else {
            builder = new Notification.Builder(vpnService)
                    .setWhen(0)
                    .setColor(ContextCompat.getColor(service, R.color.main_top_color))
                    .setTicker("正在运行")
                    .setContentTitle(service.getString(R.string.app_name))
                    .setContentIntent(PendingIntent.getActivity(service, 0,
                            new Intent(service, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), 0))
                    .setSmallIcon(R.drawable.ic_v);
        }
        this.showOnUnlock = showOnUnlock;

        keyGuard = (KeyguardManager) service.getSystemService(Context.KEYGUARD_SERVICE);
        style = new Notification.BigTextStyle(builder);
        PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
        // Forced once so the notification is shown even before the tunnel reports CONNECTED; e.g.
        // screen on and unlocked with showOnUnlock false gives setVisible(false, true), which
        // reposts at minimum importance and registers the callback.
        update(pm.isScreenOn() ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF, true);
        screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // User-present is listened for only when showOnUnlock is set; JPService passes false, so
        // unlocking alone never changes visibility there.
        if (this.showOnUnlock) screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        service.registerReceiver(lockReceiver, screenFilter);
    }

    public void destroy() {
        if (lockReceiver != null) {
            service.unregisterReceiver(lockReceiver);
            lockReceiver = null;
        }
        unregisterCallback();

        // cancel(1) uses the same id that show() passes to startForeground.
        service.stopForeground(true);
        notificationManager.cancel(1);
    }

    public void show() {
        service.startForeground(1, builder.build());
    }

    /**
     * A change of visibility always reposts; an unchanged one reposts only when show is true, so
     * setVisible(false, false) while already hidden does nothing.
     */
    public void setVisible(boolean visible, boolean show) {
        if (isVisible != visible) {
            isVisible = visible;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                mChannel.setImportance(isVisible ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_MIN);
            else
                builder.setPriority(isVisible ? Notification.PRIORITY_LOW : Notification.PRIORITY_MIN);
            show();
        } else if (show) {
            show();
        }
    }

    public void unregisterCallback() {
        if (callbackRegistered) {
            try {
                // On the service side this lowers the callback count, and the traffic timer stops
                // when the count reaches zero.
                service.binder.unregisterCallback(callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            callbackRegistered = false;
        }
    }

    /**
     * Called by the service's one-second timer while registered; each call reposts the whole
     * notification.
     */
    private final AIDLCallback.Stub callback = new AIDLCallback.Stub() {
        @Override
        public void trafficUpdated(long txRate, long rxRate, long txTotal, long rxTotal) throws RemoteException {
            String txRateStr = TrafficMonitor.formatTraffic(txRate);
            String rxRateStr = TrafficMonitor.formatTraffic(rxRate);
            String txTotalStr = TrafficMonitor.formatTraffic(txTotal);
            String rxTotalStr = TrafficMonitor.formatTraffic(rxTotal);
            // The stat_summary resource takes four strings in this order: send rate, receive rate,
            // send total, receive total.
            String summary = String.format(service.getString(R.string.stat_summary), txRateStr, rxRateStr, txTotalStr, rxTotalStr);
            builder.setContentText(summary);
            show();
        }

        @Override
        public void stateChanged(int s, String profileName) throws RemoteException {

        }
    };

    public void update(String action, boolean forceShow) {
        if (forceShow || service.getState() == Constant.CONNECTED) {
            switch (action) {
                case Intent.ACTION_SCREEN_ON:
                    // Visible only when showOnUnlock is set and the keyguard is not up.
                    // Registering again is harmless, because the service ignores a callback its
                    // list already holds.
                    setVisible(showOnUnlock && !keyGuard.inKeyguardRestrictedInputMode(), forceShow);
                    try {
                        service.binder.registerCallback(callback);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    callbackRegistered = true;
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    // Hiding and unregistering together stop the one-second reposts while the
                    // screen is off.
                    setVisible(false, forceShow);
                    unregisterCallback();
                    break;
                case Intent.ACTION_USER_PRESENT:
                    setVisible(showOnUnlock, forceShow);
                    break;
                default:
                    break;
            }
        }
    }
}
