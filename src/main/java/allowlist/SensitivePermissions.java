package allowlist;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Sensitive permissions.
 *
 */
public class SensitivePermissions {
    /**
     * Permission names treated as sensitive. A name matches only if it is given in full with the
     * "android.permission." prefix and the same letter case.
     */
    private static final String[] permissionNames = {
        "android.permission.INJECT_EVENTS",
        "android.permission.CAPTURE_VIDEO_OUTPUT",
        "android.permission.CAPTURE_SECURE_VIDEO_OUTPUT",
        "android.permission.REBOOT",
        "android.permission.INSTALL_PACKAGES",
        "android.permission.READ_FRAME_BUFFER"
    };

    /**
     * Built once when the class is initialized and read-only afterward. Duplicate names would
     * collapse into a single entry.
     */
    private static final Set<String> permissionSet =
        new HashSet<String>(Arrays.asList(permissionNames));

    /**
     * Is the permission sensitive.
     *
     * @param permission the permission name to look up
     * @return true if the permission is sensitive
     */
    public static boolean isSensitive(String permission) {
        // Exact, case-sensitive membership test. A null argument returns false, and so does any
        // permission not listed here.
        return permissionSet.contains(permission);
    }

}
