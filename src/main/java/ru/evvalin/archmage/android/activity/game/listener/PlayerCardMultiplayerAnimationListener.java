/*
 * Finishes a multiplayer card animation by merging the server's move response into the local game.
 * Hand cards are reconciled, the owner, enemy and wait id are replaced, and the UI is refreshed.
 * Any end of game is then passed to the action listener.
 */
package ru.evvalin.archmage.android.activity.game.listener;

import android.animation.Animator;

import java.util.List;

import ru.evvalin.archmage.android.activity.game.BattleActivity;
import ru.evvalin.archmage.android.listener.AnimationListener;
import ru.evvalin.archmage.model.NetworkGame;
import ru.evvalin.archmage.model.PlayerCard;
import ru.evvalin.archmage.model.PlayerCardAction;
import ru.evvalin.archmage.model.game.PlayerInfo;
import ru.evvalin.archmage.model.game.PlayerMoveResponse;

/**
 * Player card animation listener for multiplayer sync action
 */
public class PlayerCardMultiplayerAnimationListener extends PlayerCardAnimationListener {

    private PlayerMoveResponse moveResponse;
    private BattleActivity activity;
    private NetworkGame game;

    PlayerCardMultiplayerAnimationListener(BattleActivity activity, PlayerMoveResponse moveResponse, NetworkGame game) {
        super(activity.getGameStateUIHolder().getActionListener());
        this.moveResponse = moveResponse;
        this.game = game;
        this.activity = activity;
    }
	
	/**
     * Applies the server move response to the view once the card animation ends
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        // Unlike the base class, the animation count is decremented on every end, before the
        // branch.
        AnimationListener.dicrement();
        if (movedCard != null) {
           activity.getGameStateUIHolder().updatePlayerViewCard(movedCard.getPlayerCard());
           updateView();
        } else {
            AnimationListener.cancel();
            cardListener.endExtraAction();
        }
        movedCard = null;
    }


    /**
     * Additional animation and full deck synchronization
     */
    private void updateView() {
        List<PlayerCard> playerCards = moveResponse.getOwner().getCards();
        PlayerInfo owner = moveResponse.getOwner();
        PlayerInfo enemy = moveResponse.getEnemy();

        // The local hand list is kept and merged, then given to the response's owner, so cards
        // marked for discard stay in the hand that the UI redraws.
        mergeCards(game.getOwner().getCards(), playerCards);
        owner.setCards(game.getOwner().getCards());

        game.setOwner(owner);
        game.setEnemy(enemy);
        game.setWaitPlayerId(moveResponse.getWaitPlayerId());

        activity.getGameStateUIHolder().updateGameState();

        // A chained extra action gets a fresh listener carrying the same response and game.
        if (!activity.getGameStateUIHolder().fireExtraAction(new PlayerCardMultiplayerAnimationListener(activity, moveResponse, game))) {
            activity.getGameStateUIHolder().updatePlayerCards();
        }

        activity.getGameStateUIHolder().getActionListener().showWinDialogue(moveResponse.getGameEnd());
        activity.getGameStateUIHolder().getProgressBar().start();
    }

    /**
     * Marks local cards missing from the server list as automatic discards and appends server
     * cards not yet held, matching by equals. Example: local [A, B] and server [B, C] leave [A, B,
     * C] with A set to DISCARD.
     */
    private void mergeCards(List<PlayerCard> cardList, List<PlayerCard> cardsFromServer) {
        for (PlayerCard card : cardList) {
            if (!cardsFromServer.contains(card)) {
                card.setAutoAction(true);
                card.setAction(PlayerCardAction.DISCARD);
            }
        }

        for (PlayerCard card : cardsFromServer) {
            if (!cardList.contains(card)) {
                cardList.add(card);
            }
        }
    }
}
