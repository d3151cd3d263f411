/*
 * Holds a string id paired with a boxed Long timespan, which stays null until setTimespan is
 * called.
 */
package com.free.vpn.proxy.vpnunion.sky.bean;

public class BeanChildHistory {

    private String id;
    private Long timespan;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public void setTimespan(Long timespan) {
        this.timespan = timespan;
    }

    public Long getTimespan() {
        return this.timespan;
    }

}
