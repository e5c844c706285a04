package ru.evvalin.archmage.android.app;

/**
 * Version data of the installed package, read once from PackageInfo.
 */
public class ApplicationMetadata {

    private final int versionCode;
    private final String versionName;

    /**
     * Only the version is kept: nothing reads the package name or the Android version.
     */
    public ApplicationMetadata(int versionCode, String versionName, String packageName, int androidVersion) {
        this.versionCode = versionCode;
        this.versionName = versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }
}
