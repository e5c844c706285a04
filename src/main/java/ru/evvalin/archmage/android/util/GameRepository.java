package ru.evvalin.archmage.android.util;

import android.app.Activity;
import android.util.Log;

import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.model.NetworkGame;

/**
 * Keeps the battle of the application in the saved user properties, as NetworkGame JSON under
 * its game id ("standalone_battle", "standalone_botId"), where the main menu looks for an
 * unfinished battle. Network battles are kept by the server, so they are not written.
 */
public class GameRepository {

    /**
     * Writes the running local battle. A finished one, or one whose screen is finishing (left by
     * Back, which cleared it), is not written again, so a cleared battle stays cleared.
     */
    public void persist(Activity activity) {
        ArchmageClientApplication application = (ArchmageClientApplication) activity.getApplication();
        NetworkGame game = application.getNetGame();
        if (game == null || game.isNetwork() || activity.isFinishing()
                || (game.getLastMove() != null && game.getLastMove().getGameEnd() != null)) {
            return;
        }
        String json = JSONUtil.serialize(game);
        if (json != null) {
            application.setProperty(game.getGameId(), json);
            application.saveUserProperties(activity);
        }
    }

    /**
     * Replaces the battle of the application by the copy saved under its id, if there is one.
     */
    public void restore(Activity activity) {
        ArchmageClientApplication application = (ArchmageClientApplication) activity.getApplication();
        NetworkGame game = application.getNetGame();
        if (game == null) {
            return;
        }
        String saved = application.getProperty(game.getGameId());
        if (saved != null && saved.length() > 0) {
            NetworkGame restored = (NetworkGame) JSONUtil.deserialize(NetworkGame.class, saved);
            if (restored != null) {
                Log.d(ArchmageApplication.APPLICATION_TAG, "restore game " + game.getGameId());
                application.setNetGame(restored);
            }
        }
    }

    /**
     * Drops the saved copy of the battle of the application.
     */
    public void clear(Activity activity) {
        ArchmageClientApplication application = (ArchmageClientApplication) activity.getApplication();
        NetworkGame game = application.getNetGame();
        if (game != null) {
            application.setProperty(game.getGameId(), null);
            application.saveUserProperties(activity);
        }
    }
}
