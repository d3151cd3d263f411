/*
 * One installed app as a row of a selection list: label, package name, icon and a selected flag
 * that starts false. There are only getters and setters, with no checks on any value.
 */
package com.free.vpn.proxy.vpnunion.sky.mode;

import android.graphics.drawable.Drawable;

public class AppInfo {
  private String appName;
  private String packageName;
  private Drawable icon;
  private boolean selected;

  public String getAppName() {
    return appName;
  }

  public void setAppName(String appName) {
    this.appName = appName;
  }

  public String getPackageName() {
    return packageName;
  }

  public void setPackageName(String packageName) {
    this.packageName = packageName;
  }

  public Drawable getIcon() {
    return icon;
  }

  public void setIcon(Drawable icon) {
    this.icon = icon;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }
}
