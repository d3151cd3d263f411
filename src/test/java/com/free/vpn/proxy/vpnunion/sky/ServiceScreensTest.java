/*
 * Covers the free VIP reward, customer service and the welfare centre's sign-in, each started
 * through the launcher SplashActivity so that domains, language and the ad list are loaded. Server
 * calls are counted by path before and after each action, so each test checks how many requests
 * the action made. Constant.adList is static and is cleared or swapped to choose whether ads take
 * part.
 */
package com.free.vpn.proxy.vpnunion.sky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.free.vpn.proxy.vpnunion.sky.RXModel.RXAdList;
import com.free.vpn.proxy.vpnunion.sky.base.Constant;
import com.free.vpn.proxy.vpnunion.sky.service.JPService;
import com.free.vpn.proxy.vpnunion.sky.ui.MainActivity;
import com.free.vpn.proxy.vpnunion.sky.ui.OnlineActivity;
import com.free.vpn.proxy.vpnunion.sky.ui.SplashActivity;
import com.free.vpn.proxy.vpnunion.sky.ui.WelfareActivity;
import com.free.vpn.proxy.vpnunion.sky.util.SPUtil;
import com.free.vpn.proxy.vpnunion.sky.util.UserMgr;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** Jobs 12 (free VIP reward), 13 (customer service) and 14 (welfare centre and sign-in). */
public class ServiceScreensTest extends HostTest {

    /** Starts the app from the launcher (domains, language, ad list) and returns the screen it opens next. */
    private static Intent startApp() {
        // The ad list is cleared so that the assertNotNull below proves this start loaded it.
        Constant.adList = null;
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] home = new Intent[1];
        waitFor("the first screen", () -> (home[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertNotNull(Constant.adList);
        return home[0];
    }

    /** A new account's main screen once both of its user refreshes have been shown. */
    private static Activity accountMain() {
        startApp();
        bind(JPService.class);
        // This is the count before registering. The new account's screen is expected to add two
        // user_info requests.
        long infos = count("/app/user_info.php");
        Activity main = AccountTest.register(AccountTest.newEmail());
        waitFor("the user shown", () -> count("/app/user_info.php") >= infos + 2);
        // A further 300 ms of wall time lets both refreshes and their rewarded ads settle before
        // the test acts.
        long until = System.currentTimeMillis() + 300;
        waitFor("both refreshes and their rewarded ads", () -> System.currentTimeMillis() > until);
        return main;
    }

    private static long count(String path) {
        return Collections.frequency(paths(), path);
    }

    @Test
    public void freeVipRewardIsGrantedOnceAfterTheRewardedAd() {
        Activity main = accountMain();
        TextView vip = main.findViewById(R.id.tv_vip);
        // A new account starts with "VIP: 0".
        assertEquals("VIP: 0", vip.getText().toString());
        long checks = count("/app/check_vip.php");
        main.findViewById(R.id.bt_get_free).performClick();
        waitFor("the reward", () -> "Success".equals(ShadowToast.getTextOfLatestToast()));
        // The reward must make exactly one check_vip call.
        assertEquals(checks + 1, count("/app/check_vip.php"));
        assertNotEquals("VIP: 0", vip.getText().toString());
        // More than 86000 seconds is close to one day of VIP.
        assertTrue(UserMgr.get_last_vip_sec() > 86000);
        // The button is disabled after the reward. A fresh MainActivity shows the same VIP text
        // with the button still disabled, so the reward is offered only once.
        assertFalse(main.findViewById(R.id.bt_get_free).isEnabled());
        Activity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the user again", () -> ((TextView) again.findViewById(R.id.tv_vip)).getText().toString().equals(vip.getText().toString()));
        assertFalse(again.findViewById(R.id.bt_get_free).isEnabled());
    }

    @Test
    public void customerServiceLoadsTheChatWithTheToken() {
        bind(JPService.class);
        // With this flag set to 1, the start is expected to open MainActivity rather than the
        // agreement screen.
        SPUtil.putInt("key.has_accept_continue", 1);
        Activity main = start(startApp());
        assertEquals(MainActivity.class, main.getClass());
        // Customer service needs the device login's token, so the test waits until UserMgr has
        // one.
        waitFor("the device login", () -> !UserMgr.get_token().isEmpty());
        main.findViewById(R.id.flonlineserv).performClick();
        // Advancing the looper by 150 ms lets the delayed start of the chat screen run before it
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        Activity online = next(main);
        assertEquals(OnlineActivity.class, online.getClass());
        // The chat URL carries the current token as its query parameter.
        assertEquals("http://api.service-host.example/chat.php?token=" + UserMgr.get_token(),
                shadowOf((WebView) online.findViewById(R.id.webview)).getLastLoadedUrl());
        assertTrue(texts(online).contains("Customer service"));
    }

    @Test
    public void welfareSignsInFromItsButtonWithoutAndAfterTheAdAndShowsThePoints() {
        startApp();
        RXAdList ads = Constant.adList;
        // With no ad list, the first welfare screen signs in directly, without an ad.
        Constant.adList = null;
        Activity first = start(new Intent(RuntimeEnvironment.getApplication(), WelfareActivity.class));
        long signIns = count("/api/signin.php");
        first.findViewById(R.id.tv_sign).performClick();
        waitFor("the sign-in dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The first sign-in shows +100 in its dialog and makes one signin call.
        assertEquals("Signed in: +100", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv2)).getText().toString());
        assertEquals(signIns + 1, count("/api/signin.php"));
        // The loaded ad list is restored, so the second welfare screen goes through the rewarded
        // ad.
        Constant.adList = ads;
        Activity welfare = start(new Intent(RuntimeEnvironment.getApplication(), WelfareActivity.class));
        TextView points = welfare.findViewById(R.id.tv_integral);
        waitFor("the points", () -> "100".equals(points.getText().toString()));
        waitFor("the user line", () -> "300 points to unlock".equals(((TextView) welfare.findViewById(R.id.jiesuojifen)).getText().toString()));
        assertTrue(texts(welfare).containsAll(List.of("Welfare centre", "100", "200", "300", "500")));
        // The wait watches the "AAA" log tag for the ad's loaded message before clicking.
        waitFor("the rewarded ad", () -> ShadowLog.getLogsForTag("AAA").stream().anyMatch(log -> log.msg.equals("onAdLoaded 成功")));
        welfare.findViewById(R.id.tv_sign).performClick();
        // The second sign-in still reaches the server and is answered with "Already signed in
        // today".
        waitFor("the answer", () -> "Already signed in today".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(signIns + 2, count("/api/signin.php"));
    }
}
