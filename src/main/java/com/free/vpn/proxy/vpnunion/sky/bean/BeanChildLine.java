/*
 * Holds the data for a single line: address and port, host, path and server name, selection and
 * delay, a parent id, and group, VIP and unlock fields. BeanParentLine sorts lists of these by the
 * value getLineweight returns, largest first. Every member is a plain field with a getter and
 * setter, and nothing is validated or derived.
 */
package com.free.vpn.proxy.vpnunion.sky.bean;

public class BeanChildLine {

    private int alertId;
    private int linePort;
    /**
     * Read and written only through getLineweight and setLineweight, not getWeight; these are the
     * accessors BeanParentLine.setLineArr sorts on.
     */
    private int weight;
    private String lineId;
    private String lineName;
    private String lineIp;
    private String serverName;
    private String host;
    private String path;
    private boolean selected;
    /**
     * Starts at 0 until setDelay is called.
     */
    private int delay = 0;
    /**
     * Links the line to a parent by string id; nothing here checks that such a parent exists.
     */
    private String parentId;
    /**
     * Same name as the field in BeanParentLine, but the two copies are separate and are set
     * independently.
     */
    private String ip_pool_name;
    private int line_group_id;
    /**
     * Accessors are isVip and setVip; defaults to false.
     */
    private boolean isVip = false;
    /**
     * Defaults to 1, unlike the other int fields, which start at 0.
     */
    private int unlock = 1;
    /**
     * Score and unlock time are kept as strings, so no number or date parsing happens in this
     * class.
     */
    private String line_group_score;
    private String unlock_time;
    private int line_group_type;

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getServerName() {
        return serverName;
    }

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

    public int getLineweight() {
        return weight;
    }

    public void setLineweight(int weight) {
        this.weight = weight;
    }

    public String getIp_pool_name() {
        return ip_pool_name;
    }

    public void setIp_pool_name(String ip_pool_name) {
        this.ip_pool_name = ip_pool_name;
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

    public boolean isVip() {
        return isVip;
    }

    public void setVip(boolean vip) {
        isVip = vip;
    }

    public int getUnlock() {
        return unlock;
    }

    public void setUnlock(int unlock) {
        this.unlock = unlock;
    }

    public String getLine_group_score() {
        return line_group_score;
    }

    public void setLine_group_score(String line_group_score) {
        this.line_group_score = line_group_score;
    }

    public String getUnlock_time() {
        return unlock_time;
    }

    public void setUnlock_time(String unlock_time) {
        this.unlock_time = unlock_time;
    }

    public int getLine_group_type() {
        return line_group_type;
    }

    /**
     * The parameter is named linetype, but the setter writes line_group_type.
     */
    public void setLine_group_type(int linetype) {
        this.line_group_type = linetype;
    }

}
