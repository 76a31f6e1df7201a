/*
 * Pins down three lookups by their results: a trusted-app list matched on the exact package name,
 * an emergency list that ignores spaces but not tabs, and a sensitive-permission check that needs
 * the full android.permission name.
 */
package allowlist;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AllowlistTest {
    @Test
    public void trustedAppIsListed() {
        assertTrue(TrustedAppAllowlist.isAllowlisted("flipboard.app"));
        assertTrue(TrustedAppAllowlist.isAllowlisted("com.sec.android.widgetapp.easyfavoritescontactswidget"));
    }

    @Test
    public void emergencyAllowlistDropsSpacesOnly() {
        assertTrue(EmergencyPackageAllowlist.isAllowlisted("com.google. android.gms"));
        // A trailing tab is not stripped, so this name fails to match.
        assertFalse(EmergencyPackageAllowlist.isAllowlisted("com.google.android.gms\t"));
        assertFalse(EmergencyPackageAllowlist.isAllowlisted("com.example"));
    }

    @Test
    public void sensitivePermissionsNeedTheFullName() {
        assertTrue(SensitivePermissions.isSensitive("android.permission.REBOOT"));
        assertFalse(SensitivePermissions.isSensitive("REBOOT"));
        assertFalse(SensitivePermissions.isSensitive("android.permission.INTERNET"));
    }
}
