package ru.evvalin.archmage.android.listener.retrofit;

import android.app.Activity;

import retrofit2.Call;
import retrofit2.Response;

import ru.evvalin.archmage.android.activity.BaseActivity;
import ru.evvalin.archmage.android.activity.game.BattleActivity;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.model.NetworkGame;
import ru.evvalin.archmage.model.game.PlayerMoveResponse;

/**
 * Retrofit-слушатель ответа при одновании игрового хода
 */
public class PlayerMoveResponseListener  extends BaseListener<PlayerMoveResponse> {

    private Activity activity;
    private NetworkGame game;

    public PlayerMoveResponseListener(BaseActivity activity){
        super(activity);
        this.activity = activity;
        // The game is read once here, and responses are applied to that object.
        game = ArchmageClientApplication.getArchmageApplication().getNetGame();
    }
    /**
     * Сохраняет данные хода в объект игры, и если текущая активити является игровой,
     * обновляет ее состояние на основании хода.
     * @param call информация о вызове
     * @param response ответ
     */
    @Override
    void processResponse(Call<PlayerMoveResponse> call, Response<PlayerMoveResponse> response) {
        PlayerMoveResponse move = response.body();

        // Moves that are already stored or that have no id are skipped, so repeated polls for the
        // same move add it only once.
        if(!game.getMoves().contains(move) && move.getId() != null) { //если ответ новый
            game.addMove(move);                         //добавляю его на доску

            // The move is shown only if this listener's activity is a BattleActivity and it is
            // also the current one. Otherwise the move is stored but not drawn.
            if(activity instanceof BattleActivity
               && ArchmageClientApplication.getArchmageApplication().
                   getCurrent() instanceof BattleActivity) {
                ((BattleActivity) activity).getGameStateUIHolder().getActionListener().showMove(move);
            }
        }
    }
}
