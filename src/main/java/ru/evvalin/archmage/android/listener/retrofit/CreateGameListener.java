/*
 * On a successful game creation, adds the returned game to the application's games, refreshes the
 * games grid and shows a long confirmation toast. Errors take the BaseListener path, which shows
 * the server error dialog for games/create calls.
 */
package ru.evvalin.archmage.android.listener.retrofit;

import android.widget.GridView;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Response;

import ru.evvalin.R;
import ru.evvalin.android.view.GamesListAdapter;
import ru.evvalin.archmage.android.activity.BaseActivity;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.model.GameInfo;

public class CreateGameListener<T> extends BaseListener<GameInfo> {
    public CreateGameListener(BaseActivity context) {
        super(context);
    }

    @Override
    void processResponse(Call<GameInfo> call, Response<GameInfo> response) {
        GameInfo game = response.body();
        ArchmageClientApplication application = (ArchmageClientApplication) context.getApplication();
        // The game is added before the refresh so the grid shows it right away.
        application.addGame(game);
        ((GamesListAdapter) ((GridView) context.findViewById(R.id.gamesList)).getAdapter()).notifyDataSetChanged();
        // The toast uses the start-battle button image as its icon.
        context.getToastManager().showToast(context.getText(R.string.game_created).toString(), R.drawable.button_start_battle_s, Toast.LENGTH_LONG);
    }
}
