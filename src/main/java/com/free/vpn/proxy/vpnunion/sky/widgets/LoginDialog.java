/*
 * Builds a prompt dialog with a message line, a localized action button and a close icon. Callers
 * attach the button action through setClick and may replace or hide the close icon. Titles are
 * ignored.
 */
package com.free.vpn.proxy.vpnunion.sky.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.free.vpn.proxy.vpnunion.sky.R;
import com.free.vpn.proxy.vpnunion.sky.util.AppLanguage;

public class LoginDialog extends Dialog {

    private boolean cancelable = false;
    private TextView tvUpdate;
    private TextView tv2;
    private ImageView ivClose;

    public LoginDialog(Context context) {
        super(context, R.style.loading_dialog);
        init();
    }

    private void init() {
        // The field initializer has already run, so this passes false and the dialog opens
        // non-cancelable.
        setCancelable(cancelable);
        View view = View.inflate(getContext(), R.layout.dialog_login, null);
        setContentView(view);
        view.setOnClickListener(v -> {
            if (cancelable) {
                dismiss();
            }
        });
        tv2 = findViewById(R.id.tv2);
        ivClose = findViewById(R.id.ivClose);
        // Default close action. setCloseClick replaces this listener, so a replacement must call
        // dismiss itself if the dialog should close.
        ivClose.setOnClickListener(v -> {
            dismiss();
        });
        tvUpdate = findViewById(R.id.tvUpdate);
        tvUpdate.setText(AppLanguage.getString("k229"));
        getWindow().setWindowAnimations(R.style.DialogInAnimation);
    }

    public void hideClose() {
        ivClose.setVisibility(View.GONE);
    }


    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Discards the title, including those routed here from setTitle(int).
     */
    @Override
    public void setTitle(CharSequence title) {
    }

    @Override
    public void setCancelable(boolean flag) {
        cancelable = flag;
        super.setCancelable(flag);
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getContext().getString(titleId));
    }

    /**
     * Returns this for chaining. The listener alone decides whether the dialog closes.
     */
    public LoginDialog setClick(View.OnClickListener click) {
        tvUpdate.setOnClickListener(click);
        return this;
    }

    public void setCloseClick(View.OnClickListener click) {
        ivClose.setOnClickListener(click);
    }

    public void setMessage(String msg) {
        tv2.setText(msg);
    }
}
