/*
 * Adds one returned game to the application's games and refreshes the games grid when the activity
 * has one. onResponse is overridden: it hides the progress dialog and processes only replies whose
 * status equals Consts.HTTP_OK. Any other status is dropped without the BaseListener error dialog.
 * Network failures still go through the inherited onFailure.
 */
package ru.evvalin.archmage.android.listener.retrofit;

import android.widget.BaseAdapter;
import android.widget.GridView;

import retrofit2.Call;
import retrofit2.Response;

import ru.evvalin.R;
import ru.evvalin.archmage.android.activity.BaseActivity;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.util.Consts;
import ru.evvalin.archmage.model.GameInfo;

public class GameInfoListener extends BaseListener<GameInfo> {
    public GameInfoListener(BaseActivity context) {
        super(context);
    }

    @Override
    public void onResponse(Call<GameInfo> call, Response<GameInfo> response) {
        context.hideProgressDialog();
        // An error reply never reaches onFailure here, unlike in the base class.
        if (response.code() == Consts.HTTP_OK) {
            processResponse(call, response);
        }
    }

    @Override
    void processResponse(Call<GameInfo> call, Response<GameInfo> response) {
        GameInfo game = response.body();
        ArchmageClientApplication application = (ArchmageClientApplication) context.getApplication();
        application.addGame(game);
        GridView listview = (GridView) context.findViewById(R.id.gamesList);
        // The activity may have no gamesList view; then only the stored games change.
        if (listview != null) {
            ((BaseAdapter) listview.getAdapter()).notifyDataSetChanged();
        }
    }
}
