/*
 * Shows a configured web page in a WebView and clears its browsing data after five minutes without
 * user input. onCreate reads the start URL and a blacklist substring from the content provider at
 * LicenseConstants.browserKioskUri, falling back to a fixed URL. configureAndLoad then finds the
 * WebView, installs the clients built by setupWebViews, applies settings, loads the page and
 * starts an InactivityThread. onUserInteraction feeds that thread, which calls clearBrowsingData
 * from its own thread, and the clearing is posted back to the UI thread. The options menu offers
 * refresh, back, forward and home.
 */
package ixdetec.tabs.com.iotapplication.cloud.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.safetytools.plugin.R;

import ixdetec.tabs.com.iotapplication.cloud.license.LicenseConstants;
import ixdetec.tabs.com.iotapplication.cloud.utils.HelpWebView;

public class WebViewActivity extends Activity {

    /**
     * Assigned in configureAndLoad; setupWebViews and every menu handler dereference it, so they
     * only work after that call.
     */
    private HelpWebView webView;
    /**
     * url is the start page, the title shown when loading reaches 100 and the page Home loads;
     * blackListUrl stays null when the provider returns no cursor.
     */
    private String url, blackListUrl;
    /**
     * Same object as this, set in onCreate so the anonymous chrome client can reach the window.
     */
    private Activity activity;
    /**
     * Created by startInactivityTimer; onUserInteraction and onDestroy both use it.
     */
    private InactivityThread inactivityThread;


