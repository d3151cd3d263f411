/*
 * Runs the startup chain that finds a reachable API domain, refreshes the language pack and the ad
 * list, and then leaves for MainActivity or AgreeActivity. onCreate posts Tools.writeGeoIp to the
 * application handler and starts post_getDomainArr. That method tries one DomainUtil domain after
 * another by cur_domain_index. On success it stores the domain data and Constant.cur_domain_http,
 * starts post_loadLanguage, and reports each domain that failed earlier. post_loadLanguage leads
 * to downloadZip, then post_showAdList, then toHome. The failure paths of the language and ad
 * steps still move on, but a ParseException from domain.php only logs and leaves the user on this
 * screen.
 */
package com.free.vpn.proxy.vpnunion.sky.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.load.HttpException;
import com.free.vpn.proxy.vpnunion.sky.AppLoader;
import com.free.vpn.proxy.vpnunion.sky.R;
import com.free.vpn.proxy.vpnunion.sky.RXModel.RXAdList;
import com.free.vpn.proxy.vpnunion.sky.RXModel.RXDomain;
import com.free.vpn.proxy.vpnunion.sky.RXModel.RXLanguage;
import com.free.vpn.proxy.vpnunion.sky.base.BaseActivity;
import com.free.vpn.proxy.vpnunion.sky.base.Constant;
import com.free.vpn.proxy.vpnunion.sky.util.DomainUtil;
import com.free.vpn.proxy.vpnunion.sky.util.AppLanguage;
import com.free.vpn.proxy.vpnunion.sky.util.SPUtil;
import com.free.vpn.proxy.vpnunion.sky.util.Tools;
import com.rxjava.rxlife.RxLife;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.MediaType;

import rxhttp.RxHttp;
import rxhttp.wrapper.exception.ParseException;

