/*
 * Polls for the opponent's next move and plays it on the board. Each response either asks again
 * through NetworkController.waitForEnemyMove, skips a move already stored in the NetworkGame, or
 * records the new move, draws its card and hands it to DeckController.enemyMove after a short
 * delay. Failed calls are re-sent every 2000 ms with this same listener.
 */
package ru.evvalin.archmage.android.activity.game.listener;

import android.os.Handler;
import android.util.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.evvalin.R;
import ru.evvalin.archmage.android.activity.game.CardImageView;
import ru.evvalin.archmage.android.activity.game.NetworkController;
import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.util.AppUtils;
import ru.evvalin.archmage.android.view.dialogue.DialogueBuilder;
import ru.evvalin.archmage.model.NetworkGame;
import ru.evvalin.archmage.model.PlayerCard;
import ru.evvalin.archmage.model.game.PlayerMoveResponse;
import ru.evvalin.components.deck.DeckController;

public class EnemyMoveRequestListener implements Callback<PlayerMoveResponse> {
	
	protected Handler handler;
	protected NetworkGame game;
	protected NetworkController controller;
	/**
	 * Static, so the count of consecutive failures is shared by every listener of this type and by
	 * PlayerMoveRequestListener; any successful response resets it to 0.
	 */
	protected static int retry;
	protected DeckController deckController;
	
	public EnemyMoveRequestListener(NetworkController controller, NetworkGame game, DeckController deckController) {
		super();
		this.controller = controller;
		this.game = game;
		this.deckController = deckController;
		this.handler = controller.getHandler();
	}

	@Override
	public void onResponse(Call<PlayerMoveResponse> call, Response<PlayerMoveResponse> response) {
		retry = 0;
		// A wait player id below -10 ends the polling loop: the response is dropped and no new
		// request is made.
		if (game.getWaitPlayerId() < -10) {
			return;
		}
		PlayerMoveResponse move = response.body();
		Log.d(ArchmageApplication.APPLICATION_TAG, "Got enemy move response " + move);
		if (move == null || move.getId() == null) {
			Log.d(ArchmageClientApplication.APPLICATION_TAG, "No move yet. Continue to wait");
			controller.waitForEnemyMove();
			return;
		}
		controller.removeDeliveredMoves();
		// A move id that is already stored is skipped and polling continues, so a repeated
		// delivery never plays the same card twice.
		if (game.hasMove(move.getId())) {
			controller.waitForEnemyMove();
			return;
		}
		game.addMove(move);
		controller.removeDeliveredMoves();
		final PlayerCard card = new PlayerCard(move.getCardId(), move.getCardUniqId());
		final CardImageView cardImageView = controller.drawCardToView(card, deckController);
		cardImageView.setCanDiscard(true);
		cardImageView.setCanUse(true);
		cardImageView.updateUsage();
		// action 0 means the enemy discarded the card
		if (move.getAction() == 0) {
			cardImageView.setDiscard(true);
		}
		// The card is shown at once, and the enemy move runs on the handler 1000 ms plus
		// AppUtils.getNextIntUpTo(300) later.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				deckController.enemyMove(cardImageView);
			}
		}, 1000 + AppUtils.getNextIntUpTo(300));
	}

	@Override
	public void onFailure(final Call<PlayerMoveResponse> call, Throwable t) {
		handler.postDelayed(new Runnable() {
			public void run() {
				// A Retrofit Call can be executed only once, so a clone is enqueued instead of the
				// original.
				call.clone().enqueue(EnemyMoveRequestListener.this);
			}
		}, 2000);
		retry++;
		// Checked after the increment, so the dialog appears on the sixth consecutive failure; the
		// counter then restarts at 0 while the retries go on.
		if (retry > 5) {
			DialogueBuilder.showErrorDialog(controller.getContext(), controller.getContext().getText(R.string.error).toString(),
					controller.getContext().getText(R.string.nointernet).toString());
			retry = 0;
		}
	}
}
