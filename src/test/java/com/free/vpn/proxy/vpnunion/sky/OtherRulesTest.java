/*
 * Checks lower-level helpers directly: FLHttp with and without a stored url config, LineThread's
 * ping against a socket that closes without a reply, and FLHttpDownload unpacking one zip into the
 * line and language folders. Results come back through a RequestCallBack that appends each outcome
 * to a list, and the stub server's request log shows which paths went out.
 */
package com.free.vpn.proxy.vpnunion.sky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.free.vpn.proxy.vpnunion.sky.mode.ChildLineModel;
import com.free.vpn.proxy.vpnunion.sky.mode.DownloadModel;
import com.free.vpn.proxy.vpnunion.sky.util.LineThread;
import com.free.vpn.proxy.vpnunion.sky.util.SPUtil;
import com.free.vpn.proxy.vpnunion.sky.util.http.FLHttp;
import com.free.vpn.proxy.vpnunion.sky.util.http.FLHttpDownload;
import com.free.vpn.proxy.vpnunion.sky.util.http.RequestCallBack;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Rules the other version's jobs rest on: FLHttp's url config and errors, the line check, the zip unpacking. */
public class OtherRulesTest extends HostTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void flHttpGoesOutOnlyWithTheUrlConfigAndHandsOnServerErrors() throws Exception {
        List<String> results = new ArrayList<>();
        RequestCallBack record = new RequestCallBack() {
            public void requestSuccess(int what, String response) {
                results.add(response);
            }

            public void requestFailed(int what, String response) {
                results.add("failed " + response);
            }
        };
        int seen = server.requests().size();
        // With no key.urls stored, request 1012 fails through the callback before returning and
        // sends nothing, so the server's count stays at seen.
        new FLHttp(1012, record).request();
        assertEquals(1, results.size());
        assertTrue(results.get(0).startsWith("failed"));
        assertEquals(seen, server.requests().size());
        // Request -2 fetches the url config; its data.data string is then stored as key.urls so
        // that 1012 can find its URL.
        new FLHttp(-2, record).request();
        waitFor("the url config", () -> results.size() == 2);
        SPUtil.putString("key.urls", new JSONObject(results.get(1)).getJSONObject("data").getString("data"));
        new FLHttp(1012, record).request();
        waitFor("free_login without free_id", () -> results.size() == 3);
        // With no free_id stored, free_login comes back through requestFailed with this message.
        assertEquals("failed free_id missing", results.get(2));
        assertEquals(List.of("/a/config/api_url_.php", "/a/free_login.php"), paths().subList(seen, seen + 2));
        SPUtil.putString("userinfo", "{\"user_info\":{\"user_day\":1}}");
        new FLHttp(1012, record).request();
        waitFor("free_login with a user info without token", () -> results.size() == 4);
        // A stored user info without a token still sends a TOKEN field, set to an empty string.
        assertTrue(server.requests().get(seen + 2)[1].contains("\"TOKEN\":\"\""));
        SPUtil.putString("userinfo", "not json");
        new FLHttp(1012, record).request();
        // A userinfo that is not JSON must still end in a callback rather than an exception.
        waitFor("free_login with a user info that is no JSON", () -> results.size() == 5);
    }

    @Test
    public void linePingEndsQuietlyWhenTheLineClosesWithoutAnswer() throws Exception {
        // The fake line accepts one connection, reads one line and closes without ever answering.
        try (ServerSocket line = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket socket = line.accept()) {
                    new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                } catch (IOException e) {
                }
            }).start();
            ChildLineModel model = new ChildLineModel();
            model.setLineIp("127.0.0.1");
            model.setLinePort(line.getLocalPort());
            // run() is called on the test thread, so the delay is final when it returns; 0 means
            // no delay was recorded.
            new LineThread(model, 0).run();
            assertEquals(0, model.getDelay());
        }
    }

    @Test
    public void zipEntriesStayInTheirFolderAndLineEntriesBecomeXianlu() throws Exception {
        File zip = new File(app.getCacheDir(), "test.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Two entries: a language file, and one whose name climbs out of the target folder.
            for (String name : List.of("lang_xx.txt", "../escaped.txt")) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
                out.closeEntry();
            }
        }
        // Type 0 unpacks into line and type 1 into lang, both from the same zip given as a file
        // URI.
        for (int type = 0; type < 2; type++) {
            DownloadModel model = new DownloadModel();
            model.setFileUrl(zip.toURI().toString());
            model.setSaveFolder(type == 0 ? "line" : "lang");
            model.setType(type);
            model.setMd5("m" + type);
            model.setMd5Key("key.md5");
            new FLHttpDownload(app, model, null).download();
        }
        // In the line folder the entry is written as us/xianlu.txt; its content is the entry's own
        // name.
        assertEquals("lang_xx.txt", new String(Files.readAllBytes(new File(app.getFilesDir(), "line/us/xianlu.txt").toPath())));
        assertEquals("lang_xx.txt", new String(Files.readAllBytes(new File(app.getFilesDir(), "lang/lang_xx.txt").toPath())));
        // The ../ entry must not end up directly under files/.
        assertFalse(new File(app.getFilesDir(), "escaped.txt").exists());
        // key.md5 ends with m1, the second download's value.
        assertEquals("m1", SPUtil.getString("key.md5"));
    }
}
