/*
 * Registers a new account from an email-style account name, a password and a confirmation. The
 * register button and the keyboard Done key on the confirm field both copy the three trimmed field
 * values into the shared fields and then call reg(). reg() checks them with checkInput and posts
 * them to /app/register.php on Constant.cur_domain_http. A successful response is stored through
 * UserMgr and replaces this screen with MainActivity. Unknown-host and HTTP failures re-run reg()
 * while retries remain; other failures show the error message as a toast.
 */
package com.free.vpn.proxy.vpnunion.sky.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.HttpException;
import com.free.vpn.proxy.vpnunion.sky.R;
import com.free.vpn.proxy.vpnunion.sky.RXModel.RXLogin;
import com.free.vpn.proxy.vpnunion.sky.base.BaseActivity;
import com.free.vpn.proxy.vpnunion.sky.base.Constant;
import com.free.vpn.proxy.vpnunion.sky.util.AppLanguage;
import com.free.vpn.proxy.vpnunion.sky.util.Tools;
import com.free.vpn.proxy.vpnunion.sky.util.UserMgr;
import com.rxjava.rxlife.RxLife;

import java.util.HashMap;

import okhttp3.MediaType;

import rxhttp.RxHttp;
import rxhttp.wrapper.exception.ParseException;

public class RegisterActivity extends BaseActivity {
    String TAG = "RegisterActivity";
    private EditText et_account;
    private EditText et_password;
    private EditText et_confirmpassword;
    private RelativeLayout rl_adview;
    private Button bt_reg;
    protected String account;
    protected String password;
    protected String confirmPassword;
    /**
     * Counts retries for reg(). It is never reset, so the five-retry budget is shared by every
     * registration attempt made while this activity instance lives.
     */
    private int max_retry = 0;
    private TextView tv_login,tv_title,tv_des;

    /**
     * Lets the Done key on the confirm field submit the form the same way the register button
     * does. It returns true for every action id, so the editor treats all actions as consumed, not
     * only Done.
     */
    private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if(actionId == EditorInfo.IME_ACTION_DONE){
                //拿到数据或其他操作
                account =et_account.getText().toString().trim();
                password = et_password.getText().toString().trim();
                confirmPassword = et_confirmpassword.getText().toString().trim();
                reg();
            }
            return true;
        }
    };

    @Override
    protected void SwitchLang() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bar colour is set only when a navigation bar exists and the API level is 21 or
        // higher, where setNavigationBarColor is available.
        if (Tools.hasNavigationBar(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(Color.WHITE);
            }

        }
        setContentView(R.layout.activity_register);
        initViews();
    }

    private void initViews() {
        rl_adview = findViewById(R.id.rl_adview);
        bt_reg = findViewById(R.id.bt_reg);
        // The lambda reads et_account and the other fields only when clicked, and they are
        // assigned a few lines below, long before any click can arrive.
        bt_reg.setOnClickListener(view -> {
            account = et_account.getText().toString().trim();
            password = et_password.getText().toString().trim();
            confirmPassword = et_confirmpassword.getText().toString().trim();
            reg();
        });

        tv_login = findViewById(R.id.tv_logintv_login);
        et_account = findViewById(R.id.et_account);
        et_password = findViewById(R.id.et_password);
        et_confirmpassword = findViewById(R.id.et_confirmpassword);
        et_confirmpassword.setOnEditorActionListener(onEditorActionListener);
        // The hint keys are reused by checkInput as toast messages, so an empty field produces a
        // toast with the same text as that field's hint.
        et_account.setHint(AppLanguage.getString("k17"));
        et_password.setHint(AppLanguage.getString("k15"));
        et_confirmpassword.setHint(AppLanguage.getString("k16"));
        bt_reg.setText(AppLanguage.getString("k4"));
        tv_title = findViewById(R.id.tv_title);
        tv_login.setText(AppLanguage.getString("k3"));
        tv_title.setText(AppLanguage.getString("k4"));
        tv_login.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            startActivity(intent);
            // Finishing here means Back from the login screen does not return to this one.
            finish();
        });

        tv_des = findViewById(R.id.tv_des);
        tv_des.setText(AppLanguage.getString("k6") + "?");
    }

    /**
     * Builds the body with Tools.buildParams from the username/password map and sends it as
     * text/plain. RxLife ties the subscription to this activity's lifecycle.
     */
    private void reg() {
        Log.e("reg", "reg start");
        if (checkInput(account, password, confirmPassword)) {
            HashMap<String, String> par = new HashMap<>();
            Log.e("reg", "reg if");
            par.put("username", account);
            par.put("password", password);
            String content = Tools.buildParams(par);
            String url = Constant.cur_domain_http + "/app/register.php";
            RxHttp.postBody(url)
                    .setBody(content, MediaType.parse("text/plain; charset=utf-8"))
                    .asResponse(RXLogin.class)
                    .to(RxLife.to(this))
                    .subscribe(rx_model -> {
                                // 注册成功保存用户信息
                                UserMgr.set_user(rx_model);
                                Intent intent = new Intent(this, MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                            , throwable -> {
                                Log.e("api error", "error url:" + url);
                                // The pre-increment runs only when the exception type matches,
                                // because || and && short-circuit. Example: on the sixth such
                                // failure ++max_retry gives 6 > 5, so control falls to the toast
                                // branch.
                                if ((throwable instanceof java.net.UnknownHostException || throwable instanceof  HttpException) && ++max_retry <= 5) {//服务器挂了
                                    reg();
                                } else {//服务器正常或重试用完
                                    // Only rxhttp's ParseException carries a server error code;
                                    // other throwables log an empty code.
                                    String errCode = throwable instanceof ParseException ? ((ParseException) throwable).getErrorCode() : "";
                                    String errMsg = throwable.getMessage();
                                    Log.e("api error", "error code:" + errCode);
                                    Log.e("api error", "error message:" + errMsg);
                                    // The chain has no observeOn, so this handler may run off the
                                    // main thread; the toast is posted to the UI thread.
                                    runOnUiThread(() ->
                                            Tools.showShort(errMsg)
                                    );
                                }
                            }
                    );
        }
    }


    /**
     * Checks run in a fixed order and stop at the first failure, so only one long toast appears at
     * a time. Example: a valid email with an empty password shows the k15 text and returns false
     * without reaching the match check. The values are already trimmed, and equals compares them
     * with case sensitivity.
     */
    private boolean checkInput(String account, String password, String confirmPassword) {
        if (TextUtils.isEmpty(account)) {
            Tools.showLong(AppLanguage.getString("k17"));
            return false;
        }
        if (!Tools.checkEmail(account)) {
            Tools.showLong(AppLanguage.getString("k10"));
            return false;
        }
        if (TextUtils.isEmpty(password)) {
            Tools.showLong(AppLanguage.getString("k15"));
            return false;
        }
        if (TextUtils.isEmpty(confirmPassword)) {
            Tools.showLong(AppLanguage.getString("k16"));
            return false;
        }
        if (!confirmPassword.equals(password)) {
            Tools.showLong(AppLanguage.getString("k14"));
            return false;
        }
        return true;
    }

}
