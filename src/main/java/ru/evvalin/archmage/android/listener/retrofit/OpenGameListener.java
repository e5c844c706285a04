/*
 * Opens a network game from the server's reply. It builds a fresh NetworkGame and carries over the
 * moves already held for the same game id. It then orders all moves by ascending id and, unless
 * the game id is in the application's played set, makes it the current game and launches the
 * battle screen. The application's current net game is both read for the merge and replaced here,
 * so the old moves must be copied before setNetGame runs.
 */
package ru.evvalin.archmage.android.listener.retrofit;

import android.content.Intent;

import java.util.Collections;
import java.util.Comparator;

import retrofit2.Call;
import retrofit2.Response;

import ru.evvalin.archmage.android.activity.BaseActivity;
import ru.evvalin.archmage.android.activity.game.BattleActivity;
import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.util.ArchmageUtil;
import ru.evvalin.archmage.model.NetworkGame;
import ru.evvalin.archmage.model.game.OpenGameResponse;
import ru.evvalin.archmage.model.game.PlayerMoveResponse;

public class OpenGameListener<T> extends BaseListener<OpenGameResponse> {

    public OpenGameListener(BaseActivity context) {
        super(context);
    }

    @Override
    void processResponse(Call<OpenGameResponse> call, Response<OpenGameResponse> response) {
        OpenGameResponse body = response.body();
        ArchmageClientApplication application = ArchmageApplication.getArchmageApplication();
        NetworkGame game = ArchmageUtil.createNetworkGame(body);
        // createNetworkGame does not copy the wait player, so it is set here from the reply.
        game.setWaitPlayerId(body.getWaitPlayerId());
        // Old moves are kept only when the stored game has the same id; a reply for another game
        // starts with whatever moves the new NetworkGame already has.
        if (application.getNetGame() != null && application.getNetGame().getGameId().equals(body.getId())) {
            if (application.getNetGame().getMoves() != null) {
                game.getMoves().addAll(application.getNetGame().getMoves());
            }
        }
        Collections.sort(game.getMoves(), new Comparator<PlayerMoveResponse>() {
            @Override
            public int compare(PlayerMoveResponse first, PlayerMoveResponse second) {
                // Ascending by id: ids 5 and 3 give 2, so 3 sorts first.
                return first.getId() - second.getId();
            }
        });
        // A game id found in the played set is neither stored nor launched, so the previous
        // current game stays in place.
        if (!application.getPlayed().contains(game.getGameId())) {
            application.setNetGame(game);
            Intent intent = new Intent(context, BattleActivity.class);
            game.setNetwork(true);
            // Request code 10000 is what the launching activity sees in its onActivityResult for
            // this battle.
            context.startActivityForResult(intent, 10000);
        }
    }
}
