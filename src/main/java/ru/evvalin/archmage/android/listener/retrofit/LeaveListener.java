/*
 * Handles the server's reply when a player leaves a game. On HTTP_OK, if the application's current
 * network game has the returned game id and its owner has the returned player's id, the owner is
 * replaced by the returned player object. Other statuses and failures are only logged. It does not
 * extend BaseListener, so no dialogs appear.
 */
package ru.evvalin.archmage.android.listener.retrofit;

import android.app.Activity;
import android.util.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.util.Consts;
import ru.evvalin.archmage.model.NetworkGame;
import ru.evvalin.archmage.model.game.GameLeaveResponse;

public class LeaveListener implements Callback<GameLeaveResponse> {
    private Activity context;

    public LeaveListener(Activity context) {
        this.context = context;
    }

    @Override
    public void onResponse(Call<GameLeaveResponse> call, Response<GameLeaveResponse> response) {
        Log.d(ArchmageApplication.APPLICATION_TAG, "On leave response " + response);

        if (response.code() == Consts.HTTP_OK) {
            GameLeaveResponse gameLeaveResponse = response.body();
            NetworkGame netGame = ArchmageClientApplication.getArchmageApplication().getNetGame();
            // With no current network game nothing is done; both the game id and the owner id must
            // match, so a leaving player who is not the owner changes nothing.
            if (netGame != null && netGame.getGameId().equals(gameLeaveResponse.getGameId()) &&
                    gameLeaveResponse.getPlayer().getId().equals(netGame.getOwner().getId())) {
                // Same id, so this only swaps in the server's copy of the owner's data.
                netGame.setOwner(gameLeaveResponse.getPlayer());
            }
        }
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        Log.e(ArchmageApplication.APPLICATION_TAG, "Error on for leave");
        // The failure message is logged only when present.
        if (t != null && t.getMessage() != null)
            Log.d(ArchmageClientApplication.APPLICATION_TAG, t.getMessage());
    }
}
