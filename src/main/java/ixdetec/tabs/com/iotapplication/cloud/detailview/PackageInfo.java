/*
 * Wraps the platform's PackageInfo for one installed package, fetched once in load with the flags
 * that fill permissions, components, signatures and shared library files. The installer name is
 * looked up separately in the same step. Getters turn those fields into display strings, returning
 * empty text or 0 where the platform left a field null, and getDetails assembles the basic fields
 * into a plain-text summary. The class shares its simple name with the platform type, so the
 * wrapped type is written with its full name.
 */
package ixdetec.tabs.com.iotapplication.cloud.detailview;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Date;

/**
 * The details of one installed package that the detail dialog shows. The component lists and the
 * certificate are HTML (one entry per line); the library lists are plain text.
 */
public class PackageInfo {

    private final android.content.pm.PackageInfo info;
    private final String installSource;

    /**
     * Private, so instances come only from load.
     */
    private PackageInfo(android.content.pm.PackageInfo info, String installSource) {
        this.info = info;
        this.installSource = installSource;
    }

    /**
     * Reads the package from the PackageManager; throws NameNotFoundException if it is not installed.
     */
    @SuppressWarnings("deprecation")
    public static PackageInfo load(Context context, String packageName) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        // Without these flags the platform leaves the matching arrays null, and the getters below
        // would return empty text.
        int flags = PackageManager.GET_PERMISSIONS | PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES
                | PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS | PackageManager.GET_SIGNATURES
                | PackageManager.GET_SHARED_LIBRARY_FILES;
        android.content.pm.PackageInfo info = pm.getPackageInfo(packageName, flags);
        String installer = null;
        try {
            // Looked up separately so a failure here does not stop the load; the installer then
            // stays null and shows as "Unknown".
            installer = pm.getInstallerPackageName(packageName);
        } catch (Exception e) {
            // not needed
        }
        return new PackageInfo(info, installer);
    }

    public String getPackageName() {
        return info.packageName;
    }

    public String getVersionName() {
        return info.versionName;
    }

    @SuppressWarnings("deprecation")
    public int getVersionCode() {
        return info.versionCode;
    }

    public int getTargetSdk() {
        // 0 when the package has no application info.
        return info.applicationInfo != null ? info.applicationInfo.targetSdkVersion : 0;
    }

    public String getInstalledOn() {
        // firstInstallTime is in milliseconds since the epoch; it is formatted in the device's
        // default locale and time zone.
        return DateFormat.getDateTimeInstance().format(new Date(info.firstInstallTime));
    }

    public String getUpdatedOn() {
        return DateFormat.getDateTimeInstance().format(new Date(info.lastUpdateTime));
    }

    /**
     * The package that installed this one, e.g. com.android.vending for the Play Store.
     */
    public String getInstallSource() {
        return installSource != null ? installSource : "Unknown";
    }

    public String getPackagePath() {
        return info.applicationInfo != null ? info.applicationInfo.sourceDir : "";
    }

    public String getPermissions() {
        // Permission names are joined with the HTML line break, like the component lists.
        return info.requestedPermissions != null ? TextUtils.join("<br>", info.requestedPermissions) : "";
    }

    public String getActivities() {
        return joinNames(info.activities);
    }

    public String getServices() {
        return joinNames(info.services);
    }

    public String getReceivers() {
        return joinNames(info.receivers);
    }

    public String getProviders() {
        return joinNames(info.providers);
    }

    /**
     * Shared library files the package links against, one per line.
     */
    public String getSharedLibraries() {
        ApplicationInfo app = info.applicationInfo;
        if (app == null || app.sharedLibraryFiles == null) return "";
        // Every entry, the last included, ends with a newline: e.g. two files give "a\nb\n".
        return TextUtils.join("\n", app.sharedLibraryFiles) + "\n";
    }

    /**
     * Native libraries shipped in the package, one per line.
     */
    public String getOtherLibraries() {
        ApplicationInfo app = info.applicationInfo;
        if (app == null || app.nativeLibraryDir == null) return "";
        // Lists file names only. list returns null when the directory is missing or unreadable;
        // that case and an empty directory both give "".
        String[] names = new File(app.nativeLibraryDir).list();
        if (names == null || names.length == 0) return "";
        return TextUtils.join("\n", names) + "\n";
    }

    /**
     * Subject, issuer and validity of the first signing certificate.
     */
    @SuppressWarnings("deprecation")
    public String getCertificate() {
        Signature[] signatures = info.signatures;
        // Only the first signature is read; with none, the certificate section is empty.
        if (signatures == null || signatures.length == 0) return "";
        try {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(signatures[0].toByteArray()));
            // The names are HTML-encoded because the result is shown as HTML; the dates use Date's
            // default text form.
            return "<b>Subject</b><br>" + TextUtils.htmlEncode(cert.getSubjectDN().getName())
                    + "<br><b>Issuer</b><br>" + TextUtils.htmlEncode(cert.getIssuerDN().getName())
                    + "<br><b>Valid</b><br>" + cert.getNotBefore() + " - " + cert.getNotAfter();
        } catch (Exception e) {
            // Any parsing or cast failure leaves the certificate section empty instead of failing
            // the dialog.
            return "";
        }
    }

    /**
     * Plain-text summary used when sharing the package details.
     */
    public StringBuilder getDetails() {
        // Returned as a builder so the caller can append more lines; the component lists and the
        // certificate are not included.
        StringBuilder details = new StringBuilder();
        details.append("Package : ").append(getPackageName()).append('\n');
        details.append("Version : ").append(getVersionName()).append(" (").append(getVersionCode()).append(")\n");
        details.append("Target SDK : ").append(getTargetSdk()).append('\n');
        details.append("Installed on : ").append(getInstalledOn()).append('\n');
        details.append("Updated on : ").append(getUpdatedOn()).append('\n');
        details.append("Installed by : ").append(getInstallSource()).append('\n');
        details.append("Path : ").append(getPackagePath()).append('\n');
        return details;
    }

    /**
     * Joins component class names with "<br>" between entries: e.g. [A, B] gives "A<br>B", while
     * an empty array or null gives "".
     */
    private static String joinNames(ComponentInfo[] components) {
        if (components == null) return "";
        StringBuilder names = new StringBuilder();
        for (ComponentInfo component : components) {
            // Adds a separator only before the second and later entries, so there is no leading or
            // trailing break.
            if (names.length() > 0) names.append("<br>");
            names.append(component.name);
        }
        return names.toString();
    }
}
