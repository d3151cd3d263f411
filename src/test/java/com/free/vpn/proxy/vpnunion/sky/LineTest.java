package com.free.vpn.proxy.vpnunion.sky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.free.vpn.proxy.vpnunion.sky.base.Constant;
import com.free.vpn.proxy.vpnunion.sky.ui.LineActivity;
import com.free.vpn.proxy.vpnunion.sky.ui.MainActivity;
import com.free.vpn.proxy.vpnunion.sky.ui.fragment.Line1Fragment;
import com.free.vpn.proxy.vpnunion.sky.ui.fragment.Line2Fragment;
import com.free.vpn.proxy.vpnunion.sky.util.AppLanguage;
import com.free.vpn.proxy.vpnunion.sky.util.SPUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

public class LineTest extends HostTest {

    // Job 4: line_list, zip, free and VIP tabs with delays, a tap selects; the main screen shows name, flag and VIP badge.
    @Test
    public void listsFreeAndVipLinesWithDelaysAndSelectsOne() {
        Constant.cur_domain_http = "http://api.service-host.example";
        Constant.selectLine = null;
        Activity lines = start(new Intent(RuntimeEnvironment.getApplication(), LineActivity.class));
        waitFor("both tabs with their pinged lines", () -> rows(lines, Line2Fragment.class).toString().matches("\\[United States \\d+ ms, Germany \\d+ ms]")
                && rows(lines, Line1Fragment.class).toString().matches("\\[Japan \\d+ ms, Singapore \\d+ ms, United Kingdom \\d+ ms]"));
        assertTrue(texts(lines).containsAll(List.of(AppLanguage.getString("a24"), AppLanguage.getString("a25"))));
        assertTrue(paths().contains("/res/line_us.zip"));

        RecyclerView vip = fragment(lines, Line1Fragment.class).getView().findViewById(R.id.lineRecycler);
        vip.getChildAt(0).findViewById(R.id.fl).performClick();
        assertEquals("3 jp Japan", SPUtil.getString("key.line_group_id") + " " + SPUtil.getString("key.line_icon") + " " + SPUtil.getString("key.line_name"));
        assertEquals("Japan", Constant.selectLine.getArrName());
        assertTrue(lines.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView flag = main.findViewById(R.id.ivGq);
        waitFor("the flag", () -> flag.getDrawable() != null);
        assertEquals("Japan", ((TextView) main.findViewById(R.id.tvSelect)).getText().toString());
        View badge = main.findViewById(R.id.ivvip);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(R.mipmap.icon_vip, shadowOf(badge.getBackground()).getCreatedFromResId());
    }

    // A line list that cannot be had (server down: five more tries; connection refused) ends the loading.
    @Test
    public void lineListThatCannotBeHadEndsTheLoading() {
        failing("api.service-host.example/app/line_list.php", new ConnectException("refused"));
        for (String domain : new String[]{"http://down.invalid", "http://api.service-host.example"}) {
            Constant.cur_domain_http = domain;
            start(new Intent(RuntimeEnvironment.getApplication(), LineActivity.class));
            Dialog loading = ShadowDialog.getLatestDialog();
            waitFor("the loading ended", () -> !loading.isShowing());
        }
    }

    private static Fragment fragment(Activity activity, Class<?> tab) {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                return f;
            }
        }
        throw new AssertionError(tab.getSimpleName());
    }

    private static List<String> rows(Activity activity, Class<?> tab) {
        RecyclerView list = fragment(activity, tab).getView().findViewById(R.id.lineRecycler);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView delay = list.getChildAt(i).findViewById(R.id.tv2);
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.tv1)).getText()
                    + (delay.getVisibility() == View.VISIBLE ? " " + delay.getText() : ""));
        }
        return out;
    }
}
