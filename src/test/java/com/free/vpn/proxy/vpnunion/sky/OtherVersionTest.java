/*
 * Drives the SuperSplash start-up and the root MainActivity under Robolectric against the host's
 * test server: the start-up requests and stored settings, the update dialog, refused storage and a
 * failed device login, the drawer entries, the line and language screens, and the app choices that
 * reach TTVpnService. Most checks follow one pattern: keep the main looper's clock running with
 * tick until a condition holds, then read the next Intent the screen started from its shadow.
 * getNextStartedActivity takes the intent off the queue, so each read sees a newer one. The
 * RecyclerView helpers read only the rows currently attached, so a name that is not laid out is
 * not found. Tests seed SPUtil's "userinfo" before building a screen so that it starts from that
 * user.
 */
package com.free.vpn.proxy.vpnunion.sky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.free.vpn.proxy.vpnunion.sky.service.TTVpnService;
import com.free.vpn.proxy.vpnunion.sky.ui.APPSelectActivity;
import com.free.vpn.proxy.vpnunion.sky.ui.LangActivity;
import com.free.vpn.proxy.vpnunion.sky.ui.Line1Fragment;
import com.free.vpn.proxy.vpnunion.sky.ui.Line2Fragment;
import com.free.vpn.proxy.vpnunion.sky.ui.LoginActivity;
import com.free.vpn.proxy.vpnunion.sky.ui.NewLineactivity;
import com.free.vpn.proxy.vpnunion.sky.ui.PayListActivity;
import com.free.vpn.proxy.vpnunion.sky.ui.SuperSplash;
import com.free.vpn.proxy.vpnunion.sky.util.AlertView;
import com.free.vpn.proxy.vpnunion.sky.util.AppLanguage;
import com.free.vpn.proxy.vpnunion.sky.util.SPUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The other version's jobs (19-23), started from ui.SuperSplash or the root MainActivity. */
public class OtherVersionTest extends HostTest {
    /**
     * The Robolectric application, used here for permission grants, the files directory and the
     * shadow package manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Like waitFor, but lets the main looper's clock run on (delays and count-downs). */
    private static void tick(String what, BooleanSupplier condition) throws InterruptedException {
        // The limit is 15 seconds of wall time. Each pass moves the looper clock on by 100 ms and
        // then sleeps 20 ms, so that work on other threads can post its results.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // The assertion fails only once the deadline has passed, and its message names the
            // thing that was awaited.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private static Intent started(Activity from) throws InterruptedException {
        Intent[] next = new Intent[1];
        // A one-element array carries the intent out of the lambda. Because the read consumes it,
        // a later call cannot return this same intent again.
        tick("a screen after " + from.getClass().getSimpleName(), () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * There is no waiting here, so the click must start the screen synchronously; otherwise the
     * shadow returns null.
     */
    private static Intent opened(Activity from, int id) {
        from.findViewById(id).performClick();
        return shadowOf(from).getNextStartedActivity();
    }

    private static String screen(Intent intent) {
        // Only explicit intents have a component. The drawer's web links are therefore checked
        // through getDataString instead.
        return intent.getComponent().getClassName();
    }

    private Activity splash() {
        // Granting storage first spares the splash its permission request. The refused test builds
        // the splash without this grant and handles that request itself.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(SuperSplash.class).setup().get();
    }

    /** The root MainActivity with TTVpnService's binder at hand for its bindService. */
    private MainActivity mainScreen(Intent intent) {
        // The service must be bound before the screen starts, so that MainActivity's bindService
        // gets TTVpnService's binder.
        bind(TTVpnService.class);
        return (MainActivity) start(intent);
    }

    private static RecyclerView list(Activity activity, Class<? extends Fragment> tab) {
        // The method looks through the attached fragments and fails with an AssertionError if the
        // tab is not among them.
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) {
                // Both tabs use R.id.lineRecycler, so the lookup has to stay inside the chosen
                // fragment's own view.
                return fragment.getView().findViewById(R.id.lineRecycler);
            }
        }
        throw new AssertionError(tab + " not shown");
    }

    /**
     * The method returns one text per attached child, in screen order, taken from the child view
     * with the given id.
     */
    private static List<String> names(RecyclerView list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return out;
    }

