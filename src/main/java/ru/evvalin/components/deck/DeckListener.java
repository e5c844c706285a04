package ru.evvalin.components.deck;

import android.view.View;

/**
 * Callbacks from the deck of card views to the game.
 */
public interface DeckListener {

	/**
	 * The deck got its first layout pass, so its size is known.
	 */
	void deckInitializationComplete();

	/**
	 * A played or incoming card reached its place; view is its CardImageView.
	 */
	void animationEnd(View view);

	/**
	 * Shows or hides the discard sign on the card held by the given container.
	 */
	void setDiscardSign(View view, boolean visible);
}
