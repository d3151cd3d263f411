/*
 * Runs the VPN tunnel: a start request on the binder builds a TUN interface on a background thread
 * and hands its descriptor, v2rayInstance and the profile's config to a TTVPNThread, while a
 * TrafficMonitorThread samples traffic. Clients bind with the app's own action to get the
 * AIDLService binder and register AIDLCallback objects. These receive state changes and, while at
 * least one is registered, per-second traffic rates and totals from TrafficMonitor. Stop requests
 * from the binder, revocation, low memory or a local broadcast all end in stopV2ray, which tears
 * everything down and stops the service.
 */
package com.free.vpn.proxy.vpnunion.sky.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.free.vpn.proxy.vpnunion.sky.AppLoader;
import com.free.vpn.proxy.vpnunion.sky.AIDLCallback;
import com.free.vpn.proxy.vpnunion.sky.AIDLService;
import com.free.vpn.proxy.vpnunion.sky.AIDLProfile;
import com.free.vpn.proxy.vpnunion.sky.base.Constant;
import com.free.vpn.proxy.vpnunion.sky.bean.TrafficMonitor;
import com.free.vpn.proxy.vpnunion.sky.util.TTVPNThread;
import com.free.vpn.proxy.vpnunion.sky.util.TrafficMonitorThread;
import com.free.vpn.proxy.vpnunion.sky.util.Utils;

import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import v2ray.Instance;

public class TTVpnService extends VpnService implements Runnable {
    private final String TAG = "XMVpnService";
    /**
     * Volatile because getState is answered on binder threads while changeState writes the field
     * from a main-looper task.
     */
    private volatile int state = Constant.STOPPED;
    private NotificationManager mNotificationManager = null;
    private NotificationCompat.Builder mBuilder = null;
    private AIDLProfile profile;
    private ParcelFileDescriptor mInterface;
    private ByteBuffer buffer = ByteBuffer.allocate(1501);
    public TTVPNThread vpnThread = null;
    private TrafficMonitorThread trafficMonitorThread = null;
    private Timer timer = null;
    private int callbacksCount;
    private TTNotification notification;
    public Instance v2rayInstance;
    /**
     * Iteration over this list must always be a beginBroadcast/finishBroadcast pair, and only one
     * broadcast may be in progress at a time.
     */
    private RemoteCallbackList callbacks = new RemoteCallbackList<AIDLCallback>();
    private ReceiveMessageHandler msgReceiver = null;

    public static final int NOTIFICATION_PENDING_INTENT_CONTENT = 0;
    public static final int NOTIFICATION_PENDING_INTENT_STOP_V2RAY = 1;
    public static final int NOTIFICATION_ID = 1;


