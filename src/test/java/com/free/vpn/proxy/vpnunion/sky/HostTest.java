package com.free.vpn.proxy.vpnunion.sky;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import com.free.vpn.proxy.vpnunion.sky.base.Constant;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import okhttp3.OkHttpClient;
import rxhttp.RxHttpPlugins;
import stubserver.StubServer;

/**
 * The host's part for tests: one stub server, the JVM's HTTP proxy pointed at it (the ad service's
 * https URLs are sent to it as http), and waiting on the main looper for work of other threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected static StubServer server;
    private static final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    @Before
    public void pointAtStubServer() throws Exception {
        Integer port = Integer.getInteger("stub.port");
        if (server == null && port == null) {
            server = StubServer.start(0);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port != null ? port : server.port()));
        RxHttpPlugins.init(client().build());
        RxJavaPlugins.setErrorHandler(crashes::add);
    }

    private static OkHttpClient.Builder client() {
        return new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                .url(chain.request().url().newBuilder().scheme("http").build()).build()));
    }

    /** RxHttp's requests whose URL holds the text fail with the error, as a lost connection would. */
    protected static void failing(String url, IOException error) {
        RxHttpPlugins.init(client().addInterceptor(chain -> {
            if (chain.request().url().toString().contains(url)) throw error;
            return chain.proceed(chain.request());
        }).build());
    }

    /** An error the app's RxJava code leaves unhandled ends the app on Android; here it fails the test. */
    @After
    public void noCrash() {
        RxJavaPlugins.setErrorHandler(null);
        List<Throwable> seen = new ArrayList<>(crashes);
        crashes.clear();
        assertTrue("the app crashed: " + seen, seen.isEmpty());
    }

    /**
     * Android creates the manifest's providers as the process starts; Robolectric does not, so the
     * host creates androidx.startup's, which starts the process lifecycle (ProcessLifecycleOwner).
     */
    @Before
    public void startTheProcessLifecycle() {
        Robolectric.setupContentProvider(InitializationProvider.class, RuntimeEnvironment.getApplication().getPackageName() + ".androidx-startup");
    }

    /** Each test is a new process, but androidx.startup's and the process lifecycle's statics outlive it here. */
    @After
    public void endTheProcess() throws Exception {
        set(AppInitializer.class, null, "sInstance", null);
        ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
        set(ProcessLifecycleOwner.class, owner, "registry", new LifecycleRegistry(owner));
        set(ProcessLifecycleOwner.class, owner, "startedCounter", 0);
        set(ProcessLifecycleOwner.class, owner, "resumedCounter", 0);
        set(ProcessLifecycleOwner.class, owner, "pauseSent", true);
        set(ProcessLifecycleOwner.class, owner, "stopSent", true);
    }

    private static void set(Class<?> type, Object owner, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /** Builds the VPN service and hands its binder to the activities' bindService, as Android would. */
    protected static <T extends Service> T bind(Class<T> type) {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, type).setAction(Constant.SERVICE);
        T service = Robolectric.buildService(type, intent).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(intent));
        return service;
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity to start another one, and starts that one as Android would. */
    protected static Activity next(Activity from) {
        Intent[] started = new Intent[1];
        waitFor("a screen after " + from.getClass().getSimpleName(),
                () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return start(started[0]);
    }

    @SuppressWarnings("unchecked")
    protected static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts a user sees on the screen. */
    protected static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The paths the stub server was asked for, in order. */
    protected static List<String> paths() {
        List<String> out = new ArrayList<>();
        for (String[] request : server.requests()) {
            out.add(request[0]);
        }
        return out;
    }
}
