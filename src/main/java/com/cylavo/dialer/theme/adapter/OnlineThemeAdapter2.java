package com.cylavo.dialer.theme.adapter;

import android.content.Context;

import com.cylavo.dialer.theme.bean.OnlineThemeInfo2;

import java.util.List;

/**
 * Grid adapter for the free feed's themes.
 */
public class OnlineThemeAdapter2 extends OnlineThemeAdapter {

    public OnlineThemeAdapter2(Context context, List<OnlineThemeInfo2> themes) {
        super(context, themes);
    }
}
