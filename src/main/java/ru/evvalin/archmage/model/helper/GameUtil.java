/*
 * Carries out and scores moves in a two-player card game. applyCard plays a card's effects and
 * costs against its owner and the opponent and returns a heuristic weight, which AIUtil uses to
 * rank cards. applyCardFromUI and discardCard take a card out of the hand and call postAction,
 * which records a PlayerMoveResponse and refills both hands. postAction also grants the next
 * player per-turn income unless the turn repeats, and sets whose turn it is. Draw pools are
 * trimmed using the hand, the last move and recent moves, with MINIMUM_AVAILABLE_CARDS as a floor,
 * and checkGameStatus stores any win or draw on the last move.
 */
package ru.evvalin.archmage.model.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.model.Card;
import ru.evvalin.archmage.model.CardEffect;
import ru.evvalin.archmage.model.NetworkGame;
import ru.evvalin.archmage.model.PlayerCard;
import ru.evvalin.archmage.model.PlayerCardAction;
import ru.evvalin.archmage.model.PlayerConfiguration;
import ru.evvalin.archmage.model.WinCondition;
import ru.evvalin.archmage.model.game.GameEnd;
import ru.evvalin.archmage.model.game.GameResource;
import ru.evvalin.archmage.model.game.GameResourceType;
import ru.evvalin.archmage.model.game.PlayerInfo;
import ru.evvalin.archmage.model.game.PlayerMoveResponse;

public class GameUtil {
    /**
     * Floor for the draw pool: discard-effect filtering stops at 10 ids, and recent moves are
     * removed only while more than 20 remain.
     */
    private static final int MINIMUM_AVAILABLE_CARDS = 10;

    /**
     * Plays the card for whichever player's id matches its playerId. Effects are checked against
     * clones taken before the move and applied with both the live players and those clones. The
     * returned weight sums the effect scores and a cost penalty; any exception is printed and
     * yields weight 0 with zero effects.
     */
    public static ApplyCardResult applyCard(PlayerCard card, NetworkGame info, CardsCollection cards) {
        try {
            Card realCard = cards.getCardById(card.getCardId());
            PlayerInfo cardOwner = isOwnerCard(card, info) ? info.getOwner() : info.getEnemy();
            PlayerInfo cardEnemy = isOwnerCard(card, info) ? info.getEnemy() : info.getOwner();

            PlayerInfo ownerTemp = cardOwner.clone();
            PlayerInfo enemyTemp = cardEnemy.clone();
            List<CardEffect> effects = realCard.getEffect();
            float weight = 0f;
            for (int i = 0; i < effects.size(); i++) {
                CardEffect cardEffect = effects.get(i);
                // Only effects whose conditions hold on the pre-move snapshot add weight, but
                // skipped effects still count in the effect total returned below.
                if (CardUtil.isEffectCanBeApplied(cardEffect, ownerTemp, enemyTemp, cards)) {
                    weight += CardUtil.applyCardEffect(cardEffect, info, cardOwner, cardEnemy, ownerTemp, enemyTemp, cards);
                }
            }
            // Costs are paid from the live owner, after every effect has run.
            cardOwner.getResource(GameResourceType.BRICKS).add(-realCard.getBrick());
            cardOwner.getResource(GameResourceType.MAGIC).add(-realCard.getMagic());
            cardOwner.getResource(GameResourceType.RECRUITS).add(-realCard.getZoo());
            applyTower(cardOwner, cardEnemy, ownerTemp, enemyTemp, realCard);
            // The penalty uses the snapshot, that is, the resources held before paying for this
            // card.
            weight += calculateCardCostWeight(ownerTemp, realCard);
            return new ApplyCardResult(new ArrayList<>(), weight, effects.size());
        } catch (Exception e) {
            e.printStackTrace();
            return new ApplyCardResult(new ArrayList<>(), 0f, 0);
        }
    }

