/*
 * Drives the line-picking screen against the stub server and checks what it produces. The free and
 * VIP tabs fill with pinged delays, a tap stores the chosen line and a new main screen shows it, a
 * failed line_list request still dismisses the loading dialog, and an emptied ip pool still yields
 * a shown delay. A direct test builds the three adapters with beginPing overridden, so it can
 * count how often each group index is started from a background thread. The helpers find a tab's
 * fragment by class and read each attached row as "name delay" text, which the waits match with
 * regexes.
 */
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

import com.free.vpn.proxy.vpnunion.sky.adapter.LineAdapter;
import com.free.vpn.proxy.vpnunion.sky.adapter.LineAdapter1;
import com.free.vpn.proxy.vpnunion.sky.adapter.LineAdapter2;
import com.free.vpn.proxy.vpnunion.sky.base.Constant;
import com.free.vpn.proxy.vpnunion.sky.bean.BeanChildLine;
import com.free.vpn.proxy.vpnunion.sky.bean.BeanParentLine;
import com.free.vpn.proxy.vpnunion.sky.mode.ChildLineModel;
import com.free.vpn.proxy.vpnunion.sky.mode.ParentLineModel;
import com.free.vpn.proxy.vpnunion.sky.ui.LineActivity;
import com.free.vpn.proxy.vpnunion.sky.ui.MainActivity;
import com.free.vpn.proxy.vpnunion.sky.ui.fragment.Line1Fragment;
import com.free.vpn.proxy.vpnunion.sky.ui.fragment.Line2Fragment;
import com.free.vpn.proxy.vpnunion.sky.util.AppLanguage;
import com.free.vpn.proxy.vpnunion.sky.util.SPUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ConnectException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Inherits the stub-server proxy, the unhandled-RxJava-error check and the process-lifecycle reset
 * from HostTest, so each test starts with a fresh lifecycle and fails on any error the app leaves
 * unhandled.
 */
public class LineTest extends HostTest {

    // Job 4: line_list, zip, free and VIP tabs with delays, a tap selects; the main screen shows name, flag and VIP badge.
    @Test
    public void listsFreeAndVipLinesWithDelaysAndSelectsOne() {
        // This host is the one the stub answers through the JVM proxy, and the one failing()
        // matches in the next test; it is a static, so each test sets it before starting a screen.
        Constant.cur_domain_http = "http://api.service-host.example";
        // Cleared so that the later getArrName assertion can only pass because of the tap below,
        // not because of a selection left by another test.
        Constant.selectLine = null;
        Activity lines = start(new Intent(RuntimeEnvironment.getApplication(), LineActivity.class));
        // Line2Fragment is the free tab and Line1Fragment the VIP tab. Both regexes demand every
        // row in a fixed order with a digits-then-ms delay, so a row whose delay view is not
        // visible renders as the bare name and keeps the wait going.
        waitFor("both tabs with their pinged lines", () -> rows(lines, Line2Fragment.class).toString().matches("\\[United States \\d+ ms, Germany \\d+ ms]")
                && rows(lines, Line1Fragment.class).toString().matches("\\[Japan \\d+ ms, Singapore \\d+ ms, United Kingdom \\d+ ms]"));
        assertTrue(texts(lines).containsAll(List.of(AppLanguage.getString("a24"), AppLanguage.getString("a25"))));
        // The line data arrives as a zip fetched from the stub; this checks that it was asked for
        // at least once.
        assertTrue(paths().contains("/res/line_us.zip"));

        RecyclerView vip = fragment(lines, Line1Fragment.class).getView().findViewById(R.id.lineRecycler);
        // Taps the fl view in the first VIP row, Japan. It must persist group id 3, icon jp and
        // name Japan, set Constant.selectLine and finish the screen.
        vip.getChildAt(0).findViewById(R.id.fl).performClick();
        assertEquals("3 jp Japan", SPUtil.getString("key.line_group_id") + " " + SPUtil.getString("key.line_icon") + " " + SPUtil.getString("key.line_name"));
        assertEquals("Japan", Constant.selectLine.getArrName());
        assertTrue(lines.isFinishing());

        // A freshly built MainActivity must show the stored selection: its name, its flag once
        // that image has loaded, and a visible VIP badge drawn from icon_vip.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView flag = main.findViewById(R.id.ivGq);
        // The flag drawable is set later, off the setup call, so the test spins the main looper
        // until it appears.
        waitFor("the flag", () -> flag.getDrawable() != null);
        assertEquals("Japan", ((TextView) main.findViewById(R.id.tvSelect)).getText().toString());
        View badge = main.findViewById(R.id.ivvip);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(R.mipmap.icon_vip, shadowOf(badge.getBackground()).getCreatedFromResId());
    }

    // A line list that cannot be had (server down: five more tries; connection refused) ends the loading.
    @Test
    public void lineListThatCannotBeHadEndsTheLoading() {
        // Only requests whose URL contains this text throw ConnectException. The loop then starts
        // the screen once on the down domain and once on the normal one, and each pass must end
        // with the dialog hidden.
        failing("api.service-host.example/app/line_list.php", new ConnectException("refused"));
        for (String domain : new String[]{"http://down.invalid", "http://api.service-host.example"}) {
            Constant.cur_domain_http = domain;
            start(new Intent(RuntimeEnvironment.getApplication(), LineActivity.class));
            // The dialog is taken right after start(), before the looper runs again, so the wait
            // watches the dialog that this start showed.
            Dialog loading = ShadowDialog.getLatestDialog();
            waitFor("the loading ended", () -> !loading.isShowing());
        }
    }

