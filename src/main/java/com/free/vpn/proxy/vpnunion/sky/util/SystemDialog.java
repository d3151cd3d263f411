/*
 * A modal dialog with a title, a message, one action button and a close area that always dismisses
 * it. The constructor inflates the layout and wires every view, so the setters can be called right
 * after construction. A tap on the content dismisses it only while the dialog is marked
 * cancelable, and that flag starts false.
 */
package com.free.vpn.proxy.vpnunion.sky.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.free.vpn.proxy.vpnunion.sky.R;

public class SystemDialog extends Dialog {

    /**
     * Kept alongside Dialog's own flag because the content click listener needs to read it.
     */
    private boolean cancelable = false;

    private TextView tv1;
    private TextView tv2;
    private TextView tvButton;

    private FrameLayout flClose;

    public SystemDialog(Context context) {
        super(context, R.style.loading_dialog);
        init();
    }

    private void init() {
        setCancelable(cancelable);


        View view = View.inflate(getContext(), R.layout.dialog_system, null);
        setContentView(view);
        // Dismisses only when cancelable is true, so taps on the content follow the same rule that
        // super.setCancelable applies to back-key and outside touches.
        view.setOnClickListener(v -> {
            if(cancelable)
                dismiss();
        });

        tv1 = findViewById(R.id.tv1);
        tv1.setText(AppLanguage.getString("k228"));
        tv2 = findViewById(R.id.tv2);

        tvButton = findViewById(R.id.tvButton);
        tvButton.setText(AppLanguage.getString("k282"));

        flClose = findViewById(R.id.flClose);
        flClose.setOnClickListener(v -> {
            dismiss();
        });

        getWindow().setWindowAnimations(R.style.DialogInAnimation); //添加动画
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Updates the local flag and the Dialog's flag together; init calls this first, so both start
     * false.
     */
    @Override
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        super.setCancelable(cancelable);
    }

    public void hideClose(){
        flClose.setVisibility(View.GONE);
    }

    public void setValue(String value){
        tvButton.setText(value);
    }

    @Override
    public void setTitle(CharSequence title) {
        tv1.setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getContext().getString(titleId));
    }

    /**
     * Returns this so it can be chained after construction.
     */
    public SystemDialog setClick(View.OnClickListener onClickListener){
        tvButton.setOnClickListener(onClickListener);
        return this;
    }

    public void setMessage(String message){
        tv2.setText(message);
    }
}
