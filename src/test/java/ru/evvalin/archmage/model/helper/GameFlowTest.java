/*
 * Plays single moves through GameUtil.applyCardFromUI and GameUtil.discardCard, and asks
 * AIUtil.getCard for the computer's choice. After each move or choice it checks resources, towers,
 * walls, hand marks and whose turn it is. setUp registers the Robolectric application as the
 * static application and loads a fixed card collection into it, and tearDown resets those statics
 * so no test sees another's state. Each test first puts cards into hands with hand. It then calls
 * apply or discard, which mark the card's action before handing it to GameUtil, just as the battle
 * screen does.
 */
package ru.evvalin.archmage.model.helper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ru.evvalin.archmage.TestSupport;
import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.model.Card;
import ru.evvalin.archmage.model.NetworkGame;
import ru.evvalin.archmage.model.PlayerCard;
import ru.evvalin.archmage.model.PlayerCardAction;
import ru.evvalin.archmage.model.game.PlayerInfo;
import ru.evvalin.archmage.model.game.PlayerMoveResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.evvalin.archmage.model.game.GameResourceType.BRICKS;
import static ru.evvalin.archmage.model.game.GameResourceType.MAGIC;
import static ru.evvalin.archmage.model.game.GameResourceType.RECRUITS;
import static ru.evvalin.archmage.model.helper.Rules.amount;
import static ru.evvalin.archmage.model.helper.Rules.card;
import static ru.evvalin.archmage.model.helper.Rules.effect;
import static ru.evvalin.archmage.model.helper.Rules.give;

/**
 * Moves as the battle screen makes them (GameUtil.applyCardFromUI, discardCard) and the
 * computer's choice (AIUtil), which read the card collection of the application. Cards 1-20 build
 * a wall, 21-30 attack; both decks hold 1-30.
 */
@RunWith(RobolectricTestRunner.class)
public class GameFlowTest {

    /**
     * Ids of the special cards sit outside 1-30. They are never added to either player's available
     * list, so they reach a hand only through hand.
     */
    private static final int PLAY_AGAIN = 40, DISCARD_FOR_ANOTHER = 41, DISCARD_ENEMY_ATTACK = 42,
            STUCK = 43, DEAR = 44, LETHAL = 45, TOWER = 46;

    /**
     * All four are rebuilt by every setUp; the last test calls setUp a second time to start over
     * inside one test.
     */
    private CardsCollection cards;
    private PlayerInfo me;
    private PlayerInfo foe;
    private NetworkGame game;

    @Before
    public void setUp() {
        // card takes its costs as magic, brick, zoo. The plain cards cost one brick (1-20) or one
        // recruit (21-30), so a player holding 10 of each resource can always pay for them.
        List<Card> all = new ArrayList<Card>();
        for (int id = 1; id <= 20; id++) {
            all.add(card(id, "quarry", 0, 1, 0, effect("GRAIN_OWN_WALL", "1", 1)));
        }
        for (int id = 21; id <= 30; id++) {
            all.add(card(id, "recruits", 0, 0, 1, effect("ATTACK", "1", 1)));
        }
        // PLAY_AGAIN, DISCARD_FOR_ANOTHER and DISCARD_ENEMY_ATTACK cost 1 magic. STUCK and DEAR
        // cost 50 magic, more than the 10 a player holds. LETHAL costs 5 recruits and attacks for
        // 10, and TOWER costs one brick.
        all.add(card(PLAY_AGAIN, "magic", 1, 0, 0, effect("GRAIN_OWN_TOWER", "1", 1), effect("PLAY_AGAIN", "0", 0)));
        all.add(card(DISCARD_FOR_ANOTHER, "soul", 1, 0, 0, effect("ATTACK", "2", 2), effect("DISCARD_CARD_FOR_ANOTHER", "0", 0)));
        all.add(card(DISCARD_ENEMY_ATTACK, "life", 1, 0, 0, effect("DISCARD_ENEMY_ATTACK", "0", 0)));
        all.add(card(STUCK, "death", 50, 0, 0, effect("ATTACK", "30", 30), effect("CANT_DISCARDED", "0", 0)));
        all.add(card(DEAR, "magic", 50, 0, 0, effect("GRAIN_OWN_TOWER", "40", 40)));
        all.add(card(LETHAL, "recruits", 0, 0, 5, effect("ATTACK", "10", 10)));
        all.add(card(TOWER, "quarry", 0, 1, 0, effect("GRAIN_OWN_TOWER", "2", 2)));

        ArchmageClientApplication app = (ArchmageClientApplication) RuntimeEnvironment.getApplication();
        // The Robolectric application becomes the static instance before the cards are loaded into
        // it; tearDown undoes this.
        ArchmageApplication.setArchmageApplication(app);
        app.setApplicationVersion();
        app.initCardsCollecton(all);
        cards = app.getCards();

        // Both players start with tower 20, wall 5, 10 of each resource and income 2, so one
        // income turn takes a stock from 10 to 12.
        me = Rules.player(1, 20, 5, 10, 2);
        foe = Rules.player(2, 20, 5, 10, 2);
        // Both decks hold only ids 1-30, none of the special cards.
        for (int id = 1; id <= 30; id++) {
            me.getAvailable().add(id);
            foe.getAvailable().add(id);
        }
        // Rules.game makes player 1 the waiting player, so the first move is mine.
        game = Rules.game(me, foe);
    }

