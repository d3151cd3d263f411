/*
 * Callback receiving the list position of the item the user chose.
 */
package com.free.vpn.proxy.vpnunion.sky.util;

public interface ChoicePackInterface {
    void choicePack(int position);
}
