/*
 * Shows a modal loading dialog with an optional title line. It starts non-cancelable, and a tap on
 * its root view dismisses it only after setCancelable(true).
 */
package com.free.vpn.proxy.vpnunion.sky.widgets;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.free.vpn.proxy.vpnunion.sky.R;

public class Loading extends Dialog {

    /**
     * Mirrors the flag passed to setCancelable so the root click listener can read the current
     * value when tapped.
     */
    private boolean cancelable = false;
    private TextView tv_title;

    public Loading(Context context) {
        super(context, R.style.loading_dialog);
        init();
    }

    private void init() {
        setCancelable(cancelable);
        View view = View.inflate(getContext(), R.layout.dialog_loading, null);
        setContentView(view);
        view.setOnClickListener(v -> {
            if (cancelable) {
                dismiss();
            }
        });
        tv_title = view.findViewById(R.id.tv_title);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Null or empty text hides the title view instead of leaving a blank line.
        if (TextUtils.isEmpty(title)) {
            tv_title.setVisibility(View.GONE);
        } else {
            tv_title.setVisibility(View.VISIBLE);
            tv_title.setText(title);
        }
    }

    @Override
    public void setCancelable(boolean flag) {
        cancelable = flag;
        super.setCancelable(flag);
    }
}
