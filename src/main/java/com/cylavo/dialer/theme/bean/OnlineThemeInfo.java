package com.cylavo.dialer.theme.bean;

/**
 * One theme of the paid feed; field names are the feed's JSON names.
 */
public class OnlineThemeInfo {
    public String name;
    public String icon;
    public String url;
    public String package_name;
}
