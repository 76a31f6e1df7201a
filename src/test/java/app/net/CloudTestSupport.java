package app.net;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.gson.JsonObject;
import com.samsung.android.knox.license.DeviceLicenseForTests;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import app.data.PageEntryRow;
import backend.BackendStandIn;
import io.realm.Realm;
import ixdetec.tabs.com.iotapplication.cloud.app.AppController;
import ixdetec.tabs.com.iotapplication.cloud.startup.KnoxPolicyManager;

/**
 * Shared set-up of the cloud tests: the backend stand-in behind the LocalBackend setting, a test
 * WorkManager, a device session registered as LoginActivity registers it, and the reset of the
 * static state these tests set (setting, store, Knox licence, app states and singleton, sync flag).
 */
public final class CloudTestSupport extends ExternalResource {

    public final Application app = RuntimeEnvironment.getApplication();
    private final List<String> installed = new ArrayList<>();
    private BackendStandIn backend;

    @Override
    protected void before() throws Exception {
        backend = new BackendStandIn();
        System.setProperty(LocalBackend.PROPERTY, backend.start());
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        Realm.init(app);
        emptyStore();
        resetKnoxSingleton();
    }

    @Override
    protected void after() {
        emptyStore();
        DeviceLicenseForTests.setActive(true);
        for (String pkg : installed) {
            KnoxPolicyManager.getInstance(app).enableApp(pkg);
        }
        DeviceLicenseForTests.setActive(false);
        resetKnoxSingleton();
        AppController.refreshListAfterSync = false;
        System.clearProperty(LocalBackend.PROPERTY);
        backend.stop();
    }

    private static void emptyStore() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
    }

    private static void resetKnoxSingleton() {
        try {
            Field field = KnoxPolicyManager.class.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A Samsung device with an active Knox licence that the app has been cleared to use. */
    public KnoxPolicyManager knox() {
        ShadowBuild.setManufacturer("samsung");
        AppController.setPrefInt(app, "is_knox_support", 1);
        DeviceLicenseForTests.setActive(true);
        return KnoxPolicyManager.getInstance(app);
    }

    /** Registers the device with the stand-in and stores the session as LoginActivity does. */
    public String login(String expirationDate, String fcmToken) throws IOException {
        JsonObject reqObj = new JsonObject();
        reqObj.addProperty("google_access_token", "google-token-1");
        reqObj.addProperty("device_gcm_token", fcmToken);
        reqObj.addProperty("device_serial_number", "SERIAL-1");
        reqObj.addProperty("purchase_token", "purchase-1");
        reqObj.addProperty("expiration_date", expirationDate);
        JsonObject data = api2().googleLogin(reqObj).execute().body().getAsJsonObject("data");
        String token = data.get("api_auth_token").getAsString();
        AppController.setPrefBoolean(app, "is_logged_in", true);
        AppController.setPrefString(app, "token", token);
        AppController.setPrefString(app, "api_auth_token", token);
        AppController.setPrefString(app, "active_access_token", token);
        AppController.setPrefString(app, "profile_id", data.get("profile_id").getAsString());
        AppController.setPrefString(app, "firebase_token", fcmToken);
        return token;
    }

    public static ApiService api1() {
        return ApiClient.createClient().create(ApiService.class);
    }

    public static ApiService api2() {
        return ApiClient.createClientV2().create(ApiService.class);
    }

    /** Installs the package on the device; tearDown enables it again. */
    public void install(PackageInfo info) {
        shadowOf(app.getPackageManager()).installPackage(info);
        installed.add(info.packageName);
    }

    /** Installs a plain package named pkg on the device. */
    public void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        install(info);
    }

    /** Installs pkg on the device and stores it in the inventory. */
    public void installAndStore(String pkg) {
        install(pkg);
        PageEntryRow row = new PageEntryRow();
        row.setPackageName(pkg);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(row);
        realm.commitTransaction();
    }

    /** The profile settings the backend stand-in holds for the session. */
    public static JsonObject profile(String token) {
        try {
            return api1().fetchProfileUrl("https://service.example/api/v1/getProfileList/" + token, null)
                    .execute().body().getAsJsonObject("data");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper (where Retrofit and the tasks post their results) until what gives a value. */
    public static <T> T await(Supplier<T> what) {
        T value = what.get();
        for (int i = 0; i < 500 && value == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            sleep(10);
            value = what.get();
        }
        assertNotNull("timed out", value);
        return value;
    }

    /** Runs the main looper until condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        await(() -> condition.getAsBoolean() ? condition : null);
    }

    /** Runs the main looper for a second, long enough for a local reply and what it starts. */
    public static void settle() {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            sleep(10);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
