/*
 * Manages the VPN service's foreground notification. The constructor builds the channel and
 * builder, then listens for screen on/off broadcasts, plus user-present when enabled, through a
 * registered receiver. Each event passes through update. While the service reports CONNECTED,
 * update adjusts visibility and registers or drops an AIDL callback whose traffic updates re-post
 * the notification through show. destroy must be called to unregister the receiver and callback
 * and remove the notification.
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
import com.free.vpn.proxy.vpnunion.sky.MainActivity;
import com.free.vpn.proxy.vpnunion.sky.R;
import com.free.vpn.proxy.vpnunion.sky.base.Constant;
import com.free.vpn.proxy.vpnunion.sky.util.Utils;

public class TTNotification {
  private BroadcastReceiver lockReceiver;
  private TTVpnService service;
  private NotificationManager notificationManager;
  private IntentFilter screenFilter;
  private Notification.BigTextStyle style;
  private KeyguardManager keyGuard;
  private boolean showOnUnlock;
  private Notification.Builder builder;
  private boolean callbackRegistered = false;
  private boolean isVisible = true;
  private NotificationChannel mChannel = null;
  /**
   * AIDLCallback的实现
   */
  private final AIDLCallback.Stub callback = new AIDLCallback.Stub() {

    @Override
    public void stateChanged(int state, String msg) throws RemoteException {

    }

    @Override
    public void trafficUpdated(long upload, long download, long uploadTotal, long downloadTotal)
        throws RemoteException {
      show();
    }
  };

  public TTNotification(TTVpnService service, boolean showOnUnlock) {
    this.service = service;
    notificationManager =
        (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    // From Android O a channel is created at low importance, and its id must match setChannelId
    // below; older versions set colour, ticker and a zero timestamp instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      mChannel = new NotificationChannel("vpn_channel", service.getString(R.string.app_name),
          NotificationManager.IMPORTANCE_LOW);

      notificationManager.createNotificationChannel(mChannel);
      builder = new Notification.Builder(service).setChannelId("vpn_channel")
          .setContentTitle(service.getString(R.string.app_name))
          .setContentIntent(PendingIntent.getActivity(service, TTVpnService.NOTIFICATION_PENDING_INTENT_CONTENT,
              new Intent(service, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), PendingIntent.FLAG_IMMUTABLE))
          .setSmallIcon(R.drawable.ic_v);
    } else {

      builder = new Notification.Builder(service).setWhen(0)
          .setColor(ContextCompat.getColor(service, R.color.purple_200))
          .setTicker("正在运行")
          .setContentTitle(service.getString(R.string.app_name))
          .setContentIntent(PendingIntent.getActivity(service, TTVpnService.NOTIFICATION_PENDING_INTENT_CONTENT,
              new Intent(service, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), 0))
          .setSmallIcon(R.drawable.ic_v);
    }
    // Honoured only when Utils.isLollipopOrAbove also returns true.
    this.showOnUnlock = showOnUnlock && Utils.isLollipopOrAbove();

    keyGuard = (KeyguardManager) service.getSystemService(Context.KEYGUARD_SERVICE);
    style = new Notification.BigTextStyle(builder);

    PowerManager powerManager = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
    // Passing init true makes this first update run before the service reports CONNECTED. It
    // always posts the notification: on screen-on show is forced by init, and on screen-off
    // isVisible flips from true to false.
    update(powerManager.isScreenOn() ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF, true);

    screenFilter = new IntentFilter();
    screenFilter.addAction(Intent.ACTION_SCREEN_ON);
    screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
    // The unlock action is only listened for when showOnUnlock holds, since only then can
    // unlocking raise visibility.
    if (this.showOnUnlock) {
      screenFilter.addAction(Intent.ACTION_USER_PRESENT);
    }

    service.registerReceiver(lockReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        update(intent.getAction(), false);
      }
    }, screenFilter);
  }

  /**
   * Stops screen broadcasts first, then drops the traffic callback, then leaves foreground and
   * cancels by the shared NOTIFICATION_ID; the receiver is nulled so a second call skips
   * unregistering it.
   */
  public void destroy() {
    if (lockReceiver != null) {
      service.unregisterReceiver(lockReceiver);
      lockReceiver = null;
    }
    unregisterCallback();
    service.stopForeground(true);
    notificationManager.cancel(TTVpnService.NOTIFICATION_ID);
  }

  public void show() {
    service.startForeground(TTVpnService.NOTIFICATION_ID, builder.build());
  }

  /**
   * Changes importance or priority only on a real visibility change and then always re-posts. For
   * example, isVisible true with visible false drops to MIN and calls show, while an unchanged
   * value re-posts only when show is true.
   */
  public void setVisible(boolean visible, boolean show) {
    if (isVisible != visible) {
      isVisible = visible;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        mChannel.setImportance(
            (visible) ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_MIN);
      } else {
        builder.setPriority((visible) ? Notification.PRIORITY_LOW : Notification.PRIORITY_MIN);
      }
      show();
    } else if (show) {
      show();
    }
  }

  /**
   * Guarded by callbackRegistered so screen-off followed by destroy unregisters once; the flag is
   * cleared even when the remote call throws.
   */
  public void unregisterCallback() {
    if (callbackRegistered) {
      try {
        service.binder.unregisterCallback(callback);
      } catch (RemoteException e) {
        e.printStackTrace();
      }
      callbackRegistered = false;
    }
  }

  public void update(String action, boolean init) {
    // Outside the initial call, broadcasts are ignored unless the service state equals
    // Constant.CONNECTED.
    if (init || service.getState() == Constant.CONNECTED) {

      switch (action) {
        case Intent.ACTION_SCREEN_ON: {
          // Visible only if unlock showing is enabled and the keyguard is not restricting input;
          // the flag below is set even if registration throws.
          setVisible(showOnUnlock && !keyGuard.inKeyguardRestrictedInputMode(), init);
          try {
            service.binder.registerCallback(callback);
          } catch (RemoteException e) {
            e.printStackTrace();
          }
          callbackRegistered = true;
          break;
        }
        case Intent.ACTION_SCREEN_OFF:
          // Hides the notification and stops traffic callbacks, so no refreshes are posted while
          // the screen is off.
          setVisible(false, init);
          unregisterCallback();
          break;
        case Intent.ACTION_USER_PRESENT:
          setVisible(showOnUnlock, init);
          break;
      }
    }
  }
}
