/*
 * Two endpoint lists, one of API entries and one of chat entries.
 */
package com.free.vpn.proxy.vpnunion.sky.RXModel;

import java.util.List;

public class RXDomain {

    public List<Domain_Item> api; // api
    public List<Chat_Item> chat; // chat
}
