/*
 * Exercises KnoxPolicyManager and DeviceStatus with DeviceLicenseForTests switching the licence on
 * and off. Each test starts with a fake installed target package and a cleared singleton. tearDown
 * re-enables that package under an active licence, turns the licence off and clears the singleton
 * again, so no test inherits a disabled app or a manager built under another licence state. With
 * the licence, disable and enable round-trip; without it, the manager still reports ready but
 * refuses each change.
 */
package ixdetec.tabs.com.iotapplication.cloud.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.samsung.android.knox.license.DeviceLicenseForTests;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import app.device.policy.DeviceStatus;

@RunWith(RobolectricTestRunner.class)
public class KnoxPolicyManagerTest {
    private static final String PKG = "com.example.target";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        shadowOf(app.getPackageManager()).installPackage(info);
        resetSingleton();
    }

    @After
    public void tearDown() throws Exception {
        DeviceLicenseForTests.setActive(true);
        KnoxPolicyManager.getInstance(app).enableApp(PKG);
        DeviceLicenseForTests.setActive(false);
        resetSingleton();
    }

    /**
     * Setting the private static field instance to null makes the next getInstance build a fresh
     * manager. This relies on the field keeping that exact name.
     */
    private static void resetSingleton() throws Exception {
        Field field = KnoxPolicyManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Test
    public void disablesAndEnablesWithLicenceActive() {
        DeviceLicenseForTests.setActive(true);
        DeviceStatus status = DeviceStatus.getInstance();
        assertTrue(KnoxPolicyManager.getInstance(app).resetStatusBarExpansion());

        assertTrue(status.disablePackage(PKG, app));
        assertFalse(status.isPackageEnabled(PKG, app));

        assertTrue(status.enablePackage(PKG, app));
        assertTrue(KnoxPolicyManager.getInstance(app).isAppEnabled(PKG));
    }

    @Test
    public void voiceAssistantFollowsTheAllowedFlag() {
        DeviceLicenseForTests.setActive(true);
        KnoxPolicyManager manager = KnoxPolicyManager.getInstance(app);
        assertEquals("OK", manager.setVoiceAssistantAllowed(false));
        // Reading the flag through a new RestrictionPolicy means the test expects the setting to
        // be shared, not held only by the manager's own policy object.
        assertFalse(new RestrictionPolicy().isSVoiceAllowed());
        assertEquals("OK", manager.setVoiceAssistantAllowed(true));
        assertTrue(new RestrictionPolicy().isSVoiceAllowed());
    }

    @Test
    public void refusesWithoutLicence() {
        KnoxPolicyManager manager = KnoxPolicyManager.getInstance(app);
        // Readiness does not depend on the licence. The refusals are expected to show up as false
        // from the boolean calls and as 0 from wipePackageData.
        assertTrue(manager.isReady());
        assertFalse(manager.resetStatusBarExpansion());
        assertFalse(DeviceStatus.getInstance().disablePackage(PKG, app));
        assertEquals(0, DeviceStatus.getInstance().wipePackageData(PKG, app));
    }
}
