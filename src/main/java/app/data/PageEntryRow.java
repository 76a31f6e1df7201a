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

    public String getCacheKey() {
        return packageName;
    }

    public void assignCacheKey(String packageName) {
        this.packageName = packageName;
    }

    public String getUrl() {
        return packageLabel;
    }

    public void setUrl(String packageLabel) {
        this.packageLabel = packageLabel;
    }

    public void setContent(byte[] appIcon) {
        this.appIcon = appIcon;
    }

    public String getPageNote() {
        return applicationIcon;
    }

    public void setPageNote(String applicationIcon) {
        this.applicationIcon = applicationIcon;
    }

    /**
     * The install time in milliseconds since the epoch.
     */
    public long getFetchedAt() {
        return installDate;
    }

    public void setFetchedAt(Date installDate) {
        this.installDate = installDate.getTime();
    }

    public int getSize() {
        return appType;
    }

    public void setSize(int appType) {
        this.appType = appType;
    }

    public String getEtag() {
        return versionCode;
    }

    public void setEtag(String versionCode) {
        this.versionCode = versionCode;
    }

    public void setStatusCode(int appStatus) {
        this.appStatus = appStatus;
    }

    public void setOffset(int appCategory) {
        this.appCategory = appCategory;
    }

    public void setComplete(boolean isDisabled) {
        this.isDisabled = isDisabled;
    }

    public String getPageTitle() {
        return sdkVersion;
    }

    public void setPageTitle(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getPageLabel() {
        return additionalInfo;
    }

    public void setPageLabel(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }
}
