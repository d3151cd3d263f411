/*
 * Holds one group of lines: display data, a delay, status flags and its child BeanChildLine list.
 * setLineArr keeps that list ordered by descending weight. markComplete lets several threads race
 * to finish the group, and only the first of them wins.
 */
package com.free.vpn.proxy.vpnunion.sky.bean;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BeanParentLine {

    private String arrName;
    private String ip_pool_name;
    private String icon;
    private String myId;
    private boolean selected;
    /**
     * Starts as an empty list, so getLineArr does not return null before setLineArr runs. The
     * getter hands out this list itself, not a copy.
     */
    private List<BeanChildLine> lineArr = new ArrayList<>();
    private int delay;
    private int state = 0;
    private boolean isComplete = false;
    /**
     * A group starts available and incomplete, with state 0 and is_free 0, until a caller changes
     * these values.
     */
    private boolean isAvailable = true;
    private int is_free = 0;

    public String getMyId() {
        return myId;
    }

    public void setMyId(String myId) {
        this.myId = myId;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getIp_pool_name() {
        return ip_pool_name;
    }

    public void setIp_pool_name(String ip_pool_name) {
        this.ip_pool_name = ip_pool_name;
    }

    public List<BeanChildLine> getLineArr() {
        return lineArr;
    }


    /**
     * Sorts the caller's list in place and then stores that same list, so the caller sees the new
     * order too. A null list throws at the first log call. The sort is stable, so lines of equal
     * weight keep their input order: weights 1,5,3,5 become 5,5,3,1, with the two fives in their
     * original order.
     */
    public void setLineArr(List<BeanChildLine> lineArr) {
        Log.e("weight", "befor_weight: len:" + lineArr.size());
        // Logs the first weight, or an empty string when the list is empty, so empty input gets
        // past this step without error.
        Log.e("weight", "befor_weight:" + (lineArr.isEmpty() ? "" : lineArr.get(0).getLineweight()));
        //按权重从大到小排序
        Collections.sort(lineArr, new Comparator<BeanChildLine>() {
            @Override
            public int compare(BeanChildLine o1, BeanChildLine o2) {
                // Passing o2 before o1 reverses the natural order. Integer.compare avoids the
                // overflow that a subtraction could hit with extreme weights.
                return Integer.compare(o2.getLineweight(), o1.getLineweight());
            }
        });
        Log.e("weight", "after_weight:" + (lineArr.isEmpty() ? "" : lineArr.get(0).getLineweight()));
        this.lineArr = lineArr;
    }

    public String getArrName() {
        return arrName;
    }

    public void setArrName(String arrName) {
        this.arrName = arrName;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isComplete() {
        return isComplete;
    }

    public void setComplete(boolean complete) {
        isComplete = complete;
    }

    /** Marks the group complete; true only for the one caller that completed it. */
    public synchronized boolean markComplete() {
        // The read and the write happen in one synchronized step. With two threads racing, the
        // first sees was=false and returns true; the second sees was=true and returns false.
        boolean was = isComplete;
        isComplete = true;
        return !was;
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    public void setAvailable(boolean available) {
        isAvailable = available;
    }

    /**
     * The accessors are named setFree and getFree, though the field is is_free. The int is stored
     * without any range check.
     */
    public void setFree(int mIsFree) {
        is_free = mIsFree;
    }

    public int getFree() {
        return is_free;
    }

}
