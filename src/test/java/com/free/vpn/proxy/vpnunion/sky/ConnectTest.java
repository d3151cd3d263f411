/*
 * Exercises VPN connection flows under Robolectric. The tests cover consent, the connecting ring,
 * connecting and stopping through JPService and TTVpnService, refusals without a line or VIP time,
 * and the service notification and broadcasts. They also cover the periodic VIP refresh, the
 * interstitial ad, child-line choice by weight and history, and screens registering again after
 * the service dies. freshState resets the static Constant and AppConfig fields and the saved line
 * preferences before each test, because statics persist between tests in one process. Internal
 * state that the UI does not show is read through ReflectionHelpers.
 */
package com.free.vpn.proxy.vpnunion.sky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.view.View;
import android.widget.TextView;

import com.free.vpn.proxy.vpnunion.sky.base.Constant;
import com.free.vpn.proxy.vpnunion.sky.bean.BeanChildLine;
import com.free.vpn.proxy.vpnunion.sky.bean.BeanParentLine;
import com.free.vpn.proxy.vpnunion.sky.service.JPService;
import com.free.vpn.proxy.vpnunion.sky.service.KeepService;
import com.free.vpn.proxy.vpnunion.sky.service.TTVpnService;
import com.free.vpn.proxy.vpnunion.sky.ui.LineActivity;
import com.free.vpn.proxy.vpnunion.sky.ui.LoginActivity;
import com.free.vpn.proxy.vpnunion.sky.ui.PayListActivity;
import com.free.vpn.proxy.vpnunion.sky.ui.SplashActivity;
import com.free.vpn.proxy.vpnunion.sky.util.AppLanguage;
import com.free.vpn.proxy.vpnunion.sky.util.SPUtil;
import com.free.vpn.proxy.vpnunion.sky.util.Tools;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@Config(shadows = ShadowVpnBuilder.class)
public class ConnectTest extends HostTest {
    private Application app;

    @Before
    public void freshState() {
        app = RuntimeEnvironment.getApplication();
        // The selected line, home-key flag and ad list are statics that outlive a test, so each is
        // cleared here. The three preferences describe a saved line in group 1, which lineLoaded
        // later expects to resolve to pool_1.
        Constant.cur_domain_http = "http://api.service-host.example";
        Constant.selectLine = null;
        Constant.CLICK_HOME = false;
        Constant.adList = null;
        AppConfig.selectLine = null;
        SPUtil.putString("key.line_group_id", "1");
        SPUtil.putString("key.line_icon", "us");
        SPUtil.putString("key.line_name", "United States");
    }

