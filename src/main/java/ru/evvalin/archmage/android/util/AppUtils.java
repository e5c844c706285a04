/*
 * Collects device and app facts for the application and offers small Android helpers.
 * createSupplementalInfo builds a nested map of OS, app package, screen, Wi-Fi IP and player data,
 * using findRealSize and getIP. The other helpers are independent of it: a connectivity check, a
 * garbage-collection request, a walk from a Context up to its Activity, a logcat dump, and a
 * random integer drawn from one shared Random.
 */
package ru.evvalin.archmage.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Random;

import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;

public class AppUtils {
    private static final Random random = new Random();
    /**
     * Returns string-keyed sections "os", "app", "screen", "ip", "playerConfiguration", "profile"
     * and "playerConf". The player configuration object goes in under both of its keys.
     */
    public static HashMap<String, Object> createSupplementalInfo(Activity activity, ArchmageClientApplication application) {
        HashMap<String, Object> map = new HashMap<String, Object>();

        HashMap<String, String> osinf = new HashMap<String, String>();
        osinf.put("release", Build.VERSION.RELEASE);
        osinf.put("sdkVersion", Build.VERSION.SDK_INT + "");
        map.put("os", osinf);


        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            HashMap<String, String> app = new HashMap<String, String>();
            app.put("package", activity.getPackageName());
            app.put("version", info.versionName);
            app.put("versionCode", info.versionCode + "");
            map.put("app", app);
        } catch (Exception e) {
            Log.e(ArchmageApplication.APPLICATION_TAG, e.getMessage(), e);
        }

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        HashMap<String, String> screen = new HashMap<String, String>();
        screen.put("widthPixels", metrics.widthPixels + "");
        screen.put("heightPixels", metrics.heightPixels + "");
        screen.put("resolution", findRealSize(activity));
        screen.put("OS", Build.VERSION.SDK_INT + "");
        screen.put("density", metrics.density + "");
        screen.put("scaledDensity", metrics.scaledDensity + "");
        screen.put("densityDpi", metrics.densityDpi + "");
        map.put("screen", screen);
        // The value can be null when getIP fails.
        map.put("ip", getIP(activity));
        map.put("playerConfiguration", application.getPlayerConfiguration());

        map.put("profile", application.getProfile());
        map.put("playerConf", application.getPlayerConfiguration());
        return map;
    }

    /**
     * Returns the Wi-Fi DHCP IP address int as a decimal string, or null if Wi-Fi info cannot be
     * read.
     */
    private static String getIP(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            return BigInteger.valueOf(dhcpInfo.ipAddress).toString();
        } catch (Exception ex) {
            Log.e(ArchmageApplication.APPLICATION_TAG, ex.getMessage(), ex);
        }
        return null;
    }

    private static String findRealSize(Activity activity) {
        WindowManager windowManager = activity.getWindowManager();
        Point realSize = new Point();
        Display display = windowManager.getDefaultDisplay();

        // From API 17 on, getRealSize gives the full display size; older systems fall back to
        // getSize. A 1080 by 1920 screen gives "1080x1920".
        if (Build.VERSION.SDK_INT >= 17){
            display.getRealSize(realSize);
        }else{
            display.getSize(realSize);
        }
        return realSize.x + "x" + realSize.y;
    }

    public static boolean isInternetOn(Context context) {
        boolean result = false;
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            if (conMgr != null && conMgr.getActiveNetworkInfo() != null) {
                NetworkInfo.State state = conMgr.getActiveNetworkInfo().getState();
                // CONNECTING counts as online too. A missing manager, no active network or any
                // exception leaves the result false.
                result = (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING);
            }
        } catch (Exception e) {
            // Do noting
        }
        return result;
    }

    /**
     * System.gc only asks the runtime to collect, and any exception is logged rather than thrown.
     */
    public static void gc() {
        try {
            System.gc();
        } catch (Exception ex) {
            Log.e(ArchmageClientApplication.APPLICATION_TAG, ex.getMessage());
        }
    }

    /**
     * Recursively unwraps ContextWrapper base contexts until it finds an Activity. It returns null
     * on null input or on a context that is neither an Activity nor a wrapper.
     */
    public static Activity scanForActivity(Context cont) {
        if (cont == null)
            return null;
        else if (cont instanceof Activity)
            return (Activity)cont;
        else if (cont instanceof ContextWrapper)
            return scanForActivity(((ContextWrapper)cont).getBaseContext());

        return null;
    }

    public static String readApplicationLogs() {
        StringBuilder log = new StringBuilder();
        try {
            Log.d(ArchmageApplication.APPLICATION_TAG, "preparing logs");
            // "logcat -d" prints the buffered log and exits, so the read loop below ends at end of
            // stream.
            java.lang.Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d"});
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()),
                    4 * 1024); //4k buffer
            String line = null;
            String newline = System.getProperty("line.separator");
            // readLine removes line endings, so the platform separator is added back after each
            // line.
            while (( line = bufferedReader.readLine()) != null) {
                log.append(line);
                log.append(newline);
            }
            bufferedReader.close();
            process.destroy();
            return log.toString();
        } catch (Exception e) {
            // On error the text read so far is returned with an error line appended, so callers
            // always get a string.
            log.append("Error in logs collection: " + e.getMessage());
            Log.e(ArchmageClientApplication.APPLICATION_TAG, e.getMessage(), e);
            return log.toString();
        }
    }

    public static int getNextIntUpTo(int top) {
        // Returns 0 to top - 1; Random.nextInt throws IllegalArgumentException unless top is
        // positive.
        return random.nextInt(top);
    }
}
