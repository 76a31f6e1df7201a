/*
 * Holds one package's row. The constructor from PageEntryCopy copies the same eleven fields that
 * PageEntryCopy takes from a row. isDisabled is not among them, so a round trip through a copy
 * resets it to false. Several fields, such as appIcon, appStatus, appCategory and isDisabled, can
 * only be set here, not read.
 */
package app.data;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * One package as stored in Realm. The field names are the ones the queries and sorts name
 * (packageName, packageLabel, appType, appCategory, installDate, versionCode), so they must not
 * be renamed. Fields are package-private so PageEntryCopy can copy them.
 */
public class PageEntryRow extends RealmObject {
    /**
     * As Realm's primary key, packageName identifies the row, so it must be set before the row is
     * stored, and two rows cannot share a name.
     */
    @PrimaryKey
    String packageName;
    String packageLabel;
    byte[] appIcon;
    String applicationIcon;
    long installDate;
    int appType;
    String versionCode;
    int appStatus;
    int appCategory;
    boolean isDisabled;
    String sdkVersion;
    String additionalInfo;

    public PageEntryRow() {
    }

    /**
     * Used to rebuild a row from saved settings. The favourite and widget flags of the copy stay
     * behind.
     */
    public PageEntryRow(PageEntryCopy copy) {
        packageName = copy.packageName;
        packageLabel = copy.packageLabel;
        appIcon = copy.appIcon;
        applicationIcon = copy.applicationIcon;
        installDate = copy.installDate;
        appType = copy.appType;
        versionCode = copy.versionCode;
        appStatus = copy.appStatus;
        appCategory = copy.appCategory;
        sdkVersion = copy.sdkVersion;
        additionalInfo = copy.additionalInfo;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageLabel() {
        return packageLabel;
    }

    public void setPackageLabel(String packageLabel) {
        this.packageLabel = packageLabel;
    }

    public void setAppIcon(byte[] appIcon) {
        this.appIcon = appIcon;
    }

    public String getApplicationIcon() {
        return applicationIcon;
    }

    public void setApplicationIcon(String applicationIcon) {
        this.applicationIcon = applicationIcon;
    }

    /**
     * The install time in milliseconds since the epoch.
     */
    public long getInstallDate() {
        return installDate;
    }

    /**
     * The Date is stored as epoch milliseconds, so getInstallDate returns installDate.getTime(). A
     * null Date throws a NullPointerException.
     */
    public void setInstallDate(Date installDate) {
        this.installDate = installDate.getTime();
    }

    public int getAppType() {
        return appType;
    }

    public void setAppType(int appType) {
        this.appType = appType;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public void setAppStatus(int appStatus) {
        this.appStatus = appStatus;
    }

    public void setAppCategory(int appCategory) {
        this.appCategory = appCategory;
    }

    public void setDisabled(boolean isDisabled) {
        this.isDisabled = isDisabled;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }
}
