/*
 * Mutable data holder describing one line entry (its name, network address, grouping, selection
 * and access flags). Every field is read and written through a plain getter and setter pair with
 * no validation or side effects, so any value, including null strings, passes through unchanged.
 */
package com.free.vpn.proxy.vpnunion.sky.mode;

public class ChildLineModel {
  private String lineName;
  private boolean selected;
  /**
   * Starts at 0 until a setter supplies a value, so a caller cannot tell an unset delay from a
   * real 0.
   */
  private int delay = 0;

  private String parentId;
  private String lineIp;
  /**
   * Stored as a plain int with no range check; whatever is set is returned as is.
   */
  private int linePort;
  private int alertId;
  private String lineId;
  private int line_group_id;
  private String line_group_score;
  private int line_group_type;
  /**
   * Defaults to 1 rather than the int default of 0, so a freshly built model reports 1 from
   * getIsunlock until setIsunlock changes it.
   */
  private int isunlock = 1;
  private String unlock_time;//有效期
  /**
   * Starts false; setVip assigns it without this because its parameter is named vip, not isVip.
   */
  private boolean isVip = false;

  public String getLineName() {
    return lineName;
  }

  public void setLineName(String lineName) {
    this.lineName = lineName;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public int getDelay() {
    return delay;
  }

  public void setDelay(int delay) {
    this.delay = delay;
  }

  public String getParentId() {
    return parentId;
  }

  public void setParentId(String parentId) {
    this.parentId = parentId;
  }

  public String getLineIp() {
    return lineIp;
  }

  public void setLineIp(String lineIp) {
    this.lineIp = lineIp;
  }

  public int getLinePort() {
    return linePort;
  }

  public void setLinePort(int linePort) {
    this.linePort = linePort;
  }

  public int getAlertId() {
    return alertId;
  }

  public void setAlertId(int alertId) {
    this.alertId = alertId;
  }

  public String getLineId() {
    return lineId;
  }

  public void setLineId(String lineId) {
    this.lineId = lineId;
  }

  public int getLine_group_id() {
    return line_group_id;
  }

  public void setLine_group_id(int line_group_id) {
    this.line_group_id = line_group_id;
  }

  public String getLine_group_score() {
    return line_group_score;
  }

  public void setLine_group_score(String line_group_score) {
    this.line_group_score = line_group_score;
  }

  public int getLine_group_type() {
    return line_group_type;
  }

  public void setLine_group_type(int line_group_type) {
    this.line_group_type = line_group_type;
  }

  public int getIsunlock() {
    return isunlock;
  }

  public void setIsunlock(int isunlock) {
    this.isunlock = isunlock;
  }

  public String getUnlock_time() {
    return unlock_time;
  }

  public void setUnlock_time(String unlock_time) {
    this.unlock_time = unlock_time;
  }

  public boolean isVip() {
    return isVip;
  }

  public void setVip(boolean vip) {
    isVip = vip;
  }
}
