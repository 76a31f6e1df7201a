/*
 * On an LG device, tests that the main screen offers the plugin dialog, and that its skip box,
 * when left unticked, does not stop the dialog returning. Also tests that DownloadApkActivity
 * fetches the plugin from a local HTTP server into the cache folder. It then hands a readable
 * content URI to the installer and, once the server is gone, shows a failure toast.
 */
package ixdetec.tabs.com.iotapplication.cloud.lge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;

import com.safetytools.plugin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

import app.net.CloudTestSupport;
import app.net.LocalBackend;

import ixdetec.tabs.com.iotapplication.cloud.activity.MainScreenTestBase;

@RunWith(RobolectricTestRunner.class)
public class DialogLGESupportActivityTest extends MainScreenTestBase {

    @Test
    public void mainScreenOffersThePluginOnLgAndUntickedSkipShowsTheDialogAgain() {
        // The LGE manufacturer makes the main screen start the plugin dialog first.
        ShadowBuild.setManufacturer("LGE");
        Intent offer = shadowOf(startMain()).getNextStartedActivity();
        assertEquals(DialogLGESupportActivity.class.getName(), offer.getComponent().getClassName());
        Activity dialog = start(Robolectric.buildActivity(DialogLGESupportActivity.class, offer));
        CheckBox skip = dialog.findViewById(R.id.lge_warning_skip_message);
        // Two clicks leave the skip box unticked again.
        skip.performClick();
        skip.performClick();

        // The try button opens the download screen and closes the dialog.
        dialog.findViewById(R.id.lge_warning_trypdpengine).performClick();
        assertEquals(DownloadApkActivity.class.getName(),
                shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dialog.isFinishing());

        // A fresh dialog stays open, so the unticked skip box saved no skip choice.
        assertFalse(Robolectric.buildActivity(DialogLGESupportActivity.class).setup().get().isFinishing());
    }

    @Test
    public void downloadedPluginGoesToTheInstallerFromTheAppsOwnFolderAndAFailureIsShown() throws Exception {
        // Port 0 lets the system pick a free port, which is then read back for the backend
        // property.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The declared length is 4, matching the four body bytes, so the download should be
            // exactly 4 bytes.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[]{1, 2, 3, 4});
            exchange.close();
        });
        server.start();
        // This points the app's backend base URL at the local server for the download.
        System.setProperty(LocalBackend.PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            Activity download = start(Robolectric.buildActivity(DownloadApkActivity.class));
            Intent install = CloudTestSupport.await(() -> shadowOf(download).getNextStartedActivity());
            Uri apk = install.getData();
            // The installer receives a content URI with read permission granted, not a file path.
            assertEquals("content", apk.getScheme());
            assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
            assertEquals(4, new File(download.getCacheDir(), "lgservice.apk").length());
        } finally {
            // The server is stopped in finally so that it is released even when an assertion
            // fails.
            server.stop(0);
        }

        // Once the server is stopped, a second download fails, closes the screen and shows a
        // toast.
        Activity failed = start(Robolectric.buildActivity(DownloadApkActivity.class));
        CloudTestSupport.waitFor(failed::isFinishing);
        assertEquals("Download failed, please try again", ShadowToast.getTextOfLatestToast());
    }
}
