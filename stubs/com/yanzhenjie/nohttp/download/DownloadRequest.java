// Stand-in for NoHttp's DownloadRequest: a GET of url saved to filePath.
package com.yanzhenjie.nohttp.download;

public class DownloadRequest {

    final String url;
    final String filePath;

    public DownloadRequest(String url, String filePath) {
        this.url = url;
        this.filePath = filePath;
    }
}
