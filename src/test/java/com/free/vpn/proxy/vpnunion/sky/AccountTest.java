/*
 * Drives the login, registration and logout screens under Robolectric against the HTTP host set in
 * Constant.cur_domain_http. The tests check the toasts for invalid input and server failures, the
 * remembered credentials, and which activity each step starts. The package-visible helpers
 * newEmail, type and register build fresh accounts and fill forms. Results from the server arrive
 * asynchronously, so those checks poll with waitFor, while local input checks are asserted at
 * once.
 */
package com.free.vpn.proxy.vpnunion.sky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.free.vpn.proxy.vpnunion.sky.base.Constant;
import com.free.vpn.proxy.vpnunion.sky.service.JPService;
import com.free.vpn.proxy.vpnunion.sky.ui.LoginActivity;
import com.free.vpn.proxy.vpnunion.sky.ui.MainActivity;
import com.free.vpn.proxy.vpnunion.sky.ui.PayListActivity;
import com.free.vpn.proxy.vpnunion.sky.ui.RegisterActivity;
import com.free.vpn.proxy.vpnunion.sky.util.AppLanguage;
import com.free.vpn.proxy.vpnunion.sky.util.UserMgr;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.ConnectException;
import java.time.Duration;

/** Jobs 7 (log in), 8 (register) and 9 (log out). */
public class AccountTest extends HostTest {

    /**
     * System.nanoTime gives each call a distinct address, so repeated registrations in one run
     * never hit the taken-e-mail refusal.
     */
    static String newEmail() {
        return "u" + System.nanoTime() + "@mail.example";
    }

    /**
     * The id must name an EditText in the activity's current layout; any other view fails the
     * cast.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Registers the e-mail on RegisterActivity and returns the main screen it opens. */
    static Activity register(String email) {
        // Set before building the screen, because an earlier test may have pointed the domain
        // elsewhere.
        Constant.cur_domain_http = "http://api.service-host.example";
        Activity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(reg, R.id.et_account, email);
        type(reg, R.id.et_password, "secret1");
        type(reg, R.id.et_confirmpassword, "secret1");
        reg.findViewById(R.id.bt_reg).performClick();
        return next(reg);
    }

    @Test
    public void logInRemembersTheAccountAndOpensMainOrPurchase() {
        // The service is bound before any screen is built, so the main screen started after login
        // has a service to reach.
        bind(JPService.class);
        String email = newEmail();
        register(email);
        // Clears the session that register just created, so the login screen starts with empty
        // fields and the empty-input toasts can be checked.
        UserMgr.clear_user();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.bt_login).performClick();
        assertEquals("Enter e-mail", ShadowToast.getTextOfLatestToast());
        EditText account = login.findViewById(R.id.et_account);
        // The clear icon is checked after focus and text are both present, and clicking it must
        // empty the field.
        account.requestFocus();
        type(login, R.id.et_account, email);
        assertEquals(View.VISIBLE, login.findViewById(R.id.iv_clear_account).getVisibility());
        login.findViewById(R.id.iv_clear_account).performClick();
        assertEquals("", account.getText().toString());
        type(login, R.id.et_account, email);
        login.findViewById(R.id.bt_login).performClick();
        assertEquals("Password is empty", ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_password, "wrong");
        login.findViewById(R.id.bt_login).performClick();
        // A wrong password is only rejected by the server, so the toast is awaited; afterwards no
        // activity may have been started.
        waitFor("the error toast", () -> "Login failed".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        type(login, R.id.et_password, "secret1");
        login.findViewById(R.id.bt_login).performClick();
        assertEquals(MainActivity.class, next(login).getClass());
        assertTrue(UserMgr.has_login());
        assertEquals(email, UserMgr.get_username());
        // A fresh login screen must come up pre-filled with the account and password saved by the
        // successful login.
        Activity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(email, ((TextView) again.findViewById(R.id.et_account)).getText().toString());
        assertEquals("secret1", ((TextView) again.findViewById(R.id.et_password)).getText().toString());
        // With is_login_to_pay set, login must lead to PayListActivity instead of the main screen
        // and clear the flag again.
        Constant.is_login_to_pay = true;
        again.findViewById(R.id.bt_login).performClick();
        assertEquals(PayListActivity.class, next(again).getClass());
        assertFalse(Constant.is_login_to_pay);
    }

