/*
 * Counts card animations through AnimationListener. When an animation ends, the moved card goes to
 * the CardListener's makeAMove, or, with no moved card, the pending extra action is ended.
 */
package ru.evvalin.archmage.android.activity.game.listener;

import android.animation.Animator;

import ru.evvalin.archmage.android.activity.game.CardImageView;
import ru.evvalin.archmage.android.listener.AnimationListener;

public class PlayerCardAnimationListener implements Animator.AnimatorListener {

    CardListener cardListener;
    protected CardImageView movedCard;

    /**
     * Used with setCardListener, which must be called before an animation ends, since
     * onAnimationEnd calls the listener.
     */
    PlayerCardAnimationListener() {
    }

    void setCardListener(CardListener cardListener) {
        this.cardListener = cardListener;
    }

    public PlayerCardAnimationListener(CardListener cardListener) {
        this.cardListener = cardListener;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        AnimationListener.increment();
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // movedCard is cleared after every end so that a reused instance does not pass on an
        // earlier card.
        if (movedCard != null) {
            AnimationListener.dicrement();
            cardListener.makeAMove(movedCard.getPlayerCard());
        } else {
            AnimationListener.cancel();
            cardListener.endExtraAction();
        }
        movedCard = null;

    }

    @Override
    public void onAnimationCancel(Animator animation) {
        AnimationListener.cancel();
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    public void setMovedCard(CardImageView movedCard) {
        this.movedCard = movedCard;
    }
}
