/*
 * Reacts to rewarded-video ad events for a network game. A loaded ad marks the controller's reward
 * as ready, and the other lifecycle events are only logged. When the player earns the reward, the
 * GameEnd given earlier through setGameEnd drives an asynchronous request to the user service to
 * add that game's coins. On a successful reply the returned total is written into the
 * application's player profile. setGameEnd has to run before the reward arrives, or no request is
 * sent.
 */
package ru.evvalin.archmage.android.listener;

import android.util.Log;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.evvalin.archmage.android.activity.game.NetworkController;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.model.PlayerProfile;
import ru.evvalin.archmage.model.game.GameEnd;
import ru.evvalin.archmage.model.user.AddCoinsRequest;
import ru.evvalin.archmage.service.UserService;

public class AdMobRewardListener implements RewardedVideoAdListener {
    private final NetworkController controller;
    /**
     * Set from outside and read only when the reward arrives.
     */
    private GameEnd gameEnd;

    public AdMobRewardListener(NetworkController controller) {
        this.controller = controller;
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        Log.d(ArchmageClientApplication.APPLICATION_TAG, "AdMobRewardListener onRewardedVideoAdLoaded");
        // Tells the controller that a rewarded video can now be shown.
        controller.setAdMobViewRewardReady(true);
    }

    @Override
    public void onRewardedVideoAdOpened() {
        Log.d(ArchmageClientApplication.APPLICATION_TAG, "AdMobRewardListener onRewardedVideoAdOpened");
    }

    @Override
    public void onRewardedVideoStarted() {
        Log.d(ArchmageClientApplication.APPLICATION_TAG, "AdMobRewardListener onRewardedVideoStarted");
    }

    @Override
    public void onRewardedVideoAdClosed() {
        Log.d(ArchmageClientApplication.APPLICATION_TAG, "AdMobRewardListener onRewardedVideoAdClosed");
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        Log.d(ArchmageClientApplication.APPLICATION_TAG, "reward player with extra coins " + gameEnd);

        // The application and user service are looked up through the controller's activity at
        // reward time, not when the listener is built.
        ArchmageClientApplication application = (ArchmageClientApplication) controller.getContext().getApplication();
        UserService userService = application.getServiceHandler().getUserService();

        // Without a game end or its game id nothing is requested, so the reward then grants no
        // coins.
        if (gameEnd != null && gameEnd.getGameId() != null) {
            // The amount requested is the coin count recorded in gameEnd, tied to its game id.
            Call<Integer> call = userService.addCoins(new AddCoinsRequest(gameEnd.getGameId(), gameEnd == null ? 10 : gameEnd.getCoins()));
            // enqueue returns at once; the outcome arrives later through this callback.
            call.enqueue(new Callback<Integer>() {
                @Override
                public void onResponse(Call<Integer> call, Response<Integer> response) {
                    // A non-2xx reply is ignored, and the profile keeps its previous coin count.
                    if (response.isSuccessful()) {
                        Integer totalCoins = response.body();
                        ArchmageClientApplication application = (ArchmageClientApplication) controller.getContext().getApplication();
                        PlayerProfile profile = application.getProfile();
                        // The body is the player's new total, so it replaces the stored count
                        // instead of adding to it.
                        profile.setCoins(totalCoins);
                        Log.d(ArchmageClientApplication.APPLICATION_TAG, "total player coins " + totalCoins);
                    }
                }

                @Override
                public void onFailure(Call<Integer> call, Throwable t) {
                    // A failed call is only logged, so the extra coins are not granted on the
                    // client.
                    Log.e(ArchmageClientApplication.APPLICATION_TAG, "Not able to add extra coins!" + t);
                }
            });
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        Log.d(ArchmageClientApplication.APPLICATION_TAG, "AdMobRewardListener onRewardedVideoAdLeftApplication");
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        Log.d(ArchmageClientApplication.APPLICATION_TAG, "AdMobRewardListener onRewardedVideoAdFailedToLoad " + errorCode);
    }

    @Override
    public void onRewardedVideoCompleted() {
        Log.d(ArchmageClientApplication.APPLICATION_TAG, "AdMobRewardListener onRewardedVideoCompleted");
    }

    /**
     * Must be called before onRewarded for the coins to be requested.
     */
    public void setGameEnd(GameEnd gameEnd) {
        this.gameEnd = gameEnd;
    }

    public GameEnd getGameEnd() {
        return gameEnd;
    }
}