    private static void applyTower(PlayerInfo cardOwner, PlayerInfo cardEnemy, PlayerInfo ownerTemp, PlayerInfo enemyTemp, Card realCard) {
        TowerProcessing.applyMove(realCard, cardOwner, cardEnemy, ownerTemp, enemyTemp);
    }

    private static boolean isOwnerCard(PlayerCard card, NetworkGame game) {
        return game.getOwner().getId().equals(card.getPlayerId());
    }

    /**
     * Scores each of the three costs the same way. A cost above 3 with income below 5 per turn is
     * charged half its price when the stock is under half of CardUtil.RESOURCE_MIN, a quarter when
     * it is under RESOURCE_MIN, and nothing otherwise; any other cost is charged an eighth.
     * Example: 8 recruits with income 2 and a stock under half of RESOURCE_MIN give -4, while with
     * income 6 they give -1.
     */
    private static float calculateCardCostWeight(PlayerInfo playerInfo, Card realCard) {
        float result = 0f;
        GameResource bricks = playerInfo.getResource(GameResourceType.BRICKS);
        GameResource magic = playerInfo.getResource(GameResourceType.MAGIC);
        GameResource zoo = playerInfo.getResource(GameResourceType.RECRUITS);
        if (realCard.getZoo() > 3 && zoo.getPerTurn() < 5) {
            if (zoo.getAmount() < CardUtil.RESOURCE_MIN / 2) {
                result -= (realCard.getZoo() / 2f);
            } else if (zoo.getAmount() < CardUtil.RESOURCE_MIN) {
                result -= (realCard.getZoo() / 4f);
            }
        } else {
            result -= (realCard.getZoo() / 8f);
        }
        if (realCard.getBrick() > 3 && bricks.getPerTurn() < 5) {
            if (bricks.getAmount() < CardUtil.RESOURCE_MIN / 2) {
                result -= (realCard.getBrick() / 2f);
            } else if (bricks.getAmount() < CardUtil.RESOURCE_MIN) {
                result -= (realCard.getBrick() / 4f);
            }
        } else {
            result -= (realCard.getBrick() / 8f);
        }
        if (realCard.getMagic() > 3 && magic.getPerTurn() < 5) {
            if (magic.getAmount() < CardUtil.RESOURCE_MIN / 2) {
                result -= (realCard.getMagic() / 2f);
            } else if (magic.getAmount() < CardUtil.RESOURCE_MIN) {
                result -= (realCard.getMagic() / 4f);
            }
        } else {
            result -= (realCard.getMagic() / 8f);
        }
        return result;
    }

    /**
     * Needs at least one recorded move, because the outcome is stored on the last move. If both
     * players win, the result is PARITY with no winner id or move count, and only the owner's
     * GameEnd has the winner flag set. Returns true whenever the last move carries a GameEnd,
     * including one set earlier.
     */
    public static boolean checkGameStatus(NetworkGame game) {
        PlayerInfo owner = game.getOwner();
        PlayerInfo enemy = game.getEnemy();
        WinCondition ownerWin = reachWinCondition(owner, enemy, game);
        WinCondition enemyWin = reachWinCondition(enemy, owner, game);
        if (ownerWin != WinCondition.NO && enemyWin != WinCondition.NO) {
            GameEnd ending = new GameEnd();
            ending.setWinCondition(WinCondition.PARITY);
            (game.getMoves().getLast()).setGameEnd(ending);
        } else if (ownerWin != WinCondition.NO) {
            GameEnd ending = new GameEnd();
            ending.setWinner(true);
            ending.setWinPlayerId(owner.getId());
            ending.setWinCondition(ownerWin);
            ending.setMovesCount(game.getMoves().size());
            (game.getMoves().getLast()).setGameEnd(ending);
        } else if (enemyWin != WinCondition.NO) {
            GameEnd ending = new GameEnd();
            ending.setWinCondition(enemyWin);
            ending.setWinPlayerId(enemy.getId());
            ending.setMovesCount(game.getMoves().size());
            (game.getMoves().getLast()).setGameEnd(ending);
        }
        return (game.getMoves().getLast()).getGameEnd() != null;
    }

