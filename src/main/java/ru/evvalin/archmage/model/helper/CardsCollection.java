/*
 * Holds the card definitions in three forms: the full list as given, a map from id to card for
 * lookups, and a selectable list. The selectable list leaves out the ids named in the
 * comma-separated "for.ignore" locale property, and those ids are kept apart. The constructor
 * marks each kept card as selectable. Hidden cards still go into the map, so getCardById finds
 * them, and unknown ids fall back to card 0. Queries filter by maximum cost or count a player's
 * hand by totem.
 */
package ru.evvalin.archmage.model.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import ru.evvalin.archmage.model.Card;
import ru.evvalin.archmage.model.PlayerCard;
import ru.evvalin.archmage.model.game.PlayerInfo;

public class CardsCollection {
    /**
     * Maps every card id, hidden ones included, to its card; with duplicate ids the later card
     * replaces the earlier one.
     */
    private HashMap<Integer, Card> cardsMap = new HashMap<Integer, Card>();
    private List<Card> cardsTotalList = new ArrayList<Card>();
    private List<Card> cardsList = new ArrayList<Card>();
    /**
     * Ids of the cards left out of the selectable list by "for.ignore".
     */
    private List<Integer> hidden = new ArrayList<Integer>();
    private String version;

    public CardsCollection(List<Card> cards, Properties locale, String version) {
        // Keeps the caller's list object itself, which getTotalList hands back and toString
        // counts.
        cardsTotalList = cards;
        this.version = version;
        String[] filter = null;
        // Filtering applies only when the locale defines the key. An empty value splits into one
        // empty token, which cardNotIn skips, so every card stays selectable.
        if (locale != null && locale.containsKey("for.ignore")) {
            filter = locale.getProperty("for.ignore", "").split(",");
        }
        for (int i = 0; i < cards.size(); i++) {
            Card card = cards.get(i);
            if (filter != null) {
                if (cardNotIn(card.getId(), filter)) {
                    card.setCanBeSelected(true);
                    cardsList.add(card);
                } else {
                    hidden.add(card.getId());
                }
            } else {
                card.setCanBeSelected(true);
                cardsList.add(card);
            }
            cardsMap.put(card.getId(), card);
        }
    }

    public String getVersion() {
        return version;
    }

    /**
     * Returns false when any non-empty token parses to the id: tokens "3", "", "7" reject id 7. A
     * token that is not a plain integer makes Integer.parseInt throw NumberFormatException.
     */
    private boolean cardNotIn(int cardId, String[] filter) {
        if (filter != null || filter.length > 0) {
            for (int i = 0; i < filter.length; i++) {
                if (filter[i].length() > 0) {
                    if (cardId == Integer.parseInt(filter[i])) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public Card getCardById(int id) {
        Card card = cardsMap.get(id);
        // Unknown ids fall back to the card stored under id 0, and to null if there is none.
        return (card != null) ? card : cardsMap.get(0);
    }

    /**
     * Searches only the selectable list, so hidden cards are never returned here.
     */
    public List<Card> getCardsByCost(int cost) {
        return getCardsByCost(cardsList, cost);
    }

    /**
     * Keeps cards whose maximum cost is at least the given cost: for cost 5, maximum costs 5 and 8
     * pass and 4 is dropped.
     */
    public List<Card> getCardsByCost(List<Card> list, int cost) {
        List<Card> result = new ArrayList<Card>();
        for (int i = 0; i < list.size(); i++) {
            Card card = list.get(i);
            if (card.getMaxCost() >= cost) {
                result.add(card);
            }
        }
        return result;
    }

    public List<Card> getCards() {
        return cardsList;
    }

    /**
     * Counts cards in the player's hand whose definition has the given totem, ignoring case. A
     * null hand counts as 0, and unknown ids are matched through the id 0 fallback.
     */
    public int getCardsCountByTotem(String totem, PlayerInfo player) {
        int result = 0;
        if (player.getCards() == null) {
            return 0;
        }
        for (int i = 0; i < player.getCards().size(); i++) {
            Card card = this.getCardById(player.getCards().get(i).getCardId());
            if (totem.equalsIgnoreCase(card.getTotem())) {
                result++;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // Reports the size of the full list, hidden cards included.
        return "CardsCollection{size:" + cardsTotalList.size() + "}";
    }

    public List<Card> getTotalList() {
        return cardsTotalList;
    }

    public List<Integer> getHidden() {
        return hidden;
    }
}
