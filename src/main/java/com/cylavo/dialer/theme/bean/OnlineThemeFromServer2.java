package com.cylavo.dialer.theme.bean;

import java.util.List;

/**
 * A page of the free feed: {"themes":[...]}.
 */
public class OnlineThemeFromServer2 {
    public List<OnlineThemeInfo2> themes;
}
