package com.cylavo.dialer.theme.bean;

/**
 * One theme of the free feed, with the same fields as the paid feed's.
 */
public class OnlineThemeInfo2 extends OnlineThemeInfo {
}
