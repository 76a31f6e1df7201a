package ixdetec.tabs.com.iotapplication.cloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.safetytools.plugin.R;
import com.samsung.android.knox.license.DeviceLicenseForTests;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.net.LocalBackend;
import backend.BackendStandIn;
import ixdetec.tabs.com.iotapplication.cloud.app.AppController;
import ixdetec.tabs.com.iotapplication.cloud.startup.KnoxPolicyManager;

@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsActivityTest {

    private final BackendStandIn server = new BackendStandIn();
    private String base;
    private Context context;

    /** Sends a request to the stand-in server as the app would, answering the parsed JSON. */
    private JsonObject call(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    @Before
    public void setUp() throws Exception {
        base = server.start();
        System.setProperty(LocalBackend.PROPERTY, base);
        context = RuntimeEnvironment.getApplication();
        ShadowBuild.setManufacturer("samsung");
        DeviceLicenseForTests.setActive(true);
        JsonObject login = call("POST", "/service.example/api/v1/user/google-login",
                "{\"google_access_token\":\"user@example.com\",\"purchase_token\":\"p1\","
                        + "\"device_serial_number\":\"S1\",\"expiration_date\":\"2099-01-01\"}").getAsJsonObject("data");
        AppController.setPrefBoolean(context, "is_logged_in", true);
        AppController.setPrefInt(context, "is_knox_support", 1);
        AppController.setPrefString(context, "token", login.get("api_auth_token").getAsString());
        AppController.setPrefString(context, "profile_id", login.get("profile_id").getAsString());
    }

    @After
    public void tearDown() {
        KnoxPolicyManager.getInstance(context).setBluetoothAllowed(true);
        DeviceLicenseForTests.setActive(false);
        System.clearProperty(LocalBackend.PROPERTY);
        server.stop();
    }

    @Test
    public void bluetoothSwitchBlocksBluetoothAndReportsIt() throws Exception {
        ActivityController<GeneralSettingsActivity> screen = Robolectric.buildActivity(GeneralSettingsActivity.class).setup();
        screen.get().findViewById(R.id.switchbluetooth).performClick();
        assertFalse(KnoxPolicyManager.getInstance(context).isBluetoothEnabled());

        screen.pause().stop().destroy();
        String token = AppController.getPrefString(context, "token");
        JsonObject profile = null;
        for (int i = 0; i < 100 && (profile == null || !profile.has("bluetooth_status")); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            profile = call("GET", "/service.example/api/v1/getProfileList/" + token, null).getAsJsonObject("data");
        }
        assertEquals(1, profile.get("bluetooth_status").getAsInt());
    }
}
