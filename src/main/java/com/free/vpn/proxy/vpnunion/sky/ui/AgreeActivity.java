/*
 * Shows the agreement screen: a line of text with two tappable links that open the privacy and
 * terms web pages, plus accept and exit actions. Accepting saves a flag in preferences and
 * replaces this screen with MainActivity. Exiting ends the whole process.
 */
package com.free.vpn.proxy.vpnunion.sky.ui;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.free.vpn.proxy.vpnunion.sky.R;
import com.free.vpn.proxy.vpnunion.sky.base.BaseActivity;
import com.free.vpn.proxy.vpnunion.sky.util.SPUtil;

public class AgreeActivity extends BaseActivity {
    private TextView privacyTv;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        privacyTv = findViewById(R.id.tv_privacy);

        setPrivacyText();

    }

    void setPrivacyText() {
        // The span offsets are tied to this exact text. 37–44 selects "Privacy" (type 0), and
        // 48–54 is the range ending with "Terms" (type 1). Any edit to the sentence needs new
        // offsets.
        String text = "For more information,Please read our Privacy and Terms";
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        ssb.setSpan(new TextClick(1), 48, 54, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new TextClick(0), 37, 44, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpans.
        privacyTv.setMovementMethod(LinkMovementMethod.getInstance());
        privacyTv.setText(ssb);
    }

    private void toHome() {
        Intent intent = new Intent();
        intent.setClass(AgreeActivity.this, MainActivity.class);
        startActivity(intent);
        // finish removes this screen, so pressing Back in MainActivity does not return to the
        // agreement.
        finish();
    }

    /**
     * Has the signature of a view click handler. The value 1 under key.has_accept_continue is
     * written before navigating away.
     */
    public void doAccept(View v) {
        SPUtil.putInt("key.has_accept_continue", 1);
        Log.e("accept", "set has_accept_continue 1");
        toHome();
    }

    public void doExit(View v) {
        System.exit(0);
    }

    /**
     * A click type of 0 opens the privacy page and any other value opens the terms page, each
     * through an ACTION_VIEW intent. updateDrawState draws both links blue and underlined.
     */
    private class TextClick extends ClickableSpan {
        private int clickType;

        public TextClick(int type) {
            clickType = type;
        }

        @Override
        public void onClick(View widget) {
            Log.e("AA", "click type:" + clickType);
            if (clickType == 0) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri uri = Uri.parse("https://www.appvendor.example/privacy.html");
                intent.setData(uri);
                startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri uri = Uri.parse("https://www.appvendor.example/terms.html");
                intent.setData(uri);
                startActivity(intent);
            }

        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(Color.BLUE);
            ds.setUnderlineText(true);
        }
    }

    @Override
    protected void SwitchLang() {

    }


}
