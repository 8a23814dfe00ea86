package com.cylavo.dialer.theme.exdialer;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.cylavo.dialer.theme.framecolorblue.R;
import com.cylavo.dialer.theme.view.JazzyViewPager;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric, its host here: MainActivity against the theme feed at args[0];
 * prints what each page shows and writes a screenshot of the window to args[1]. Asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    public static void main(String[] args) {
        System.setProperty("launcher.feed", args[0]);
        System.setProperty("launcher.screenshot", args[1]);
        Result result = JUnitCore.runClasses(AppLauncher.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_theme_server", System.getProperty("launcher.feed")).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        JazzyViewPager pager = activity.findViewById(R.id.preview_pager);
        for (int wait = 0; wait < 300 && (wait < 30 || FeedTest.names(pager, 0) == null || FeedTest.names(pager, 1) == null); wait++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            String names = FeedTest.names(pager, page);
            System.out.println("Page " + page + " shows " + (names == null
                    ? pager.findViewFromObject(page).getClass().getSimpleName() : "the themes " + names));
        }
        View window = activity.getWindow().getDecorView();
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("launcher.screenshot"))) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + System.getProperty("launcher.screenshot"));
    }
}
