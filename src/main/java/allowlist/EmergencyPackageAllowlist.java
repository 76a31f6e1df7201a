package allowlist;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Package name allowlist for Emergency Mode.
 *
 */
public class EmergencyPackageAllowlist {
    /**
     * Package names allowed while Emergency Mode is active. Lookups go through the space-removing
     * step in isAllowlisted, so every entry here must itself contain no spaces, or it can never
     * match.
     */
    private static final String[] packageNames = {
        "com.sec.esdk.elm",
        "com.samsung.klmsagent",
        "com.sec.android.emergencymode.service",
        "com.sec.android.provider.emergencymode",
        "com.google.android.gms",
        "com.google.android.gsf",
        "com.sec.android.emergencylauncher",
    };

    /**
     * Filled once when the class is initialized and never changed afterward, so lookups need no
     * synchronization.
     */
    private static final Set<String> packageSet =
        new HashSet<String>(Arrays.asList(packageNames));

    /**
     * Is the package allow listed. Spaces are removed from the name before the lookup.
     *
     * @param packageName the package name to look up
     * @return true if the package is in the allowlist
     */
    public static boolean isAllowlisted(String packageName) {
        // Removes every space character, including ones in the middle, not just at the ends:
        // "com.google. android.gms" becomes "com.google.android.gms". Tabs and other whitespace
        // are kept. A null argument throws a NullPointerException here, unlike the plain set
        // lookups in the other allowlists.
        String withoutSpaces = packageName.replace(" ", "");
        // Case-sensitive exact match on the name after spaces are removed.
        return packageSet.contains(withoutSpaces);
    }
}
