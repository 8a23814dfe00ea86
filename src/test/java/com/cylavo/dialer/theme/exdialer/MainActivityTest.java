package com.cylavo.dialer.theme.exdialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.cylavo.dialer.theme.framecolorblue.R;
import com.cylavo.dialer.theme.view.CirclePageIndicator;
import com.cylavo.dialer.theme.view.JazzyViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity startOffline() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startOfflineShowsTwoPreviewPages() {
        MainActivity activity = startOffline();
        JazzyViewPager pager = activity.findViewById(R.id.preview_pager);
        assertTrue(activity.findViewById(R.id.circle_page_indicator).isShown());
        assertTrue(activity.findViewById(R.id.apply_button).isShown());
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, pager.getChildCount());
        for (int i = 0; i < 2; i++) {
            ImageView page = (ImageView) pager.findViewFromObject(i);
            assertEquals(R.drawable.ic_launcher, shadowOf(page.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void applyOpensDialerWhenInstalledElseConfirmDialog() {
        MainActivity activity = startOffline();
        activity.findViewById(R.id.apply_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://play.google.com/store/apps/details?id=com.cylavo.dialer",
                shadowOf(activity).getNextStartedActivity().getDataString());

        PackageInfo dialer = new PackageInfo();
        dialer.packageName = "com.cylavo.dialer";
        shadowOf(activity.getPackageManager()).installPackage(dialer);
        activity.findViewById(R.id.apply_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.cylavo.dialer.ThemeSelectActivity", intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
    }

    @Test
    public void menuItemsOpenTheirTargets() {
        MainActivity activity = startOffline();
        shadowOf(activity).clickMenuItem(R.id.menu_directmarket);
        assertEquals("https://play.google.com/store/apps/dev?id=DEVELOPER_ID",
                shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(activity).clickMenuItem(R.id.menu_help);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        String rateUrl = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
        shadowOf(activity).clickMenuItem(R.id.menu_rate);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.vending", rate.getPackage());
        assertEquals(rateUrl, rate.getDataString());

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(rateUrl)), browser);
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.menu_rate);
        Intent fallback = shadowOf(activity).getNextStartedActivity();
        assertEquals(null, fallback.getPackage());
        assertEquals(rateUrl, fallback.getDataString());
        shadowOf(activity.getApplication()).checkActivities(false);

        shadowOf(activity).clickMenuItem(R.id.menu_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(activity.getPackageName()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pagerMovesIndicatorAndTurnsPagesWhileScrolling() {
        MainActivity activity = startOffline();
        JazzyViewPager pager = activity.findViewById(R.id.preview_pager);
        CirclePageIndicator indicator = activity.findViewById(R.id.circle_page_indicator);

        assertTrue(filledHalf(indicator) < 0);
        pager.setCurrentItem(1, false);
        assertTrue(filledHalf(indicator) > 0);

        pager.beginFakeDrag();
        pager.fakeDragBy(pager.getWidth() / 2f);
        assertTrue(pager.findViewFromObject(0).getRotationY() > 0);
        assertTrue(pager.findViewFromObject(1).getRotationY() < 0);
    }

    /** Lit pixels of the indicator's right half less those of its left half. */
    private static int filledHalf(CirclePageIndicator indicator) {
        Bitmap bitmap = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(bitmap));
        int balance = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) != 0) {
                    balance += x < bitmap.getWidth() / 2 ? -1 : 1;
                }
            }
        }
        return balance;
    }
}
