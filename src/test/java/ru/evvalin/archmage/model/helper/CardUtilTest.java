/*
 * Plain JUnit tests of card effects and costs, built with the Rules helpers. Each test places two
 * players in a game, has the owner play a card through play(), and checks towers, walls,
 * resources, incomes or hands with worked numbers. play() builds a card collection from the known
 * cards plus the played one, so effects that look up cards held in a hand find them.
 */
package ru.evvalin.archmage.model.helper;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.evvalin.archmage.model.Card;
import ru.evvalin.archmage.model.NetworkGame;
import ru.evvalin.archmage.model.PlayerCard;
import ru.evvalin.archmage.model.PlayerCardAction;
import ru.evvalin.archmage.model.game.PlayerInfo;
import ru.evvalin.archmage.model.game.PlayerMoveResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static ru.evvalin.archmage.model.game.GameResourceType.BRICKS;
import static ru.evvalin.archmage.model.game.GameResourceType.MAGIC;
import static ru.evvalin.archmage.model.game.GameResourceType.RECRUITS;
import static ru.evvalin.archmage.model.helper.Rules.amount;
import static ru.evvalin.archmage.model.helper.Rules.card;
import static ru.evvalin.archmage.model.helper.Rules.cardIds;
import static ru.evvalin.archmage.model.helper.Rules.effect;
import static ru.evvalin.archmage.model.helper.Rules.give;
import static ru.evvalin.archmage.model.helper.Rules.perTurn;

/**
 * Card effects and costs as GameUtil.applyCard plays them (CardUtil, TowerProcessing): the owner
 * (id 1) plays against the enemy (id 2); both start with tower 20, wall 5, 10 of each resource
 * and income 2.
 */
public class CardUtilTest {

    private PlayerInfo me;
    private PlayerInfo foe;
    private NetworkGame game;
    /**
     * Cleared by setUp, which some tests call again midway to start from the same state.
     */
    private final List<Card> known = new ArrayList<Card>();

    @Before
    public void setUp() {
        me = Rules.player(1, 20, 5, 10, 2);
        foe = Rules.player(2, 20, 5, 10, 2);
        game = Rules.game(me, foe);
        known.clear();
    }

    /** Cards that hands may hold, so the collection knows them. */
    private void know(Card... cards) {
        known.addAll(Arrays.asList(cards));
    }

    /** Plays the card for the owner and returns the weight the computer gives the move. */
    private float play(Card card) {
        // Copied so the played card doesn't end up in known for the next play.
        List<Card> all = new ArrayList<Card>(known);
        all.add(card);
        return GameUtil.applyCard(new PlayerCard(card.getId(), 999, me.getId()), game,
                new CardsCollection(all, null, "test")).getWeight();
    }

    @Test
    public void damageGoesThroughTheWallAndTheCostIsPaid() {
        // 8 damage: the wall of 5 takes 5 and the tower loses 3, from 20 to 17; the cost leaves 10
        // − 3 = 7 recruits.
        play(card(1, "recruits", 0, 0, 3, effect("ATTACK", "8", 8)));
        assertEquals(0, (int) foe.getWall());
        assertEquals(17, (int) foe.getTower());
        assertEquals(7, amount(me, RECRUITS));

        play(card(2, "fire", 0, 0, 0, effect("ATTACK_TOWER", "4", 4), effect("ATTACK_OWN_WALL", "2", 2)));
        // 17 − 4 = 13, and the own wall drops 5 − 2 = 3.
        assertEquals(13, (int) foe.getTower());
        assertEquals(3, (int) me.getWall());

        foe.setWall(3);
        play(card(3, "fire", 0, 0, 0, effect("ATTACK_WALL", "5", 5)));
        assertEquals("a wall never drops below 0", 0, (int) foe.getWall());

        foe.setWall(20);
        play(card(4, "quarry", 0, 0, 0, effect("ATTACK_WALL", "0.25", 0.25f)));
        // A quarter of 20 is 5, so 15 is left.
        assertEquals("a fraction takes that share of the wall", 15, (int) foe.getWall());

        play(card(5, "recruits", 0, 0, 0, effect("ATTACK_OWN", "5", 5)));
        assertEquals(0, (int) me.getWall());
        // Own wall 3 from the second card soaks 3 of the 5; the tower loses 2.
        assertEquals(18, (int) me.getTower());

        me.setWall(7);
        play(card(6, "recruits", 0, 0, 0, effect("ATTACK_BY_WALL", "1", 1)));
        // Damage equals the own wall of 7: 15 − 7 = 8, and the own wall is spent.
        assertEquals(8, (int) foe.getWall());
        assertEquals(0, (int) me.getWall());
    }

