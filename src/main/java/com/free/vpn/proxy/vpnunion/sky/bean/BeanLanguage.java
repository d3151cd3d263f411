/*
 * Holds a language's display name, key and selected flag. The fields languageName and languageKey
 * are reached through getName/setName and getKey/setKey.
 */
package com.free.vpn.proxy.vpnunion.sky.bean;

public class BeanLanguage {

    private String languageName;
    private String languageKey;
    private boolean selected;

    public String getName() {
        return this.languageName;
    }

    public void setName(String name) {
        this.languageName = name;
    }

    public String getKey() {
        return this.languageKey;
    }

    public void setKey(String key) {
        languageKey = key;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean select) {
        selected = select;
    }

}
