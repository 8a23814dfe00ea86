package com.cylavo.dialer.theme.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylavo.dialer.theme.bean.OnlineThemeInfo;
import com.cylavo.dialer.theme.framecolorblue.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Grid adapter that shows each theme's name and its image.
 */
public class OnlineThemeAdapter extends BaseAdapter {

    private final Context context;
    private final List<? extends OnlineThemeInfo> themes;

    public OnlineThemeAdapter(Context context, List<? extends OnlineThemeInfo> themes) {
        this.context = context;
        this.themes = themes;
    }

    @Override
    public int getCount() {
        return themes.size();
    }

    @Override
    public Object getItem(int position) {
        return themes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.theme_item, parent, false);
        }
        OnlineThemeInfo theme = themes.get(position);
        ((TextView) convertView.findViewById(R.id.theme_name)).setText(theme.name);
        ImageLoader.getInstance().displayImage(theme.icon, (ImageView) convertView.findViewById(R.id.theme_icon));
        return convertView;
    }
}
