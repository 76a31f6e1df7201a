/*
 * Checks PackageUtils against packages that install puts into Robolectric's package manager, each
 * with a name, flags, an enabled state and a single signature. The package flag is expected to be
 * 1 for a system app, 2 when the installer is the Play Store package and 3 otherwise. The status
 * checks expect the boolean and numeric readings to follow a user disable, and an unknown package
 * to read as not enabled. Certificates are expected to match only for equal signature bytes.
 */
package ixdetec.tabs.com.iotapplication.cloud.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageUtilsTest {
    private final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();

    private void install(String pkg, int flags, String signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = flags;
        info.applicationInfo.enabled = true;
        // The Signature constructor reads the string as hex, so packages given the same string
        // share a signer.
        info.signatures = new Signature[] {new Signature(signature)};
        shadowOf(pm).installPackage(info);
    }

    @Test
    public void packageFlagIsSystemPlayOrOutsidePlay() throws Exception {
        install("com.example.system", ApplicationInfo.FLAG_SYSTEM, "01");
        install("com.example.play", 0, "01");
        install("com.example.sideloaded", 0, "01");
        // Only this package gets an installer; com.example.sideloaded keeps none, which is the
        // case expected to read as 3.
        pm.setInstallerPackageName("com.example.play", "com.android.vending");

        assertEquals(1, PackageUtils.getPackageFlag(pm, "com.example.system"));
        assertEquals(2, PackageUtils.getPackageFlag(pm, "com.example.play"));
        assertEquals(3, PackageUtils.getPackageFlag(pm, "com.example.sideloaded"));
    }

    @Test
    public void enabledStateFollowsThePackageManager() throws Exception {
        install("com.example.app", 0, "01");
        assertTrue(PackageUtils.isPackageEnabled("com.example.app", pm));
        assertEquals(1, PackageUtils.getPackageStatus(pm, "com.example.app"));

        // The trailing 0 is the flags argument; a user disable is expected to flip both the
        // boolean and the numeric status.
        pm.setApplicationEnabledSetting("com.example.app", PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        assertFalse(PackageUtils.isPackageEnabled("com.example.app", pm));
        assertEquals(0, PackageUtils.getPackageStatus(pm, "com.example.app"));
        assertFalse(PackageUtils.isPackageEnabled("com.example.absent", pm));
    }

    @Test
    public void certificateMatchesOnlyTheSameSigner() {
        install("com.example.a", 0, "0a0b");
        install("com.example.b", 0, "0a0b");
        install("com.example.c", 0, "0c0d");
        String a = PackageUtils.getPackageCertificate("com.example.a", RuntimeEnvironment.getApplication());

        assertEquals(a, PackageUtils.getPackageCertificate("com.example.b", RuntimeEnvironment.getApplication()));
        assertNotEquals(a, PackageUtils.getPackageCertificate("com.example.c", RuntimeEnvironment.getApplication()));
    }
}
