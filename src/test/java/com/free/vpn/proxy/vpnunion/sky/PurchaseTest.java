/*
 * Runs a purchase twice against PaidStore and the host's server. The first time, the store is
 * unpaid and answers with an error; the second time, a token is confirmed both in the store and on
 * the server, which leads to the success screen. The order-creation and order-check request bodies
 * are read back from the server log to prove which package and token were sent.
 */
package com.free.vpn.proxy.vpnunion.sky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.GridView;

import com.android.billingclient.api.PaidStore;
import com.free.vpn.proxy.vpnunion.sky.service.JPService;
import com.free.vpn.proxy.vpnunion.sky.ui.PayListActivity;
import com.free.vpn.proxy.vpnunion.sky.ui.PaySuccessActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Job 11: purchase list, order, the store's answer, the order check and the success screen. */
public class PurchaseTest extends HostTest {

    @After
    public void storeUnpaid() {
        PaidStore.unpaid();
    }

    @Test
    public void unpaidShowsTheErrorAndAConfirmedPurchaseOpensSuccess() throws Exception {
        bind(JPService.class);
        Activity main = AccountTest.register(AccountTest.newEmail());
        main.findViewById(R.id.flbuy).performClick();
        Activity pay = next(main);
        assertEquals(PayListActivity.class, pay.getClass());
        waitFor("the packages", () -> texts(pay).containsAll(List.of("1 Month", "3 Months", "1 Year")));
        GridView list = pay.findViewById(R.id.rl_list);
        // The second package is "3 Months". The requests that follow are expected to carry
        // package_id "2" and productId "vip_quarter".
        list.getChildAt(1).findViewById(R.id.rl_item_pack).performClick();
        pay.findViewById(R.id.bt_pay).performClick();
        // An unpaid store is expected to surface as the toast "Error:1".
        waitFor("the store's error", () -> "Error:1".equals(ShadowToast.getTextOfLatestToast()));
        // paths() is indexed like server.requests(), so the last create_order index selects that
        // request. Element 1 of the request is its body.
        String[] order = server.requests().get(paths().lastIndexOf("/app/create_order.php"));
        assertTrue(order[1], order[1].contains("\"package_id\":\"2\""));
        // nanoTime makes the token unique across tests.
        String token = "tok-" + System.nanoTime();
        PaidStore.confirm(token, pay.getPackageName());
        // Both the store and the server know the token, so the next payment and its order check
        // can succeed.
        server.confirmPurchase(token);
        pay.findViewById(R.id.bt_pay).performClick();
        Activity success = next(pay);
        assertEquals(PaySuccessActivity.class, success.getClass());
        String check = server.requests().get(paths().lastIndexOf("/app/check_order.php"))[1];
        assertTrue(check, check.contains(token) && check.contains("\"productId\":\"vip_quarter\""));
        // The success screen is expected to show the package's name and price as one text, and a
        // confirmation.
        assertTrue(texts(success).toString(), texts(success).containsAll(List.of("3 Months12.99", "Payment successful")));
    }
}