    @Test
    public void resourceEffectsReachTheNamedSideWithTheirFloors() {
        play(card(1, "quarry", 0, 0, 0,
                effect("ATTACK_BRICK", "15", 15),
                effect("GRAIN_MAGIC", "4", 4),
                effect("GRAIN_OWN_ZOO", "3", 3),
                effect("ATTACK_PER_TURN_ZOO", "5", 5),
                effect("GRAIN_PER_TURN_OWN_BRICK", "1", 1)));
        // 15 against 10 bricks stops at 0.
        assertEquals(0, amount(foe, BRICKS));
        assertEquals("GRAIN_ without OWN feeds the enemy", 14, amount(foe, MAGIC));
        assertEquals(13, amount(me, RECRUITS));
        // Income 2 minus 5 is held at 1.
        assertEquals("income never drops below 1", 1, perTurn(foe, RECRUITS));
        // Own brick income 2 + 1 = 3.
        assertEquals(3, perTurn(me, BRICKS));

        play(card(2, "magic", 0, 0, 0, effect("ATTACK_MAGIC", "20", 20), effect("STEAL", "0.5", 0.5f)));
        assertEquals(0, amount(foe, MAGIC));
        // Magic 14 falls to 0, and half of the 14 lost is added to the owner's 10.
        assertEquals("half of the 14 the enemy lost", 17, amount(me, MAGIC));

        play(card(3, "magic", 0, 0, 0, effect("INCREASE_RESOURCES", "1", 1)));
        assertEquals(13, amount(me, BRICKS));
        assertEquals(19, amount(me, MAGIC));
        // One turn of income is added: bricks 10 + 3, magic 17 + 2, recruits 13 + 2.
        assertEquals(15, amount(me, RECRUITS));
    }

    @Test
    public void conditionsReadTheStateBeforeTheMove() {
        foe.getResource(BRICKS).setPerTurn(3);
        Card motherLode = card(1, "quarry", 0, 0, 0,
                effect("GRAIN_PER_TURN_OWN_BRICK", "1", 1),
                effect("GRAIN_PER_TURN_OWN_BRICK", "1", 1, "LESS", "BRICK_PER_TURN", "BRICK_PER_TURN"));
        play(motherLode);
        assertEquals("2 < 3 before the move, so both apply", 4, perTurn(me, BRICKS));
        play(motherLode);
        // 4 < 3 fails now, so only the plain +1 applies.
        assertEquals(5, perTurn(me, BRICKS));

        Card rebirth = card(2, "life", 0, 0, 0, effect("SET_OWN_TOWER", "25", 25, "LESS", "TOWER", "15"));
        play(rebirth);
        assertEquals(20, (int) me.getTower());
        me.setTower(10);
        play(rebirth);
        // Tower 10 is below 15, so it is set to 25.
        assertEquals(25, (int) me.getTower());

        Card doom = card(3, "death", 0, 0, 0,
                effect("ATTACK_TOWER", "15", 15, "EQUAL", "ZERO", "WALL"),
                effect("ATTACK", "6", 6, "NOT_EQUAL", "ZERO", "WALL"));
        play(doom);
        assertEquals(0, (int) foe.getWall());
        assertEquals("only the else branch: 6 through a wall of 5", 19, (int) foe.getTower());
        play(doom);
        // Wall 0 now, so the tower attack applies: 19 − 15 = 4.
        assertEquals(4, (int) foe.getTower());
    }