public class SplashActivity extends BaseActivity {
    /**
     * Holds base domains whose domain.php request failed. Each is sent to report.php once some
     * domain answers.
     */
    private List<String> error_domain_arr = new ArrayList<>();
    /**
     * Static, so it keeps its value across SplashActivity instances in the same process. A later
     * launch starts from the last index reached.
     */
    public static int cur_domain_index = 0;
    /**
     * One counter is shared by the domain, report and language retries. Example: three failed
     * domains before a success leave max_retry at 3, so language loading gets two more retries (4
     * and 5) before giving up.
     */
    private int max_retry = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        TextView tv_delay = findViewById(R.id.tv_delay_time);
        tv_delay.setVisibility(View.GONE);
        // Posted to the application handler so it runs apart from this request chain; nothing
        // waits for it to finish.
        AppLoader.applicationHandler.post(() ->{
            Tools.writeGeoIp();
        });
        post_getDomainArr();
    }

    @Override
    protected void SwitchLang() {

    }

    private void post_report_domain(String domain) {
        Log.e("jy", "post_report_domain begin.");
        // cur_domain_index advances only on failure, so this targets the domain that just answered
        // domain.php.
        String url = DomainUtil.get_domain(cur_domain_index) + "/app/report.php";
        HashMap<String, String> par = new HashMap<>();
        par.put("content", domain + " 连接不上");
        par.put("type", "1");
        String content = Tools.buildParams(par);
        RxHttp.postBody(url)
                .setBody(content, MediaType.parse("text/plain; charset=utf-8"))
                .asResponse(List.class)
                .observeOn(AndroidSchedulers.mainThread())
                .to(RxLife.to(this))
                .subscribe(rx_models -> {
                            Log.e("jy", "post_report_domain ok.");
                        },
                        throwable -> {
                            Log.e("api error", "error url:" + url);
                            Log.e("api error", "error url message:" + throwable.getMessage());
                            // Retries with the same domain string, drawing on the shared max_retry
                            // budget.
                            if ((throwable instanceof java.net.UnknownHostException || throwable instanceof  HttpException) && ++max_retry <= 5) {//服务器挂了
                                post_report_domain(domain);
                            } else {//服务器正常或重试用完
                                String errCode = throwable instanceof ParseException ? ((ParseException) throwable).getErrorCode() : "";
                                String errMsg = throwable.getMessage();
                                Log.e("api error", "error code:" + errCode);
                                Log.e("api error", "error message:" + errMsg);
                            }
                        });
    }

    private void post_getDomainArr() {
        Log.e("jy", "getDomainArr begin.");
        String domain_arr_ele = DomainUtil.get_domain(cur_domain_index);
        Log.e("jy", "post_getDomainArr domain:" + domain_arr_ele);

        // A null map is passed, so the body holds only whatever Tools.buildParams adds on its own.
        String content = Tools.buildParams(null);
        String url = domain_arr_ele + "/app/domain.php";
        Log.e("jy", "domain_arr_ele:" + domain_arr_ele);
        Log.e("jy", "body:" + content);
        RxHttp.postBody(url)
                .setBody(content, MediaType.parse("text/plain; charset=utf-8"))
                .asResponse(RXDomain.class)
                .observeOn(AndroidSchedulers.mainThread())
                .to(RxLife.to(this))
                .subscribe(rx_model -> {
                            Log.e("jy", "getDomainArr " + rx_model.api.get(0).url);
                            DomainUtil.set_domain(rx_model);
                            DomainUtil.set_chat(rx_model);
                            // This base that answered is what the language, ad-list and register
                            // requests later prepend.
                            Constant.cur_domain_http = domain_arr_ele;

                            // Language loading starts before the reports are sent, so the reports
                            // run alongside the rest of the chain.
                            post_loadLanguage();

                            // Each recorded domain is reported once, in the order it failed.
                            for (int i = 0; i < error_domain_arr.size(); ++i) {
                                post_report_domain(error_domain_arr.get(i));
                            }
                        }
                        , throwable -> {
                            Log.e("api error", "error url:" + url);
                            Log.e("api error", "error url message:" + throwable.getMessage());
                            // Any failure other than ParseException counts as an unreachable
                            // domain: the domain is recorded and the index advances to the next
                            // one. Example: index 0 fails, so index 1 is tried next.
                            if (!(throwable instanceof ParseException)) {//服务器挂了
                                error_domain_arr.add(domain_arr_ele);
                                cur_domain_index++;

                                max_retry++;
                                // After the sixth consecutive failure max_retry is 6, and the app
                                // moves on with cur_domain_http unchanged.
                                if (max_retry <= 5) {
                                    post_getDomainArr();
                                } else {
                                    toHome();
                                }
                            } else {//服务器正常
                                // A ParseException means the server replied, so the domain is
                                // neither retried nor recorded. Only the code and message are
                                // logged, and no navigation follows.
                                ParseException e = (ParseException) throwable;
                                String errCode = e.getErrorCode();
                                String errMsg = e.getMessage();
                                Log.e("api error", "error code:" + errCode);
                                Log.e("api error", "error message:" + errMsg);
                            }
                        });
    }
    private void post_showAdList() {
        String content = Tools.buildParams(null);
        final String url = Constant.cur_domain_http + "/app/adv_list.php";
        Log.e("jy", "begin to " + url);

        RxHttp.postBody(url)
                .setBody(content, MediaType.parse("text/plain; charset=utf-8"))
                .asResponse(RXAdList.class)
                .to(RxLife.to(this))
                .subscribe(rx_models -> {
                            // The parsed ad list is kept in the shared Constant.adList.
                            Constant.adList = rx_models;
                            Log.e("jy", "ad_data:" + rx_models.list.size());
                            toHome();
                        }
                        , throwable -> {
                            Log.e("api error", "error url:" + url);
                            // Details are logged only for failures that are not unknown-host or
                            // HTTP errors. In every case toHome still runs, so a failing ad list
                            // never blocks startup.
                            if (!(throwable instanceof java.net.UnknownHostException || throwable instanceof  HttpException)) {//服务器正常
                                String errCode = throwable instanceof ParseException ? ((ParseException) throwable).getErrorCode() : "";
                                String errMsg = throwable.getMessage();
                                Log.e("api error", "error code:" + errCode);
                                Log.e("api error", "error message:" + errMsg);
                            }
                            toHome();
                        });
    }

    private void post_loadLanguage()
    {
        final String url = Constant.cur_domain_http + "/app/lang_package.php";
        String content = Tools.buildParams(null);
        RxHttp.postBody(url)
                .setBody(content, MediaType.parse("text/plain; charset=utf-8"))
                .asResponse(RXLanguage.Info.class)
                .to(RxLife.to(this))
                .subscribe(rx_model -> {
                            Log.e("jy", "语言包:" + rx_model.zip);
                            downloadZip(rx_model);
                        }
                        , throwable -> {
                            Log.e("api error", "error url:" + url);
                            // Once retries are used up, or the failure is not a network one,
                            // startup continues to the ad list with whatever language pack is
                            // already on disk.
                            if ((throwable instanceof java.net.UnknownHostException || throwable instanceof  HttpException) && ++max_retry <= 5) {//服务器挂了
                                post_loadLanguage();
                            } else {//服务器正常或重试用完: 用现有的语言包继续
                                String errCode = throwable instanceof ParseException ? ((ParseException) throwable).getErrorCode() : "";
                                String errMsg = throwable.getMessage();
                                Log.e("api error", "error code:" + errCode);
                                Log.e("api error", "error message:" + errMsg);
                                post_showAdList();
                            }
                        });
    }

    private void downloadZip(RXLanguage.Info info)
    {
        // The server returns a path relative to the domain. It is prefixed in place, so info.zip
        // now holds the full URL.
        info.zip = Constant.cur_domain_http + info.zip;
        Log.e("jy","zip.zip:" + info.zip);
        // The stored md5 is written only after extraction finishes. A failed download therefore
        // leaves the old value, and the pack is fetched again on the next launch.
        String old_md5 = SPUtil.getString("key.language_md5","");
        // 语言包md5有变化时才重新下载
        if (!old_md5.equals(info.md5)) {
            File dicfile = new File(getFilesDir() + "/lang");
            Log.e("jy","dir:" + getFilesDir() + "/lang");

            if (!dicfile.exists()) { //判断文件夹是否存在
                Log.e("jy","准备创建语言包目录");
                dicfile.mkdir();//如果不存在则创建
                Log.e("jy","创建语言包目录");
            }else{
                Log.e("jy","语言包目录已存在");
                Log.e("jy","zip path:" + dicfile.getPath() + "/lang.zip");
            }

            // The connect timeout is in milliseconds, so 1000000L is about 16.7 minutes.
            RxHttp.get(info.zip).connectTimeout(1000000L)//设置连接超时时间
                    .asDownload(dicfile.getPath() + "/lang.zip")//String类型，传入目标文件路径
                    .to(RxLife.to(this))
                    .subscribe(s -> {
                        //下载成功
                        Log.e("jy", "-------------------get zip");
                        byte[] buffer = new byte[1024];
                        int count = 0;
                        try (FileInputStream fileInputStream = new FileInputStream((dicfile.getPath() + "/lang.zip"));
                             ZipInputStream zipInputStream = new ZipInputStream(fileInputStream)) {
                            // Each file entry is written to lang/<entry name>, overwriting any
                            // earlier copy. Directory entries are skipped.
                            ZipEntry zipEntry =zipInputStream.getNextEntry();
                            while (zipEntry != null) {
                                String filename = zipEntry.getName();
                                if (!zipEntry.isDirectory()){
                                    String file_path = dicfile + File.separator + filename;
                                    File newFile = new File(file_path);
                                    // Skips entries whose resolved path leaves the lang directory.
                                    // Example: "../x.json" resolves to the files directory itself,
                                    // which lacks the "lang/" prefix.
                                    if (isInsideDir(dicfile, newFile)) {
                                        newFile.createNewFile();
                                        try (FileOutputStream fileOutputStream = new FileOutputStream(newFile)) {
                                            // read returns bytes of the current entry only and -1
                                            // at that entry's end, so each output file gets just
                                            // its own entry.
                                            while ((count = zipInputStream.read(buffer)) > 0) {
                                                fileOutputStream.write(buffer, 0, count);
                                            }
                                        }
                                    } else {
                                        Log.e("jy", "skip zip entry:" + filename);
                                    }
                                }
                                zipInputStream.closeEntry();
                                zipEntry = zipInputStream.getNextEntry();
                            }
                        }
                        SPUtil.putString("key.language_md5", info.md5);
                        // "us" is the default when no language was saved. The code is lowercased
                        // before AppLanguage loads it.
                        String lang = SPUtil.getString("key.language","us");
                        AppLanguage.getInstance().setLang(lang.toLowerCase(),null);
                        Log.e("jy", "-------------------ready to home");

                        // Proceeds to the ad list only after the new pack is active.
                        post_showAdList();
                    }, throwable -> {
                        //下载失败: 用现有的语言包继续
                        Log.e("jy","12344444:" + throwable.getMessage());
                        post_showAdList();
                    });
        } else {
            post_showAdList();
        }
    }
    private static boolean isInsideDir(File dir, File file) throws IOException {
        // The trailing separator stops a sibling such as ".../lang2/a" from matching the prefix
        // ".../lang".
        String dirPath = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }

    private void toHome() {
        Intent intent = new Intent();

        // Only a stored value of exactly 1 leads to MainActivity; any other value leads to
        // AgreeActivity.
        int num = SPUtil.getInt("key.has_accept_continue");
        Log.e("jy","get has_accept_continue :" + num);
        if ( num == 1) {
            intent.setClass(this, MainActivity.class);
        }else
        {
            intent.setClass(this,AgreeActivity.class);
        }
        startActivity(intent);
        // Finishing removes the splash from the back stack.
        finish();
    }
}
