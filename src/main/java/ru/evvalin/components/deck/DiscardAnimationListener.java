package ru.evvalin.components.deck;

import android.animation.Animator;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Ends the flight of a card the player applied or discarded: the card (child 0 of its container)
 * joins the played cards kept on the table and is handed to the deck listener.
 */
public class DiscardAnimationListener extends BaseAnimatorListener {

	public DiscardAnimationListener(View container, DeckController controller) {
		super(controller, ((LinearLayout) container).getChildAt(0));
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		controller.addPlayerView(card);
		super.onAnimationEnd(animation);
	}
}
