/*
 * Shows a username and password sign-in screen, keeps each field's clear icon and a remember-me
 * toggle in step with the input, and posts the credentials to the current server. initViews wires
 * every listener and, when the stored user type is 1 and remember-me is on, prefills both fields
 * from the saved values. A login always goes through post_ulogin, which runs checkInput first and
 * then sends the encoded parameters. On success it stores the user, the user type and both
 * credentials, then opens either the payment list or the main screen according to the shared
 * Constant.is_login_to_pay flag, and closes itself.
 */
package com.free.vpn.proxy.vpnunion.sky.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.HttpException;
import com.free.vpn.proxy.vpnunion.sky.R;
import com.free.vpn.proxy.vpnunion.sky.RXModel.RXLogin;
import com.free.vpn.proxy.vpnunion.sky.base.BaseActivity;
import com.free.vpn.proxy.vpnunion.sky.base.Constant;
import com.free.vpn.proxy.vpnunion.sky.util.AppLanguage;
import com.free.vpn.proxy.vpnunion.sky.util.SPUtil;
import com.free.vpn.proxy.vpnunion.sky.util.Tools;
import com.free.vpn.proxy.vpnunion.sky.util.UserMgr;
import com.free.vpn.proxy.vpnunion.sky.widgets.Loading;
import com.free.vpn.proxy.vpnunion.sky.widgets.SignDialog;
import com.rxjava.rxlife.RxLife;

import java.net.UnknownHostException;
import java.util.HashMap;

import okhttp3.MediaType;

import rxhttp.RxHttp;
import rxhttp.wrapper.exception.ParseException;

public class LoginActivity extends BaseActivity {
    private ImageView iv_clear_account, iv_clear_password,iv_checkbox;
    private EditText et_account, et_password;
    private Button bt_login;
    private RelativeLayout rl_adview;
    /**
     * Set from the "showback" extra; when it is true, the register link is hidden.
     */
    private boolean showBack = false;
    private TextView tv_reg, tv_remember, tv_title_quit, tv_noaccount,bt_login_phone;
    private LinearLayout ll_remember;

