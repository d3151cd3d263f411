// Stand-in for NoHttp's RequestQueue: runs requests with HttpURLConnection on a thread pool, answers on the main thread.
package com.yanzhenjie.nohttp.rest;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestQueue {

    private final ExecutorService executor;
    private final List<Request<?>> pending = new ArrayList<>();

    public RequestQueue(int threadPoolSize) {
        executor = Executors.newFixedThreadPool(threadPoolSize);
    }

    public <T> void add(int what, Request<T> request, SimpleResponseListener<T> listener) {
        synchronized (pending) {
            pending.add(request);
        }
        executor.execute(() -> {
            Response<T> response;
            boolean ok;
            try {
                response = execute(request);
                ok = true;
            } catch (Exception e) {
                // The exception is dropped, so a failed Response holds only code -1 and no result,
                // whereas NoHttp's Response carries the exception.
                response = new Response<>(-1, null);
                ok = false;
            }
            Response<T> result = response;
            boolean succeeded = ok;
            new Handler(Looper.getMainLooper()).post(() -> {
                synchronized (pending) {
                    pending.remove(request);
                }
                if (request.canceled) {
                    return;
                }
                // Only onSucceed or onFailed is called here, while NoHttp's listener also gets
                // onStart and onFinish.
                if (succeeded) {
                    listener.onSucceed(what, result);
                } else {
                    listener.onFailed(what, result);
                }
            });
        });
    }

    public void stop() {
        synchronized (pending) {
            for (Request<?> request : pending) {
                request.canceled = true;
            }
            pending.clear();
        }
    }

    public void cancelBySign(Object sign) {
        synchronized (pending) {
            for (Request<?> request : pending) {
                if (sign != null && sign.equals(request.cancelSign)) {
                    request.canceled = true;
                }
            }
        }
    }

    private static <T> Response<T> execute(Request<T> request) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(request.url).openConnection();
        try {
            conn.setConnectTimeout(request.connectTimeout);
            conn.setReadTimeout(request.readTimeout);
            conn.setRequestMethod(request.method.name());
            if (request.body != null) {
                conn.setDoOutput(true);
                if (request.contentType != null) {
                    conn.setRequestProperty("Content-Type", request.contentType);
                }
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(request.body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = stream.read(buffer)) != -1) {
                        bytes.write(buffer, 0, len);
                    }
                }
            }
            return new Response<>(code, request.parseResponse(bytes.toByteArray()));
        } finally {
            conn.disconnect();
        }
    }
}
