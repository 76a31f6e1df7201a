/*
 * Tests the login screen end to end against the backend that CloudTestSupport provides. setUp
 * registers a Google account whose OAuth token is GOOGLE_TOKEN, and billing purchases are cleared
 * after each test. startLogin launches the screen and signIn answers the Google sign-in request it
 * makes. Each test then waits with await for the dialog or activity that follows. The backend is
 * queried afterwards through ownerProfiles to see what was registered for the owner. Without a
 * purchase nothing is registered, and with one a named device is added and the main screen opens.
 * A third test covers the forgot-password dialog's checks.
 */
package ixdetec.tabs.com.iotapplication.cloud.activity;

import com.android.billingclient.api.BillingForTests;

import static app.net.CloudTestSupport.await;
import static app.net.CloudTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.safetytools.plugin.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import retrofit2.Response;

import app.net.CloudTestSupport;
import ixdetec.tabs.com.iotapplication.cloud.app.AppController;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private static final String EMAIL = "owner@example.com";
    private static final String GOOGLE_TOKEN = "google-token-of-owner";
    /**
     * Carries the same token the AccountManager hands out, so backend queries built from it
     * address the account that logged in.
     */
    private static final String OWNER = "{\"google_access_token\":\"" + GOOGLE_TOKEN + "\"}";

    @Rule
    public final CloudTestSupport cloud = new CloudTestSupport();
    /**
     * This works only because cloud is declared, and so initialised, above this field; swapping
     * the two would dereference a null rule.
     */
    private final Application app = cloud.app;
    private Account account;

    @Before
    public void setUp() throws Exception {
        account = new Account(EMAIL, "com.google");
        AccountManager accounts = AccountManager.get(app);
        accounts.addAccountExplicitly(account, null, null);
        // Any request for this token type on this account now returns GOOGLE_TOKEN.
        accounts.setAuthToken(account, "oauth2:profile email", GOOGLE_TOKEN);
    }

    @After
    public void tearDown() throws Exception {
        // Purchases are added through a static helper, so they are cleared here to keep one test's
        // purchase out of the next.
        BillingForTests.clearPurchases();
    }

    /** Asks the cloud backend stand-in for the devices registered on the owner's account. */
    private static Response<JsonObject> ownerProfiles() throws Exception {
        return CloudTestSupport.api2().getExistUserProfiles(JsonParser.parseString(OWNER).getAsJsonObject()).execute();
    }

    private LoginActivity startLogin() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Advances the main looper clock by three seconds, so tasks posted with a delay at
        // start-up run before the test taps anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return activity;
    }

    /** Answers the Google sign-in screen that the tap opened with the owner's account. */
    private void signIn(LoginActivity activity) {
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // Fails here if the button tap did not start the sign-in activity for a result.
        assertNotNull(signIn);
        // Completes the sign-in with RESULT_OK and the owner's account under the extra key
        // "googleSignInAccount".
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.fromAccount(account)));
    }

    @Test
    public void unpaidLoginOffersTheBuyFlowAndRegistersNothing() throws Exception {
        LoginActivity activity = startLogin();
        Button oneDevice = activity.findViewById(R.id.btn_one_device);
        // With no purchase recorded, the one-device button reads as buy.
        assertEquals(activity.getString(R.string.buy), oneDevice.getText().toString());

        oneDevice.performClick();
        signIn(activity);
        AlertDialog buy = await(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // Polls until the purchase dialog titled with the product id "pd_1_device" is showing.
            return latest != null && "pd_1_device".equals(String.valueOf(shadowOf(latest).getTitle())) ? latest : null;
        });
        // Cancelling the dialog is how a user backs out of buying.
        buy.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppController.isForeground);
        assertFalse(AppController.getPrefBoolean(app, "is_logged_in"));
        // A 404 shows the backend holds no profile for the owner, so nothing was registered.
        assertEquals(404, ownerProfiles().code());
    }

    @Test
    public void paidLoginRegistersTheDeviceAndOpensTheMainScreen() throws Exception {
        BillingForTests.addPurchase("subs", "pd_1_device");
        assertTrue(CloudTestSupport.api2().googleLogin(JsonParser.parseString("{\"google_access_token\":\"" + GOOGLE_TOKEN
                + "\",\"purchase_token\":\"earlier\",\"device_serial_number\":\"phone_1\"}").getAsJsonObject()).execute().isSuccessful());
        LoginActivity activity = startLogin();
        Button oneDevice = activity.findViewById(R.id.btn_one_device);
        // The recorded subscription changes the button label to start.
        assertEquals(activity.getString(R.string.start), oneDevice.getText().toString());

        oneDevice.performClick();
        signIn(activity);
        Dialog devices = await(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            // The device-naming dialog is recognised by its name field rather than by a title.
            return latest != null && latest.isShowing() && latest.findViewById(R.id.et_device_name) != null ? latest : null;
        });
        assertEquals("1 device registered on this account",
                ((TextView) devices.findViewById(R.id.tv_device_count)).getText().toString());
        ((EditText) devices.findViewById(R.id.et_device_name)).setText("tablet");
        devices.findViewById(R.id.btn_submit_device).performClick();

        await(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(MainActivity.class.getName()) ? next : null;
        });
        assertTrue(AppController.getPrefBoolean(app, "is_logged_in"));
        // The stored serial only has to begin with the typed name: "tablet" becomes "tablet_"
        // followed by something more.
        assertTrue(AppController.getPrefString(app, "device_serial_number").startsWith("tablet_"));
        assertFalse(AppController.getPrefString(app, "api_auth_token").isEmpty());
        assertTrue(ownerProfiles().body().toString().contains("Device tablet_"));
    }

    @Test
    public void forgotPasswordChecksTheAddressBeforeSending() throws Exception {
        LoginActivity activity = startLogin();
        activity.findViewById(R.id.forgot_pass).performClick();
        Dialog forgot = ShadowDialog.getLatestDialog();
        EditText email = forgot.findViewById(R.id.ed_email);
        Button send = forgot.findViewById(R.id.btn_send_email);

        send.performClick();
        // An empty field and a malformed address give two different errors, and the dialog stays
        // open after both.
        assertEquals(activity.getString(R.string.email_valid), String.valueOf(email.getError()));
        email.setText("not-an-address");
        send.performClick();
        assertEquals(activity.getString(R.string.email_valid_required), String.valueOf(email.getError()));
        assertTrue(forgot.isShowing());

        email.setText(EMAIL);
        send.performClick();
        // A valid address closes the dialog and shows a progress dialog while the request runs.
        assertFalse(forgot.isShowing());
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog);
        waitFor(() -> !wait.isShowing());
        // After the progress dialog hides, no further dialog has been shown.
        assertTrue(ShadowDialog.getLatestDialog() == wait);
    }
}