    // A server that is down is asked five more times, a refused connection once; then the screen says so.
    @Test
    public void logInAndRegisterShowTheFailureWhenTheServerCannotBeReached() {
        // Requests to the service host fail with a ConnectException, while the .invalid domain can
        // never resolve, so each loop pass covers a different way of being unreachable.
        failing("//api.service-host.example", new ConnectException("refused"));
        for (String domain : new String[]{"http://down.invalid", "http://api.service-host.example"}) {
            Constant.cur_domain_http = domain;
            Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            type(login, R.id.et_account, newEmail());
            type(login, R.id.et_password, "secret1");
            // Resetting toasts first keeps the wait below from matching a toast left over from an
            // earlier screen or pass.
            ShadowToast.reset();
            login.findViewById(R.id.bt_login).performClick();
            // Login must show one specific language-table message; registration below only has to
            // show some toast.
            waitFor("the login failure", () -> AppLanguage.getString("k12").equals(ShadowToast.getTextOfLatestToast()));
            Activity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
            type(reg, R.id.et_account, newEmail());
            type(reg, R.id.et_password, "secret1");
            type(reg, R.id.et_confirmpassword, "secret1");
            ShadowToast.reset();
            reg.findViewById(R.id.bt_reg).performClick();
            waitFor("the register failure", () -> ShadowToast.getTextOfLatestToast() != null);
        }
    }

    @Test
    public void registerChecksInputAndRefusesATakenEmail() {
        // Set before the activity is built so that its request goes to the expected host.
        Constant.cur_domain_http = "http://api.service-host.example";
        Activity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        bind(JPService.class);
        // E-mail format and password match are both checked before any request, so their toasts
        // are asserted immediately without waiting.
        type(reg, R.id.et_account, "not-an-email");
        reg.findViewById(R.id.bt_reg).performClick();
        assertEquals("Invalid e-mail address", ShadowToast.getTextOfLatestToast());
        String email = newEmail();
        type(reg, R.id.et_account, email);
        type(reg, R.id.et_password, "secret1");
        type(reg, R.id.et_confirmpassword, "secret2");
        reg.findViewById(R.id.bt_reg).performClick();
        assertEquals("Passwords do not match", ShadowToast.getTextOfLatestToast());
        type(reg, R.id.et_confirmpassword, "secret1");
        reg.findViewById(R.id.bt_reg).performClick();
        assertEquals(MainActivity.class, next(reg).getClass());
        assertTrue(UserMgr.has_login());
        assertEquals(email, UserMgr.get_username());
        // A second registration with the same e-mail must be refused by the server and must start
        // no activity.
        Activity second = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(second, R.id.et_account, email);
        type(second, R.id.et_password, "other1");
        type(second, R.id.et_confirmpassword, "other1");
        second.findViewById(R.id.bt_reg).performClick();
        waitFor("the server's refusal", () -> "This e-mail is already registered".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void logOutStopsTheVpnAndClearsTheUser() {
        JPService vpn = bind(JPService.class);
        // The service is forced into CONNECTED before the main screen exists, so the screen has to
        // learn the state from the service.
        vpn.changeState(Constant.CONNECTED);
        Activity main = register(newEmail());
        // Runs 200 ms of main-looper time so the new screen can connect to the service before the
        // state is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        TextView state = main.findViewById(R.id.tv_state);
        waitFor("the connected state", () -> "Connected".equals(state.getText().toString()));
        // The logout control must make the service stop itself, clear the user and return to the
        // login screen.
        main.findViewById(R.id.fllogin).performClick();
        assertTrue(shadowOf(vpn).isStoppedBySelf());
        assertFalse(UserMgr.has_login());
        assertEquals(LoginActivity.class, next(main).getClass());
    }
}
