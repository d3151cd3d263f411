// Stand-in for NoHttp's DownloadQueue: downloads one file at a time, answers on the main thread.
package com.yanzhenjie.nohttp.download;

import android.os.Handler;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadQueue {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void add(int what, DownloadRequest request, DownloadListener listener) {
        // Only finish or error is reported, with none of the start, progress or cancel events that
        // NoHttp's DownloadListener has.
        executor.execute(() -> {
            Handler main = new Handler(Looper.getMainLooper());
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(request.url).openConnection();
                try {
                    int code = conn.getResponseCode();
                    if (code / 100 != 2) {
                        throw new IOException("HTTP " + code);
                    }
                    try (InputStream in = conn.getInputStream();
                         OutputStream out = new FileOutputStream(request.filePath)) {
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                    }
                } finally {
                    conn.disconnect();
                }
                main.post(() -> listener.onFinish(what, request.filePath));
            } catch (Exception e) {
                main.post(() -> listener.onDownloadError(what, e));
            }
        });
    }
}
