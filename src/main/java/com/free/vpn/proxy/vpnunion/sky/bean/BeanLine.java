/*
 * Declares an empty class with no fields or methods.
 */
package com.free.vpn.proxy.vpnunion.sky.bean;

public class BeanLine {

}