    @After
    public void tearDown() {
        TestSupport.resetStatics();
    }

    /**
     * Gives every id in order and returns the first card given, which is the one the test goes on
     * to play; with no ids it returns null.
     */
    private PlayerCard hand(PlayerInfo player, int... ids) {
        PlayerCard first = null;
        for (int id : ids) {
            PlayerCard card = give(player, game, id);
            first = first == null ? card : first;
        }
        return first;
    }

    /**
     * The action is set before GameUtil sees the card.
     */
    private void apply(PlayerCard card) {
        card.setAction(PlayerCardAction.APPLY);
        GameUtil.applyCardFromUI(card, game, cards);
    }

    private void discard(PlayerCard card) {
        card.setAction(PlayerCardAction.DISCARD);
        // Marks the card DISCARD and passes null as the third argument of discardCard.
        GameUtil.discardCard(card, game, null, cards);
    }

    /**
     * Cards marked APPLY or DISCARD by a move stay in the player's list, so only the count of
     * cards with no action shows what is still in play.
     */
    private static int unmarked(PlayerInfo player) {
        int count = 0;
        for (PlayerCard card : player.getCards()) {
            count += card.getAction() == null ? 1 : 0;
        }
        return count;
    }

    @Test
    public void aPlayedCardPassesTheTurnAndTheNextPlayerGetsIncome() {
        // hand returns card 1, which costs one brick and adds one to the wall.
        PlayerCard played = hand(me, 1, 2, 3, 4, 5);
        PlayerCard again = hand(me, PLAY_AGAIN);
        hand(foe, 21, 22, 23, 24, 25, 26);

        // Expected after card 1: me 10-1 = 9 bricks and wall 5+1 = 6, with no income. Me still has
        // 6 unmarked cards, so one was drawn for the card played. The turn passes to player 2,
        // whose bricks and magic rise by the income of 2, from 10 to 12.
        apply(played);
        PlayerMoveResponse move = game.getLastMove();
        assertEquals(1, (int) move.getAction());
        assertEquals(1, (int) move.getCardId());
        assertEquals(played.getUniqId(), move.getCardUniqId());
        assertEquals(1, (int) move.getOwner().getId());
        assertFalse(me.getCards().contains(played));
        assertEquals(6, unmarked(me));
        assertEquals(6, unmarked(foe));
        assertEquals(2, (int) game.getWaitPlayerId());
        assertEquals("cost paid, no income for the mover", 9, amount(me, BRICKS));
        assertEquals(6, (int) me.getWall());
        assertEquals(12, amount(foe, BRICKS));
        assertEquals(12, amount(foe, MAGIC));

        // PLAY_AGAIN is applied while waitPlayerId is already 2. It costs 1 magic (10 to 9), adds
        // 1 to the tower (20 to 21) and leaves the turn with player 1.
        apply(again);
        assertEquals("PLAY_AGAIN keeps the turn", 1, (int) game.getWaitPlayerId());
        assertEquals("and the enemy gets no income", 12, amount(foe, BRICKS));
        assertEquals(9, amount(me, MAGIC));
        assertEquals(21, (int) me.getTower());
    }

