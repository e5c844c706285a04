/*
 * Replaces the application's games with the list returned by the server and asks the activity to
 * redraw.
 */
package ru.evvalin.archmage.android.listener.retrofit;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

import ru.evvalin.archmage.android.activity.BaseActivity;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.model.GameInfo;

public class GamesListListener<T> extends BaseListener<T> {
    public GamesListListener(BaseActivity context) {
        super(context);
    }

    @Override
    void processResponse(Call<T> call, Response<T> response) {
        // T must be a List of GameInfo; any other body type fails with ClassCastException when
        // cast or iterated.
        List<GameInfo> games = (List<GameInfo>) response.body();
        ArchmageClientApplication application = (ArchmageClientApplication) context.getApplication();
        // Clearing first drops games the server no longer lists; an empty reply leaves no games.
        application.getGames().clear();
        for (GameInfo game : games) {
            application.addGame(game);
        }
        context.updateView();

    }
}
