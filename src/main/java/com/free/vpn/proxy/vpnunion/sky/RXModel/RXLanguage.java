/*
 * Language pack descriptor: an archive location plus its MD5 value.
 */
package com.free.vpn.proxy.vpnunion.sky.RXModel;

public class RXLanguage {

    public Info data;

    public class Info {
        public String zip;
        public String md5;
    }


}
