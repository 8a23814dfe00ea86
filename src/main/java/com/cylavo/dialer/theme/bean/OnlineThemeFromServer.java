package com.cylavo.dialer.theme.bean;

import java.util.List;

/**
 * A page of the paid feed: {"themes":[...]}.
 */
public class OnlineThemeFromServer {
    public List<OnlineThemeInfo> themes;
}
