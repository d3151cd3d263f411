/*
 * Mutable settings bag for a single file download: source URL, target folder, whether an existing
 * copy is removed, an integer tag, checksum fields and a type, each passed through plain getters
 * and setters without checks.
 */
package com.free.vpn.proxy.vpnunion.sky.mode;

public class DownloadModel {
  private String fileUrl;
  private String saveFolder;
  /**
   * True by default, so removing the old file stays enabled unless a caller clears it.
   */
  private boolean deleteOld = true;
  private int what;
  private String md5;
  /**
   * Stays 0 when never set.
   */
  private int type = 0;
  private String md5Key;

  public String getFileUrl() {
    return fileUrl;
  }

  public void setFileUrl(String fileUrl) {
    this.fileUrl = fileUrl;
  }

  public String getSaveFolder() {
    return saveFolder;
  }

  public void setSaveFolder(String saveFolder) {
    this.saveFolder = saveFolder;
  }

  public boolean isDeleteOld() {
    return deleteOld;
  }

  public void setDeleteOld(boolean deleteOld) {
    this.deleteOld = deleteOld;
  }

  public int getWhat() {
    return what;
  }

  public void setWhat(int what) {
    this.what = what;
  }

  public String getMd5() {
    return md5;
  }

  public void setMd5(String md5) {
    this.md5 = md5;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public String getMd5Key() {
    return md5Key;
  }

  public void setMd5Key(String md5Key) {
    this.md5Key = md5Key;
  }
}