    @Test
    public void effectSizeCanCountCardsAndResources() {
        Card attack = card(10, "recruits", 0, 0, 0, effect("ATTACK", "1", 1));
        Card build = card(11, "magic", 0, 0, 0, effect("GRAIN_OWN_TOWER", "1", 1));
        Card fire = card(12, "fire", 0, 0, 0, effect("ATTACK", "1", 1));
        know(attack, build, fire);
        give(foe, game, 10);
        give(foe, game, 10);
        give(foe, game, 11);
        give(me, game, 12);
        give(me, game, 12);

        play(card(1, "recruits", 0, 0, 0, effect("ATTACK", "ENEMY_ATTACK_CARDS", 2)));
        // Two attack cards in the enemy hand make 4 damage: wall 5 − 4 = 1.
        assertEquals("2 per attack card in the enemy hand", 1, (int) foe.getWall());
        play(card(2, "fire", 0, 0, 0, effect("ATTACK", "OWN_FIRE", 3)));
        // Two own fire cards make 6: 1 to the wall, 5 to the tower.
        assertEquals("3 per own fire card", 15, (int) foe.getTower());
        play(card(3, "magic", 0, 0, 0, effect("GRAIN_OWN_TOWER", "MAGIC_PER_TURN", 1)));
        // Own magic income 2 gives 20 + 2.
        assertEquals("1 per own magic income", 22, (int) me.getTower());
        play(card(4, "fire", 0, 0, 0, effect("ATTACK", "4", 4, "GREAT_EQUAL", "FIRE", "2")));
        assertEquals(11, (int) foe.getTower());
        // The two own fire cards are attack cards: 11 − 2 = 9.
        play(card(5, "recruits", 0, 0, 0, effect("ATTACK", "OWN_ATTACK_CARDS", 1)));
        assertEquals("1 per attack card in the own hand", 9, (int) foe.getTower());
    }

    @Test
    public void theLastCardIsNotPlayedBackOnItsOwnPlayer() {
        // ids beyond the small Integer cache, each read on its own as a restored battle has them
        me = Rules.player(1000, 20, 5, 10, 2);
        foe = Rules.player(2000, 20, 5, 10, 2);
        game = Rules.game(me, foe);
        PlayerMoveResponse last = new PlayerMoveResponse();
        // The last move was made by player 1000, the one about to play, so the enemy is left
        // untouched.
        last.setOwner(Rules.player(1000, 30, 5, 10, 2));
        last.setEnemy(Rules.player(2000, 20, 5, 10, 2));
        game.getMoves().add(last);
        play(card(1, "death", 0, 0, 0, effect("ATTACK_BY_LAST_CARD", "1", 1)));
        assertEquals(5, (int) foe.getWall());
        assertEquals(20, (int) foe.getTower());
    }

    @Test
    public void discardingTheHandWeighsTheResourceCardsInIt() {
        Card gain = card(10, "magic", 0, 0, 0, effect("GRAIN_OWN_MAGIC", "3", 3));
        Card plain = card(11, "recruits", 0, 0, 0, effect("ATTACK", "1", 1));
        Card discardOwn = card(1, "soul", 0, 0, 0, effect("DISCARD_OWN", "1", 1));
        know(gain, plain);
        give(me, game, 11);
        float withPlain = play(discardOwn);
        // Rebuilds the players and the game so that the second play differs only in the hand.
        setUp();
        know(gain, plain);
        give(me, game, 10);
        assertEquals("a magic gain card counts while magic is low", 2f, play(discardOwn) - withPlain, 0.001f);
    }

