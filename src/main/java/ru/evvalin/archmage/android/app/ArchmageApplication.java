/*
 * Holds application-wide state. onCreate builds a Picasso instance with a custom LRU memory cache
 * and an OkHttp3 downloader, installs it as the Picasso singleton and registers activity lifecycle
 * callbacks. Properties come in two layers, defaults and user overrides, and every lookup prefers
 * the user layer. User and card properties are read from SharedPreferences, and the user layer is
 * written back through storeInSharedPreferences. It also keeps a deduplicated message list, the
 * static card collection, per-file card localization, package metadata and a device id cached
 * under "uid". getArchmageApplication returns the static instance set by setArchmageApplication.
 */
package ru.evvalin.archmage.android.app;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.ArchmageLruCache;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import ru.evvalin.archmage.android.listener.ArchmageActivityLifecycleCallbacks;
import ru.evvalin.archmage.model.helper.CardsCollection;
import ru.evvalin.archmage.model.Card;
import ru.evvalin.archmage.model.message.Message;

public class ArchmageApplication extends MultiDexApplication {

    public static String APPLICATION_TAG = "Archmage";


    /**
     * Name of the SharedPreferences file that holds the user property layer.
     */
    public static String SCHARED_PROPERTY = "archmage";
    private static boolean debug;

    /**
     * cache is created in onCreate, so this must not run before onCreate.
     */
    public void clearPicassoCache(String tag) {
        cache.clearByUser(tag);
    }

    private ArchmageLruCache cache;

    private static ArchmageApplication instance;


    /**
     * Messages in arrival order; addMessages keeps them free of equal duplicates.
     */
    private LinkedList<Message> messages = new LinkedList<>();

    /**
     * Defaults are the lower layer; a key in userProperties shadows the same key here.
     */
    protected Properties defaultProperties = new Properties();
    protected Properties userProperties = new Properties();
    private Properties cardsProperties = new Properties();

    /**
     * Fallback card minimum, used by the client subclass when no profile is set.
     */
    protected int minCards = 70;
    /**
     * Static, so the collection is shared by every instance and survives replacing the application
     * reference.
     */
    private static CardsCollection cards;
    private ApplicationMetadata metadata;
    private Picasso picasso;
    /**
     * Keyed by file name, then by integer id to a string array.
     */
    private HashMap<String, HashMap<Integer, String[]>> localization = new HashMap<>();

    /**
     * Google Play public key
     *
     */
    final public static String GOOGLE_PUBLIC_KEY = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";
    /**
     * Name of the SharedPreferences file that holds card properties.
     */
    public static String CARDS_PROPERTY = "cards.property";

