/*
 * Each test builds a fresh two-player game through Rules and calls a static GameUtil or
 * NetworkGame method directly, with no Robolectric runner and no application. The win cases all go
 * through end. end places one empty move in the game so that checkGameStatus has a last move to
 * record its GameEnd on. Each case is then read from that move.
 */
package ru.evvalin.archmage.model.helper;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.evvalin.archmage.model.NetworkGame;
import ru.evvalin.archmage.model.PlayerCard;
import ru.evvalin.archmage.model.WinCondition;
import ru.evvalin.archmage.model.game.GameEnd;
import ru.evvalin.archmage.model.game.GameResourceType;
import ru.evvalin.archmage.model.game.PlayerInfo;
import ru.evvalin.archmage.model.game.PlayerMoveResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.evvalin.archmage.model.helper.Rules.card;
import static ru.evvalin.archmage.model.helper.Rules.effect;

/**
 * The rules of GameUtil that need no card collection of the application: the win check, the
 * cost check, the opening hand and the pending discard.
 */
public class GameUtilTest {

    /** Runs the win check after one move on a game with the given towers and magic stocks. */
    private static GameEnd end(int ownerTower, int enemyTower, int ownerMagic, int enemyMagic) {
        // Both players get the given tower, wall 5, 10 of each resource and income 2; only magic
        // is overwritten afterwards.
        PlayerInfo owner = Rules.player(1, ownerTower, 5, 10, 2);
        PlayerInfo enemy = Rules.player(2, enemyTower, 5, 10, 2);
        owner.getResource(GameResourceType.MAGIC).setAmount(ownerMagic);
        enemy.getResource(GameResourceType.MAGIC).setAmount(enemyMagic);
        NetworkGame game = Rules.game(owner, enemy);
        // checkGameStatus writes its result onto the last move, so the list must hold one. With
        // this single move, a finished game reports movesCount 1.
        game.getMoves().add(new PlayerMoveResponse());
        boolean ended = GameUtil.checkGameStatus(game);
        GameEnd end = game.getLastMove().getGameEnd();
        // The returned flag must agree with whether a GameEnd was recorded.
        assertEquals(end != null, ended);
        return end;
    }

    @Test
    public void winConditions() {
        // Equal towers of 20 and magic 10 on both sides meet no condition.
        assertNull(end(20, 20, 10, 10));

        // With the enemy tower at 0, the owner (id 1) wins by DESTROY, and isWinner is true
        // because the owner is the local player.
        GameEnd destroy = end(20, 0, 10, 10);
        assertEquals(WinCondition.DESTROY, destroy.getWinCondition());
        assertTrue(destroy.isWinner());
        assertEquals(1, destroy.getWinPlayerId());
        assertEquals(1, destroy.getMovesCount());

        // An enemy tower of 100, the maxTower set by Rules.player, gives a TOWER win to player 2.
        GameEnd tower = end(20, 100, 10, 10);
        assertEquals(WinCondition.TOWER, tower.getWinCondition());
        assertFalse("only the local player's win is a victory", tower.isWinner());
        assertEquals(2, tower.getWinPlayerId());

        // Magic 400 wins by RESOURCE. Tower 99 and magic 399 win nothing, so both limits are met
        // at 100 and 400 but not one below.
        assertEquals(WinCondition.RESOURCE, end(20, 20, 400, 10).getWinCondition());
        assertNull(end(99, 20, 399, 10));
        assertEquals("destroying outranks building", WinCondition.DESTROY, end(100, 0, 10, 10).getWinCondition());

        // The owner destroys the enemy tower while the enemy holds 400 magic. Both sides meet a
        // condition, which gives PARITY with winPlayerId -1.
        GameEnd parity = end(20, 0, 10, 400);
        assertEquals(WinCondition.PARITY, parity.getWinCondition());
        assertEquals(-1, parity.getWinPlayerId());
        assertFalse(parity.isWinner());
    }

    @Test
    public void aCardIsAffordableUpToTheWholeStock() {
        // The player holds 10 of each resource: a cost of exactly 10 in all three passes, while 11
        // recruits (zoo) fails.
        PlayerInfo player = Rules.player(1, 20, 5, 10, 2);
        assertTrue(GameUtil.isCardCanBeUsedByPlayer(player, card(1, "magic", 10, 10, 10, effect("ATTACK", "1", 1))));
        assertFalse(GameUtil.isCardCanBeUsedByPlayer(player, card(2, "magic", 0, 0, 11, effect("ATTACK", "1", 1))));
    }

    @Test
    public void openingHandTakesSixDistinctCardsOfTheDeck() {
        NetworkGame game = Rules.game(Rules.player(1, 20, 5, 10, 2), Rules.player(2, 20, 5, 10, 2));
        // Eight ids for a six-card hand, so the hand must be drawn without repeats.
        List<Integer> deck = new ArrayList<Integer>(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8));
        // The last argument is the id of the player the cards are dealt to.
        List<PlayerCard> hand = GameUtil.getNewCards(game, deck, 2);
        assertEquals(6, hand.size());
        Set<Integer> uniq = new HashSet<Integer>();
        for (PlayerCard card : hand) {
            assertEquals(2, card.getPlayerId());
            assertTrue(deck.contains(card.getCardId()));
            uniq.add(card.getUniqId());
        }
        // Unique ids and card ids must each give six distinct values.
        assertEquals(6, uniq.size());
        assertEquals(6, new HashSet<Integer>(Rules.cardIds(hand)).size());
    }

    @Test
    public void aDiscardIsAwaitedOnlyAfterAnAppliedDiscardForAnotherCard() {
        NetworkGame game = Rules.game(Rules.player(1, 20, 5, 10, 2), Rules.player(2, 20, 5, 10, 2));
        // With no moves yet, no discard is awaited.
        assertFalse(GameUtil.awaitDiscard(game));
        PlayerMoveResponse move = new PlayerMoveResponse();
        move.setAction(1);
        move.setMustDiscard(true);
        game.getMoves().add(move);
        assertTrue(GameUtil.awaitDiscard(game));
        // The same move turned into a discard (action 0): mustDiscard on its own does not make a
        // discard awaited.
        move.setAction(0);
        assertFalse(GameUtil.awaitDiscard(game));
    }

    @Test
    public void aNullMoveIsNotKept() {
        NetworkGame game = Rules.game(Rules.player(1, 20, 5, 10, 2), Rules.player(2, 20, 5, 10, 2));
        // Adding null must not throw; the move added after it must be found by its id and returned
        // as the last move.
        game.addMove(null);
        PlayerMoveResponse move = new PlayerMoveResponse();
        move.setId(1);
        game.addMove(move);
        assertTrue(game.hasMove(1));
        assertEquals(move, game.getLastMove());
    }
}
