package com.cylavo.dialer.theme.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.cylavo.dialer.theme.framecolorblue.R;
import com.cylavo.dialer.theme.utils.Utility;

/**
 * Says that the dialer app is needed to apply this theme, and offers its store page.
 */
public class ConfirmDialog extends AlertDialog {

    public ConfirmDialog(final Context context) {
        super(context);
        setMessage(context.getString(R.string.confirm_message));
        setButton(BUTTON_POSITIVE, context.getString(R.string.confirm_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utility.openUrl(context, "https://play.google.com/store/apps/details?id=com.cylavo.dialer");
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (DialogInterface.OnClickListener) null);
    }
}
