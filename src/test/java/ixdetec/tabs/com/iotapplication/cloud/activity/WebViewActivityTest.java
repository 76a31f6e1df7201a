/*
 * Tests the kiosk browser screen. KioskProvider answers at the authority of
 * LicenseConstants.browserKioskUri with a start URL, a blocked term "casino" and an empty allow
 * list. The tests check that the start URL loads, that links containing the blocked term are
 * refused with a toast, and that the back, refresh and home menu items work. Another test checks
 * that destroying the screen stops its inactivity thread. The static flag empty is shared between
 * the provider and the tests, and tearDown resets it.
 */
package ixdetec.tabs.com.iotapplication.cloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.safetytools.plugin.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import ixdetec.tabs.com.iotapplication.cloud.license.LicenseConstants;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /** The kiosk settings another app on the device provides. */
    public static class KioskProvider extends ContentProvider {
        /** Answers with no row when set. */
        static boolean empty;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The column names must match what the activity reads. The columns are the start URL,
            // the blocked terms and the allowed terms.
            MatrixCursor cursor = new MatrixCursor(new String[]{"COLUMN_URL", "COLUMN_BLACK_LIST_URL", "COLUMN_WHITE_LIST_URL"});
            if (!empty) {
                // Blocked term "casino" and an empty allow list; with empty set, the cursor has no
                // rows.
                cursor.addRow(new Object[]{"https://kiosk.example/start", "casino", ""});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @After
    public void tearDown() {
        // empty is static and outlives the test, so it is reset here to keep later tests on the
        // full row.
        KioskProvider.empty = false;
    }

    @Test
    public void loadsTheKioskUrlAndBlocksTheBlockedLink() {
        // Registers the provider under the authority the activity queries, so its query reaches
        // this class.
        Robolectric.setupContentProvider(KioskProvider.class, LicenseConstants.browserKioskUri.getAuthority());
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals("https://kiosk.example/start", shadowOf(webView).getLastLoadedUrl());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // "CASINO" in upper case is still refused, so the blocked-term check ignores case.
        // Returning true means the WebView does not load the link.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://kiosk.example/CASINO/games"));
        assertEquals("Can't access", ShadowToast.getTextOfLatestToast());
        // Returning false lets the WebView load the link itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://kiosk.example/news"));
    }

    @Test
    public void menuBackGoesBackAndRefreshWithNoRowKeepsTheUrl() {
        Robolectric.setupContentProvider(KioskProvider.class, LicenseConstants.browserKioskUri.getAuthority());
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class).setup();
        WebView webView = controller.get().findViewById(R.id.webview);
        // Without this, the shadow WebView reports no history and back would have nothing to go
        // to.
        shadowOf(webView).setCanGoBack(true);
        shadowOf(controller.get()).clickMenuItem(R.id.menu_back);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        KioskProvider.empty = true;
        // A refresh whose query finds no row still counts as handled.
        assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.menu_refresh));
        shadowOf(controller.get()).clickMenuItem(R.id.menu_home);
        // Home loads the start URL read before the refresh, so the empty answer did not erase it.
        assertEquals("https://kiosk.example/start", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void closingTheScreenEndsItsIdleClock() throws Exception {
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class).setup();
        // Reads the private inactivityThread field through reflection, since the thread is
        // reachable no other way.
        Field field = WebViewActivity.class.getDeclaredField("inactivityThread");
        field.setAccessible(true);
        Thread idleClock = (Thread) field.get(controller.get());
        controller.pause().stop().destroy();
        // Waits up to two seconds for the thread to end after destroy.
        idleClock.join(2000);
        assertFalse(idleClock.isAlive());
    }
}
