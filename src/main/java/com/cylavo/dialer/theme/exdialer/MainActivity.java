/*
 * Presents a theme screen whose two-page pager lists online dialer themes fetched from a
 * configurable server, and whose button opens the dialer's theme picker or shows a dialog when
 * that app is absent. When the network is up, each pager page shows a grid if its list is filled,
 * or else a shared loading view that starts a chain of handler messages; when it is down, the page
 * shows a fixed image. The handler runs two parallel flows, the paid list on page 0 and the free
 * list on page 1. Each flow shows the cached list, then compares the server's hash with the stored
 * one and refetches the list only when they differ. applyThemes and applyThemes2 parse responses
 * into the lists behind the grids, cache the raw text and refresh the pager so that grids replace
 * the loading view.
 */
package com.cylavo.dialer.theme.exdialer;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cylavo.dialer.theme.adapter.OnlineThemeAdapter;
import com.cylavo.dialer.theme.adapter.OnlineThemeAdapter2;
import com.cylavo.dialer.theme.bean.OnlineThemeFromServer;
import com.cylavo.dialer.theme.bean.OnlineThemeFromServer2;
import com.cylavo.dialer.theme.bean.OnlineThemeInfo;
import com.cylavo.dialer.theme.bean.OnlineThemeInfo2;
import com.cylavo.dialer.theme.framecolorblue.R;
import com.cylavo.dialer.theme.utils.ImageLoaderUtil;
import com.cylavo.dialer.theme.utils.Util;
import com.cylavo.dialer.theme.utils.Utility;
import com.cylavo.dialer.theme.view.CirclePageIndicator;
import com.cylavo.dialer.theme.view.ConfirmDialog;
import com.cylavo.dialer.theme.view.JazzyViewPager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class MainActivity extends Activity {

    private CirclePageIndicator pageIndicator;
    private JazzyViewPager previewPager;
    private PreviewPagerAdapter previewAdapter;
    private Button applyButton;
    private ConfirmDialog confirmDialog;
    /**
     * Package and class of the activity that the apply button starts explicitly.
     */
    private String targetPackage;
    private String targetClassName;
    private String openThemeAction;
    /**
     * Base URL read from the pref_theme_server preference; paid.php and free.php are appended to
     * it directly, so the value needs a trailing slash.
     */
    private String themeServer;
    private AnimatorSet animatorSet;
    private Activity activity;
    private GridView onlineThemesGrid;
    private GridView onlineThemes2Grid;
    private boolean hasLoaded = false;
    /**
     * One view shared by both online pages while their lists are empty; instantiateItem detaches
     * it before adding it, so it can move between pages.
     */
    private View loadingView;
    /**
     * freeHttpClient serves the free feed (messages 8 and 9) and httpClient the paid feed (1 and
     * 2); each hash check creates a new client, while each list fetch reuses the existing client
     * if there is one.
     */
    private AsyncHttpClient freeHttpClient;
    private AsyncHttpClient httpClient;
    private OnlineThemeAdapter onlineThemeAdapter;
    private OnlineThemeAdapter2 onlineThemeAdapter2;
    /**
     * Backing lists for the two grids, handed to the adapters at construction; applyThemes and
     * applyThemes2 refill them in place, and the click listeners index them by grid position.
     */
    private List<OnlineThemeInfo> onlineThemes = new ArrayList<OnlineThemeInfo>();
    private List<OnlineThemeInfo2> onlineThemes2 = new ArrayList<OnlineThemeInfo2>();
    /**
     * Sent as the from and number query parameters of both list fetches, so each request asks for
     * from=1 and number=5.
     */
    private Integer fromOffset = 1;
    private Integer pageSize = 5;
    /**
     * Its length sets the pager's page count at two; a page shows its image only when the network
     * check fails while the page is built.
     */
    private int[] previewImageIds = new int[]{R.drawable.ic_launcher, R.drawable.ic_launcher};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        initViews();
    }

    /**
     * Must run after setContentView, because it looks up the button, pager and indicator in that
     * layout; it builds both grids and the loading view detached, so the pager can add them on
     * demand.
     */
    public void initViews() {
        activity = this;
        confirmDialog = new ConfirmDialog(this);
        targetPackage = "com.cylavo.dialer";
        targetClassName = "com.cylavo.dialer.ThemeSelectActivity";
        openThemeAction = "com.cylavo.dialer.OPEN_THEME";
        themeServer = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_theme_server", "https://themes.example/");
        applyButton = findViewById(R.id.apply_button);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the dialer is installed, its theme selection activity is started by
                // explicit class name in a new task; otherwise the confirm dialog is shown
                // instead.
                if (Util.isInstalled(activity, targetPackage)) {
                    Intent intent = new Intent();
                    intent.setClassName(targetPackage, targetClassName);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    confirmDialog.show();
                }
            }
        });

        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with a null parent, so they have no container until a pager page adds them.
        loadingView = inflater.inflate(R.layout.loading_view, null);
        onlineThemesGrid = (GridView) inflater.inflate(R.layout.online_themes, null);
        onlineThemes2Grid = (GridView) inflater.inflate(R.layout.online_themes2, null);
        onlineThemeAdapter = new OnlineThemeAdapter(activity, onlineThemes);
        onlineThemeAdapter2 = new OnlineThemeAdapter2(activity, onlineThemes2);

        onlineThemesGrid.setAdapter(onlineThemeAdapter);
        onlineThemesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes onlineThemes directly, the same list that applyThemes
                // refills, so a click opens that theme's url.
                Utility.openUrl(activity, onlineThemes.get(position).url);
            }
        });

        onlineThemes2Grid.setAdapter(onlineThemeAdapter2);
        onlineThemes2Grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same as the paid grid, indexing onlineThemes2.
                Utility.openUrl(activity, onlineThemes2.get(position).url);
            }
        });

        previewPager = findViewById(R.id.preview_pager);
        previewAdapter = new PreviewPagerAdapter();
        previewPager.setAdapter(previewAdapter);
        // The pager must have its adapter before the indicator is attached to it below.
        previewPager.setTransitionEffect(JazzyViewPager.TransitionEffect.Tablet);

        pageIndicator = findViewById(R.id.circle_page_indicator);
        pageIndicator.setViewPager(previewPager);
        animatorSet = new AnimatorSet();
    }

    /**
     * Builds pages on demand: pages 0 and 1 become the paid and free online views when the network
     * is up, and every other case gets an image from previewImageIds. Each page is registered with
     * the JazzyViewPager under its position, and destroyItem uses that mapping to find the view to
     * remove.
     */
    class PreviewPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return previewImageIds.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Guards the previewImageIds lookup below against positions past the end of the array.
            if (position >= getCount()) {
                return null;
            }

            // The network is checked each time the page is built, so a page built offline stays an
            // image until the pager rebuilds it.
            if (position == 0 && Util.isNetworkAvailable(activity)) {
                if (onlineThemes.size() > 0) {
                    // Removing first keeps addView from throwing when the shared view still has a
                    // parent, for example when the page is rebuilt after notifyDataSetChanged.
                    container.removeView(onlineThemesGrid);
                    container.addView(onlineThemesGrid);
                    previewPager.setObjectForPosition(onlineThemesGrid, position);
                    return onlineThemesGrid;
                } else {
                    container.removeView(loadingView);
                    container.addView(loadingView);
                    previewPager.setObjectForPosition(loadingView, position);
                    // Message 0 starts the paid flow: apply the cached list if there is one, then
                    // check the hash or fetch the list.
                    ImageLoaderUtil.init(activity);
                    messageHandler.sendEmptyMessage(0);
                    return loadingView;
                }
            }

            if (position == 1 && Util.isNetworkAvailable(activity)) {
                if (onlineThemes2.size() > 0) {
                    container.removeView(onlineThemes2Grid);
                    container.addView(onlineThemes2Grid);
                    previewPager.setObjectForPosition(onlineThemes2Grid, position);
                    return onlineThemes2Grid;
                } else {
                    container.removeView(loadingView);
                    container.addView(loadingView);
                    previewPager.setObjectForPosition(loadingView, position);
                    ImageLoaderUtil.init(activity);
                    // Message 20 starts the same flow for the free list.
                    messageHandler.sendEmptyMessage(20);
                    return loadingView;
                }
            }

            ImageView imageView = new ImageView(activity);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            imageView.setImageResource(previewImageIds[position]);
            if (position == 2) {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setPadding(Util.dpToPx(getResources(), 20), Util.dpToPx(getResources(), 20),
                        Util.dpToPx(getResources(), 20), Util.dpToPx(getResources(), 20));
            } else {
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }

            imageView.setLayoutParams(layoutParams);
            container.addView(imageView);
            previewPager.setObjectForPosition(imageView, position);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The pager maps each position to its view, so the view to remove is looked up by
            // position rather than taken from the object argument.
            container.removeView(previewPager.findViewFromObject(position));
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged destroy and rebuild all pages, which
            // is how a filled grid replaces the loading view.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // Each page object is its own view, so an identity comparison is enough.
            return view == obj;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_directmarket:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID"));
                startActivity(intent);
                return true;

            case R.id.menu_help:
                confirmDialog.show();
                return true;

            case R.id.menu_rate:
                // Setting the store app's package makes startActivity throw
                // ActivityNotFoundException when that app is absent; the catch then opens the same
                // page through Utility.openUrl.
                try {
                    String uri = "https://play.google.com/store/apps/details?id=" + getPackageName();
                    Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    rateIntent.setPackage("com.android.vending");
                    startActivity(rateIntent);
                } catch (ActivityNotFoundException anfe) {
                    Utility.openUrl(this, "https://play.google.com/store/apps/details?id=" + getPackageName());
                }
                return true;

            case R.id.menu_share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The share text resource takes the package name as its format argument.
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        getResources().getString(R.string.action_share_text, getPackageName()));
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.action_share_title)));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Bound to the looper of the thread that constructs the activity; HTTP callbacks pass their
     * results back here as messages, so list and preference updates all run in this handler. Codes
     * 0 to 6 drive the paid feed and 8 to 13 plus 20 the free feed; 3 and 10 report no network,
     * and 4 and 11 report a failure text.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    String strThemes = PreferenceManager.getDefaultSharedPreferences(activity)
                            .getString("pref_online_theme_key_cache", "");
                    // When a cache exists it is shown at once and only the hash is requested next;
                    // without a cache the full list is fetched.
                    if (!TextUtils.isEmpty(strThemes)) {
                        applyThemes(strThemes);
                        sendEmptyMessage(1);
                    } else {
                        sendEmptyMessage(2);
                    }
                    break;

                case 1:
                    if (Util.isNetworkAvailable(activity)) {
                        httpClient = new AsyncHttpClient();
                        // The response body is the feed's hash, which case 6 compares with the
                        // stored one.
                        httpClient.get(themeServer + "paid.php?hash=true", new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                // new String decodes the body with the platform default charset.
                                messageHandler.sendMessage(messageHandler.obtainMessage(6, new String(response)));
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                messageHandler.sendMessage(messageHandler.obtainMessage(4, e.getMessage()));
                            }
                        });
                    } else {
                        sendEmptyMessage(3);
                    }
                    break;

                case 2:
                    if (Util.isNetworkAvailable(activity)) {
                        // Reuses the client left by case 1 when there is one.
                        if (httpClient == null) {
                            httpClient = new AsyncHttpClient();
                        }
                        final RequestParams requestParams = new RequestParams();
                        requestParams.put("from", fromOffset);
                        requestParams.put("number", pageSize);

                        httpClient.get(themeServer + "paid.php", requestParams, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                messageHandler.sendMessage(messageHandler.obtainMessage(5, new String(response)));
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                // retry once before reporting the failure
                                httpClient.get(themeServer + "paid.php", requestParams, new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                        messageHandler.sendMessage(messageHandler.obtainMessage(5, new String(response)));
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                        // The hash stored by case 6 belongs to the list not fetched here.
                                        PreferenceManager.getDefaultSharedPreferences(activity).edit().remove("pref_online_themes_hash_code").apply();
                                        messageHandler.sendMessage(messageHandler.obtainMessage(4, e.getMessage()));
                                    }
                                });
                            }
                        });
                    } else {
                        sendEmptyMessage(3);
                    }
                    break;

                case 3:
                case 10:
                    Toast.makeText(activity, R.string.net_unavailable, Toast.LENGTH_SHORT).show();
                    break;

                case 4:
                case 11:
                    // Shows the failure's text when it has one.
                    if (msg.obj != null) {
                        Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    }
                    break;

                case 5:
                    // The body goes through applyThemes, which caches it only when it parses.
                    applyThemes(msg.obj.toString());
                    break;

                case 6:
                    // For example, if the stored hash is A and the server now returns B, message 2
                    // is queued and B is stored; a later check that returns B again queues
                    // nothing.
                    String hash = msg.obj.toString();
                    if (!hash.equals(PreferenceManager.getDefaultSharedPreferences(activity)
                            .getString("pref_online_themes_hash_code", ""))) {
                        // The fetch is only queued here and runs after this case returns, so the
                        // new hash is already stored by the time it starts; a failed fetch drops it.
                        sendEmptyMessage(2);
                        PreferenceManager.getDefaultSharedPreferences(activity)
                                .edit().putString("pref_online_themes_hash_code", hash).apply();
                    }
                    break;

                case 8:
                    if (Util.isNetworkAvailable(activity)) {
                        // A new client per hash check, as in case 1.
                        freeHttpClient = new AsyncHttpClient();
                        freeHttpClient.get(themeServer + "free.php?hash=true", new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                messageHandler.sendMessage(messageHandler.obtainMessage(13, new String(response)));
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                messageHandler.sendMessage(messageHandler.obtainMessage(11, e.getMessage()));
                            }
                        });
                    } else {
                        sendEmptyMessage(10);
                    }
                    break;

                case 9:
                    if (Util.isNetworkAvailable(activity)) {
                        if (freeHttpClient == null) {
                            freeHttpClient = new AsyncHttpClient();
                        }
                        RequestParams rqstParams = new RequestParams();
                        rqstParams.put("from", fromOffset);
                        rqstParams.put("number", pageSize);

                        freeHttpClient.get(themeServer + "free.php", rqstParams, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                messageHandler.sendMessage(messageHandler.obtainMessage(12, new String(response)));
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                // Unlike case 2, there is no retry; the stored free hash is
                                // dropped, so the next hash check does not match a list that never
                                // arrived.
                                PreferenceManager.getDefaultSharedPreferences(activity).edit().remove("pref_online_themes2_hash_code").apply();
                                messageHandler.sendMessage(messageHandler.obtainMessage(11, e.getMessage()));
                            }
                        });
                    } else {
                        // Sends 3 rather than 10, but both codes show the same toast.
                        sendEmptyMessage(3);
                    }
                    break;

                case 12:
                    applyThemes2(msg.obj.toString());
                    break;

                case 13:
                    String freeHash = msg.obj.toString();
                    // Same check as case 6, under the free feed's own key.
                    if (!freeHash.equals(PreferenceManager.getDefaultSharedPreferences(activity)
                            .getString("pref_online_themes2_hash_code", ""))) {
                        sendEmptyMessage(9);
                        PreferenceManager.getDefaultSharedPreferences(activity)
                                .edit().putString("pref_online_themes2_hash_code", freeHash).apply();
                    }
                    break;

                case 20:
                    String onlineThemeCache = PreferenceManager.getDefaultSharedPreferences(activity)
                            .getString("pref_online_theme2_key_cache", "");
                    if (!TextUtils.isEmpty(onlineThemeCache)) {
                        applyThemes2(onlineThemeCache);
                        // As in case 0, a cached list is followed by a hash check, here message 8.
                        sendEmptyMessage(8);
                    } else {
                        sendEmptyMessage(9);
                    }
                    break;

                default:
                    break;
            }
        }
    };


    /**
     * Parses a paid-feed response, caches the text that parsed and refills the paid list with themes
     * that are not installed.
     */
    private void applyThemes(String result) {
        OnlineThemeFromServer data = null;
        // Malformed text makes Gson throw; the exception is caught and leaves data null, which is
        // then handled like a response with no themes field.
        try {
            data = new Gson().fromJson(result, new TypeToken<OnlineThemeFromServer>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (data != null && data.themes != null) {
            // Only text that parsed is cached; commit writes synchronously before the list is updated.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString("pref_online_theme_key_cache", result).commit();
            onlineThemes.clear();
            for (OnlineThemeInfo theme : data.themes) {
                // Themes whose package is already installed are skipped, so the grid lists only
                // themes not yet installed.
                if (Util.isInstalled(this, theme.package_name)) continue;
                onlineThemes.add(theme);
            }
            onlineThemeAdapter.notifyDataSetChanged();
            // Refreshing the pager rebuilds pages 0 and 1, so a grid replaces the loading view
            // once the list is non-empty; an empty list's rebuilt page would load it again.
            if (previewAdapter != null && !onlineThemes.isEmpty()) {
                previewAdapter.notifyDataSetChanged();
            }
        } else {
            // Dropping the stored hash makes the next hash check in case 6 compare against the
            // default rather than a hash whose list failed to apply.
            PreferenceManager.getDefaultSharedPreferences(this).edit().remove("pref_online_themes_hash_code").apply();
        }
    }

    /**
     * Mirrors applyThemes for the free feed: it parses into OnlineThemeFromServer2, fills
     * onlineThemes2, refreshes the pager when that list is non-empty and drops the free hash when
     * parsing fails.
     */
    private void applyThemes2(String result) {
        OnlineThemeFromServer2 data = null;
        try {
            data = new Gson().fromJson(result, new TypeToken<OnlineThemeFromServer2>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (data != null && data.themes != null) {
            // The free feed's own cache key, read by case 20.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString("pref_online_theme2_key_cache", result).commit();
            onlineThemes2.clear();
            for (OnlineThemeInfo2 theme2 : data.themes) {
                // Installed themes are skipped here as well.
                if (Util.isInstalled(this, theme2.package_name)) continue;
                onlineThemes2.add(theme2);
            }
            onlineThemeAdapter2.notifyDataSetChanged();
            if (previewAdapter != null && !onlineThemes2.isEmpty()) {
                previewAdapter.notifyDataSetChanged();
            }
        } else {
            // Same reset as applyThemes, checked later by case 13.
            PreferenceManager.getDefaultSharedPreferences(this).edit().remove("pref_online_themes2_hash_code").apply();
        }
    }
}
