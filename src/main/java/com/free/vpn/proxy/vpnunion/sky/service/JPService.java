/*
 * Runs a v2ray tunnel as an Android VpnService. A client binds with the app's service action and
 * calls start(profile); a background thread checks the config and calls setup(). setup() builds
 * the TUN interface, hands it and the config to JPThread, creates the notification and starts
 * traffic monitoring. Binder stop(), a stop broadcast, revocation and low memory all end in
 * stopV2ray(). Registered AIDL callbacks get traffic figures from a one-second timer that exists
 * only while at least one callback is registered, and get state changes through changeState().
 */
package com.free.vpn.proxy.vpnunion.sky.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.free.vpn.proxy.vpnunion.sky.AIDLCallback;
import com.free.vpn.proxy.vpnunion.sky.AIDLProfile;
import com.free.vpn.proxy.vpnunion.sky.AIDLService;
import com.free.vpn.proxy.vpnunion.sky.AppLoader;
import com.free.vpn.proxy.vpnunion.sky.base.Constant;
import com.free.vpn.proxy.vpnunion.sky.bean.TrafficMonitor;
import com.free.vpn.proxy.vpnunion.sky.util.JPThread;
import com.free.vpn.proxy.vpnunion.sky.util.Tools;
import com.free.vpn.proxy.vpnunion.sky.util.TrafficMonitorThread;

import java.lang.ref.SoftReference;
import java.util.Timer;
import java.util.TimerTask;

public class JPService extends VpnService implements Runnable {

    private final String TAG = JPService.class.getSimpleName();
    private ParcelFileDescriptor mInterface;
    private JPThread thread;
    /**
     * Written on the main looper by changeState and read from binder threads and JPNotification,
     * hence volatile.
     */
    private volatile int state = Constant.STOPPED;
    private static class ReceiveMessageHandler extends BroadcastReceiver {

        /**
         * A soft reference, so the receiver does not keep the service reachable on its own; every
         * use below checks for null.
         */
        private SoftReference<JPService> mReference;
        public ReceiveMessageHandler(JPService reference) {
            mReference = new SoftReference<>(reference);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final JPService service = mReference.get();
            // The key extra defaults to 0 and is checked apart from the action, so any broadcast
            // this receiver gets can stop the tunnel through it.
            final int key = intent.getIntExtra("key", 0);
            if (key == Constant.MSG_STATE_STOP){
                Log.e("service","MSG_STATE_STOP ");
                if(service != null)service.stopV2ray();
            }
            switch (intent.getAction()){
                case "com.free.vpn.proxy.vpnunion.sky.action.stop":
                    if(service != null)service.stopV2ray();
            }
        }
    }