    // A free group whose ip pool is empty is listed with a made-up delay, as beginPing means it.
    @Test
    public void listsAGroupWithoutLines() throws Exception {
        Constant.cur_domain_http = "http://api.service-host.example";
        Activity first = start(new Intent(RuntimeEnvironment.getApplication(), LineActivity.class));
        // The first start unpacks the line data into files/line/us/line.txt, so waiting for two
        // free rows makes sure the file exists before it is edited.
        waitFor("the free lines", () -> rows(first, Line2Fragment.class).size() == 2);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "line/us/line.txt");
        JSONObject lines = new JSONObject(new String(Files.readAllBytes(file.toPath())));
        // Replaces pool_2 with an empty array, which leaves that group with no addresses to ping.
        lines.getJSONObject("ip_pools").put("pool_2", new JSONArray());
        Files.write(file.toPath(), lines.toString().getBytes());
        // The second screen lists from the edited file; the regex still requires a delay for
        // Germany, so a group with no lines must still show one.
        Activity again = start(new Intent(RuntimeEnvironment.getApplication(), LineActivity.class));
        waitFor("Germany with a delay", () -> rows(again, Line2Fragment.class).toString().matches("\\[United States \\d+ ms, Germany \\d+ ms]"));
    }

    // Only the line that completes a group starts the next group: three lines, one start of the next,
    // also when no line of the group can be resolved.
    @Test
    public void eachGroupStartsTheNextOnce() throws Exception {
        // A bare Activity is enough for the adapters' setActivity; none of the app's screens is
        // needed.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // One row per adapter, with one cell per group index 0 to 3 counting beginPing calls.
        // There are three groups, so index 3 is the call after the last group. [1, 1, 1, 1] means
        // each index was started exactly once.
        int[][] calls = new int[3][4];
        // Group 0 holds three lines with an ip that cannot be resolved, group 1 three loopback
        // lines and group 2 one loopback line. Together they check that both failing and
        // completing lines start the next group only once.
        LineAdapter1 vip = new LineAdapter1(Arrays.asList(group(3, "["), group(3, "127.0.0.1"), group(1, "127.0.0.1"))) {
            @Override
            public void beginPing(int l) {
                count(calls[0], l);
                super.beginPing(l);
            }
        };
        LineAdapter2 free = new LineAdapter2(Arrays.asList(group(3, "["), group(3, "127.0.0.1"), group(1, "127.0.0.1"))) {
            @Override
            public void beginPing(int l) {
                count(calls[1], l);
                super.beginPing(l);
            }
        };
        LineAdapter other = new LineAdapter(Arrays.asList(model(3, "["), model(3, "127.0.0.1"), model(1, "127.0.0.1")), false) {
            @Override
            public void beginPing(int i) {
                count(calls[2], i);
                super.beginPing(i);
            }
        };
        vip.setActivity(activity);
        free.setActivity(activity);
        other.setActivity(activity);
        // Threads created from the runner join its ThreadGroup by default, so an activeCount of 0
        // means the runner and every ping thread it spawned have finished.
        ThreadGroup pings = new ThreadGroup("pings");
        new Thread(pings, () -> {
            vip.beginPing(0);
            free.beginPing(0);
            other.beginPing(0);
        }).start();
        waitFor("the pings", () -> pings.activeCount() == 0);
        assertEquals("[[1, 1, 1, 1], [1, 1, 1, 1], [1, 1, 1, 1]]", Arrays.deepToString(calls));
    }

    /**
     * Pings finish on several threads, so the increment is synchronized on the row array to keep
     * the counts exact.
     */
    private static void count(int[] calls, int index) {
        synchronized (calls) {
            calls[index]++;
        }
    }

    /**
     * Builds a bean group whose child lines all share one ip; the children's other fields keep
     * their defaults.
     */
    private static BeanParentLine group(int lines, String ip) {
        BeanParentLine group = new BeanParentLine();
        List<BeanChildLine> children = new ArrayList<>();
        for (int i = 0; i < lines; i++) {
            children.add(new BeanChildLine());
            children.get(i).setLineIp(ip);
        }
        group.setLineArr(children);
        return group;
    }

    /**
     * The same for the model type used by LineAdapter; it adds straight into the list returned by
     * getLineArr.
     */
    private static ParentLineModel model(int lines, String ip) {
        ParentLineModel group = new ParentLineModel();
        for (int i = 0; i < lines; i++) {
            group.getLineArr().add(new ChildLineModel());
            group.getLineArr().get(i).setLineIp(ip);
        }
        return group;
    }

    /**
     * Finds the tab among the activity's fragments by class; an AssertionError naming the class
     * means that tab is not attached.
     */
    private static Fragment fragment(Activity activity, Class<?> tab) {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                return f;
            }
        }
        throw new AssertionError(tab.getSimpleName());
    }

    /**
     * Reads only rows currently attached to the RecyclerView. The delay is appended after a space
     * only when tv2 is VISIBLE, giving for example "Japan 42 ms", or just "Japan" otherwise.
     */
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
