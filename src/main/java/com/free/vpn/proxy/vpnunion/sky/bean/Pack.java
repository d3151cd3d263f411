/*
 * Holds one pack's ids, name, duration, prices and description as strings, plus a selection flag,
 * an int save value and bizhong. Nothing here parses or validates any value; each getter returns
 * exactly what the matching setter stored.
 */
package com.free.vpn.proxy.vpnunion.sky.bean;

public class Pack {

    private String packId;
    /**
     * packId and packageId are separate fields with separate accessors, and neither is derived
     * from the other.
     */
    private String packageId;
    private String packName;
    private String packTime;
    /**
     * Prices are held as strings in three separate fields, and nothing in this class converts
     * between them or checks that they are numeric.
     */
    private String packMoney;
    private String money_usd;
    private String money_thb;
    private String content;
    private String hot;

    /**
     * Exposed as isSelect and setSelect; false until set.
     */
    private boolean isSelect;
    /**
     * The only int field; it defaults to 0.
     */
    private int save;
    private String bizhong;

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

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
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
