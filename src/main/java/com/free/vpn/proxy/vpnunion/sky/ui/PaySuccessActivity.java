/*
 * Confirms a completed payment by showing the "payinfo" text passed by the caller and a localized
 * success line. Both the OK button and the back control open MainActivity and close this screen.
 */
package com.free.vpn.proxy.vpnunion.sky.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.free.vpn.proxy.vpnunion.sky.R;
import com.free.vpn.proxy.vpnunion.sky.base.BaseActivity;
import com.free.vpn.proxy.vpnunion.sky.util.AppLanguage;

public class PaySuccessActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paysuccess);

        // Starts MainActivity and finishes this screen, so it is removed from the back stack.
        findViewById(R.id.bt_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(PaySuccessActivity.this,MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

        findViewById(R.id.fl_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(PaySuccessActivity.this,MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // With no extra this is null, and TextView shows null text as empty.
        String payinfo = getIntent().getStringExtra("payinfo");
        TextView tv_paydes=findViewById(R.id.tv_paydes);
        TextView tv_success=findViewById(R.id.tv_success);
        tv_paydes.setText(payinfo);
        tv_success.setText(AppLanguage.getString("k244"));

    }

    @Override
    protected void SwitchLang() {

    }
}
