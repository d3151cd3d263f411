/*
 * A line group: name, icon, id, its child lines and per-group status fields for delay, state,
 * completion and availability. By default the child list is empty, state is 0, the group is not
 * complete and it is available.
 */
package com.free.vpn.proxy.vpnunion.sky.mode;

import java.util.ArrayList;
import java.util.List;

public class ParentLineModel {
  private String arrName;
  private String icon;
  private String myId;
  private boolean selected;
  /**
   * Starts as an empty list, though setLineArr accepts any list, including null.
   */
  private List<ChildLineModel> lineArr = new ArrayList<>();
  private int delay;
  private int state = 0;
  private boolean isComplete = false;
  private boolean isAvailable = true;

  public String getArrName() {
    return arrName;
  }

  public void setArrName(String arrName) {
    this.arrName = arrName;
  }

  public String getIcon() {
    return icon;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }

  public String getMyId() {
    return myId;
  }

  public void setMyId(String myId) {
    this.myId = myId;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public List<ChildLineModel> getLineArr() {
    return lineArr;
  }

  public void setLineArr(List<ChildLineModel> lineArr) {
    this.lineArr = lineArr;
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
    // The flag is read and set under the object's lock, so when two threads race the first gets
    // true and the second false; setComplete does not take the lock.
    boolean was = isComplete;
    isComplete = true;
    return !was;
  }

  /**
   * The flag starts true, and this class has no setter for it.
   */
  public boolean isAvailable() {
    return isAvailable;
  }
}
