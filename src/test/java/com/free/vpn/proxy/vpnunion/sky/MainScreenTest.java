/*
 * Exercises the agreement screen, the main screen with its drawer and language list, the
 * keep-alive alarm, and the ad flow, all against the stub server. Before each test,
 * serveTheVpnService points the app at the stub domain, records how many requests the shared
 * server has already logged, and binds JPService so the main screen's bindService receives a
 * binder. sent() then reads only the requests logged after that mark. It parses each body as JSON
 * and pulls out one parameter, so the assertions count just this test's logins, user_info calls
 * and update checks. Helpers spin the main looper until an intent is started, the user name is
 * shown, or a SystemDialog appears.
 */
package com.free.vpn.proxy.vpnunion.sky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.free.vpn.proxy.vpnunion.sky.base.Constant;
import com.free.vpn.proxy.vpnunion.sky.service.JPService;
import com.free.vpn.proxy.vpnunion.sky.service.KeepService;
import com.free.vpn.proxy.vpnunion.sky.ui.AgreeActivity;
import com.free.vpn.proxy.vpnunion.sky.ui.MainActivity;
import com.free.vpn.proxy.vpnunion.sky.ui.SplashActivity;
import com.free.vpn.proxy.vpnunion.sky.util.SPUtil;
import com.free.vpn.proxy.vpnunion.sky.util.Tools;
import com.free.vpn.proxy.vpnunion.sky.widgets.SystemDialog;
import com.google.android.gms.ads.AdView;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.kyleduo.switchbutton.SwitchButton;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Jobs 2, 3, 6, 10, 15, 16 and 18: the agreement and the main screen of the main version. */
public class MainScreenTest extends HostTest {
    private Application app;
    /**
     * Index into server.requests() where this test's traffic begins; the server is static and
     * keeps the requests of earlier tests.
     */
    private int from;

    @Before
    public void serveTheVpnService() {
        app = RuntimeEnvironment.getApplication();
        Constant.cur_domain_http = "http://api.service-host.example";
        // Taken before any screen starts, so nothing this test causes is skipped.
        from = server.requests().size();
        // Bound before any MainActivity is built, so that activity's bindService finds the binder.
        bind(JPService.class);
    }

