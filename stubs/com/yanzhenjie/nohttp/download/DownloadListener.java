// Stand-in for NoHttp's DownloadListener: download results, called on the main thread.
package com.yanzhenjie.nohttp.download;

public interface DownloadListener {

    void onFinish(int what, String filePath);

    void onDownloadError(int what, Exception exception);
}
