/*
 * Extends the base application with client session state: auth token, account, profile, bots,
 * network game, socket thread, current activity and dialog. loadProperties reads defaults from the
 * "default.properties" asset, then the user and card properties from preferences.
 * saveUserProperties serializes the player configuration to JSON in the user layer and writes the
 * whole layer to preferences. Games are tracked in a concurrent map keyed by player name.
 * Typefaces are looked up by name, preferring a variant for the current language. setDialog keeps
 * one current dialog and dismisses the previous one.
 */
package ru.evvalin.archmage.android.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import ru.evvalin.android.socket.SocketThread;
import ru.evvalin.archmage.android.util.AppUtils;
import ru.evvalin.archmage.model.GameInfo;
import ru.evvalin.archmage.model.NetworkGame;
import ru.evvalin.archmage.model.PlayerConfiguration;
import ru.evvalin.archmage.model.PlayerProfile;
import ru.evvalin.archmage.model.bot.BotConfiguration;
import ru.evvalin.archmage.service.ServiceHandler;

public class ArchmageClientApplication extends ArchmageApplication {

    /**
     * Created eagerly; setSocketThread can replace it.
     */
    private SocketThread socketThread = new SocketThread();

    private Bitmap tempBitmap;

    private PlayerProfile profile;
    private ServiceHandler serviceHandler;
    private String token;
    private String accountId;
    private String email;
    private long newMessagesCount;
    private boolean googlePlayServicesAvailable;
    private Activity current;
    private List<BotConfiguration> bots;
    private PlayerConfiguration playerConfiguration;
    /**
     * A Boolean object rather than a primitive, so the setter can make it null.
     */
    private Boolean updateProfile = Boolean.FALSE;
    private NetworkGame netGame = null;
    /**
     * Keyed by player name, so each player has at most one tracked game.
     */
    private ConcurrentHashMap<String, GameInfo> games = new ConcurrentHashMap<>();

    /**
     * Keys are plain names or a name plus "_" and a language code, for example "toxia" and
     * "toxia_ru".
     */
    private HashMap<String, Typeface> typeface = new HashMap<String, Typeface>();
    private Dialog dialog;
    private List<String> played = new ArrayList<>();
    /**
     * A single mapper shared through getOm and used for the saved player configuration.
     */
    private final ObjectMapper om = new ObjectMapper();


    public void logout() {
        // Only the token is cleared; account id, email and profile stay set.
        this.token = null;
    }

    public void removeGameFromList(String gameId) {
        // The map is keyed by player name, so every entry is scanned to find the game id. All
        // matches are removed, and ConcurrentHashMap allows removal during this iteration.
        for (GameInfo game : games.values()) {
            if (game.getGameId().equals(gameId)) {
                games.remove(game.getPlayerName());
            }
        }
    }

    public void addGame(GameInfo gameInfo) {
        // Either branch leaves gameInfo stored under its player name, replacing any earlier game
        // of that player.
        if (games.containsKey(gameInfo.getPlayerName())) {
            games.replace(gameInfo.getPlayerName(), gameInfo);
        } else {
            games.put(gameInfo.getPlayerName(), gameInfo);
        }
    }


    public void saveUserProperties(Context context) {
        try {
            // Jackson writes a null configuration as the string "null". On failure only the
            // message is logged and nothing is stored.
            userProperties.put("playerConfiguration", om.writeValueAsString(getPlayerConfiguration()));
            storeInSharedPreferences(SCHARED_PROPERTY, context, userProperties);
        } catch (Exception e) {
            Log.e(APPLICATION_TAG, "Could not write file " + e.getMessage());
        }
    }


    public void loadProperties(Context baseContext) throws IOException {
        InputStream default_properties = null;
        try {
            default_properties = baseContext.getAssets().open("default.properties");
            // A missing or unreadable asset is logged, and user properties still load. An
            // IOException from close escapes the method and skips loadUserProperties.
            defaultProperties.load(default_properties);
        } catch (Exception e) {
            Log.e(APPLICATION_TAG, e.getMessage(), e);
        } finally {
            if (default_properties != null) {
                default_properties.close();
            }
        }
        loadUserProperties(baseContext);

    }

