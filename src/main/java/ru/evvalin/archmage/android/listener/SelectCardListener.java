/*
 * Handles taps in a card selection grid. The tapped card is toggled for the given side through the
 * activity. The card view's hidden state is then set from whether the card is now in the
 * computer's or the player's configured list, and a pen-click sound plays. A type of "enemy",
 * ignoring case, selects the computer list and any other value selects the player list.
 */
package ru.evvalin.archmage.android.listener;

import android.view.View;
import android.widget.AdapterView;

import ru.evvalin.R;
import ru.evvalin.archmage.android.activity.SelectCardsActivity;
import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.view.CardView;

public class SelectCardListener implements AdapterView.OnItemClickListener {
    private SelectCardsActivity callBackActivity;
    private String type;

    public SelectCardListener(SelectCardsActivity callBackActivity, String type) {
        this.callBackActivity = callBackActivity;
        this.type = type;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Every item view in the grid is taken to be a CardView.
        CardView cardView = (CardView) v;
        Integer cardId = cardView.getCard().getId();

        callBackActivity.toggleCard(cardId, type);

        if ("enemy".equalsIgnoreCase(type)) {
            // Read after toggleCard, so a card is hidden exactly when the toggle left it out of
            // the computer list.
            cardView.setHide(!ArchmageApplication.getArchmageApplication().getPlayerConfiguration().getComputerCards()
                    .contains(cardId));
        } else {
            // The same rule, checked against the player's list.
            cardView.setHide(!ArchmageApplication.getArchmageApplication().getPlayerConfiguration().getPlayerCards()
                    .contains(cardId));
        }
        callBackActivity.playMediaSound(R.raw.pen_clicking);
    }
}
