/*
 * Data holder for one purchasable package as shown to the user: identifiers, name, duration text,
 * price strings in several forms, a hot marker, promotional content, a save amount and a selection
 * flag. Prices and times are kept as strings, so any formatting or parsing is left to callers.
 */
package com.free.vpn.proxy.vpnunion.sky.mode;

public class Pack {
  private String packId;
  private String packName;
  private String packTime;
  /**
   * Prices sit as text in separate fields; nothing here keeps them consistent with one another or
   * with packMoney.
   */
  private String money_usd;
  private String money_thb;
  private String packMoney;
  private String hot;
  private String content;//优惠，享受最大优惠
  private String bizhong;
  /**
   * The only numeric field, staying 0 unless set.
   */
  private int save;
  /**
   * Starts false; setSelect assigns it without this because its parameter is named select.
   */
  private boolean isSelect;

  public String getMoney_thb() {
    return money_thb;
  }

  public void setMoney_thb(String money_thb) {
    this.money_thb = money_thb;
  }

  public String getBizhong() {
    return bizhong;
  }

  public void setBizhong(String bizhong) {
    this.bizhong = bizhong;
  }

  public int getSave() {
    return save;
  }

  public void setSave(int save) {
    this.save = save;
  }

  public boolean isSelect() {
    return isSelect;
  }

  public void setSelect(boolean select) {
    isSelect = select;
  }

  public String getMoney_usd() {
    return money_usd;
  }

  public void setMoney_usd(String money_usd) {
    this.money_usd = money_usd;
  }

  public String getHot() {
    return hot;
  }

  public void setHot(String hot) {
    this.hot = hot;
  }

  public String getPackId() {
    return packId;
  }

  public void setPackId(String packId) {
    this.packId = packId;
  }

  public String getPackName() {
    return packName;
  }

  public void setPackName(String packName) {
    this.packName = packName;
  }

  public String getPackTime() {
    return packTime;
  }

  public void setPackTime(String packTime) {
    this.packTime = packTime;
  }

  public String getPackMoney() {
    return packMoney;
  }

  public void setPackMoney(String packMoney) {
    this.packMoney = packMoney;
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }
}
