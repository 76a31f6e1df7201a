package app.data;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The saved settings of one package (favourite, widget), kept in Realm beside a copy of its
 * PageEntryRow data. packageName and isWidget are named by queries, so they must not be renamed.
 */
public class PageEntryCopy extends RealmObject {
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
    String sdkVersion;
    String additionalInfo;
    boolean isFavorite;
    boolean isWidget;

    /**
     * Realm builds the stored objects through this.
     */
    public PageEntryCopy() {
    }

    public PageEntryCopy(PageEntryRow row) {
        packageName = row.packageName;
        packageLabel = row.packageLabel;
        appIcon = row.appIcon;
        applicationIcon = row.applicationIcon;
        installDate = row.installDate;
        appType = row.appType;
        versionCode = row.versionCode;
        appStatus = row.appStatus;
        appCategory = row.appCategory;
        sdkVersion = row.sdkVersion;
        additionalInfo = row.additionalInfo;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public boolean isWidget() {
        return isWidget;
    }

    public void setWidget(boolean isWidget) {
        this.isWidget = isWidget;
    }
}