    public ArchmageApplication() {
        if (instance != null) {
            instance = this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Picasso.Builder builder = new Picasso.Builder(this);
        cache = new ArchmageLruCache(this);
        // The second argument is the downloader's disk cache size in bytes, here
        // Integer.MAX_VALUE.
        OkHttp3Downloader okHttp3Downloader = new OkHttp3Downloader(this,
                Integer.MAX_VALUE);
        builder.downloader(okHttp3Downloader);
        builder.memoryCache(cache);
        Picasso built = builder.build();
        // Picasso indicators mark each image with a colored corner showing whether it came from
        // memory, disk or network.
        built.setIndicatorsEnabled(true);
        // Picasso rejects a second singleton, so this must run before any code calls Picasso.with.
        Picasso.setSingletonInstance(built);
        picasso = built;
        picasso.setLoggingEnabled(true);

        registerActivityLifecycleCallbacks(new ArchmageActivityLifecycleCallbacks());

    }


    public Picasso getPicasso() {
        return picasso;
    }


    public void setCardsLocalization(String file, HashMap<Integer, String[]> loc) {
        localization.put(file, loc);
    }

    public HashMap<Integer, String[]> getCardsLocalization(String file) {
        return localization.get(file);
    }


    final public static ArchmageClientApplication getArchmageApplication() {
        // Returns null if no instance was set, and throws ClassCastException if the instance is
        // not the client subclass.
        return (ArchmageClientApplication) instance;
    }


    synchronized public static void setArchmageApplication(ArchmageApplication application) {
        instance = application;
    }

    public LinkedList<Message> getMessages() {
        return messages;
    }

    /**
     * Add messages
     *
     * @param loaded list that added to this list
     * @return added to this list
     */
    synchronized public List<Message> addMessages(List<Message> loaded) {
        // Only new messages are collected, so the caller gets the delta: with messages [a, b] and
        // loaded [b, c], c is appended and [c] is returned.
        List<Message> add = new ArrayList<>();
        if (messages == null) {
            messages = new LinkedList<Message>();
        }
        for (Message msg : loaded) {
            if (!messages.contains(msg)) {
                messages.addLast(msg);
                add.add(msg);
            }
        }
        return add;
    }

    public CardsCollection getCards() {
        return cards;
    }

    /**
     * Cards initialization
     *
     * @param cards
     */
    public void initCardsCollecton(List<Card> cards) {
        // Needs setApplicationVersion to have succeeded first, since getMetadata is null until
        // then. The collection receives a merged snapshot of the properties.
        ArchmageApplication.cards = new CardsCollection(cards, getApplicationProperties(), getMetadata().getVersionName());
    }

    /**
     * Returns true if user has Russian locale;
     *
     * @return
     */
    public boolean isRussian() {
        String locale = java.util.Locale.getDefault().getLanguage();
        // Case-insensitive match of the default language code against "ru", "by" or "ua".
        return "ru".equalsIgnoreCase(locale) || "by".equalsIgnoreCase(locale)
                || "ua".equalsIgnoreCase(locale);
    }

    public boolean isLite() {
        // Lite requires both a package name containing "lite" and a language outside the three
        // checked by isRussian.
        return (this.getPackageName().contains("lite")) && !isRussian();
    }

    /**
     * Get debug flag
     *
     * @return
     */
    public static boolean isDebug() {
        return debug;
    }


    public String getProperty(String key) {
        if (userProperties.containsKey(key)) {
            return userProperties.getProperty(key);
        } else {
            return defaultProperties.getProperty(key);
        }
    }

    public int getIntProperty(String key, int deflt) {
        final String property = getProperty(key);
        if (property == null) {
            return deflt;
        }
        // A value that is not a decimal integer throws NumberFormatException to the caller.
        return Integer.parseInt(property);
    }

    public String getProperty(String key, String defaultValue) {
        if (userProperties.containsKey(key)) {
            return userProperties.getProperty(key);
        } else {
            // With a null defaultValue this is a plain default lookup, which may return null.
            return defaultValue != null ? defaultProperties.getProperty(key, defaultValue) : defaultProperties.getProperty(key);
        }
    }


    public void setProperty(String key, int value) {
        if (key != null) {
            try {
                // The value is stored as its decimal string, so getIntProperty can parse it back.
                // A null key is ignored.
                userProperties.setProperty(key, Integer.toString(value));
            } catch (Exception e) {

            }
        }
    }

    synchronized public void setProperty(String key, String value) {
        if (userProperties == null) {
            userProperties = new Properties();
        }
        if (key != null) {
            if (value == null) {
                userProperties.remove(key);
            } else {
                userProperties.setProperty(key, value);
            }
        }
        // A null value deletes the key from both layers, so a later getProperty returns null even
        // when a default existed.
        if (value == null) {
            userProperties.remove(key);
            defaultProperties.remove(key);
        }
    }

    /**
     * Defaults go in first and user values overwrite them. The copy is detached, so changes to it
     * do not reach the application.
     */
    synchronized public Properties getApplicationProperties() {
        Properties set = new Properties();
        set.putAll(defaultProperties);
        set.putAll(userProperties);
        return set;
    }

    /**
     * Load user properties from shared preferences
     *
     */
    public void loadUserProperties(Context baseContext) {
        // Values are merged into the existing Properties objects; keys not present in preferences
        // are kept.
        loadFromSharedPreferences(SCHARED_PROPERTY, baseContext, userProperties);
        loadFromSharedPreferences(CARDS_PROPERTY, baseContext, cardsProperties);
    }

    protected void storeInSharedPreferences(String key, Context baseContext, Properties props) {
        try {
            SharedPreferences.Editor speditor = baseContext.getSharedPreferences(key, Context.MODE_PRIVATE).edit();
            // Clearing first makes the file mirror props exactly, so a key dropped from props also
            // disappears from preferences.
            speditor.clear();
            Enumeration keys = props.keys();
            while (keys.hasMoreElements()) {
                // Keys are assumed to be Strings; any other key throws here and is logged, and
                // nothing is committed.
                String k = (String) keys.nextElement();
                speditor.putString(k, props.getProperty(k));
            }
            speditor.commit();
            Log.d(ArchmageApplication.APPLICATION_TAG, "store in shared properties ");
        } catch (Exception e) {
            Log.e(APPLICATION_TAG, "Could not store in SharedPreferences" + e.getMessage(), e);
        }
    }

    private void loadFromSharedPreferences(String key, Context baseContext, Properties props) {
        try {
            Map<String, ?> appProperties = baseContext.getSharedPreferences(key, Context.MODE_PRIVATE).getAll();
            // Values keep their stored types; Properties.getProperty returns null for any
            // non-String value, such as an int saved by other code.
            props.putAll(appProperties);
        } catch (Exception e) {
            Log.e(ArchmageApplication.APPLICATION_TAG, e.getMessage(), e);
        }

    }

    /**
     * A cached "uid" property is returned first; a computed id is saved as "uid".
     */
    synchronized public String getUniqueId() {
        String devId = getProperty("uid");
        if (devId == null) {
            final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            final String tmDevice, wifiNetAdresss;
            // With READ_PHONE_STATE the telephony device id is used. If it throws, devId stays
            // null and nothing is saved, so the next call tries again.
            if (ActivityCompat.checkSelfPermission(ArchmageApplication.this, Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                try {
                    tmDevice = tm.getDeviceId();
                    devId = tmDevice;
                    setProperty("uid", devId);
                } catch (Exception e) {
                    Log.e(ArchmageApplication.APPLICATION_TAG, e.getMessage(), e);
                }
            } else {
                WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                wifiNetAdresss = wm.getConnectionInfo().getMacAddress();
                // A device reporting this fixed address gets a random "emulator_"-prefixed UUID,
                // so such devices do not share one id. The id is stored, so later calls return it.
                if ("02:00:00:00:00:00".equals(wifiNetAdresss)) {
                    devId = "emulator_" + UUID.randomUUID().toString();
                } else {
                    devId = wifiNetAdresss;
                }
                setProperty("uid", devId);
            }


        }
        return devId;
    }

    public ApplicationMetadata getMetadata() {
        // Null until setApplicationVersion succeeds.
        return metadata;

    }

    public static void setDebug(boolean debug) {
        ArchmageApplication.debug = debug;
    }

    public boolean getBooleanProperty(String key, boolean deflt) {
        if (getProperty(key) != null) {
            // parseBoolean gives true only for "true" in any case; "yes" or "1" give false.
            return Boolean.parseBoolean(getProperty(key));
        } else {
            return deflt;
        }
    }

    public void setApplicationVersion() {
        PackageInfo pinfo = null;
        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            int versionNumber = pinfo.versionCode;
            String versionName = pinfo.versionName;
            String packageName = pinfo.packageName;
            int androidVersion = Build.VERSION.SDK_INT;

            // On failure the exception is logged and metadata keeps its earlier value.
            metadata = new ApplicationMetadata(versionNumber, versionName, packageName, androidVersion);
        } catch (Exception e) {
            Log.e(ArchmageApplication.APPLICATION_TAG, e.getMessage(), e);
        }
    }
}
