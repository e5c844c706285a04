package ru.evvalin.components.deck;

import android.animation.Animator;
import android.util.Log;
import android.view.View;

import ru.evvalin.archmage.android.app.ArchmageApplication;

/**
 * Tells the deck listener that the card of an animation has arrived. Without a card (the hand
 * being dealt or rearranged) nothing is to be applied, so the end is only logged.
 */
public class BaseAnimatorListener implements Animator.AnimatorListener {

	protected final DeckController controller;
	protected final View card;

	public BaseAnimatorListener(DeckController controller, View card) {
		this.controller = controller;
		this.card = card;
	}

	@Override
	public void onAnimationStart(Animator animation) {
	}

	/**
	 * May be called directly with a null animation when there was nothing to animate.
	 */
	@Override
	public void onAnimationEnd(Animator animation) {
		Log.d(ArchmageApplication.APPLICATION_TAG, getClass().getSimpleName() + " > card: " + (card == null ? null : card.getTag()));
		if (card != null) {
			controller.deckListener.animationEnd(card);
		}
	}

	@Override
	public void onAnimationCancel(Animator animation) {
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}
}