    private ReceiveMessageHandler msgReceiver = null;
    private JPNotification notification;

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
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app; a failure is
            // caught so onCreate still finishes.
            ContextCompat.registerReceiver(this, msgReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startV2ray(AIDLProfile profile){
        this.profile = profile;
        // Runs off the binder thread so start() returns at once; an empty config shows a toast and
        // leaves the tunnel down.
        new Thread(()->{
            Log.e("JPService","v2ray config received");
            if (!(profile.getConfig().length() > 0)){
                Log.e("JPService", "配置文件错误" );
                Tools.showShort("配置文件错误");
                return;
            }
            setup(profile.getConfig());
        }).start();
    }

    /**
     * Order: stop the tunnel thread, remove the notification and its receivers, zero the counters,
     * stop the monitor, then stop the service. Each step tolerates a null field, so a second call
     * is harmless.
     */
    private void stopV2ray(){
        if(thread != null){
            thread.stopThread();
            thread = null;
        }
        cancelNotification();
        TrafficMonitor.reset();
        if(monitorThread != null){
            monitorThread.stopThread();
            monitorThread = null;
        }
        stopSelf();
    }

    /**
     * The system's VPN binding gets the VpnService binder, the app's own action gets the AIDL
     * stub, and any other action gets null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        if(VpnService.SERVICE_INTERFACE.equals(action)){
            return super.onBind(intent);
        }else if("com.free.vpn.proxy.vpnunion.sky.SERVICE".equals(action)){
            return (IBinder) binder;
        }else {
            return null;
        }
    }


    public int getState() {
        return state;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky with no work here: starting the tunnel happens only through the binder's start().
        return START_STICKY;
    }

    @Override
    public void onRevoke() {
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

    @Override
    public void run() {

    }

    public void setup(String config) {
        // A non-null result means the user has not yet granted VPN permission, so setup gives up
        // without an interface.
        if(prepare(this) != null){
            return;
        }
        Builder builder = new Builder();
        builder.setMtu(1500);
        builder.addAddress("10.233.233.233",30);
        builder.addRoute("0.0.0.0",0);
        builder.addDnsServer("8.8.8.8");
        builder.setSession("V2Ray");
        try {
            // Excluding this app's own package lets its traffic, including the engine's outbound
            // connections from this process, bypass the tunnel instead of looping back into it.
            builder.addDisallowedApplication(getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        mInterface = builder.establish();
        thread = new JPThread(this,mInterface, config);
        thread.start();
        // Created after the interface exists; the constructor shows the notification at once and
        // registers its screen receiver.
        notification = new JPNotification(this, false);

        TrafficMonitor.reset();
        monitorThread = new TrafficMonitorThread();
        monitorThread.start();
    }

    private void cancelNotification() {
        stopForeground(true);
        if (notification != null) notification.destroy();
    }

    private RemoteCallbackList<IInterface> callbacks = new RemoteCallbackList<>();
    /**
     * Counts successful registrations so the timer can start with the first callback and stop with
     * the last.
     */
    private int callbacksCount;
    private TrafficMonitorThread monitorThread = null;
    private Timer timer = null;
    public final AIDLService binder = new AIDLService.Stub() {

        @Override
        public int getState() {
            return state;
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
            // register returns false for a duplicate, so the count rises only once per distinct
            // callback.
            if (cb != null && callbacks.register(cb)) {
                callbacksCount += 1;
                if (callbacksCount != 0 && timer == null) {
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            if (TrafficMonitor.updateRate()) updateTrafficRate();
                        }
                    };
                    // A daemon timer that first fires after 1000 ms and then every 1000 ms; it
                    // notifies clients only when updateRate reports new figures.
                    timer = new Timer(true);
                    timer.schedule(timerTask, 1000, 1000);
                }

                TrafficMonitor.updateRate();
                // Gives the new client current figures at once instead of after the first tick.
                cb.trafficUpdated(TrafficMonitor.txRate, TrafficMonitor.rxRate, TrafficMonitor.txTotal, TrafficMonitor.rxTotal);
            }
        }

        @Override
        public synchronized void unregisterCallback(AIDLCallback cb) {
            if (cb != null && callbacks.unregister(cb)) {
                callbacksCount -= 1;
                // The cancelled timer is dropped because a cancelled Timer cannot be scheduled
                // again; the next registration creates a fresh one.
                if (callbacksCount == 0 && timer != null) {
                    timer.cancel();
                    timer = null;
                }
            }
        }
    };


    public void updateTrafficRate() {
        // Runs on the application handler, and the four values are read once so every client in
        // one broadcast sees the same snapshot.
        AppLoader.applicationHandler.post(() -> {
            final long txRate = TrafficMonitor.txRate;
            final long rxRate = TrafficMonitor.rxRate;
            final long txTotal = TrafficMonitor.txTotal;
            final long rxTotal = TrafficMonitor.rxTotal;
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

    public void changeState(int s){
        // Posted to the main looper, so state changes only when the runnable runs. Clients hear
        // only real changes: setting CONNECTED twice notifies once. The profile name sent is
        // always empty.
        new Handler(getMainLooper()).post(() -> {
            String profileName = "";
            if (this.state != s) {
                final int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; i++) {
                    try {
                        ((AIDLCallback) callbacks.getBroadcastItem(i)).stateChanged(s, profileName);
                    } catch (Exception ignored) {
                    }
                }
                callbacks.finishBroadcast();
            }
            this.state = s;
        });
    }

    private AIDLProfile profile;
}