    // Job 5 with job 6's global mode: consent, ring, JPService through AIDL with the heaviest child's config, KeepService;
    // a main screen created while connected shows it and stops the VPN.
    @Test
    public void connectsAfterConsentInGlobalModeAndDisconnects() throws Exception {
        JPService service = bind(JPService.class);
        com.free.vpn.proxy.vpnunion.sky.ui.MainActivity main = lineLoaded();
        TextView state = main.findViewById(R.id.tv_state);
        View ring = main.findViewById(R.id.v_conn);
        // fl_sw toggles the accel mode; the asserts below expect it to end up as "all" with no
        // routing rules.
        main.findViewById(R.id.fl_sw).performClick();
        // Without prior consent the click starts the VPN consent activity for a result.
        // setPrepareResult(null) then makes VpnService.prepare report consent as granted before
        // the OK result is delivered.
        main.findViewById(R.id.rl_conn).performClick();
        Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
        ShadowVpnService.setPrepareResult(null);
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
        assertEquals(AppLanguage.getString("a15"), state.getText().toString());
        // The ring is shown by posted main-looper tasks and later hidden again. Tasks are
        // therefore run one at a time, stopping as soon as the ring is visible, so that the
        // visible state is observed. Between rounds the loop sleeps 2 ms to let background work
        // post more tasks, for up to 10 s.
        for (long end = System.currentTimeMillis() + 10000; ring.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end; Thread.sleep(2)) {
            while (!shadowOf(Looper.getMainLooper()).isIdle() && ring.getVisibility() != View.VISIBLE) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        assertEquals(View.VISIBLE, ring.getVisibility());
        waitFor("connected", () -> AppLanguage.getString("k258").equals(state.getText().toString()));
        // Once the state reads connected, the ring must be hidden again.
        assertEquals(View.INVISIBLE, ring.getVisibility());
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(i -> i.getComponent().getClassName().equals(KeepService.class.getName())));
        // The config that JPService received through AIDL is parsed from its private profile
        // field. The first outbound's ws host header joined with its vnext port must equal the
        // chosen child's host and the local ping port.
        JSONObject config = new JSONObject(((AIDLProfile) ReflectionHelpers.getField(service, "profile")).getConfig());
        JSONObject proxy = config.getJSONArray("outbounds").getJSONObject(0);
        assertEquals("us1.service-host.example:" + server.pingPort(), proxy.getJSONObject("streamSettings").getJSONObject("wsSettings")
                .getJSONObject("headers").getString("host") + ":" + proxy.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getInt("port"));
        assertEquals("all", SPUtil.getString("key.accelmode"));
        // Global mode must produce an empty list of routing rules.
        assertEquals(0, config.getJSONObject("routing").getJSONArray("rules").length());

        // A second main screen created while the service is connected must show the connected
        // text, and clicking it must stop the service.
        com.free.vpn.proxy.vpnunion.sky.ui.MainActivity again = lineLoaded();
        TextView againState = again.findViewById(R.id.tv_state);
        waitFor("the new screen connected", () -> AppLanguage.getString("k258").equals(againState.getText().toString()));
        again.findViewById(R.id.rl_conn).performClick();
        waitFor("stopped", () -> service.getState() == Constant.STOPPED);
        assertEquals(AppLanguage.getString("k259"), againState.getText().toString());
    }