    @Test
    public void swapsAndEqualisersMoveValuesBetweenPlayers() {
        foe.setWall(12);
        foe.setTower(30);
        foe.getResource(BRICKS).setPerTurn(4);
        foe.getResource(RECRUITS).setAmount(25);
        play(card(1, "soul", 0, 0, 0,
                effect("SWITCH_WALL", "1", 1),
                effect("TOWER_EQUAL", "1", 1, "LESS", "TOWER", "TOWER"),
                effect("SWITCH_BRICK_PER_TURN", "1", 1),
                effect("ENEMY_ZOO_EQUAL", "1", 1, "LESS", "ZOO", "ZOO")));
        assertEquals(12, (int) me.getWall());
        assertEquals(5, (int) foe.getWall());
        assertEquals(30, (int) me.getTower());
        assertEquals(4, perTurn(me, BRICKS));
        assertEquals(2, perTurn(foe, BRICKS));
        // Wall 5 ↔ 12, tower raised to the enemy's 30, brick income 2 ↔ 4, enemy recruits lowered
        // from 25 to the owner's 10.
        assertEquals(10, amount(foe, RECRUITS));
    }

    @Test
    public void handEffectsMarkStealAndChangeCards() {
        know(card(10, "recruits", 5, 0, 0, effect("ATTACK", "1", 1)),
                card(11, "death", 9, 0, 0, effect("ATTACK", "1", 1), effect("CANT_DISCARDED", "0", 0)),
                card(12, "magic", 2, 0, 0, effect("GRAIN_OWN_TOWER", "1", 1)));
        give(foe, game, 10);
        give(foe, game, 11);
        give(foe, game, 12);

        play(card(1, "soul", 0, 0, 0, effect("STEAL_CARDS", "1", 1)));
        // Card 11 costs more but can't be discarded, so 10 (cost 5) is taken before 12 (cost 2).
        assertEquals("the priciest card that may be discarded", Arrays.asList(11, 12), cardIds(foe.getCards()));
        assertEquals(Arrays.asList(10), cardIds(me.getCards()));

        play(card(2, "soul", 0, 0, 0, effect("DISCARD_ENEMY", "1", 1)));
        assertNull(foe.getCards().get(0).getAction());
        // The first enemy card, 11, can't be discarded and stays unmarked.
        assertEquals(PlayerCardAction.DISCARD, foe.getCards().get(1).getAction());

        give(me, game, 12);
        play(card(3, "death", 0, 0, 0, effect("CHANGE", "12x10", 1)));
        List<Integer> kept = new ArrayList<Integer>();
        for (PlayerCard card : me.getCards()) {
            if (card.getAction() == null) {
                kept.add(card.getCardId());
            }
        }
        // The owner's 12 is swapped for a 10.
        assertEquals(Arrays.asList(10, 10), kept);
    }

    @Test
    public void towerPowersAct() {
        Card cheap = card(1, "magic", 2, 3, 0, effect("GRAIN_OWN_WALL", "1", 1));
        me.setTowerName("archmage");
        play(cheap);
        assertEquals("archmage regains one of each resource the card costs", 9, amount(me, MAGIC));
        assertEquals(8, amount(me, BRICKS));
        assertEquals(10, amount(me, RECRUITS));

        setUp();
        foe.setTowerName("barraks");
        play(card(2, "recruits", 0, 0, 2, effect("ATTACK", "1", 1)));
        assertEquals("an enemy barraks gains 2 recruits from a zoo card", 12, amount(foe, RECRUITS));

        setUp();
        foe.setTowerName("fortress");
        play(card(3, "fire", 0, 0, 0, effect("ATTACK_TOWER", "5", 5)));
        // A fortress takes one less of the 5: 20 − 4.
        assertEquals(16, (int) foe.getTower());

        setUp();
        me.setTowerName("assasin");
        play(card(4, "recruits", 0, 0, 0, effect("ATTACK", "3", 3)));
        assertEquals(2, (int) foe.getWall());
        // 3 damage: wall 5 − 3 = 2, then one more from the tower.
        assertEquals("an assasin takes one more tower", 19, (int) foe.getTower());

        setUp();
        me.setTowerName("fortress");
        play(card(5, "fire", 0, 0, 0, effect("ATTACK_OWN_TOWER", "2", 2)));
        assertEquals(18, (int) me.getTower());
        assertEquals("a falling fortress raises the enemy tower", 21, (int) foe.getTower());
    }
}