    @Test
    public void agreementLinksAndAcceptThenTheNextStartSkipsIt() {
        Activity agree = Robolectric.buildActivity(AgreeActivity.class).setup().get();
        TextView privacy = agree.findViewById(R.id.tv_privacy);
        Spanned text = (Spanned) privacy.getText();
        Map<String, String> links = new HashMap<>();
        // Each span is clicked in turn and the intent it starts is taken at once, pairing the
        // trimmed span text with its URL; a span that started nothing would leave view null and
        // fail the test.
        for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
            link.onClick(privacy);
            Intent view = shadowOf(agree).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            links.put(text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString().trim(), view.getDataString());
        }
        assertEquals(Map.of("Privacy", "https://www.appvendor.example/privacy.html",
                "Terms", "https://www.appvendor.example/terms.html"), links);
        // Accept is located as the third child of the privacy text's parent, so this depends on
        // the layout's child order.
        Button accept = (Button) ((ViewGroup) privacy.getParent()).getChildAt(2);
        assertEquals("Accept", accept.getText().toString());
        accept.performClick();
        // After accepting, a new SplashActivity must go straight to MainActivity, as the last
        // assertion checks.
        assertEquals(1, SPUtil.getInt("key.has_accept_continue"));
        assertEquals(MainActivity.class.getName(), shadowOf(agree).getNextStartedActivity().getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), startedBy(splash).getComponent().getClassName());
    }

    @Test
    public void logsTheDeviceInThenRefreshesTheUserAndShowsTheUpdate() {
        // main() returns only once tv_username has text, that is, once the login answer has been
        // shown.
        MainActivity first = main();
        String name = ((TextView) first.findViewById(R.id.tv_username)).getText().toString();
        assertTrue(name, name.matches("guest\\d+"));
        String vip = ((TextView) first.findViewById(R.id.tv_vip)).getText().toString();
        // The VIP text is either 0 or a date and time to the minute, such as 2030-01-31 12:05.
        assertTrue(vip, vip.matches("VIP: (0|\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d)"));
        // The id sent as free_id must equal Tools.getUUID with its newlines removed.
        assertTrue(sent("/app/login.php", "free_id").contains(Tools.getUUID(first).replace("\n", "")));
        waitFor("the update check", () -> !sent("/app/upgrade.php", "version").isEmpty());
        // The test relies on this property making the stub's upgrade answer newer; the finally
        // block clears it so later tests see no update.
        System.setProperty("stub.version", "999");
        try {
            // With a stored token, the second screen must refresh through user_info without
            // logging in again, so the login count must not change.
            int logins = sent("/app/login.php", "free_id").size();
            MainActivity second = main();
            assertEquals(name, ((TextView) second.findViewById(R.id.tv_username)).getText().toString());
            assertTrue(sent("/app/user_info.php", "token").contains(SPUtil.getString("tempinfo_token")));
            assertEquals(logins, sent("/app/login.php", "free_id").size());
            waitFor("the update dialog", () -> !updateDialogs().isEmpty());
            // Exactly one SystemDialog: the first screen's update check showed none, and the
            // second screen shows one.
            assertEquals(1, updateDialogs().size());
            assertEquals("New version available", ((TextView) updateDialogs().get(0).findViewById(R.id.tv2)).getText().toString());
        } finally {
            System.clearProperty("stub.version");
        }
    }

    @Test
    public void modeSwitchStoresTheMode() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SwitchButton global = main.findViewById(R.id.sb_code);
        // Each tap on fl_sw flips between "all" and "smart" under key.accelmode, and sb_code's
        // checked state follows; the first tap expects a fresh start in smart mode.
        main.findViewById(R.id.fl_sw).performClick();
        assertEquals("all", SPUtil.getString("key.accelmode"));
        assertTrue(global.isChecked());
        main.findViewById(R.id.fl_sw).performClick();
        assertEquals("smart", SPUtil.getString("key.accelmode"));
        assertFalse(global.isChecked());
    }

    @Test
    public void languageTapSwitchesTheOpenMainScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView buy = main.findViewById(R.id.tv_text0);
        assertEquals("Buy VIP", buy.getText().toString());
        main.findViewById(R.id.flSwitch).performClick();
        // Idling 100 ms lets a posted or delayed start run before the next started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Activity languages = start(shadowOf(main).getNextStartedActivity());
        RecyclerView list = languages.findViewById(R.id.rv_lang);
        assertEquals(10, list.getAdapter().getItemCount());
        // Texts from index 1 skip the first visible text and cover the title and the first three
        // entries.
        assertEquals(List.of("Language", "English", "简体中文", "Deutsch"), texts(languages).subList(1, 5));
        // Index 2 is Deutsch. The tap must store de and relabel both the already open main screen
        // and the language screen without recreating either.
        list.getChildAt(2).performClick();
        assertEquals("de", SPUtil.getString("key.language"));
        assertEquals("VIP kaufen", buy.getText().toString());
        assertEquals("Sprache", ((TextView) languages.findViewById(R.id.tv_title)).getText().toString());
        // A French language file holding text that is not JSON is written where the language files
        // are read.
        new File(app.getFilesDir(), "lang").mkdirs();
        Files.write(new File(app.getFilesDir(), "lang/lang_fr.txt").toPath(), "{broken".getBytes(StandardCharsets.UTF_8));
        // Tapping the entry at index 3, which reads that file, must leave the stored language at
        // de.
        list.getChildAt(3).performClick();
        assertEquals("de", SPUtil.getString("key.language"));
    }

    // A device login that cannot reach the server (down: five more tries; refused) ends in the error dialog.
    @Test
    public void deviceLoginThatCannotReachTheServerShowsTheError() {
        failing("api.service-host.example/app/login.php", new ConnectException("refused"));
        for (String domain : new String[]{"http://down.invalid", "http://api.service-host.example"}) {
            Constant.cur_domain_http = domain;
            // Clears the previous pass's dialogs so that this wait sees only this pass's error.
            ShadowDialog.reset();
            Robolectric.buildActivity(MainActivity.class).setup();
            // The error dialog is a SystemDialog, the same class updateDialogs collects.
            waitFor("the error dialog", () -> !updateDialogs().isEmpty());
        }
    }

    @Test
    public void drawerSharesTheAppAndOpensThePrivacyPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opens the drawer through ll_back before its share and privacy entries are tapped.
        main.findViewById(R.id.ll_back).performClick();
        main.findViewById(R.id.flShare).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the store page link built from this package name.
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), share.getStringExtra(Intent.EXTRA_TEXT));
        main.findViewById(R.id.flPrivacy).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.app-site.example/privacy.html", page.getDataString());
    }

    @Test
    public void keepServiceAlarmMakesTheMainScreenAskTheServerAgain() throws Exception {
        main();
        // onCreate logs in; onResume asks again, by login or by user_info as that answer is back or not
        waitFor("the start's two requests", () -> sent("/app/login.php", "free_id").size() + sent("/app/user_info.php", "token").size() == 2);
        // The count before the alarm fires, so the refresh is the first user_info after it.
        int before = sent("/app/user_info.php", "token").size();
        Robolectric.buildService(KeepService.class).create();
        // Creating KeepService schedules a repeating alarm with a one-minute interval of 60000 ms.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(60000L, alarm.getIntervalMs());
        // Sending the alarm's PendingIntent by hand stands in for that minute passing; the main
        // screen must then send a new user_info with the stored token.
        alarm.operation.send();
        waitFor("the refresh", () -> sent("/app/user_info.php", "token").size() > before);
        assertEquals(SPUtil.getString("tempinfo_token"), sent("/app/user_info.php", "token").get(before));
    }

    @Test
    public void adsFromTheServerListBannerAndAppOpenOnReturn() {
        // Marks the agreement as accepted so the splash goes to MainActivity rather than to
        // AgreeActivity.
        SPUtil.putInt("key.has_accept_continue", 1);
        // A full first launch is run and torn down; the banner and app-open checks apply to the
        // second launch.
        launch().pause().stop().destroy();
        ActivityController<MainActivity> main = launch();
        assertTrue(((FrameLayout) main.get().findViewById(R.id.ad_content)).getChildAt(0) instanceof AdView);
        // The first return from the background only gets the app-open ad loaded, and nothing is
        // shown; the second return must show it once.
        toTheBackgroundAndBack(main);
        waitFor("the app-open ad loaded", AppLoader.appOpenManager::isAdAvailable);
        assertEquals(0, appOpenAdsShown());
        toTheBackgroundAndBack(main);
        assertEquals(1, appOpenAdsShown());
    }

    private static long appOpenAdsShown() {
        // Counts log lines under the app-open tag whose message equals the show message exactly;
        // this count stands for how many ads were shown.
        return ShadowLog.getLogsForTag("开屏广告").stream().filter(log -> log.msg.equals("显示谷歌开屏广告")).count();
    }

    /** From the launcher to the main screen with the user shown; the splash screen is gone. */
    private static ActivityController<MainActivity> launch() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent toMain = startedBy(splash.get());
        // The splash is torn down before MainActivity is built, matching the launcher flow in
        // which the splash is gone.
        splash.pause().stop().destroy();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, toMain).setup();
        waitForUser(main.get());
        return main;
    }

    private static void toTheBackgroundAndBack(ActivityController<MainActivity> main) {
        main.pause().stop();
        // ProcessLifecycleOwner sends its pause and stop after a short delay, so idling one second
        // lets the process count as backgrounded before the restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.restart().resume();
    }

    private MainActivity main() {
        return waitForUser(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    private static MainActivity waitForUser(MainActivity main) {
        TextView name = main.findViewById(R.id.tv_username);
        waitFor("the user shown", () -> name.getText().length() > 0);
        return main;
    }

    private static Intent startedBy(Activity activity) {
        Intent[] started = new Intent[1];
        waitFor("a screen", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The values of one parameter in this test's requests to the path. */
    private List<String> sent(String path, String param) {
        List<String> out = new ArrayList<>();
        List<String[]> requests = server.requests();
        // Skips everything before from; request[0] is the path and request[1] the JSON body.
        for (String[] request : requests.subList(from, requests.size())) {
            if (request[0].equals(path)) {
                JsonElement value = JsonParser.parseString(request[1]).getAsJsonObject().get(param);
                // A matching request without the parameter adds "" rather than being skipped, so
                // the counts still include it.
                out.add(value == null ? "" : value.getAsString());
            }
        }
        return out;
    }

    private static List<Dialog> updateDialogs() {
        List<Dialog> out = new ArrayList<>();
        // Keeps only SystemDialog instances among the shown dialogs; both the update notice and
        // the login error are of this class.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof SystemDialog) {
                out.add(dialog);
            }
        }
        return out;
    }
}