    /**
     * Kept current by the text watchers, the focus listeners and the done action, but checkInput
     * overwrites it with the untrimmed field text just before post_ulogin sends it.
     */
    protected String account;
    protected String password;
    private boolean loginReturn=false;
    /**
     * Counts network retries over the whole life of this activity and is never reset, so once five
     * retries are used, any later failure goes straight to the error toast.
     */
    private int max_retry = 0;
    protected SignDialog alertDialog;
    protected    Loading  mLoading;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setNavigationBarColor exists only from API 21, so the color is set only on such devices
        // and only when a navigation bar is present.
        if (Tools.hasNavigationBar(this)&&Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP){
            getWindow().setNavigationBarColor(Color.WHITE);
        }
        setContentView(R.layout.activity_login);
        mLoading = new Loading(this);
        // One dialog is built here and reused by showAlert.
        alertDialog = new SignDialog(this);
        alertDialog.setTitle(AppLanguage.getString("lan_b2"));
        initViews();
    }

    /**
     * Resets the title on every call, because the same dialog object is reused for each message.
     */
    private void showAlert(String message) {
        alertDialog.setTitle(AppLanguage.getString("lan_b2"));
        alertDialog.setMessage(message);
        alertDialog.show();
    }

    private void initViews() {
        Log.e("login", "initViews start----");
        rl_adview = findViewById(R.id.rl_adview);
        et_account = findViewById(R.id.et_account);
        et_password = findViewById(R.id.et_password);
        bt_login = findViewById(R.id.bt_login);
        bt_login.setOnClickListener(v -> {
            post_ulogin();
        });

        // The view's id is bt_login_device. Tapping it opens MainActivity without signing in, and
        // finish removes this screen from the back stack.
        bt_login_phone = findViewById(R.id.bt_login_device);
        bt_login_phone.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        bt_login_phone.setOnClickListener(v->{
            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
            startActivity(intent);
            finish();});

        et_password.setOnEditorActionListener(onEditorActionListener);
        et_account.setHint(AppLanguage.getString("k17"));
        et_password.setHint(AppLanguage.getString("k15"));
        bt_login.setText(AppLanguage.getString("k3"));
        bt_login_phone.setText(AppLanguage.getString("k6"));
        tv_reg = findViewById(R.id.tv_reg);
        tv_reg.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_noaccount = findViewById(R.id.tv_noaccount);
        tv_noaccount.setText(AppLanguage.getString("lan_c19"));
        tv_reg.setText(AppLanguage.getString("k4"));
        // A missing extra defaults to false, so the register link stays visible.
        showBack = getIntent().getBooleanExtra("showback", false);

        if (showBack) {//有返回码，不显示注册。
            tv_reg.setVisibility(View.GONE);
        } else {
            tv_reg.setVisibility(View.VISIBLE);
        }
        tv_remember = findViewById(R.id.tv_remember);
        tv_remember.setText(AppLanguage.getString("lan_a116"));
        ll_remember = findViewById(R.id.ll_remember);

        tv_title_quit = findViewById(R.id.tv_title_quit);
        tv_title_quit.setText(AppLanguage.getString("k3"));
        // Remember-me counts as on when no value has been saved yet.
        boolean isRemember = SPUtil.getBoolean("key.isRemember",true);
        iv_checkbox = findViewById(R.id.iv_checkbox);
        // This must come after both ll_remember and iv_checkbox are found, because initCheckBox
        // touches both views.
        initCheckBox(isRemember);
        tv_reg.setOnClickListener(v -> {
            //注册。
            Intent intent = new Intent();
            intent.setClass(this, RegisterActivity.class);
            startActivity(intent);
            finish();
        });

        ll_remember.setOnClickListener(clickListener);

        // User type 1 is written only by a successful login in post_ulogin. setSelection moves the
        // cursor to the end of the prefilled account.
        if (SPUtil.getInt("key.usertype", 0) == 1&&isRemember) {
            String account = SPUtil.getString("key.username");
            String password = SPUtil.getString("key.password");
            et_account.setText(account);
            et_account.setSelection(account.length());
            et_password.setText(password);
        }

        iv_clear_account = findViewById(R.id.iv_clear_account);
        iv_clear_password = findViewById(R.id.iv_clear_password);

        iv_clear_account.setOnClickListener(v -> et_account.setText(""));
        iv_clear_password.setOnClickListener(v -> et_password.setText(""));

        et_account.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit stores the trimmed text and updates the clear icon, so the icon
                // appears as soon as a focused field gets its first character.
                account = et_account.getText().toString().trim();
                clearStatus(iv_clear_account, et_account, account);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        et_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                password = et_password.getText().toString().trim();
                clearStatus(iv_clear_password, et_password, password);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        // Runs on both gaining and losing focus; on losing focus clearStatus hides the icon, so at
        // most the focused field shows one.
        et_account.setOnFocusChangeListener((v, hasFocus) -> {
            account = et_account.getText().toString().trim();
            clearStatus(iv_clear_account, et_account, account);
        });

        et_password.setOnFocusChangeListener((v, hasFocus) -> {
            password = et_password.getText().toString().trim();
            clearStatus(iv_clear_password, et_password, password);
        });
        // Brings the clear icons in line with any prefilled text before the user types.
        clearStatus(iv_clear_account, et_account, account);
        clearStatus(iv_clear_password, et_password, password);

        Log.e("login", "initViews end----");
    }

    /**
     * Shows the icon only when the field has focus and text is non-empty. For example, focused
     * with "ab" it is visible, focused with "" it is gone, and unfocused with "ab" it is gone.
     */
    private void clearStatus(ImageView iv_clear, EditText et,
                             String text) {
        if (et.hasFocus()) {
            if (text.isEmpty()) {
                iv_clear.setVisibility(View.GONE);
            } else {
                iv_clear.setVisibility(View.VISIBLE);
            }
        } else {
            iv_clear.setVisibility(View.GONE);
        }
    }

    /**
     * Only IME_ACTION_DONE starts a login, but the listener returns true for every action, so it
     * consumes all editor actions on the password field.
     */
    private TextView.OnEditorActionListener onEditorActionListener = (v, actionId, event) -> {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            account = et_account.getText().toString().trim();
            password = et_password.getText().toString().trim();
            post_ulogin();
        }
        return true;
    };

    private View.OnClickListener clickListener = v -> {

        if(v.getId() == R.id.ll_remember){
            // The selected state of ll_remember is the toggle's current value, so a tap flips it
            // and saves the opposite.
            if(ll_remember.isSelected()){
                SPUtil.putBoolean("key.isRemember",false);
                initCheckBox(false);
            }else{
                SPUtil.putBoolean("key.isRemember",true);
                initCheckBox(true);
            }
        }

    };

    /**
     * Keeps the row's selected state and the checkbox image paired, because the click handler
     * decides the next value from isSelected.
     */
    private void initCheckBox(boolean isRemember){
        ll_remember.setSelected(isRemember);
        if(isRemember){
            iv_checkbox.setBackgroundResource(R.mipmap.check);
        }else{
            iv_checkbox.setBackgroundResource(R.mipmap.check_off);
        }
    }


    /**
     * Reads the fields without trimming, and TextUtils.isEmpty only tests for null or zero length,
     * so a value of spaces passes. The account is checked first, so at most one toast shows.
     */
    protected boolean checkInput() {
        account = et_account.getText().toString();
        password = et_password.getText().toString();
        if (TextUtils.isEmpty(account)) {
            Log.e("jy",AppLanguage.getString("k17"));
            Tools.showLong(AppLanguage.getString("k17"));
            return false;
        }
        if (TextUtils.isEmpty(password)) {
            Log.e("jy",AppLanguage.getString("k214"));
            Tools.showLong(AppLanguage.getString("k214"));
            return false;
        }
        return true;
    }

    private void exitApp() {
        // Builds its own dialog instead of reusing alertDialog.
        SignDialog alertDialog = new SignDialog(this);
        alertDialog.setTitle(AppLanguage.getString("lan_b2"));
        alertDialog.setMessage(AppLanguage.getString("lan_b7"));
        alertDialog.show();
    }

    private void post_ulogin()
    {
        if(checkInput())
        {
            HashMap<String, String> params = new HashMap<>();
            params.put("username", account);
            params.put("password",password);

            // Tools.buildParams turns the map into one string, which is sent as a text/plain body
            // rather than as form fields.
            String paramsString = Tools.buildParams(params);
            String url = Constant.cur_domain_http + "/app/login.php";

            // RxLife.to(this) binds the request to this activity's lifecycle.
            RxHttp.postBody(url)
                    .setBody(paramsString,MediaType.parse("text/plain; charset=utf-8"))
                    .asResponse(RXLogin.class)
                    .to(RxLife.to(this))
                    .subscribe(user -> {
                        //成功回调(IO线程)
                        UserMgr.set_user(user);
                        // The credentials are saved whatever the remember-me state; the toggle
                        // only decides whether initViews prefills them.
                        SPUtil.putInt("key.usertype", 1);
                        SPUtil.putString("key.username", account);
                        SPUtil.putString("key.password", password);

                        if (Constant.is_login_to_pay){
                            // The flag is cleared before navigating, so later logins go to
                            // MainActivity.
                            Constant.is_login_to_pay=false;
                            Intent intent = new Intent(LoginActivity.this, PayListActivity.class);
                            startActivity(intent);
                        }else {
                            Intent intent=new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(intent);}
                        finish();
                    }, throwable -> {
                        //失败回调(发生异常IO线程)
                        Log.e("api error", "error url:" + url);
                        // Only unknown-host and HTTP errors are retried, and only while the
                        // pre-incremented counter stays at or below five. For example, the third
                        // such failure makes it 3 and retries, while the sixth makes it 6 and
                        // shows the error. Each retry runs checkInput again on the current field
                        // contents.
                        if ((throwable instanceof UnknownHostException  || throwable instanceof HttpException) && ++max_retry <= 5)
                        {
                            Log.e("jy","1");
                            post_ulogin();
                        }
                        else
                        {
                            // The failure callback may run off the UI thread, so the toast is
                            // posted to it.
                            runOnUiThread(() -> Tools.showLong(AppLanguage.getString("k12")));
                            // Only a ParseException carries an error code; every other error logs
                            // an empty code.
                            String error_code = throwable instanceof ParseException ? ((ParseException) throwable).getErrorCode() : "";
                            String error_msg = throwable.getMessage();
                            Log.e("api error", "error code:" + error_code);
                            Log.e("api error", "error message:" + error_msg);
                        }
                    });
        }
    }

    @Override
    protected void SwitchLang() {

    }
}
