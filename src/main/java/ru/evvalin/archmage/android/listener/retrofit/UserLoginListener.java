/*
 * Applies a successful login reply to application-wide state. It replaces the profile, the game
 * list, the token and the unread count. It then copies the name, wins and minimum into the player
 * configuration, saves the user properties and refreshes the view. A reply with no body ends the
 * activity with the ERROR_LOGIN result code.
 */
package ru.evvalin.archmage.android.listener.retrofit;

import android.content.Intent;
import android.util.Log;

import retrofit2.Call;
import retrofit2.Response;

import ru.evvalin.archmage.android.activity.BaseActivity;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.util.Consts;
import ru.evvalin.archmage.model.GameInfo;
import ru.evvalin.archmage.model.PlayerConfiguration;
import ru.evvalin.archmage.model.UserLoginResponse;

public class UserLoginListener extends BaseListener<UserLoginResponse> {

    public UserLoginListener(BaseActivity loginActivity) {
        super(loginActivity);
    }
    
    @Override
    void processResponse(Call<UserLoginResponse> call, Response<UserLoginResponse> response) {
        UserLoginResponse body = response.body();
        if (body != null) {
            ArchmageClientApplication application = ArchmageClientApplication.getArchmageApplication();
            // The profile must be set first, because the coins line below writes through
            // getProfile().
            application.setProfile(body.getProfile());
            // Clearing before re-adding makes the game list match the reply exactly instead of
            // growing with each login.
            application.getGames().clear();
            for(GameInfo info : body.getGames()) {
                application.addGame(info);
            }
            application.setToken(body.getToken());
            application.setNewMessagesCount(body.getUnreadCount());

            PlayerConfiguration playerConfiguration = application.getPlayerConfiguration();

            Log.d(ArchmageClientApplication.APPLICATION_TAG, "Before login: " + playerConfiguration);
            playerConfiguration.getPlayer().setName(body.getProfile().getName());
            application.getProfile().setCoins(body.getProfile().getCoins());
            playerConfiguration.setWins(-1, body.getProfile().getWins());

            playerConfiguration.setMinimum(body.getMinimum());

            // Saving comes after every field is updated, so the stored properties include this
            // login's values.
            application.saveUserProperties(context);
            Log.d(ArchmageClientApplication.APPLICATION_TAG, "After login: " + playerConfiguration);
            context.updateView();
        } else {
            // The empty Intent only carries the ERROR_LOGIN result code back to the caller.
            context.setResult(Consts.ERROR_LOGIN, new Intent());
            context.finish();
        }
    }
}
