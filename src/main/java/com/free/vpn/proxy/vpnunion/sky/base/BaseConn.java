/*
 * Base activity that keeps a binding to TTVpnService through an AIDL interface and listens for VPN
 * state changes. Binding starts 130 ms after onCreate. Once connected, the binder is watched for
 * death and the callback is registered; onStart and onStop register and unregister it again, and
 * callbackRegistered keeps each registration single. State reports update isConnect and call the
 * connected and disconnect hooks that subclasses override. If the service binder dies, the binding
 * is dropped and rebuilt.
 */
package com.free.vpn.proxy.vpnunion.sky.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;

import com.free.vpn.proxy.vpnunion.sky.AppLoader;
import com.free.vpn.proxy.vpnunion.sky.AIDLCallback;
import com.free.vpn.proxy.vpnunion.sky.AIDLService;
import com.free.vpn.proxy.vpnunion.sky.service.TTVpnService;
import com.free.vpn.proxy.vpnunion.sky.util.AppLanguage;
import com.free.vpn.proxy.vpnunion.sky.util.SystemDialog;

public abstract class BaseConn extends BaseActivity implements IBinder.DeathRecipient {
    private final String TAG = "BaseConn";
    protected AIDLService bgService;
    private IBinder binder;
    private XMServiceConnection serviceConnection;
    /**
     * Tracks whether v2rayCallback is registered with the current bgService, so repeated onStart
     * or onServiceConnected calls do not register it twice.
     */
    private boolean callbackRegistered = false;
    protected boolean isConnect = false;
    protected SystemDialog switchDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        switchDialog = new SystemDialog(this);
        switchDialog.setValue(AppLanguage.getString("k227"));
        // Binding is deferred by 130 ms through the application handler; attachService does
        // nothing if bgService is already set by then.
        AppLoader.applicationHandler.postDelayed(this::attachService, 130);
    }

    protected void showSwitchDialog(String value, View.OnClickListener clickListener) {
        switchDialog.setMessage(value);
        switchDialog.setClick(clickListener);
        switchDialog.show();
    }

    class XMServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            binder = service;
            try {
                // If linkToDeath throws, bgService is never assigned, so registerCallback below
                // does nothing and no state changes arrive.
                service.linkToDeath(BaseConn.this, 0);
                bgService = AIDLService.Stub.asInterface(service);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            registerCallback();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Unregisters while bgService is still set, because unregisterCallback needs it
            // non-null. Clearing bgService first would leave callbackRegistered stuck at true.
            unregisterCallback();
            bgService = null;
            binder = null;
        }
    }

    @Override
    public void binderDied() {
        // Drops the dead binding and its death link, then binds afresh. detachService clears
        // bgService, so the null check in attachService lets the new bind through.
        detachService();
        attachService();
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerCallback();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterCallback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        detachService();
    }

    public void attachService() {
        if (bgService == null) {
            Intent intent = new Intent(this, TTVpnService.class);
            intent.setAction("com.free.vpn.proxy.vpnunion.sky.SERVICE");
            serviceConnection = new XMServiceConnection();
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void detachService() {
        unregisterCallback();
        if (serviceConnection != null) {
            try {
                // unbindService throws IllegalArgumentException when the connection is not bound;
                // that exception is ignored so the teardown can continue.
                unbindService(serviceConnection);
            } catch (IllegalArgumentException ignored) {
            }
            serviceConnection = null;
        }
        if (binder != null) {
            // Unlinks this death recipient so that a later death of the old binder does not
            // trigger another rebind.
            binder.unlinkToDeath(this, 0);
            binder = null;
        }
        bgService = null;
    }

    protected void registerCallback() {
        // Needs a live service and no existing registration. It is called from both
        // onServiceConnected and onStart, and whichever runs later with a service available does
        // the work.
        if (bgService != null && v2rayCallback != null && !callbackRegistered) {
            try {
                bgService.registerCallback(v2rayCallback);
                callbackRegistered = true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }


    protected void unregisterCallback() {
        if (bgService != null && v2rayCallback != null && callbackRegistered) {
            try {
                bgService.unregisterCallback(v2rayCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // The flag is cleared even if the remote call fails, so a later registerCallback will
            // try again.
            callbackRegistered = false;
        }
    }

    private AIDLCallback.Stub v2rayCallback = new AIDLCallback.Stub() {

        @Override
        public void stateChanged(int status, String name) throws RemoteException {
            // AIDL stub methods run on a binder thread, so the switch is posted to the application
            // handler and isConnect and the hooks are updated there.
            AppLoader.applicationHandler.post(() -> {
                switch (status) {
                    case Constant.CONNECTING:
                        isConnect = false;
                        break;
                    case Constant.CONNECTED:
                        isConnect = true;
                        connected();
                        break;
                    case Constant.STOPPING:
                        isConnect = false;
                        break;
                    case Constant.STOPPED:
                        isConnect = false;
                        disconnect();
                        break;
                    default:
                        break;
                }
            });
        }

        @Override
        public void trafficUpdated(long txRate, long rxRate, long txTotal, long rxTotal) throws RemoteException {

        }
    };

    @Override
    public void onBackPressed() {
        // Back sends the user to the home screen instead of the default back behaviour, so the
        // activity is not finished by this key.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    protected void connected() {

    }

    protected void disconnect() {

    }

}
