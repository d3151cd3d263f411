/*
 * A generic RecyclerView adapter that shows one row per item of a list, inflating the same layout
 * for every row. onCreateViewHolder inflates the layout into a BaseHolder, and onBindViewHolder
 * passes the item at that position to the subclass's convert. Subclasses can also read the context
 * captured from the parent view.
 */
package com.free.vpn.proxy.vpnunion.sky.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class BaseAdapter<T> extends RecyclerView.Adapter<BaseHolder> {
    protected List<T> data;
    private int layoutId;
    protected Context context;

    public BaseAdapter(int layoutId, List<T> data) {
        this.layoutId = layoutId;
        this.data = data;
    }

    @Override
    public BaseHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Saved from the parent on each holder creation, so it stays null until the first row is
        // created; subclasses can rely on it inside convert.
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        return new BaseHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BaseHolder holder, int position) {
        // Positions come from getItemCount, which is data.size(), so data must not change without
        // a notify call.
        T t = data.get(position);
        convert(holder, t, position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Fills one recycled row; it must set every view it uses, because leftovers from the row's
     * previous item stay otherwise.
     */
    protected abstract void convert(BaseHolder holder, T t, int position);

    public interface OnItemClickListener<T> {
        void onItemClick(T t);
    }
}
