/*
 * A row holder that finds child views by id, with a chainable setText helper.
 */
package com.free.vpn.proxy.vpnunion.sky.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class BaseHolder extends RecyclerView.ViewHolder {
    public BaseHolder(@NonNull View itemView) {
        super(itemView);
    }

    /**
     * Unchecked cast to whatever type the caller assigns to; a wrong type fails at that
     * assignment.
     */
    public <T> T getView(int id) {
        return (T) itemView.findViewById(id);
    }

    /**
     * A missing id is skipped without error.
     */
    public BaseHolder setText(int id, String s){
        TextView tv = getView(id);
        if (tv != null){
            tv.setText(s);
        }
        return this;
    }
}