    /**
     * Checks in a fixed order, so destroying the opponent's tower outranks reaching the tower
     * goal, which outranks holding 400 of any resource. The tower goal is the game owner's max
     * tower for both players.
     */
    private static WinCondition reachWinCondition(PlayerInfo owner, PlayerInfo enemy, NetworkGame game) {
        WinCondition winCondition = WinCondition.NO;
        GameResource bricks = owner.getResource(GameResourceType.BRICKS);
        GameResource magic = owner.getResource(GameResourceType.MAGIC);
        GameResource zoo = owner.getResource(GameResourceType.RECRUITS);
        if (enemy.getTower() <= 0) {
            winCondition = WinCondition.DESTROY;
        } else if (owner.getTower() >= game.getOwner().getMaxTower()) {
            winCondition = WinCondition.TOWER;
        } else if (bricks.getAmount() >= 400 || magic.getAmount() >= 400 || zoo.getAmount() >= 400) {
            winCondition = WinCondition.RESOURCE;
        }
        return winCondition;
    }

    /**
     * True only if each of the three costs is within the player's current amount; cardCanBeUsed
     * applies the same test.
     */
    public static boolean isCardCanBeUsedByPlayer(PlayerInfo info, Card card) {
        return !(card.getBrick() > info.getResource(GameResourceType.BRICKS).getAmount() ||
                card.getZoo() > info.getResource(GameResourceType.RECRUITS).getAmount() ||
                card.getMagic() > info.getResource(GameResourceType.MAGIC).getAmount());
    }

    /**
     * Shuffles the caller's list in place and deals its first six ids, so it needs at least six
     * entries; each card gets the game's next unique id.
     */
    public static List<PlayerCard> getNewCards(NetworkGame game, List<Integer> available, Integer id) {
        Collections.shuffle(available);
        List<PlayerCard> cards = new ArrayList<PlayerCard>();
        for (int i = 0; i < 6; i++) {
            PlayerCard newCard = new PlayerCard(available.get(i), game.getNextCardId());
            newCard.setPlayerId(id);
            cards.add(newCard);
        }
        return cards;
    }

    /**
     * Finds the card's holder by hand membership rather than by playerId. The turn stays with the
     * discarding player when the previous move applied a card with DISCARD_CARD_FOR_ANOTHER.
     */
    public static void discardCard(PlayerCard card, NetworkGame game, PlayerConfiguration configuration, CardsCollection cards) {
        PlayerInfo owner;
        if (game.getOwner().getCards().contains(card)) {
            owner = game.getOwner();
        } else {
            owner = game.getEnemy();
        }
        PlayerInfo enemy = game.getOwner().getCards().contains(card) ? game.getEnemy() : game.getOwner();
        owner.getCards().remove(card);
        postAction(
                !game.getMoves().isEmpty() && game.getMoves().getLast().getAction() == 1
                        && cards.getCardById(game.getMoves().getLast().getCardId()).getEffect("DISCARD_CARD_FOR_ANOTHER") != null
                , owner, enemy, card, game);
    }


    /**
     * The card leaves the hand before it is applied, so the refill in postAction does not count
     * it. PLAY_AGAIN is read first to decide whether the turn passes.
     */
    public static void applyCardFromUI(PlayerCard card, NetworkGame game, CardsCollection cards) {
        PlayerInfo owner;
        if (isOwnerCard(card, game)) {
            owner = game.getOwner();
        } else {
            owner = game.getEnemy();
        }
        PlayerInfo enemy = isOwnerCard(card, game) ? game.getEnemy() : game.getOwner();
        owner.getCards().remove(card);
        boolean playAgain = cards.getCardById(card.getCardId()).getEffect("PLAY_AGAIN") != null;
        applyCard(card, game, cards);
        postAction(playAgain, owner, enemy, card, game);
    }

