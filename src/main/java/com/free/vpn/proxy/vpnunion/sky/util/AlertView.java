/*
 * A themed dialog with a title, a message and one or two buttons, inflated once in the constructor
 * and configured through chainable setters. setBtn_cancel sets how many buttons show and swaps the
 * OK background to match, and setMessage chooses the message alignment after layout. The
 * cancelable flag is copied into a field so taps on the content view honour it.
 */
package com.free.vpn.proxy.vpnunion.sky.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.free.vpn.proxy.vpnunion.sky.R;

public class AlertView extends Dialog {
    private boolean cancelable = true;
    private TextView tv_cancel;
    private TextView tv_message;
    private TextView tv_ok;
    private TextView tv_title;

    public AlertView(Context context) {
        super(context, R.style.loading_dialog);
        this.init();
    }

    private void init() {
        View view = View.inflate(this.getContext(), R.layout.layout_alertview, null);
        this.setContentView(view);
        // Tapping anywhere on the content closes the dialog only while it is cancelable.
        view.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View clicked) {
                if (AlertView.this.cancelable) {
                    AlertView.this.dismiss();
                }

            }
        });
        this.tv_message = this.findViewById(R.id.tv_message);
        this.tv_title = this.findViewById(R.id.tv_title);
        this.tv_cancel = this.findViewById(R.id.tv_cancel);
        this.tv_ok = this.findViewById(R.id.tv_ok);
        this.getWindow().setWindowAnimations(R.style.DialogInAnimation);
    }

    public void dismiss() {
        super.dismiss();
    }

    /**
     * A null listener hides cancel and gives OK its single-button background, and the text is
     * ignored; a non-null one shows cancel with that text and makes OK transparent.
     */
    public AlertView setBtn_cancel(android.view.View.OnClickListener listener, String text) {
        if (listener == null) {
            this.tv_cancel.setVisibility(View.GONE);
            this.tv_ok.setBackground(this.getContext().getDrawable(R.drawable.alert_button_ok2));
        } else {
            this.tv_ok.setBackground(this.getContext().getDrawable(R.drawable.alert_button_transparent));
            this.tv_cancel.setVisibility(View.VISIBLE);
            this.tv_cancel.setOnClickListener(listener);
            this.tv_cancel.setText(text);
        }
        return this;
    }

    public AlertView setBtn_ok(android.view.View.OnClickListener listener, String text) {
        this.tv_ok.setOnClickListener(listener);
        this.tv_ok.setText(text);
        return this;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        super.setCancelable(cancelable);
    }

    public AlertView setMessage(String message) {
        this.tv_message.setText(message);
        // Alignment is decided after layout, because the view width is zero until then.
        this.TvOverFlowed(this.tv_message);
        return this;
    }

    public void setTitle(int titleId) {
        this.setTitle(this.getContext().getString(titleId));
    }

    public void setTitle(CharSequence title) {
        this.tv_title.setText(title);
    }

    public void showIcon(boolean show) {
    }

    // Left-align the text when it does not fit on one line, otherwise center it
    private void TvOverFlowed(TextView textView) {
        textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {

                // Removed first so the check runs only on the first layout pass after setMessage.
                textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                textView.getHeight();
                double width = textView.getWidth();
                // Compares the unwrapped text width with the view width: 300 px of text in a 250
                // px view goes left, while 120 px is centered.
                if (textView.getPaint().measureText(textView.getText().toString()) >= width) {
                    textView.setGravity(Gravity.LEFT);
                } else {
                    textView.setGravity(Gravity.CENTER);
                }

            }
        });
    }
}
