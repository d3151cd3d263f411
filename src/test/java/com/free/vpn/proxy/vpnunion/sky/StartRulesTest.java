/*
 * Checks start-up rules of SplashActivity against the host's server: a failing domain is skipped
 * and reported, the language zip is unpacked only when its md5 changes, each failing request still
 * lets the start reach AgreeActivity, and ADUtil.getAd picks slots by show_type and the stored
 * user flags. SplashActivity.cur_domain_index is static and key.domain_list is stored, so both are
 * reset before each start that depends on them.
 */
package com.free.vpn.proxy.vpnunion.sky;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.free.vpn.proxy.vpnunion.sky.RXModel.RXAdList;
import com.free.vpn.proxy.vpnunion.sky.ad.ADUtil;
import com.free.vpn.proxy.vpnunion.sky.base.Constant;
import com.free.vpn.proxy.vpnunion.sky.ui.AgreeActivity;
import com.free.vpn.proxy.vpnunion.sky.ui.SplashActivity;
import com.free.vpn.proxy.vpnunion.sky.util.SPUtil;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import okio.ByteString;

/** Rules the start-up and the ads rest on: domain failover, the language pack's md5, ad show types. */
public class StartRulesTest extends HostTest {

    @Test
    public void failedDomainIsSkippedAndReported() throws Exception {
        // The list has two entries. The first uses the reserved ".invalid" domain, which does not
        // resolve, so the start must fall back to the second.
        SPUtil.putString("key.domain_list", "[\"http://down.invalid\",\"http://api2.service-host.example\"]");
        SplashActivity.cur_domain_index = 0;
        int from = server.requests().size();
        assertEquals(AgreeActivity.class.getName(), startedBy(Robolectric.buildActivity(SplashActivity.class).setup().get()));
        assertEquals("http://api2.service-host.example", Constant.cur_domain_http);
        // The report body is expected to name the failed domain followed by a space.
        waitFor("the report", () -> server.requests().subList(from, server.requests().size()).stream()
                .anyMatch(r -> r[0].equals("/app/report.php") && r[1].contains("http://down.invalid ")));

        // A report that cannot be sent does not start the start again.
        failing("/app/report.php", new UnknownHostException("report"));
        SPUtil.putString("key.domain_list", "[\"http://down.invalid\",\"http://api2.service-host.example\"]");
        SplashActivity.cur_domain_index = 0;
        int domains = Collections.frequency(paths(), "/app/domain.php");
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(AgreeActivity.class.getName(), startedBy(splash));
        // Half a second plus an idle looper gives a restarted start time to show itself. Neither a
        // second screen nor a second domain.php call may appear.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals(domains + 1, Collections.frequency(paths(), "/app/domain.php"));
    }

    @Test
    public void languagePackIsUnpackedOnlyWhenItsMd5Changes() throws Exception {
        int from = server.requests().size();
        assertEquals(AgreeActivity.class.getName(), startedBy(Robolectric.buildActivity(SplashActivity.class).setup().get()));
        File unpacked = new File(RuntimeEnvironment.getApplication().getFilesDir(), "lang");
        // Every raw lang_*.txt must match its unpacked copy byte for byte.
        for (File raw : new File("src/main/res/raw").listFiles((dir, name) -> name.matches("lang_\\w+\\.txt"))) {
            assertArrayEquals(raw.getName(), Files.readAllBytes(raw.toPath()), Files.readAllBytes(new File(unpacked, raw.getName()).toPath()));
        }
        // The stored md5 is the hex md5 of the downloaded zip.
        assertEquals(ByteString.of(Files.readAllBytes(new File(unpacked, "lang.zip").toPath())).md5().hex(), SPUtil.getString("key.language_md5"));
        // The second start sees the same md5, so the zip is downloaded once across both starts,
        // while the ad list is fetched on each.
        assertEquals(AgreeActivity.class.getName(), startedBy(Robolectric.buildActivity(SplashActivity.class).setup().get()));
        List<String> paths = paths().subList(from, paths().size());
        assertEquals(1, Collections.frequency(paths, "/res/lang.zip"));
        assertEquals(2, Collections.frequency(paths, "/app/adv_list.php"));
    }

    // A refused domain is skipped like one that is down; a language server that stays down, a failed language zip
    // or ad list: the start goes on without them.
    @Test
    public void startGoesOnWhateverRequestFails() {
        // Each pass fails one request: "//refused." matches the first domain's host, and the other
        // three are paths.
        for (String part : new String[]{"//refused.", "/app/lang_package.php", "/res/lang.zip", "/app/adv_list.php"}) {
            SPUtil.putString("key.domain_list", "[\"http://refused.service-host.example\",\"http://api2.service-host.example\"]");
            // The md5 is cleared so that every pass fetches the language zip again.
            SPUtil.putString("key.language_md5", "");
            SplashActivity.cur_domain_index = 0;
            // The language package fails as an unknown host and the others as refused connections.
            // Either way, the start must still reach AgreeActivity.
            failing(part, part.equals("/app/lang_package.php") ? new UnknownHostException(part) : new ConnectException(part));
            assertEquals(part, AgreeActivity.class.getName(), startedBy(Robolectric.buildActivity(SplashActivity.class).setup().get()));
        }
    }

    @Test
    public void adSlotsFollowTheirShowType() {
        RXAdList before = Constant.adList;
        // Gson reads this lenient JSON with unquoted names and single quotes. show_type 1 is for
        // recharge users, 2 for the rest, and 3 for everyone.
        Constant.adList = new Gson().fromJson("{list:[{position:'banner',param:'paid',show_type:1},"
                + "{position:'banner',param:'free',show_type:2},{position:'splash',param:'all',show_type:3}]}", RXAdList.class);
        try {
            SPUtil.putString("userinfo_usertype", "1");
            // As a recharge user, the banner slot picks "paid" and the splash slot picks "all".
            SPUtil.putString("is_recharge_user", "1");
            assertEquals("paid", ADUtil.getAd("banner").param);
            assertEquals("all", ADUtil.getAd("splash").param);
            SPUtil.putString("is_recharge_user", "0");
            // Without recharge, the banner slot switches to "free". The splash slot stays "all",
            // and a position with no entry gives null.
            assertEquals("free", ADUtil.getAd("banner").param);
            assertEquals("all", ADUtil.getAd("splash").param);
            assertNull(ADUtil.getAd("signin"));
        } finally {
            Constant.adList = before;
        }
    }

    private static String startedBy(Activity activity) {
        Intent[] started = new Intent[1];
        // The method waits for the next started intent and returns its class name.
        waitFor("a screen", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0].getComponent().getClassName();
    }
}