    // A consent declined once leaves the next connection's ring running (no service here, so it never connects).
    @Test
    public void ringRunsAgainAfterAConsentWasDeclined() throws Exception {
        // The service action is made unbindable, so the screen never gets a service and never
        // connects, which leaves only its progress to observe.
        shadowOf(app).declareActionUnbindable(Constant.SERVICE);
        ActivityController<com.free.vpn.proxy.vpnunion.sky.ui.MainActivity> screen = Robolectric.buildActivity(com.free.vpn.proxy.vpnunion.sky.ui.MainActivity.class).setup();
        com.free.vpn.proxy.vpnunion.sky.ui.MainActivity main = lineLoaded(screen.get(), "pool_1");
        main.findViewById(R.id.rl_conn).performClick();
        // The first consent is declined and the second accepted, checking that the cancelled
        // attempt does not keep the next ring at zero.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        main.findViewById(R.id.rl_conn).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // Polls the private float mConnectProgress, advancing the looper 100 ms per round for up
        // to 10 s, until it rises above zero.
        for (long end = System.currentTimeMillis() + 10000; (float) ReflectionHelpers.getField(main, "mConnectProgress") == 0
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue((float) ReflectionHelpers.getField(main, "mConnectProgress") > 0);
        screen.pause().stop().destroy(); // its requests still under way end here, not in the next test
    }

    // No line opens the line list; a VIP line without VIP time asks to log in, or to pay once logged in (token refused: no VIP time).
    @Test
    public void refusesWithoutALineOrVipTime() {
        // Set before the screen is created so that every VIP check in this test sees the refused
        // token.
        SPUtil.putString("tempinfo_token", "refused");
        Activity main = Robolectric.buildActivity(com.free.vpn.proxy.vpnunion.sky.ui.MainActivity.class).setup().get();
        // selectLine is still null, so the click must open LineActivity.
        main.findViewById(R.id.rl_conn).performClick();
        assertEquals(LineActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A bare BeanParentLine with free set to 0 counts as a VIP line; the click toasts and
        // opens a dialog whose confirm button leads on.
        Constant.selectLine = new BeanParentLine();
        Constant.selectLine.setFree(0);
        main.findViewById(R.id.rl_conn).performClick();
        assertEquals(AppLanguage.getString("a33"), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class, dialogLeadsTo(main, "d03"));
        // Setting userinfo_usertype to 1 changes the same click's dialog, which must now lead to
        // PayListActivity.
        SPUtil.putString("userinfo_usertype", "1");
        main.findViewById(R.id.rl_conn).performClick();
        assertEquals(PayListActivity.class, dialogLeadsTo(main, "d04"));
    }

    // Job 17: traffic figures in the service notification, stop by broadcast, the home key noted.
    @Test
    public void serviceNotifiesTrafficStopsOnBroadcastAndNotesTheHomeKey() {
        JPService service = bind(JPService.class);
        ShadowVpnService.setPrepareResult(null);
        com.free.vpn.proxy.vpnunion.sky.ui.MainActivity main = lineLoaded();
        main.findViewById(R.id.rl_conn).performClick();
        // The expected notification text is stat_summary filled with four "0 B" figures, because
        // no traffic passes in the test.
        String traffic = String.format(app.getString(R.string.stat_summary), "0 B", "0 B", "0 B", "0 B");
        waitFor("the traffic notification", () -> service.getState() == Constant.CONNECTED && shadowOf(service).getLastForegroundNotification() != null
                && traffic.equals(String.valueOf(shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT))));

        // The home-key broadcast must set Constant.CLICK_HOME, and the second broadcast carries
        // the stop message to the service.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        app.sendBroadcast(new Intent(Constant.BROADCAST_ACTION_SERVICE).putExtra("key", Constant.MSG_STATE_STOP));
        TextView state = main.findViewById(R.id.tv_state);
        waitFor("stopped", () -> service.getState() == Constant.STOPPED && AppLanguage.getString("k259").equals(state.getText().toString()));
        // Stopping must also take the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(Constant.CLICK_HOME);
    }

    // Job 16: the periodic refresh stops a connected VIP line once the server reports its VIP time ran out.
    @Test
    public void refreshStopsAVipLineWhoseTimeRanOut() {
        JPService service = bind(JPService.class);
        ShadowVpnService.setPrepareResult(null);
        // Group 3 makes the screen load pool_3, the VIP line used here.
        SPUtil.putString("key.line_group_id", "3");
        com.free.vpn.proxy.vpnunion.sky.ui.MainActivity main = lineLoaded(Robolectric.buildActivity(com.free.vpn.proxy.vpnunion.sky.ui.MainActivity.class).setup().get(), "pool_3");
        // VIP time one hour ahead lets the connection start; the refresh triggered below must
        // still stop it.
        SPUtil.putString("tempinfo_vip_ts", String.valueOf(System.currentTimeMillis() / 1000 + 3600));
        main.findViewById(R.id.rl_conn).performClick();
        TextView state = main.findViewById(R.id.tv_state);
        waitFor("connected", () -> AppLanguage.getString("k258").equals(state.getText().toString()));
        // This broadcast action starts the user refresh at once instead of waiting for the
        // periodic one.
        app.sendBroadcast(new Intent("task.intent.action.flush_user"));
        waitFor("stopped", () -> service.getState() == Constant.STOPPED && AppLanguage.getString("k259").equals(state.getText().toString()));
    }

    // Job 18: with the server's ad list, connecting shows the interstitial (the stand-in dismisses it, the app loads the next).
    @Test
    public void connectingShowsTheInterstitial() {
        bind(JPService.class);
        ShadowVpnService.setPrepareResult(null);
        SPUtil.putInt("key.has_accept_continue", 1);
        SPUtil.putString("tempis_recharge_user", "0");
        // Starting at SplashActivity and following its next screen gives a main screen that has
        // gone through the startup requests, including the ad list.
        com.free.vpn.proxy.vpnunion.sky.ui.MainActivity main = lineLoaded(next(Robolectric.buildActivity(SplashActivity.class).setup().get()), "pool_1");
        // The interstitial must already hold a loaded ad object before the click.
        Object ad = ReflectionHelpers.getField(main, "interstitialAd");
        Object loaded = ReflectionHelpers.getField(ad, "googleAd");
        assertNotNull(loaded);
        main.findViewById(R.id.rl_conn).performClick();
        // Success is a non-null ad object that differs from the one held before the click.
        waitFor("the shown ad dismissed and the next loaded", () -> ReflectionHelpers.getField(ad, "googleAd") != null && ReflectionHelpers.getField(ad, "googleAd") != loaded);
    }

    // Tools.SelLineChildHistory: weight (all zero: the first), last-hour history skipped, all used or more than five entries -> all children.
    @Test
    public void choosesTheHeaviestChildNotUsedWithinTheHour() {
        // Weights are a=5, b=10 and c=8. With no history b wins; the pick is recorded, so the
        // second call skips b and takes c.
        List<BeanChildLine> children = Arrays.asList(child("a", 5), child("b", 10), child("c", 8));
        assertEquals("b", Tools.SelLineChildHistory("pool_9", children).getLineId());
        assertEquals("c", Tools.SelLineChildHistory("pool_9", children).getLineId());
        // Each pick is saved as JSON under ip_pool_history_ followed by the pool name.
        assertTrue(SPUtil.getString("ip_pool_history_pool_9").contains("\"id\":\"c\""));
        long now = System.currentTimeMillis();
        // A b entry 3601 s old is just outside the one-hour window, so b is eligible again.
        SPUtil.putString("ip_pool_history_pool_9", "[{\"id\":\"b\",\"timespan\":" + (now - 3601000) + "}]");
        assertEquals("b", Tools.SelLineChildHistory("pool_9", children).getLineId());
        // All three children were used within the hour, so the choice falls back to all children
        // and b wins by weight.
        SPUtil.putString("ip_pool_history_pool_9", history(now, "a", "b", "c"));
        assertEquals("b", Tools.SelLineChildHistory("pool_9", children).getLineId());
        // Six entries is more than five, so the history is ignored and b is chosen.
        SPUtil.putString("ip_pool_history_pool_9", history(now, "b", "b", "b", "b", "b", "b"));
        assertEquals("b", Tools.SelLineChildHistory("pool_9", children).getLineId());
        // With every weight zero, the first child, y, is taken.
        assertEquals("y", Tools.SelLineChildHistory("pool_8", Arrays.asList(child("y", 0), child("z", 0))).getLineId());
    }

    // Job 20: root MainActivity connects through TTVpnService after "pong", disconnects; a closed port fails after the 5 s check.
    @Test
    public void otherVersionConnectsAfterPongAndRefusesASilentLine() throws Exception {
        // Uses TTVpnService with the unqualified MainActivity from this package. The userinfo
        // preference supplies a stored login for that screen.
        TTVpnService service = bind(TTVpnService.class);
        ShadowVpnService.setPrepareResult(null);
        SPUtil.putString("userinfo", "{\"token\":\"t\",\"user_info\":{\"user_email\":\"a@b.example\",\"user_day\":0}}");
        writeXianlu(server.pingPort());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        TextView state = controller.get().findViewById(R.id.tv_start);
        state.performClick();
        waitFor("connected", () -> service.getState() == Constant.CONNECTED);
        assertEquals("已连接", state.getText().toString());
        state.performClick();
        waitFor("stopped", () -> service.getState() == Constant.STOPPED);
        assertEquals(AppLanguage.getString("k259"), state.getText().toString());

        // Binding port 0 and then closing the socket gives a port number with nothing listening on
        // it, so the check gets no answer.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        writeXianlu(closed.getLocalPort());
        // Pausing and resuming the screen before the click lets it use the rewritten line file.
        controller.pause().resume();
        state.performClick();
        // Advances 5 s of looper time, the length of the check, after which the failure toast and
        // the stopped text must show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(AppLanguage.getString("k263"), ShadowToast.getTextOfLatestToast());
        assertEquals(AppLanguage.getString("k259"), state.getText().toString());
    }

    // Jobs 5 and 20: both versions' screens keep their state callback when the service's binder dies
    // (detach, attach) and when the service is disconnected and a restarted one connects.
    @Test
    public void screensRegisterAgainAfterTheServiceDiesOrRestarts() {
        SPUtil.putString("userinfo", "{\"token\":\"t\",\"user_info\":{\"user_email\":\"a@b.example\",\"user_day\":0}}");
        // Each pass pairs a service class with its matching screen class.
        for (Class<? extends Service> type : List.of(JPService.class, TTVpnService.class)) {
            Service first = bind(type);
            Activity screen = start(new Intent(app, type == JPService.class
                    ? com.free.vpn.proxy.vpnunion.sky.ui.MainActivity.class : MainActivity.class));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // Exactly one callback must be registered, showing the screen registered itself once.
            assertEquals(1, registered(first));
            ((IBinder.DeathRecipient) screen).binderDied();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // After binderDied the screen registers again, so the count stays at one rather than
            // dropping to zero or rising to two.
            assertEquals(type.getSimpleName(), 1, registered(first));

            // A restart is simulated by hand: a new instance is bound, the old connection is
            // disconnected, and the new binder is handed in. Afterwards exactly one callback must
            // be registered on the new service.
            ServiceConnection connection = ReflectionHelpers.getField(screen, "serviceConnection");
            Service restarted = bind(type);
            connection.onServiceDisconnected(new ComponentName(app, type));
            connection.onServiceConnected(new ComponentName(app, type), (IBinder) ReflectionHelpers.getField(restarted, "binder"));
            assertEquals(type.getSimpleName(), 1, registered(restarted));
        }
    }

    /**
     * Reads the callback count from the service's private RemoteCallbackList named callbacks.
     */
    private static int registered(Service service) {
        return ((RemoteCallbackList<?>) ReflectionHelpers.getField(service, "callbacks")).getRegisteredCallbackCount();
    }

    private com.free.vpn.proxy.vpnunion.sky.ui.MainActivity lineLoaded() {
        return lineLoaded(Robolectric.buildActivity(com.free.vpn.proxy.vpnunion.sky.ui.MainActivity.class).setup().get(), "pool_1");
    }

    /**
     * Waits until Constant.selectLine comes from the given pool, then runs 200 ms of looper time
     * so the screen can apply it.
     */
    private static com.free.vpn.proxy.vpnunion.sky.ui.MainActivity lineLoaded(Activity main, String pool) {
        waitFor("the chosen line", () -> Constant.selectLine != null && pool.equals(Constant.selectLine.getIp_pool_name()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return (com.free.vpn.proxy.vpnunion.sky.ui.MainActivity) main;
    }


    /**
     * Checks the latest dialog's message against the given language key, clicks tvUpdate and
     * returns the class of the started activity. A class name that cannot be loaded becomes an
     * AssertionError.
     */
    private static Class<?> dialogLeadsTo(Activity main, String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(AppLanguage.getString(message), ((TextView) dialog.findViewById(R.id.tv2)).getText().toString());
        dialog.findViewById(R.id.tvUpdate).performClick();
        try {
            return Class.forName(shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static BeanChildLine child(String id, int weight) {
        BeanChildLine child = new BeanChildLine();
        child.setLineId(id);
        child.setLineweight(weight);
        return child;
    }

    /**
     * Builds a JSON array of history entries that share one timestamp; history(5, "a", "b") gives
     * [{"id":"a","timespan":5},{"id":"b","timespan":5}].
     */
    private static String history(long time, String... ids) {
        StringBuilder out = new StringBuilder();
        for (String id : ids) {
            out.append(out.length() == 0 ? "[" : ",").append("{\"id\":\"").append(id).append("\",\"timespan\":").append(time).append("}");
        }
        return out.append("]").toString();
    }

    /**
     * Writes a list with one region and one group to line/us/xianlu.txt under the app's files
     * directory, with the given port as the group port. The parent directories are created first.
     */
    static void writeXianlu(int port) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "line/us/xianlu.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("[{\"line_region_id\":\"1\",\"line_region_name\":\"United States\",\"line_region_icon\":\"us\",\"line_group_list\":"
                + "[{\"line_group_region_id\":\"1\",\"line_group_ip\":\"127.0.0.1\",\"line_group_port\":\"" + port
                + "\",\"line_group_name\":\"US 1\",\"line_group_id\":\"101\"}]}]").getBytes(StandardCharsets.UTF_8));
    }
}