    public Typeface getTypeface(String typeface) {
        final Typeface plainTypeface = this.typeface.get(typeface);
        // A language-specific entry wins: under a Russian locale, "toxia" returns "toxia_ru" if it
        // is registered, otherwise plain "toxia".
        if (this.typeface.containsKey(typeface + "_" + Locale.getDefault().getLanguage().toLowerCase())) {
            return this.typeface.get(typeface + "_" + Locale.getDefault().getLanguage());
        } else {
            return plainTypeface;
        }
    }

    public HashMap<String, Typeface> getTypeface() {
        return typeface;
    }

    public void setDialog(final Dialog dialog) {
        // The previous dialog is dismissed only when the new dialog's activity, if it has one, is
        // not finishing. The new dialog must not be null.
        Activity owner = AppUtils.scanForActivity(dialog.getContext());
        if (this.dialog != null && (owner == null || !owner.isFinishing())) {
            try {
                this.dialog.dismiss();
                // Errors from dismissing a dialog whose window is already gone are logged and
                // ignored.
                this.dialog.onDetachedFromWindow();
            } catch (Exception e) {
                Log.e(ArchmageApplication.APPLICATION_TAG, e.getMessage());
            }
        }
        AppUtils.gc();
        // Android's cancel also dismisses, so both listeners can run for a single close.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog1) {
                dialog.onDetachedFromWindow();
                AppUtils.gc();
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog1) {
                dialog.onDetachedFromWindow();
                AppUtils.gc();
            }
        });
        this.dialog = dialog;
    }


    public int getMinCards(){
        // The profile's value overrides the local one whenever a profile is set.
        return profile != null ? profile.getMinCards().intValue() : minCards;
    }
    public void setMinCards(int minCards){
        // Affects getMinCards only while no profile is set.
        this.minCards = minCards;
    }

    public void setGooglePlayServicesAvailable(boolean googlePlayServicesAvailable) {
        this.googlePlayServicesAvailable = googlePlayServicesAvailable;
    }

    public SocketThread getSocketThread() {
        return socketThread;
    }

    public NetworkGame getNetGame() {
        return netGame;
    }

    public void setNetGame(NetworkGame netGame) {
        this.netGame = netGame;
    }

    public ServiceHandler getServiceHandler() {
        return serviceHandler;
    }

    public void setServiceHandler(ServiceHandler serviceHandler) {
        this.serviceHandler = serviceHandler;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }


    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public PlayerProfile getProfile() {
        return profile;
    }

    public void setProfile(PlayerProfile profile) {
        this.profile = profile;
    }

    public ConcurrentHashMap<String, GameInfo> getGames() {
        return games;
    }

    public List<BotConfiguration> getBots() {
        return bots;
    }

    public void setBots(List<BotConfiguration> bots) {
        this.bots = bots;
    }

    public PlayerConfiguration getPlayerConfiguration() {
        return playerConfiguration;
    }

    public void setPlayerConfiguration(PlayerConfiguration playerConfiguration) {
        this.playerConfiguration = playerConfiguration;
    }

    public Boolean getUpdateProfile() {
        return updateProfile;
    }

    public void setUpdateProfile(Boolean updateProfile) {
        this.updateProfile = updateProfile;
    }

    public long getNewMessagesCount() {
        return newMessagesCount;
    }

    public void setNewMessagesCount(long newMessagesCount) {
        this.newMessagesCount = newMessagesCount;
    }

    public void setTypeface(HashMap<String, Typeface> typeface) {
        this.typeface = typeface;
    }

    public Bitmap getTempBitmap() {
        return tempBitmap;
    }

    public void setTempBitmap(Bitmap tempBitmap) {
        this.tempBitmap = tempBitmap;
    }


    public Dialog getDialog() {
        return dialog;
    }

    public boolean isGooglePlayServicesAvailable() {
        return googlePlayServicesAvailable;
    }

    public Activity getCurrent() {
        return current;
    }

    public void setCurrent(Activity current) {
        this.current = current;
    }

    public ObjectMapper getOm() {
        return om;
    }

    public void setSocketThread(SocketThread socketThread) {
        this.socketThread = socketThread;
    }

    public List<String> getPlayed() {
        return played;
    }
}