    @Override
    public void onCreate() {
        super.onCreate();
        msgReceiver = new ReceiveMessageHandler(this);
        try {
            IntentFilter filter = new IntentFilter("com.free.vpn.proxy.vpnunion.sky.action.service");
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction("com.free.vpn.proxy.vpnunion.sky.action.start");
            filter.addAction("com.free.vpn.proxy.vpnunion.sky.action.stop");
            // Registered as not exported, so only this app's own broadcasts and system broadcasts
            // such as screen on/off reach the receiver; onDestroy unregisters it.
            ContextCompat.registerReceiver(this, msgReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The profile is stored before the thread starts because setup reads its target-app list.
     * The work runs off the calling binder thread, and an empty config only shows a toast without
     * building any interface.
     */
    private void startV2ray(AIDLProfile profile) {
        this.profile = profile;
        new Thread(() -> {
            if (profile.getConfig().length() > 0) {
                setup(profile.getConfig());
            } else {
                Utils.toast("配置文件错误");
            }
        }).start();
    }


    /**
     * Each reference is null-checked and cleared, so calling this when nothing runs only removes
     * the notification, resets the counters and stops the service.
     */
    private void stopV2ray() {
        if (vpnThread != null) {
            // stop vpnThread
            vpnThread.stopThread();
            vpnThread = null;
        }

        cancelNotification();
        TrafficMonitor.reset();
        if (trafficMonitorThread != null) {
            trafficMonitorThread.stopThread();
            trafficMonitorThread = null;
        }

        // stop the service if was actually started
        stopSelf();
    }

    /**
     * The four counters are read once so every callback gets the same snapshot; a failing callback
     * is caught so the remaining clients are still notified.
     */
    public void updateTrafficRate() {
        AppLoader.applicationHandler.post(() -> {
            long txRate = TrafficMonitor.txRate;
            long rxRate = TrafficMonitor.rxRate;
            long txTotal = TrafficMonitor.txTotal;
            long rxTotal = TrafficMonitor.rxTotal;

            final int n = callbacks.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    ((AIDLCallback) callbacks.getBroadcastItem(i)).trafficUpdated(txRate, rxRate, txTotal, rxTotal);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            callbacks.finishBroadcast();
        });
    }

    /**
     * Posted to the main looper; a state equal to the current one is dropped without notifying
     * anyone. The field changes only after all callbacks have run.
     */
    public void changeState(int newState) {
        new Handler(getMainLooper()).post(() -> {
            if (this.state == newState) {
                return;
            }
            final int n = callbacks.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    ((AIDLCallback) callbacks.getBroadcastItem(i)).stateChanged(newState, "");
                } catch (Exception e) {
                    // Ignore
                }
            }
            callbacks.finishBroadcast();
            this.state = newState;
        });
    }

    public final AIDLService binder = new AIDLService.Stub() {
        @Override
        public int getState() {
            return TTVpnService.this.state;
        }

        @Override
        public void start(AIDLProfile profile) {
            startV2ray(profile);
        }


        @Override
        public void stop() {
            stopV2ray();
        }

        @Override
        public synchronized void registerCallback(AIDLCallback cb) throws RemoteException {
            // Only successful registrations count. The first one starts a daemon Timer that waits
            // 1 s, then every 1 s asks TrafficMonitor.updateRate and broadcasts only when that
            // returns true.
            if (cb != null && callbacks.register(cb)) {
                callbacksCount += 1;
                if (callbacksCount != 0 && timer == null) {
                    final TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            if (TrafficMonitor.updateRate()) {
                                updateTrafficRate();
                            }
                        }
                    };

                    timer = new Timer(true);
                    timer.schedule(task, 1000, 1000);
                }

                // The new client gets an immediate snapshot instead of waiting for the first timer
                // tick.
                TrafficMonitor.updateRate();
                cb.trafficUpdated(TrafficMonitor.txRate, TrafficMonitor.rxRate,
                        TrafficMonitor.txTotal, TrafficMonitor.rxTotal);
            }
        }


