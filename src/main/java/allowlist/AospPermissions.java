package allowlist;

/**
 * Permissions defined by the Android platform (AOSP) itself, as opposed to those that apps and
 * vendors define.
 *
 */
public class AospPermissions {
    /**
     * Name spaces of the platform's permissions.
     */
    private static final String[] aospPrefixes = {
        "android.permission.",
        "com.android."
    };

    /**
     * Is the permission one of the platform's.
     *
     * @param permission the permission name to look up
     * @return true if the permission name lies in a platform name space; false for null
     */
    public static boolean isAospPermission(String permission) {
        if (permission == null) {
            return false;
        }
        for (String prefix : aospPrefixes) {
            if (permission.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

}
