/*
 * Walks the licence flows in which each backend call is refused. These are the start-up login
 * leading to the subscription code dialog, then a code entered and rejected, then a refused
 * profile licence leading to the error screen, and last the bloatware report. Services are built
 * and started by hand and their follow-up activities or services are awaited, because the
 * responses arrive off the main thread. TokenManager is a shared singleton, so its token is reset
 * after each test.
 */
package ixdetec.tabs.com.iotapplication.cloud.license;

import static app.net.CloudTestSupport.await;
import static app.net.CloudTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.net.CloudTestSupport;
import ixdetec.tabs.com.iotapplication.cloud.activity.LicenseErrorActivity;
import ixdetec.tabs.com.iotapplication.cloud.activity.LoginActivity;
import ixdetec.tabs.com.iotapplication.cloud.app.AppController;
import ixdetec.tabs.com.iotapplication.cloud.startup.LicenseManagerActivity;

/** The licence calls against the licence backend stand-in, which refuses every request. */
@RunWith(RobolectricTestRunner.class)
public class LicenceFlowTest {
    @Rule
    public final CloudTestSupport cloud = new CloudTestSupport();
    /**
     * Started activities and services are read from this application's shadow.
     */
    private final Application app = cloud.app;

    @After
    public void tearDown() throws Exception {
        // The saved token is reset because TokenManager keeps one instance across tests.
        TokenManager.getInstance().saveToken("", app);
    }

    /**
     * create() alone does not deliver the intent, so onStartCommand is called with flags 0 and
     * start id 1.
     */
    private static <S extends Service> S startService(Class<S> type, Intent intent) {
        S service = Robolectric.buildService(type, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    private Intent awaitActivity() {
        return await(() -> shadowOf(app).getNextStartedActivity());
    }

    private static void awaitStopped(Service service) {
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    /**
     * Setting up the activity shows its dialog, which is then taken as the latest alert dialog.
     */
    private static AlertDialog showSubscriptionDialog(Intent intent) {
        Robolectric.buildActivity(SubscriptionDialogActivity.class, intent).setup();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The code field is taken to be the first child of the dialog's custom view. Idling after the
     * click runs what the OK handler posted.
     */
    private static void enterCode(AlertDialog dialog, String code) {
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refusedLicenceAsksForSubscriptionCode() throws Exception {
        // Opening the licence manager starts LoginService, which is run here by hand.
        Robolectric.buildActivity(LicenseManagerActivity.class).setup();
        Intent login = shadowOf(app).getNextStartedService();
        assertEquals(LoginService.class.getName(), login.getComponent().getClassName());

        startService(LoginService.class, login);
        Intent next = awaitActivity();
        assertEquals(SubscriptionDialogActivity.class.getName(), next.getComponent().getClassName());
        // After the refusal, ACTIVATE_LICENSE is left empty and the user is asked for a
        // subscription code.
        assertEquals("", AppController.getPrefString(app, "ACTIVATE_LICENSE"));

        AlertDialog dialog = showSubscriptionDialog(next);
        assertTrue(dialog.isShowing());
        assertEquals("Please enter the code you received", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void emptyCodeIsRefusedAndCancelLeavesTheApp() {
        // An empty code is refused before anything is stored or any check service starts.
        enterCode(showSubscriptionDialog(new Intent(app, SubscriptionDialogActivity.class)), "");
        assertEquals("Please enter valid subscription code", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("", AppController.getPrefString(app, "subscription_code"));

        // The dialog is still showing after the refusal, so cancel can be pressed on it.
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again.isShowing());
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent exit = shadowOf(app).getNextStartedActivity();
        // Cancel opens LoginActivity with exit_me set, which is how the app is left.
        assertEquals(LoginActivity.class.getName(), exit.getComponent().getClassName());
        assertTrue(exit.getBooleanExtra("exit_me", false));
    }

    @Test
    public void codeRefusedByBackendIsClearedAndAskedAgain() throws Exception {
        enterCode(showSubscriptionDialog(new Intent(app, SubscriptionDialogActivity.class)), "7-ABC123");
        // The code is stored before the check, and SubscriptionService is the one that validates
        // it.
        assertEquals("7-ABC123", AppController.getPrefString(app, "subscription_code"));
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals(SubscriptionService.class.getName(), check.getComponent().getClassName());

        SubscriptionService service = startService(SubscriptionService.class, check);
        Intent next = awaitActivity();
        assertEquals(SubscriptionDialogActivity.class.getName(), next.getComponent().getClassName());
        // A rejected code is cleared, the dialog is shown again and the service stops itself.
        assertEquals("", AppController.getPrefString(app, "subscription_code"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void refusedProfileLicenceOpensTheErrorScreen() throws Exception {
        // A session token is needed for the profile call to reach the backend.
        TokenManager.getInstance().saveToken("session", app);
        LicensesProfileService service = startService(LicensesProfileService.class, new Intent(app, LicensesProfileService.class));
        awaitStopped(service);
        // Idling the main looper for 500 ms lets a delayed start of the error screen run after the
        // service stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        Intent error = shadowOf(app).getNextStartedActivity();
        assertEquals(LicenseErrorActivity.class.getName(), error.getComponent().getClassName());
        assertEquals("Network Error", error.getStringExtra("title"));
        // Only one error screen is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void bloatwareReportIsSentWithSessionAndStopsWhenRefused() throws Exception {
        // A stored report plus a session token lets the login service hand off to the report
        // service.
        AppController.setPrefString(app, "KEY_JSON_BLOATWARE",
                "{\"bloatpackagename\":\"com.example.bloat\",\"bloattype\":\"Bloatware\",\"bloatreason\":\"None\"}");
        TokenManager.getInstance().saveToken("session", app);
        LoginServiceBloatware login = startService(LoginServiceBloatware.class, new Intent(app, LoginServiceBloatware.class));
        Intent report = await(() -> shadowOf(app).getNextStartedService());
        assertEquals(BlotToCloudService.class.getName(), report.getComponent().getClassName());
        awaitStopped(login);

        // The report service is refused as well, and it stops without opening any screen.
        awaitStopped(startService(BlotToCloudService.class, report));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void bloatwareLoginRefusedStartsNoReport() throws Exception {
        // Without a stored report or token, a refused login starts no report and saves no token.
        LoginServiceBloatware login = startService(LoginServiceBloatware.class, new Intent(app, LoginServiceBloatware.class));
        awaitStopped(login);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("", TokenManager.getInstance().getToken());
    }
}