    /**
     * Records the move with snapshots of both players, then refills both hands. The move must be
     * added first, because removeFromLastMove treats it as the last move when building each draw
     * pool. The next player gets per-turn income only when the turn passes, and finally every hand
     * card is re-stamped with its holder's id.
     */
    private static void postAction(boolean playAgain, PlayerInfo owner, PlayerInfo enemy, PlayerCard card, NetworkGame game) {
        PlayerMoveResponse move = new PlayerMoveResponse();
        move.setOwner(owner.clone());
        move.setEnemy(enemy.clone());
        move.setCardId(card.getCardId());
        move.setCardUniqId(card.getUniqId());
        // Any action other than APPLY is recorded as 0, the discard code that removeFromLastMove
        // and awaitDiscard test.
        move.setAction(card.getAction().equals(PlayerCardAction.APPLY) ? 1 : 0);
        move.setMustDiscard(
                ArchmageApplication.getArchmageApplication().getCards().getCardById(card.getCardId()).getEffect("DISCARD_CARD_FOR_ANOTHER") != null
        );
        game.getMoves().add(move);
        getNewPlayerCard(owner, game);
        getNewPlayerCard(enemy, game);
        if (!playAgain) {
            updateResources(enemy);
        }
        game.setWaitPlayerId(playAgain ? owner.getId() : enemy.getId());
        for (PlayerCard c : owner.getCards()) {
            c.setPlayerId(owner.getId());
        }
        for (PlayerCard c : enemy.getCards()) {
            c.setPlayerId(enemy.getId());
        }
    }