    private static boolean pinged(RecyclerView list) {
        // An empty list does not count as pinged, so tick cannot stop before the rows arrive.
        // Every delay text must end with " ms".
        return list.getChildCount() > 0 && names(list, R.id.tv2).stream().allMatch(delay -> delay.endsWith(" ms"));
    }

    private static View row(RecyclerView list, int id, String name) {
        // If the name is absent, indexOf gives -1 and getChildAt returns null. The caller's
        // findViewById then fails.
        return list.getChildAt(names(list, id).indexOf(name));
    }

    @Test
    public void superSplashLoadsTheConfigAndLogsTheDeviceIn() throws Exception {
        // The stored user has an empty token and the email "old". After the device login, the
        // email is expected to begin with "guest".
        SPUtil.putString("userinfo", "{\"token\":\"\",\"user_info\":{\"user_email\":\"old\",\"user_day\":0}}");
        // Only requests made after this mark count, so calls left over from earlier starts cannot
        // satisfy the check.
        int seen = server.requests().size();
        Activity splash = splash();
        assertEquals(MainActivity.class.getName(), screen(started(splash)));
        // containsAll checks neither order nor extra requests; it only requires that each listed
        // path was called during this start.
        assertTrue(paths().subList(seen, paths().size()).containsAll(List.of("/a/config/api_url_.php", "/a/lang_package.php",
                "/res/lang.zip", "/a/ip_info.php", "/a/update_app.php", "/a/free_login.php")));
        assertTrue(SPUtil.getString("key.urls").contains("/a/free_login.php"));
        assertEquals("US", SPUtil.getString("key.country"));
        assertTrue(new File(app.getFilesDir(), "lang/lang_config.txt").exists());
        assertTrue(new JSONObject(SPUtil.getString("userinfo")).getJSONObject("user_info").getString("user_email").startsWith("guest"));
        // The app-open ad is expected to become available after MainActivity has started, so tick
        // keeps the clock running until then.
        tick("the app-open ad", () -> AppLoader.appOpenManager.isAdAvailable());
    }

