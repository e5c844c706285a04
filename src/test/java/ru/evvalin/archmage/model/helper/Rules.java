/*
 * Builders for the rule tests. card and effect fill model objects field by field. player and game
 * set up a two-player NetworkGame with the owner to move. give puts a new PlayerCard into a hand.
 * The remaining helpers read resources and card ids back out for assertions.
 */
package ru.evvalin.archmage.model.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.evvalin.archmage.model.Card;
import ru.evvalin.archmage.model.CardEffect;
import ru.evvalin.archmage.model.NetworkGame;
import ru.evvalin.archmage.model.PlayerCard;
import ru.evvalin.archmage.model.game.GameResource;
import ru.evvalin.archmage.model.game.GameResourceType;
import ru.evvalin.archmage.model.game.PlayerInfo;

/**
 * Small builders for the rule tests: cards with just the effects under test and two players.
 */
final class Rules {

    private Rules() {
    }

    /**
     * Costs are given as magic, brick, zoo in that order. The effects are copied into a new
     * ArrayList because Arrays.asList alone has a fixed size, and with no effects the list is
     * empty.
     */
    static Card card(int id, String totem, int magic, int brick, int zoo, CardEffect... effects) {
        Card card = new Card();
        card.setId(id);
        card.setTitle("card " + id);
        card.setTotem(totem);
        card.setMagic(magic);
        card.setBrick(brick);
        card.setZoo(zoo);
        card.setEffect(new ArrayList<CardEffect>(Arrays.asList(effects)));
        return card;
    }

    static CardEffect effect(String action, String data, float count) {
        CardEffect effect = new CardEffect();
        effect.setAction(action);
        effect.setData(data);
        effect.setCount(count);
        return effect;
    }

    /**
     * Adds a comparison, a type and two arguments, to a plain effect.
     */
    static CardEffect effect(String action, String data, float count, String type, String arg1, String arg2) {
        CardEffect effect = effect(action, data, count);
        effect.setCompareType(type);
        effect.setCompareArg1(arg1);
        effect.setCompareArg2(arg2);
        return effect;
    }

    /** A player with the same stock and income of each resource, an empty hand and maxTower 100. */
    static PlayerInfo player(int id, int tower, int wall, int amount, int perTurn) {
        // The wall limit is also 100. The resource, hand and available lists are plain ArrayLists,
        // so tests can change and add to them.
        PlayerInfo player = new PlayerInfo();
        player.setId(id);
        player.setName("player " + id);
        player.setTower(tower);
        player.setWall(wall);
        player.setMaxTower(100);
        player.setMaxWall(100);
        player.setResources(new ArrayList<GameResource>(Arrays.asList(
                new GameResource(GameResourceType.BRICKS, amount, perTurn),
                new GameResource(GameResourceType.MAGIC, amount, perTurn),
                new GameResource(GameResourceType.RECRUITS, amount, perTurn))));
        player.setCards(new ArrayList<PlayerCard>());
        player.setAvailable(new ArrayList<Integer>());
        return player;
    }

    /**
     * The owner is set as the waiting player, so the owner makes the first move.
     */
    static NetworkGame game(PlayerInfo owner, PlayerInfo enemy) {
        NetworkGame game = new NetworkGame("test");
        game.setOwner(owner);
        game.setEnemy(enemy);
        game.setWaitPlayerId(owner.getId());
        return game;
    }

    /** Puts a card into the player's hand and returns it. */
    static PlayerCard give(PlayerInfo player, NetworkGame game, int cardId) {
        // The unique id comes from game.getNextCardId rather than from the caller.
        PlayerCard card = new PlayerCard(cardId, game.getNextCardId(), player.getId());
        player.getCards().add(card);
        return card;
    }

    static CardsCollection collection(Card... cards) {
        // Wraps the cards in a CardsCollection, with null as the second argument and "test" as the
        // third.
        return new CardsCollection(new ArrayList<Card>(Arrays.asList(cards)), null, "test");
    }

    /**
     * The resource is looked up by type; Rules.player creates all three types, so each lookup on
     * such a player finds one.
     */
    static int amount(PlayerInfo player, GameResourceType type) {
        return player.getResource(type).getAmount();
    }

    static int perTurn(PlayerInfo player, GameResourceType type) {
        return player.getResource(type).getPerTurn();
    }

    /**
     * Keeps the hand's order and any duplicates, so a set built from the result shows whether card
     * ids repeat.
     */
    static List<Integer> cardIds(List<PlayerCard> cards) {
        List<Integer> ids = new ArrayList<Integer>();
        for (PlayerCard card : cards) {
            ids.add(card.getCardId());
        }
        return ids;
    }
}
