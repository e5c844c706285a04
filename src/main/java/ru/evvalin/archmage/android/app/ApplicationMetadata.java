package ru.evvalin.archmage.android.app;

/**
 * Version data of the installed package, read once from PackageInfo.
 */
public class ApplicationMetadata {

    private final int versionCode;
    private final String versionName;
    private final String packageName;
    private final int androidVersion;

    public ApplicationMetadata(int versionCode, String versionName, String packageName, int androidVersion) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.packageName = packageName;
        this.androidVersion = androidVersion;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }
}
