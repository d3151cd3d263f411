/*
 * A non-cancelable progress dialog with an optional title. Its tap-to-close on the content view
 * follows the same cancelable flag as the dialog itself.
 */
package com.free.vpn.proxy.vpnunion.sky.util;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.free.vpn.proxy.vpnunion.sky.R;

public class Loading extends Dialog {


    private TextView tv_title;
    private boolean cancelable = false;

    public Loading(Context context) {
        super(context, R.style.loading_dialog);
        this.init();
    }

    private void init() {
        // Applies the false default to both the field and the dialog.
        this.setCancelable(this.cancelable);
        View view = View.inflate(this.getContext(), R.layout.dialog_loading, null);
        this.setContentView(view);
        view.setOnClickListener((clicked) -> {
            if (this.cancelable) {
                this.dismiss();
            }

        });



        this.tv_title = view.findViewById(R.id.tv_title);

    }

    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // An empty or null title hides the label instead of showing a blank line.
        if (TextUtils.isEmpty(title)) {
            this.tv_title.setVisibility(View.GONE);
        } else {
            this.tv_title.setVisibility(View.VISIBLE);
            this.tv_title.setText(title);
        }

    }

    public void setCancelable(boolean cancelable) {
        // Keeps the field in step with the dialog, so the content tap handler matches the
        // back-press behaviour.
        this.cancelable = cancelable;
        super.setCancelable(cancelable);
    }
}