    /**
     * Counts only cards with no action set, so cards already marked APPLY or DISCARD do not count
     * toward the six-card hand.
     */
    private static int cardsCount(List<PlayerCard> cards) {
        int count = 0;
        for (PlayerCard card : cards) {
            if (card.getAction() == null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Builds the draw pool from a copy of the player's available ids, so player.getAvailable()
     * itself is untouched. It then removes ids tied to the hand and the last move, and tops the
     * hand up to six unmarked cards with random picks.
     */
    private static void getNewPlayerCard(PlayerInfo player, NetworkGame game) {
        List<Integer> available = new ArrayList<Integer>(player.getAvailable());
        for (PlayerCard card : player.getCards()) {
            available.remove(card.getCardId());
        }
        removeFromLastMove(available, player, game);
        if (!game.getMoves().isEmpty()) {
            // Walks the moves newest first and drops the card of each move made by the game owner,
            // whichever player is drawing, but only while the pool holds more than 20 ids.
            for (int i = game.getMoves().size() - 1; i >= 0; i--) {
                if (available.size() > MINIMUM_AVAILABLE_CARDS * 2) {
                    PlayerMoveResponse playerMoveResponse = game.getMoves().get(i);
                    if (playerMoveResponse.getOwner().getId().equals(game.getOwner().getId())) {
                        available.remove(playerMoveResponse.getCardId());
                    }
                } else {
                    break;
                }
            }
        }
        Collections.shuffle(available);
        while (cardsCount(player.getCards()) < 6) {
            player.getCards().add(new PlayerCard(available.remove(0), game.getNextCardId(), player.getId()));
        }
        available.clear();
    }

    /**
     * Removes the last move's card from the pool, and after a discard (action 0) nothing more.
     * After an applied card, the player who made that move loses cards matched by its
     * DISCARD_ATTACK, DISCARD_BUILD or DISCARD_TOTEM effects. The other player loses cards matched
     * by the DISCARD_ENEMY_ variants, which can also target PLAY_AGAIN cards.
     */
    private static void removeFromLastMove(List<Integer> available, PlayerInfo player, NetworkGame game) {
        if (game.getMoves().isEmpty()) {
            return;
        }
        PlayerMoveResponse move = game.getMoves().getLast();
        available.remove(move.getCardId());
        if (move.getAction() == 0) {
            return;
        }
        CardsCollection cards = ArchmageApplication.getArchmageApplication().getCards();
        Card card = cards.getCardById(move.getCardId());
        List<Integer> toBeRemoved = new ArrayList<Integer>();
        boolean playerDiscard = player.getId().equals(move.getOwner().getId());
        boolean attack = false;
        boolean build = false;
        boolean playAgain = false;
        String totem = null;
        if (playerDiscard) {
            attack = card.getEffect("DISCARD_ATTACK") != null;
            build = card.getEffect("DISCARD_BUILD") != null;
            if (card.getEffect("DISCARD_TOTEM") != null) {
                totem = card.getEffect("DISCARD_TOTEM").getData();
            }
            for (int i = 0; i < available.size(); i++) {
                Card c = cards.getCardById(available.get(i));
                if (c != null) {
                    if ((c.isAttackCard() && attack) || (c.isBuildCard() && build) || (totem != null && c.getTotem().equalsIgnoreCase(totem))) {
                        toBeRemoved.add(available.get(i));
                    }
                }
            }
        } else {
            attack = card.getEffect("DISCARD_ENEMY_ATTACK") != null;
            build = card.getEffect("DISCARD_ENEMY_BUILD") != null;
            playAgain = card.getEffect("DISCARD_ENEMY_PLAYAGAIN") != null;
            if (card.getEffect("DISCARD_ENEMY_TOTEM") != null) {
                totem = card.getEffect("DISCARD_ENEMY_TOTEM").getData();
            }
            for (int i = 0; i < available.size(); i++) {
                Card c = cards.getCardById(available.get(i));
                if ((attack && c.isAttackCard())
                        || (build && c.isBuildCard())
                        || (playAgain && c.getEffect("PLAY_AGAIN") != null)
                        || (totem != null && c.getTotem().equalsIgnoreCase(totem))) {
                    toBeRemoved.add(available.get(i));
                }
            }
        }
        // Removal stops at 10 ids: with 12 in the pool and 5 matches, only two are removed.
        for (int i = 0; i < toBeRemoved.size() && available.size() > MINIMUM_AVAILABLE_CARDS; i++) {
            available.remove(toBeRemoved.get(i));
        }
    }

    /**
     * True when the last move applied a card flagged must-discard; an empty move list gives false.
     */
    public static boolean awaitDiscard(NetworkGame game) {
        if (game.getMoves().isEmpty()) {
            return false;
        }
        PlayerMoveResponse last = game.getMoves().getLast();
        return last.getAction() == 1 && last.isMustDiscard();
    }

    /**
     * Adds each resource's per-turn income to its amount, with no upper limit applied here.
     */
    private static void updateResources(PlayerInfo player) {
        Iterator<GameResource> iterator = player.getResources().iterator();
        while (iterator.hasNext()) {
            GameResource resource = iterator.next();
            resource.setAmount(resource.getAmount() + resource.getPerTurn());
        }
    }

    /**
     * Reads costs from the application-wide card collection rather than a passed-in one, and sets
     * each hand card's canBeUsed flag.
     */
    public static void checkCards(PlayerInfo playerInfo) {
        ArchmageApplication app = ArchmageApplication.getArchmageApplication();
        for (PlayerCard card : playerInfo.getCards()) {
            card.setCanBeUsed(cardCanBeUsed(playerInfo,
                    app.getCards().getCardById(card.getCardId())));
        }
    }

    private static boolean cardCanBeUsed(PlayerInfo playerInfo, Card card) {
        return (card.getBrick() <= playerInfo.getResource(GameResourceType.BRICKS).getAmount() &&
                card.getZoo() <= playerInfo.getResource(GameResourceType.RECRUITS).getAmount() &&
                card.getMagic() <= playerInfo.getResource(GameResourceType.MAGIC).getAmount());
    }
}
