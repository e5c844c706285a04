/*
 * Handles the server's reply to the local player's own move. It stores the move, refreshes player
 * data and the board, then starts polling for the opponent through
 * NetworkController.waitForEnemyMove; failures are retried by the inherited onFailure.
 */
package ru.evvalin.archmage.android.activity.game.listener;

import android.util.Log;

import retrofit2.Call;
import retrofit2.Response;

import ru.evvalin.archmage.android.activity.game.NetworkController;
import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.model.NetworkGame;
import ru.evvalin.archmage.model.game.PlayerMoveResponse;
import ru.evvalin.components.deck.DeckController;

public class PlayerMoveRequestListener extends EnemyMoveRequestListener {
	
	
	public PlayerMoveRequestListener(NetworkController controller, NetworkGame game, DeckController deckController) {
		super(controller, game, deckController);
	}

	@Override
	public void onResponse(Call<PlayerMoveResponse> call, Response<PlayerMoveResponse> response) {
		retry = 0;
		PlayerMoveResponse move = response.body();
		Log.d(ArchmageApplication.APPLICATION_TAG, "Got move response " + move);
		// Unlike the enemy listener, an empty reply ends here without any new request.
		if (move == null || move.getId() == null) {
			return;
		}
		// remember move
		game.addMove(move);
		// update players data
		if (move.getOwner().getId().equals(game.getOwner().getId())) {
			// if our move passed, than update data
			game.setOwner(move.getOwner());
			game.setEnemy(move.getEnemy());
		}
		game.setWaitPlayerId(move.getWaitPlayerId());
		game.getEnemy().setCards(null);
		
		controller.getViewHolder().updateGameState();
		controller.updatePlayerCards();
		controller.startProgressBar();
		controller.checkAndShowWin(move);
		controller.attachTouchListenersToCards(game, move);
		controller.waitForEnemyMove();
	}
}