    private void setupWebViews() {

        WebChromeClient chromeClient = new WebChromeClient() {
            // Reports an empty visited-history array, so the WebView receives no stored history
            // for link colouring.
            public void getVisitedHistory(ValueCallback<String[]> callback) {
                Log.d("OSP", "getVisitedHistory");
                callback.onReceiveValue(new String[]{});
            }

            public void onProgressChanged(WebView view, int progress) {
                activity.setTitle("Loading...");
                // Progress runs from 0 to 100 and the window progress bar from 0 to 10000, so 42
                // percent becomes 4200.
                activity.setProgress(progress * 100);
                if (progress == 100) {
                    // This url is the activity field, so the title shows the start address even
                    // after navigating to other pages.
                    activity.setTitle(url);
                }
            }
        };

        WebViewClient viewClient = new WebViewClient() {

            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                Log.d("OSP", "doUpdateVisitedHistory : " + url);
            }

            // Returning true cancels the navigation and keeps the current page; returning false
            // lets the WebView load the link itself.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Link and blacklist value are compared lowercased. A null, empty or all-blank value
                // blocks nothing.
                if (blackListUrl != null && !TextUtils.isEmpty(blackListUrl) && blackListUrl.trim().length() > 0 && url.toLowerCase().contains(blackListUrl.toLowerCase())) {
                    showToast("Can't access");
                    return true;
                }
                return false;
            }
        };

        webView.setWebViewClient(viewClient);
        webView.setWebChromeClient(chromeClient);

    }


    /**
     * Order matters: setupWebViews calls methods on webView, so the lookup must come first, and
     * the idle timer starts only after the first load is issued.
     */
    private void configureAndLoad() {

        webView = (HelpWebView) findViewById(R.id.webview);


        setupWebViews();


        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);

        // Fixed desktop Chrome user agent, so sites identify a desktop browser instead of the
        // device's default WebView.
        String ua = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/535.21 (KHTML, like Gecko) Chrome/19.0.1042.0 Safari/535.21";
        settings.setUserAgentString(ua);


        CookieSyncManager.createInstance(this);
        // Cookies are accepted so sites can keep sessions; clearBrowsingData later removes all of
        // them.
        CookieManager.getInstance().setAcceptCookie(true);
        Log.d("OSP", "Loading: " + url);
        webView.loadUrl(url);
        startInactivityTimer();
    }

    // Monitors the user's inactivity
    private void startInactivityTimer() {

        // The next line turns 5 minutes into 5 × 60 × 1000 = 300000 ms.
        long inactivityPeriod = 5 /* minutes */;
        inactivityPeriod *= 60 * 1000;
        // Only configureAndLoad calls this, so a single thread runs per activity, and after it
        // clears data once it is not started again.
        inactivityThread = new InactivityThread(inactivityPeriod);
        inactivityThread.start();
    }

    /**
     * Polls every 5 seconds. Once the idle time passes the timeout after a recorded interaction,
     * it clears browsing data once and ends. With no interaction yet, it restarts the idle clock
     * instead. An interrupt (the activity is destroyed) also ends it.
     */
    public class InactivityThread extends Thread {

        private final String tag = InactivityThread.class.getName();
        /**
         * Written by recordActivity on the UI thread and read by run on this thread; volatile
         * makes each write visible to the other thread.
         */
        private volatile long lastActivityTime;
        /**
         * Compared with a strict greater-than, so exactly 300000 ms of idle time does not yet
         * trigger.
         */
        private long timeoutMillis;
        private volatile boolean interacted;
        /**
         * Touched only by run; set right after the clear is requested, which ends the loop.
         */
        private boolean finished;

        public InactivityThread(long timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
            finished = false;
        }

        /**
         * Called from onUserInteraction for touch, key and trackball events; it resets the idle
         * clock and arms the clear.
         */
        public synchronized void recordActivity() {
            lastActivityTime = System.currentTimeMillis();
            interacted = true;
        }

        public void run() {
            // The idle clock starts when the thread starts, not when the page finishes loading.
            lastActivityTime = System.currentTimeMillis();
            interacted = false;
            do {
                // Idle time is measured before the 5 s sleep and acted on after it: the first
                // check above 300000 ms falls between 300 and 305 s, so the clear comes about 305
                // to 310 s after the last interaction.
                long idleTime = System.currentTimeMillis() - lastActivityTime;
                Log.d(tag, "Web Viewer was idle for " + idleTime + " ms");
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    Log.d(tag, "InactivityThread interrupted");
                    // An interrupt from onDestroy ends the loop without clearing anything.
                    break;
                }
                if (idleTime > timeoutMillis) {
                    if (interacted) {
                        clearBrowsingData();
                        finished = true;
                    } else {
                        // Without any recorded interaction the timeout only moves the clock
                        // forward, so a page nobody touched is never cleared.
                        lastActivityTime = System.currentTimeMillis();
                    }
                }
            } while (!finished);
            Log.d(tag, "Finishing InactivityThread");
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        inactivityThread.recordActivity();
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Clears history, forms data, cache and cookie
     */
    public void clearBrowsingData() {

        // Posted to the UI thread because the caller is InactivityThread and WebView methods must
        // run on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                Log.d("OSP", "Browser resetting");
                webView.clearHistory();
                webView.clearFormData();
                // true also deletes the cache files on disk, not only the in-memory cache.
                webView.clearCache(true);
                CookieManager.getInstance().removeAllCookie();

            }
        });

    }

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why both calls come
        // first.
        this.requestWindowFeature(Window.FEATURE_PROGRESS);
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_webview);
        this.setProgressBarVisibility(true);
        this.setProgressBarIndeterminateVisibility(true);
        activity = this;


        // Default start page, kept when the provider query returns null.
        url = "https://portal.example/register/user/YOUR_PRICE_ID";

        try {
            ContentResolver contentResolver = getContentResolver();
            // Only the first row is read; its named columns give the start URL and the blacklist
            // substring.
            Cursor cursor = contentResolver.query(LicenseConstants.browserKioskUri, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                url = cursor.getString(cursor.getColumnIndex("COLUMN_URL"));
                blackListUrl = cursor.getString(cursor.getColumnIndex("COLUMN_BLACK_LIST_URL"));

                Log.e("blacklisturl", String.valueOf(blackListUrl));
                cursor.getString(cursor.getColumnIndex("COLUMN_WHITE_LIST_URL"));
                cursor.close();

            }
        } catch (Exception e) {
            // Any exception while reading resets url to the default; blackListUrl keeps whatever
            // was read before the exception.
            url = "https://portal.example/register/user/YOUR_PRICE_ID";
        }

        try {

            // Setup failures are only printed, and the activity stays open without a loaded page.
            configureAndLoad();
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the idle-clock thread, which would otherwise poll forever and keep this activity.
        if (inactivityThread != null) {
            inactivityThread.interrupt();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Re-reads the start URL, but reload refreshes the page currently shown; the new URL
            // takes effect the next time Home is chosen.
            case R.id.menu_refresh: {

                ContentResolver contentResolver = getContentResolver();
                Cursor cursor = null;
                try {
                    cursor = contentResolver.query(LicenseConstants.browserKioskUri, null, null, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        url = cursor.getString(cursor.getColumnIndex("COLUMN_URL"));
                    }
                    cursor.close();
                }

                webView.reload();
                return true;
            }
            case R.id.menu_back:
                // Back and Forward do nothing at the ends of history but still report the item as
                // handled.
                if (webView.canGoBack()) {
                    webView.goBack();
                }
                return true;
            case R.id.menu_forward:
                if (webView.canGoForward()) {
                    webView.goForward();
                }
                return true;
            case R.id.menu_home:
                webView.loadUrl(url);
                return true;
        }

        // Items not handled above fall back to the default handling.
        return super.onOptionsItemSelected(item);

    }


}
