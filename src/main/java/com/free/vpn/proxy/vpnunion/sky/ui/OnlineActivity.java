/*
 * Opens a WebView on the page given by DomainUtil.get_chat, with the current user token appended
 * as a query parameter, under a localized title and a back control that closes the screen.
 */
package com.free.vpn.proxy.vpnunion.sky.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.free.vpn.proxy.vpnunion.sky.R;
import com.free.vpn.proxy.vpnunion.sky.base.BaseActivity;
import com.free.vpn.proxy.vpnunion.sky.util.DomainUtil;
import com.free.vpn.proxy.vpnunion.sky.util.AppLanguage;
import com.free.vpn.proxy.vpnunion.sky.util.UserMgr;

public class OnlineActivity extends BaseActivity {

    private WebView wv_browser;
    private TextView tv_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online);
        findIds();
    }

    private void findIds() {
        wv_browser =  findViewById(R.id.webview);
        // A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
        // another app.
        wv_browser.setWebViewClient(new WebViewClient());

        String token= UserMgr.get_token();
        // The token is appended as is, so a token "abc" gives the base URL followed by
        // "?token=abc".
        String uUrl= DomainUtil.get_chat()+"?token="+token;
        wv_browser.loadUrl(uUrl);

        tv_title = findViewById(R.id.tv_title);
        tv_title.setText(AppLanguage.getString("k288"));
        findViewById(R.id.tv_back).setOnClickListener(v->finish());
    }

    @Override
    protected void SwitchLang() {

    }
}
