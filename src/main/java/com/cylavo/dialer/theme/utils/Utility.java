package com.cylavo.dialer.theme.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Utility {

    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