    @Test
    public void discardsCostNothingAndAForcedDiscardKeepsTheTurn() {
        // thrown is card 1, forcing is DISCARD_FOR_ANOTHER, and answer is card 21, the first card
        // in the enemy's hand.
        PlayerCard thrown = hand(me, 1, 2, 3, 4, 5);
        PlayerCard forcing = hand(me, DISCARD_FOR_ANOTHER);
        PlayerCard answer = hand(foe, 21, 22, 23, 24, 25, 26);

        // A discard records action 0, leaves bricks at 10 and the wall at 5, and still passes the
        // turn, paying the enemy its income (10 to 12).
        discard(thrown);
        assertEquals(0, (int) game.getLastMove().getAction());
        assertEquals(10, amount(me, BRICKS));
        assertEquals(5, (int) me.getWall());
        assertEquals(2, (int) game.getWaitPlayerId());
        assertEquals(12, amount(foe, BRICKS));

        // The move gets the mustDiscard flag and awaitDiscard reports a pending discard. The turn
        // is still with 2, and the enemy's bricks rise again by the income (12 to 14).
        apply(forcing);
        assertTrue(game.getLastMove().isMustDiscard());
        assertTrue(GameUtil.awaitDiscard(game));
        assertEquals(2, (int) game.getWaitPlayerId());
        assertEquals(14, amount(foe, BRICKS));

        // The enemy's discard clears the pending discard and keeps the turn with 2, so my magic
        // stays at 10-1 = 9 with no income added.
        discard(answer);
        assertFalse(GameUtil.awaitDiscard(game));
        assertEquals("the enemy discards and moves again", 2, (int) game.getWaitPlayerId());
        assertEquals("so the player gets no income", 9, amount(me, MAGIC));
    }

    @Test
    public void discardingTheEnemyAttackCardsAlsoKeepsThemOutOfItsDraw() {
        // The special card comes first, so hand returns it. The enemy holds three attack cards
        // (21-23) and three wall cards (1-3).
        PlayerCard played = hand(me, DISCARD_ENEMY_ATTACK, 1, 2, 3, 4, 5);
        hand(foe, 21, 22, 23, 1, 2, 3);

        apply(played);
        // Every card over 20 must be marked DISCARD and every other card left unmarked, including
        // those drawn after the discard, so every replacement comes from 1-20. The count is 3 kept
        // plus 3 drawn, giving 6 unmarked.
        for (PlayerCard card : foe.getCards()) {
            boolean attack = card.getCardId() > 20;
            assertEquals("card " + card.getCardId(), attack ? PlayerCardAction.DISCARD : null, card.getAction());
        }
        assertEquals(6, unmarked(foe));
    }

    @Test
    public void computerPlaysItsStrongestAffordableCardOnCopies() {
        // Tower 5 and no wall leave me within reach of LETHAL's 10-point attack.
        me.setTower(5);
        me.setWall(0);
        hand(me, 1, 2, 3, 4, 5, 6);
        // The choice comes from foe's hand. TOWER is cheap but weak, DEAR costs 50 magic against
        // 10 held, and LETHAL costs 5 of the 10 recruits.
        hand(foe, TOWER, LETHAL, DEAR);

        // LETHAL is the only card that is both affordable and strong. Every check after the choice
        // compares the live state with its setUp values: foe tower 20, recruits 10, hand sizes 3
        // and 6, and no moves.
        PlayerCard choice = AIUtil.getCard(game, cards);
        assertEquals(LETHAL, (int) choice.getCardId());
        assertEquals(PlayerCardAction.APPLY, choice.getAction());
        assertEquals("the trial moves leave the live game alone", 5, (int) me.getTower());
        assertEquals(20, (int) foe.getTower());
        assertEquals(10, amount(foe, RECRUITS));
        assertEquals(3, foe.getCards().size());
        assertEquals(6, me.getCards().size());
        assertTrue(game.getMoves().isEmpty());
    }

    @Test
    public void computerDiscardsWhenItCannotPayOrMust() {
        // Neither card is affordable with 10 magic, and STUCK carries CANT_DISCARDED, so the only
        // move left is to discard DEAR.
        hand(foe, STUCK, DEAR);
        PlayerCard choice = AIUtil.getCard(game, cards);
        assertEquals(DEAR, (int) choice.getCardId());
        assertEquals(PlayerCardAction.DISCARD, choice.getAction());

        // A fresh setup inside the same test, so the second case runs on new players, a new game
        // and a new collection.
        setUp();
        // After my DISCARD_FOR_ANOTHER the computer must discard, even though TOWER and LETHAL are
        // affordable.
        PlayerCard forcing = hand(me, DISCARD_FOR_ANOTHER, 1, 2, 3, 4, 5);
        hand(foe, TOWER, LETHAL, 1, 2, 3, 4);
        apply(forcing);
        assertEquals(PlayerCardAction.DISCARD, AIUtil.getCard(game, cards).getAction());
    }
}