        @Override
        public synchronized void unregisterCallback(AIDLCallback cb) {
            // When the count reaches zero the timer is cancelled and cleared; a cancelled Timer
            // can't be rescheduled, so the next registration creates a new one.
            if (cb == null || !callbacks.unregister(cb)) {
                return;
            }

            callbacksCount -= 1;
            if (callbacksCount == 0 && timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    };


    @Override
    public IBinder onBind(Intent intent) {
        // A system bind with SERVICE_INTERFACE must go to VpnService.onBind. The app's own action
        // gets the AIDLService binder, and any other action gets null, which refuses the bind.
        if (SERVICE_INTERFACE.equals(intent.getAction())) {
            // 绑定的是VPN服务，传入到父类中，系统绑定后会监听配置
            return super.onBind(intent);
        } else if ("com.free.vpn.proxy.vpnunion.sky.SERVICE".equals(intent.getAction())) {
            return (IBinder) binder;
        }
        return null;
    }

    public int getState() {
        return state;
    }

    @Override
    public void onRevoke() {
        // Called when the user or another VPN app takes the tunnel away, so the threads and
        // notification are torn down first.
        stopV2ray();
        super.onRevoke();
    }

    @Override
    public void onLowMemory() {
        stopV2ray();
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(msgReceiver);
        if (timer != null) timer.cancel();

        cancelNotification();
    }

    public void setup(String parameters) {
        // A non-null intent means the user hasn't yet consented to this VPN, so setup returns
        // silently without creating an interface.
        Intent prepare = VpnService.prepare(this);
        if (prepare != null) {
            return;
        }
        // 这里可以定义虚拟网卡地址和路由地址，为了方便，这里只允许ipv4
        Builder builder = new Builder();
        builder.setMtu(1500);
        builder.addAddress("10.233.233.233", 30);
        // A zero-length prefix routes all IPv4 traffic into the tunnel; the single interface
        // address uses a /30 prefix.
        builder.addRoute("0.0.0.0", 0);
        builder.addDnsServer("8.8.8.8");
        builder.setSession("V2Ray");

        // The list is comma-separated package names, for example "a.b,c.d," splits into "a.b" and
        // "c.d". Empty entries are skipped, and the first unknown package name ends the loop, so
        // later names are not added.
        String app = profile.getTargetApp();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !app.equals("")) {
            // 选中的使用VPN 其他不用 Select the use of VPN others do not use
            final String[] apps = app.split(",");
            try {
                for (int i = 0; i < apps.length; i++) {
                    if (!TextUtils.isEmpty(apps[i])) {
                        builder.addAllowedApplication(apps[i]);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            try {
                // 本应用自身不走VPN Exclude this app from the VPN
                builder.addDisallowedApplication(getPackageName());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // The interface must exist before the worker thread is created because the thread receives
        // its descriptor.
        mInterface = builder.establish();
        vpnThread = new TTVPNThread(this, mInterface, v2rayInstance, parameters);
        vpnThread.start();
        notification = new TTNotification(this, false);
        // Counters are zeroed before the monitor thread starts, so totals cover only this session.
        TrafficMonitor.reset();
        trafficMonitorThread = new TrafficMonitorThread();
        trafficMonitorThread.start();
        Log.e(TAG, "TrafficMonitorThread start" );
    }

    /**
     * Holds the service through a SoftReference, so each action checks it for null before calling
     * stopV2ray.
     */
    private class ReceiveMessageHandler extends BroadcastReceiver {
        private SoftReference<TTVpnService> mReference;

        public ReceiveMessageHandler(TTVpnService vpnService) {
            this.mReference = new SoftReference<>(vpnService);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            TTVpnService vpnService = mReference.get();

            // A missing "key" extra defaults to 0, which matches no case; only MSG_STATE_STOP acts,
            // and the other two are only logged.
            int key = intent.getIntExtra("key", 0);
            switch (key) {
                case Constant.MSG_UNREGISTER_CLIENT:
                    Log.d("com.free.vpn.proxy.vpnunion.sky", "MSG_UNREGISTER_CLIENT");
                    break;
                case Constant.MSG_STATE_START:
                    Log.d("com.free.vpn.proxy.vpnunion.sky", "MSG_STATE_START");
                    break;
                case Constant.MSG_STATE_STOP:
                    Log.e("service", "MSG_STATE_STOP ");
                    if (vpnService != null) {
                        vpnService.stopV2ray();
                    }
                    break;
            }
            String action = intent.getAction();
            // Screen on/off only log; the stop action stops the tunnel, and other actions fall
            // through without effect.
            switch (Objects.requireNonNull(action)) {
                case Intent.ACTION_SCREEN_OFF:
                    Log.d("com.free.vpn.proxy.vpnunion.sky", "SCREEN_OFF, stop querying stats");
                    break;
                case Intent.ACTION_SCREEN_ON:
                    Log.d("com.free.vpn.proxy.vpnunion.sky", "SCREEN_ON, start querying stats");
                    break;
                case "com.free.vpn.proxy.vpnunion.sky.action.stop":
                    Log.e(TAG, "BROADCAST_ACTION_V2RAY_STOP stopV2ray");
                    if (vpnService !=null){
                        vpnService.stopV2ray();
                    }

                    break;
            }
        }
    }

    private void cancelNotification() {
        // Passing true removes the foreground notification; the TTNotification is destroyed only
        // if setup created one.
        stopForeground(true);
        if (notification != null) {
            notification.destroy();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed; the start intent itself is
        // ignored.
        return START_STICKY;
    }

    @Override
    public void run() {
    }
}
