/*
 * Base screen that binds to JPService over AIDL and mirrors its VPN state. Binding starts shortly
 * after onCreate; on connection the binder is linked for death notice, the service's current state
 * is pushed through the same callback, and the callback is registered. Callback registration
 * otherwise follows onStart and onStop. onDestroy unbinds, and binder death unbinds and rebinds at
 * once.
 */
package com.free.vpn.proxy.vpnunion.sky.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.free.vpn.proxy.vpnunion.sky.AIDLCallback;
import com.free.vpn.proxy.vpnunion.sky.AIDLService;
import com.free.vpn.proxy.vpnunion.sky.AppLoader;
import com.free.vpn.proxy.vpnunion.sky.service.JPService;

public abstract class AbsConnection extends BaseActivity implements IBinder.DeathRecipient {

    private JPServiceConnection serviceConnection;
    protected AIDLService bgService;
    private IBinder binder;
    /**
     * Keeps registerCallback and unregisterCallback from registering twice or unregistering a
     * callback that was never registered.
     */
    private boolean callbackRegistered = false;
    /**
     * Each state change is posted to the application handler before isConnect is touched or a hook
     * is called, so subclasses handle it on that handler's thread whether it came from the service
     * or from onServiceConnected.
     */
    private AIDLCallback.Stub v2rayCallback = new AIDLCallback.Stub() {
        @Override public void stateChanged(int state, String msg) {
            AppLoader.applicationHandler.post(() -> {
                switch (state) {
                    case Constant.STOPPED:
                        Log.e("jy","STOPPED____________________");
                        isConnect = false;
                        disconnect();
                        break;
                    case Constant.CONNECTED:
                        isConnect = true;
                        Log.e("jy","CONNECTED");
                        connected();
                        break;
                    // Transitional states only clear isConnect; neither hook is called.
                    case Constant.CONNECTING:
                    case Constant.STOPPING:
                        isConnect = false;
                        break;
                    default:
                        break;
                }
            });
        }

        @Override public void trafficUpdated(long txRate, long rxRate, long txTotal, long rxTotal) throws RemoteException {

        }
    };

    protected boolean isConnect = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLoader.applicationHandler.postDelayed(this::attachService, 130);
    }

    /**
     * detachService must run first: it clears bgService, otherwise attachService would return
     * early and no new binding would be made.
     */
    @Override public void binderDied() {
        detachService();
        attachService();
    }

    @Override protected void onStart() {
        super.onStart();
        // Before the service is bound, bgService is null and this does nothing; onServiceConnected
        // registers later instead.
        registerCallback();
    }

    @Override protected void onStop() {
        super.onStop();
        unregisterCallback();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        detachService();
    }

    public void attachService() {
        // Returns early while a service is held, so repeated calls from onCreate or binderDied do
        // not bind twice.
        if (bgService != null) {
            return;
        }
        Intent intent = new Intent(this, JPService.class);
        intent.setAction(Constant.SERVICE);
        // The connection is kept so that detachService can unbind exactly this binding.
        bindService(intent, serviceConnection = new JPServiceConnection(), Context.BIND_AUTO_CREATE);
    }

    public void detachService() {
        // Runs before bgService is cleared, because unregisterCallback needs the service
        // reference.
        unregisterCallback();

        if (serviceConnection != null) {
            try {
                // unbindService throws IllegalArgumentException when the connection is not bound,
                // which is ignored here.
                unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                // Ignore
            }
            serviceConnection = null;
        }
        if (binder != null) {
            binder.unlinkToDeath(this, 0);
            binder = null;
        }
        bgService = null;
    }

    protected void registerCallback() {
        if (bgService != null && v2rayCallback != null && !callbackRegistered) {
            try {
                Log.e("jy","registerCallback");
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
            // The flag is cleared even if the remote call failed, so a later connection can
            // register again.
            callbackRegistered = false;
        }
    }

    /**
     * Back sends the user to the home screen instead of finishing this activity.
     */
    @Override public void onBackPressed() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    /**
     * Hooks that subclasses override; both run on the application handler after isConnect has been
     * updated.
     */
    protected void connected() {}

    protected void disconnect() {

    }

    class JPServiceConnection implements ServiceConnection {

        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            binder = service;
            try {
                service.linkToDeath(AbsConnection.this, 0);
                bgService = AIDLService.Stub.asInterface(service);
                // A screen created while the VPN runs takes its current state as the callback would.
                if (v2rayCallback != null) v2rayCallback.stateChanged(bgService.getState(), null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Runs even when linking or reading the state threw, and registers only if bgService
            // was set.
            registerCallback();
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            // Clears the registration flag, so the callback is registered afresh when the service
            // connects again.
            unregisterCallback();
            bgService = null;
            binder = null;
        }
    }
}
