/*
 * Shows a dialog with a localized button and caption, a settable message line and a close icon.
 * Callers wire the button through setClick and may swap or hide the close action. It opens
 * non-cancelable, and taps on the root view dismiss it only after setCancelable(true).
 */
package com.free.vpn.proxy.vpnunion.sky.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.free.vpn.proxy.vpnunion.sky.R;
import com.free.vpn.proxy.vpnunion.sky.util.AppLanguage;

public class SignDialog extends Dialog {

    /**
     * Kept alongside Dialog's own flag so the root click listener can check it at tap time.
     */
    private boolean cancelable = false;
    private TextView tvUpdate;
    private TextView tv1;
    private TextView tv2;
    private TextView tv3;
    private ImageView ivClose;

    public SignDialog(Context context) {
        super(context, R.style.loading_dialog);
        init();
    }

    private void init() {
        setCancelable(cancelable);
        View view = View.inflate(getContext(), R.layout.dialog_sign, null);
        setContentView(view);
        view.setOnClickListener(v -> {
            if (cancelable) {
                dismiss();
            }
        });
        tv1 = findViewById(R.id.tv1);
        tv2 = findViewById(R.id.tv2);
        tv3 = findViewById(R.id.tv3);
        ivClose = findViewById(R.id.ivClose);
        // Default close behavior. setCloseClick overwrites it, and the new listener must dismiss
        // the dialog itself if it should close.
        ivClose.setOnClickListener(v -> {
            dismiss();
        });
        tvUpdate = findViewById(R.id.tvUpdate);
        tvUpdate.setText(AppLanguage.getString("a13"));
        tv3.setText(AppLanguage.getString("a11"));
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
     * Titles are dropped. setTitle(int) resolves its resource and then lands here too.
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

    public SignDialog setClick(View.OnClickListener click) {
        tvUpdate.setOnClickListener(click);
        return this;
    }

    public void setCloseClick(View.OnClickListener click) {
        ivClose.setOnClickListener(click);
    }

    /**
     * Writes only into tv2, so tv3 and the button keep their localized texts.
     */
    public void setMessage(String msg) {
        tv2.setText(msg);
    }
}