    @Test
    public void superSplashOffersANewerVersionThenGoesToTheLogin() throws Exception {
        // The property is set only for this test and cleared in finally. With it, the update
        // dialog is expected to offer version 999.
        System.setProperty("stub.version", "999");
        try {
            Activity splash = splash();
            tick("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertView);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("Version 999 is available", ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
            // Cancelling the update lets the start go on. No user is seeded in this test, so the
            // next screen is expected to be LoginActivity.
            dialog.findViewById(R.id.tv_cancel).performClick();
            assertEquals(LoginActivity.class.getName(), screen(started(splash)));
        } finally {
            System.clearProperty("stub.version");
        }
    }

    // Storage refused: the start goes on; a device login that fails opens the login once the ad is over.
    @Test
    public void superSplashGoesOnWithoutStorageAndToTheLoginWhenTheDeviceLoginFails() throws Exception {
        // Without the grant, this splash asks for storage itself.
        Activity refused = Robolectric.buildActivity(SuperSplash.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(refused).getLastRequestedPermission();
        // The denial is fed back through onRequestPermissionsResult, as the system would deliver
        // it.
        refused.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // The permission request was itself queued as a started intent with
        // ACTION_REQUEST_PERMISSIONS. It is consumed here so that started() sees the screen after
        // it.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(refused).getNextStartedActivity().getAction());
        assertEquals(LoginActivity.class.getName(), screen(started(refused)));

        SPUtil.putString("userinfo", "{\"token\":\"\",\"user_info\":{\"user_email\":\"old\",\"user_day\":0}}");
        // The property names the device-login path as down. The failed login is then expected to
        // lead to LoginActivity.
        System.setProperty("stub.down", "/a/free_login.php");
        try {
            assertEquals(LoginActivity.class.getName(), screen(started(splash())));
        } finally {
            System.clearProperty("stub.down");
        }
    }

    @Test
    public void mainScreenShowsTheUserAndItsDrawerOpensEachEntry() {
        // The seeded account has a token and 7 VIP days. The header is expected to show the email
        // and the "a26" text followed by 7.
        SPUtil.putString("userinfo", "{\"token\":\"t\",\"user_info\":{\"user_email\":\"me@example.com\",\"user_day\":7}}");
        MainActivity main = mainScreen(new Intent(app, MainActivity.class));
        assertTrue(texts(main).containsAll(List.of("me@example.com", AppLanguage.getString("a26") + "7")));
        assertEquals(PayListActivity.class.getName(), screen(opened(main, R.id.flbuy)));
        assertEquals(NewLineactivity.class.getName(), screen(opened(main, R.id.flLine)));
        assertEquals(APPSelectActivity.class.getName(), screen(opened(main, R.id.flRaoxing)));
        assertEquals(LangActivity.class.getName(), screen(opened(main, R.id.fllang)));
        // The terms and privacy entries start implicit view intents, so their URLs are compared
        // instead of class names.
        assertEquals("https://www.vpn-app.example/terms.html", opened(main, R.id.flAbout).getDataString());
        assertEquals("https://www.vpn-app.example/privacy.html", opened(main, R.id.flprivacy).getDataString());
        // The share entry starts a chooser. The actual share intent is its EXTRA_INTENT, and its
        // text holds the package's store link.
        Intent share = opened(main, R.id.flshare).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.free.vpn.proxy.vpnunion.sky"));
        // Each click flips key.accelmode, first to "all" and then back to "smart".
        main.findViewById(R.id.fl_sw).performClick();
        assertEquals("all", SPUtil.getString("key.accelmode"));
        main.findViewById(R.id.fl_sw).performClick();
        assertEquals("smart", SPUtil.getString("key.accelmode"));
        // Logging out empties "userinfo", opens LoginActivity and finishes the main screen.
        assertEquals(LoginActivity.class.getName(), screen(opened(main, R.id.tv_loginout)));
        assertEquals("", SPUtil.getString("userinfo"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void lineScreenSplitsFreeAndVipRegionsAndAsksADeviceUserToPayForVip() throws Exception {
        SPUtil.putString("userinfo", "{\"token\":\"\",\"user_info\":{\"user_email\":\"old\",\"user_day\":0}}");
        // AppConfig.selectLine is static, so it is cleared to make the later assertion prove that
        // this test set it.
        AppConfig.selectLine = null;
        // The main screen is started from the splash's own intent, after the config and the lines
        // have loaded.
        MainActivity main = mainScreen(started(splash()));
        Activity lines = start(opened(main, R.id.rl_line));
        RecyclerView free = list(lines, Line2Fragment.class);
        RecyclerView vip = list(lines, Line1Fragment.class);
        // Both lists must show a delay on every row before names are compared.
        tick("pinged regions", () -> pinged(vip) && pinged(free));
        assertTrue(new File(app.getFilesDir(), "line/us/xianlu.txt").exists());
        // Line2Fragment holds the free regions and Line1Fragment the VIP ones, as the expected
        // names show.
        assertEquals(List.of("United States", "Germany"), names(free, R.id.tv1));
        assertEquals(List.of("Japan", "Singapore", "United Kingdom"), names(vip, R.id.tv1));
        // A device user picking a VIP region is sent to PayListActivity. key.line_name stays
        // unset, which reads back as the "" default.
        row(vip, R.id.tv1, "Japan").findViewById(R.id.fl).performClick();
        assertEquals(PayListActivity.class.getName(), screen(shadowOf(lines).getNextStartedActivity()));
        assertEquals("", SPUtil.getString("key.line_name", ""));
        // Picking a free region stores its group id "2" and its name, sets AppConfig.selectLine
        // and finishes the line screen.
        row(free, R.id.tv1, "Germany").findViewById(R.id.fl).performClick();
        assertEquals(List.of("2", "Germany"), List.of(SPUtil.getString("key.line_group_id"), SPUtil.getString("key.line_name")));
        assertEquals("Germany", AppConfig.selectLine.getArrName());
        assertTrue(lines.isFinishing());
    }

    @Test
    public void languageScreenSwitchesAndTheMainScreenFollows() throws Exception {
        MainActivity main = mainScreen(new Intent(app, MainActivity.class));
        Activity lang = start(opened(main, R.id.fllang));
        RecyclerView list = lang.findViewById(R.id.lineRecycler);
        // The language list fills asynchronously, so tick waits until "Deutsch" appears before
        // clicking it.
        tick("the languages", () -> names(list, R.id.tv1).contains("Deutsch"));
        row(list, R.id.tv1, "Deutsch").findViewById(R.id.fl).performClick();
        assertEquals("de", SPUtil.getString("key.language"));
        // The main screen, still open behind the language screen, is expected to show the German
        // "Verbinden".
        assertTrue(texts(main).contains("Verbinden"));
    }

    // Every app is proxied at first; a switched-off app stays off on the next visit; TTVpnService allows exactly the chosen apps.
    @Test
    @Config(shadows = ShadowVpnBuilder.class)
    public void appScreenKeepsTheChoicesAndTheVpnAllowsThem() throws Exception {
        // Three launcher apps are installed. Each package name is the label lowercased with spaces
        // turned into dots, so "Beta Chat" becomes com.example.beta.chat.
        for (String name : List.of("Alpha Browser", "Beta Chat", "Gamma Maps")) {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.example." + name.toLowerCase().replace(' ', '.');
            shadowOf(app.getPackageManager()).installPackage(info);
            ComponentName activity = new ComponentName(info.packageName, info.packageName + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity).nonLocalizedLabel = name;
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            // A MAIN/LAUNCHER filter gives each app a launcher entry, the kind the selection
            // screen is expected to list.
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
        }
        SPUtil.putString("userinfo", "{\"token\":\"t\",\"user_info\":{\"user_email\":\"a@b.example\",\"user_day\":0}}");
        // A line is prepared with ConnectTest's helper on the server's ping port, and group 1
        // "United States" is selected so that the start button can connect.
        ConnectTest.writeXianlu(server.pingPort());
        SPUtil.putString("key.line_group_id", "1");
        SPUtil.putString("key.line_name", "United States");
        MainActivity main = mainScreen(new Intent(app, MainActivity.class));
        ActivityController<APPSelectActivity> apps = appScreen(main);
        EditText search = apps.get().findViewById(R.id.etName);
        search.setText("Beta");
        // The search runs on the IME "done" action, not on each keystroke.
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        RecyclerView list = apps.get().findViewById(R.id.appRecycler);
        tick("the search", () -> names(list, R.id.itemName).equals(List.of("Beta Chat")));
        // The only row left after the search is Beta Chat, and this click switches it off.
        list.getChildAt(0).findViewById(R.id.ivSwitch).performClick();
        // Destroying the screen stores the choices in key.proxy. Each allowed package there is
        // followed by a comma.
        apps.pause().stop().destroy();
        String chosen = SPUtil.getString("key.proxy");
        assertTrue(chosen, chosen.contains("com.example.alpha.browser,") && chosen.contains("com.example.gamma.maps,"));
        assertFalse(chosen, chosen.contains("com.example.beta.chat"));

        // Opening and closing the screen with no changes must leave key.proxy exactly as before.
        appScreen(main).pause().stop().destroy();
        assertEquals(chosen, SPUtil.getString("key.proxy"));

        apps = appScreen(main);
        // After this control is clicked, switching on Beta Chat alone yields only Beta Chat. That
        // means the control leaves every app off.
        apps.get().findViewById(R.id.ivSelect).performClick();
        RecyclerView all = apps.get().findViewById(R.id.appRecycler);
        row(all, R.id.itemName, "Beta Chat").findViewById(R.id.ivSwitch).performClick();
        apps.pause().stop().destroy();
        assertEquals("com.example.beta.chat,", SPUtil.getString("key.proxy"));

        // A null prepare result means VpnService.prepare needs no consent screen, so the click
        // goes straight to starting the service.
        ShadowVpnService.setPrepareResult(null);
        // allowedApplications is static, so it is cleared to drop entries from earlier
        // connections.
        ShadowVpnBuilder.allowedApplications.clear();
        main.findViewById(R.id.tv_start).performClick();
        tick("connected", () -> "已连接".equals(((TextView) main.findViewById(R.id.tv_start)).getText().toString()));
        // The builder must receive exactly the one chosen package, matching key.proxy without its
        // trailing comma.
        assertEquals(List.of("com.example.beta.chat"), ShadowVpnBuilder.allowedApplications);
    }

    private static ActivityController<APPSelectActivity> appScreen(MainActivity main) throws InterruptedException {
        // The screen is built from the intent the drawer's flRaoxing entry starts. The method
        // waits for all three apps, since the list loads asynchronously.
        ActivityController<APPSelectActivity> apps = Robolectric.buildActivity(APPSelectActivity.class, opened(main, R.id.flRaoxing)).setup();
        RecyclerView list = apps.get().findViewById(R.id.appRecycler);
        tick("the apps", () -> names(list, R.id.itemName).containsAll(List.of("Alpha Browser", "Beta Chat", "Gamma Maps")));
        return apps;
    }
}
