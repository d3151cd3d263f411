/*
 * Downloads a zip resource and unpacks it into the app's private files folder. The download is
 * skipped when the MD5 stored for this resource already matches the model's MD5. Entries are
 * streamed straight from the connection. The new MD5 is saved only after every entry has been
 * read, so an interrupted run downloads again next time. The callback gets onFinish on success or
 * skip, and onError on an IOException.
 */
package com.free.vpn.proxy.vpnunion.sky.util.http;

import android.content.Context;
import android.util.Log;

import com.free.vpn.proxy.vpnunion.sky.mode.DownloadModel;
import com.free.vpn.proxy.vpnunion.sky.util.SPUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FLHttpDownload {
    private DownloadModel model;
    private DownloadCallBack callBack;
    private Context context;

    public FLHttpDownload(Context context, DownloadModel model, DownloadCallBack callback) {
        this.model = model;
        this.context = context;
        this.callBack = callback;
    }

    public void download() {
        String strMd5 = SPUtil.getString(model.getMd5Key(), "");
        Log.e("Download", "oldMd5:" + strMd5 + "---newMd5:" + model.getMd5());
        if (!strMd5.equals(model.getMd5())) {
            // 100 seconds, used for both the connect and the read timeout (100 * 1000 ms).
            downZip(100);
        }else {
            callBack.onFinish();
        }
    }

    private void downZip(int timeoutSeconds) {
        byte[] buf = new byte[1024];
        ZipEntry zipEntry;
        String filename;
        File files = null;
        try {
            URL url = new URL(model.getFileUrl());
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(timeoutSeconds * 1000);
            conn.setReadTimeout(timeoutSeconds * 1000);
            // ZipInputStream reads the network stream directly, so the archive is never saved to
            // disk before unpacking.
            try (ZipInputStream zin = new ZipInputStream(conn.getInputStream())) {
                while ((zipEntry = zin.getNextEntry()) != null) {
                    filename = zipEntry.getName();
                    // Names containing ../ are skipped so an entry cannot climb out of the target
                    // folder.
                    if (filename.contains("../")) continue;
                    if (!zipEntry.isDirectory()) {
                        files = new File(context.getFilesDir() + "/" + model.getSaveFolder());
                        if (!files.getCanonicalPath().startsWith(context.getFilesDir().getCanonicalPath())){
                            return;
                        }
                        if (!files.exists()) {
                            files.mkdir();
                        }
                        File file;
                        // Type 0 ignores the entry name and writes each entry to xianlu.txt inside
                        // a folder named after the lowercased stored language, default us. A later
                        // entry overwrites an earlier one.
                        if (model.getType() == 0) {
                            File langFolder = new File(files + File.separator + SPUtil.getString("key.language", "US").toLowerCase());
                            if (!langFolder.exists()) {
                                langFolder.mkdir();
                            }
                            file = new File(langFolder + "/xianlu.txt");
                        } else {
                            file = new File(files + File.separator + filename);
                        }
                        // Adding a separator to the folder path keeps the file strictly inside the
                        // save folder, not in a sibling whose name merely starts the same way.
                        if (!file.getCanonicalPath().startsWith(files.getCanonicalPath() + File.separator)) {
                            continue;
                        }

                        file.createNewFile();
                        try (FileOutputStream fout = new FileOutputStream(file)) {
                            int l;
                            // Reading from zin stops at the end of the current entry, so each file
                            // gets only its own bytes.
                            while ((l = zin.read(buf)) > 0) {
                                fout.write(buf, 0, l);
                            }
                        }
                    }
                    zin.closeEntry();
                }
                SPUtil.putString(model.getMd5Key(), model.getMd5());
            }
            if (callBack != null) callBack.onFinish();
        } catch (IOException e) {
            if (callBack != null) callBack.onError("资源下载失败");
        }
    }
}
