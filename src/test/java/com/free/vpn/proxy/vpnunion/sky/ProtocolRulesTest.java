/*
 * Pins the rules that Tools, Utils and UserMgr follow. The body encoding is deterministic, so
 * fixed inputs must give exact expected strings, and a wrong key or the other helper must not read
 * the result back. The tests also check how UserMgr switches the token and remaining VIP seconds
 * between a temporary device user and a logged-in account, and that the 32-character device id
 * reads back the same through both helpers.
 */
package com.free.vpn.proxy.vpnunion.sky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.free.vpn.proxy.vpnunion.sky.RXModel.RXLogin;
import com.free.vpn.proxy.vpnunion.sky.util.Tools;
import com.free.vpn.proxy.vpnunion.sky.util.UserMgr;
import com.free.vpn.proxy.vpnunion.sky.util.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Rules the jobs rest on: the body protocol of both versions, the device id and the VIP time of device and account users. */
public class ProtocolRulesTest extends HostTest {
    private static final String JSON = "{\"code\":\"0\",\"message\":\"ok\"}";
    /**
     * MAIN is the expected output of Tools.encryptParams for JSON with "skyApiRc4Key". OTHER is
     * the expected output of Utils.encryptParams for the same JSON.
     */
    private static final String MAIN = "8fm8dcaNzFg1WFsA/IVkoBY2UhTk/KFnp0Kf8OCNTKdRrmIg";
    private static final String OTHER = "pj8R7b/JQFvax30HQjgDmoJZ2Dd/BDoFubcYtX6DJD/hkFEu";

    @Test
    public void bodiesAreBase64Rc4Base64BothWaysAndOnlyTheKeyDecodes() {
        assertEquals(MAIN, Tools.encryptParams(JSON, "skyApiRc4Key"));
        assertEquals(JSON, Tools.decryptParams(MAIN, "skyApiRc4Key"));
        assertEquals(OTHER, Utils.encryptParams(JSON));
        assertEquals(JSON, Utils.decryptParams(OTHER));
        // Decoding with a different key, or with Utils' own decoding, must not give back the JSON.
        assertNotEquals(JSON, Tools.decryptParams(MAIN, "skyCfgRc4Key"));
        assertNotEquals(JSON, Utils.decryptParams(MAIN));
    }

    @Test
    public void vipSecondsFollowTheDeviceUserUntilAnAccountLogsInAndAfterItLogsOut() {
        // The device user has usertype "0" and 3600 seconds left, and UserMgr does not treat it as
        // logged in.
        UserMgr.set_temp_user(login("0", "3600", "device-token"));
        assertFalse(UserMgr.has_login());
        // The remaining seconds count down from the time the user was set, so the range allows up
        // to 10 seconds of slack.
        assertTrue(UserMgr.get_last_vip_sec() > 3590 && UserMgr.get_last_vip_sec() <= 3600);
        // An account with usertype "1" and 0 seconds replaces the device user's time and token
        // while it is logged in.
        UserMgr.set_user(login("1", "0", "account-token"));
        assertTrue(UserMgr.has_login());
        assertEquals(0, UserMgr.get_last_vip_sec());
        assertEquals("account-token", UserMgr.get_token());
        // After clear_user, the device user's token and its VIP seconds apply again.
        UserMgr.clear_user();
        assertFalse(UserMgr.has_login());
        assertEquals("device-token", UserMgr.get_token());
        assertTrue(UserMgr.get_last_vip_sec() > 3590);
    }

    @Test
    public void theDeviceIdReadsBackAsItWasWritten() {
        Context app = RuntimeEnvironment.getApplication();
        String id = Tools.getUUID(app);
        // The id is 32 characters long. A second call and Utils.getUUID must both return the same
        // value.
        assertEquals(32, id.length());
        assertEquals(id, Tools.getUUID(app));
        assertEquals(id, Utils.getUUID(app));
    }

    /**
     * The helper builds the smallest RXLogin the rules read, with is_received and is_recharge_user
     * both set to "0".
     */
    private static RXLogin login(String usertype, String leftTime, String token) {
        RXLogin user = new RXLogin();
        user.usertype = usertype;
        user.left_time = leftTime;
        user.token = token;
        user.is_received = "0";
        user.is_recharge_user = "0";
        return user;
    }
}
