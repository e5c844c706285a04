/*
 * Orders cards by their totem's rank in a supplied map, then by card id among cards with the same
 * totem.
 */
package ru.evvalin.archmage.android.util;

import java.util.Comparator;
import java.util.HashMap;

import ru.evvalin.archmage.model.Card;

public class CardComparator implements Comparator {
    private HashMap<String, Integer> totemOrders;
    
    public CardComparator(HashMap<String, Integer> totemOrders) {
        this.totemOrders = totemOrders;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        Card left = (Card) lhs;
        Card right = (Card) rhs;
        // Every card's totem must be a key in the map; a missing key gives null, and compareTo
        // then throws NullPointerException.
        Integer leftOrder = this.totemOrders.get(left.getTotem());
        Integer rightOrder = this.totemOrders.get(right.getTotem());
        int compare = leftOrder.compareTo(rightOrder);
        if(compare == 0){
            // Ties on totem fall back to ascending id: ids 3 and 9 give a negative result.
            Integer leftSubOrder = new Integer(left.getId());
            Integer rightSubOrder = new Integer(right.getId());
            return leftSubOrder.compareTo(rightSubOrder);
        } else {
            return compare;
        }
    }
}
