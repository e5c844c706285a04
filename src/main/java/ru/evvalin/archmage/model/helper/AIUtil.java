/*
 * Chooses the computer-controlled enemy's move. Each card in the enemy's hand is scored with
 * GameUtil.applyCard against a new NetworkGame holding clones of both players and the existing
 * move list. Usability is then refreshed from the live enemy's resources, and the hand is sorted
 * by weight. The highest-weighted usable card is applied. If no card is usable, or the previous
 * move demands a discard, the first discardable card in weight order is returned marked DISCARD
 * instead.
 */
package ru.evvalin.archmage.model.helper;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.evvalin.archmage.model.NetworkGame;
import ru.evvalin.archmage.model.PlayerCard;
import ru.evvalin.archmage.model.PlayerCardAction;
import ru.evvalin.archmage.model.game.PlayerMoveResponse;

public class AIUtil {

    public static PlayerCard getCard(final NetworkGame info, CardsCollection cards) {
        List<PlayerCard> playerCards = info.getEnemy().getCards();
        // weigh every card by playing it on a copy of the game
        for (PlayerCard card : playerCards) {
            NetworkGame clone = new NetworkGame(info.getGameId());
            clone.setOwner(info.getOwner().clone());
            clone.setEnemy(info.getEnemy().clone());
            clone.getMoves().addAll(info.getMoves());
            ApplyCardResult result = GameUtil.applyCard(card, clone, cards);
            card.setWeight(result.getWeight());
        }
        // Usability comes from the real enemy's resources, not the clones, so the choice below
        // reflects what can actually be paid now.
        GameUtil.checkCards(info.getEnemy());
        // Sorts the live hand in place, ascending by weight, so the discard search below meets the
        // lowest-weighted cards first.
        Collections.sort(info.getEnemy().getCards(), new Comparator<PlayerCard>() {
            @Override
            public int compare(PlayerCard card, PlayerCard card2) {
                return new Float(card.getWeight()).compareTo(card2.getWeight());
            }
        });
        PlayerCard targetCard = null;
        for (PlayerCard card : info.getEnemy().getCards()) {
            if (targetCard == null && card.isCanBeUsed()) {
                targetCard = card;
            }
            // Because of <= and the ascending order, the last usable card wins: usable weights
            // 2.0, 5.0, 5.0 select the second 5.0.
            if (targetCard != null && targetCard.getWeight() <= card.getWeight() && card.isCanBeUsed()) {
                targetCard = card;
            }
        }
        boolean discard = targetCard == null || requiredDiscard(info, cards);
        if (discard) {
            PlayerCard discardCard = null;
            for (PlayerCard card : info.getEnemy().getCards()) {
                if (cards.getCardById(card.getCardId()).canBeDiscarded()) {
                    discardCard = card;
                    break;
                }
            }
            discardCard.setAction(PlayerCardAction.DISCARD);
            return discardCard;
        } else {
            targetCard.setAction(PlayerCardAction.APPLY);
            return targetCard;
        }
    }

    /**
     * True only when the last recorded move applied (action 1) a card carrying a
     * DISCARD_CARD_FOR_ANOTHER effect; an empty move list gives false.
     */
    private static boolean requiredDiscard(NetworkGame gameInfo, CardsCollection cards) {
        if (!gameInfo.getMoves().isEmpty()) {
            PlayerMoveResponse lastMove = gameInfo.getMoves().getLast();
            return (lastMove.getAction() == 1 && cards.getCardById(lastMove.getCardId()).getEffect("DISCARD_CARD_FOR_ANOTHER") != null);
        } else {
            return false;
        }
    }
}
