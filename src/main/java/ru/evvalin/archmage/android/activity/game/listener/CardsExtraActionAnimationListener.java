/*
 * Animation callback for the player's card changes: each finished animation decrements the shared
 * AnimationListener counter, and once that counter allows card moves again it calls endExtraAction
 * on the card listener.
 */
package ru.evvalin.archmage.android.activity.game.listener;

import android.animation.Animator;

import ru.evvalin.archmage.android.activity.game.BattleActivity;
import ru.evvalin.archmage.android.listener.AnimationListener;

//слушатель инвалидации карт игрока
public class CardsExtraActionAnimationListener extends PlayerCardAnimationListener {

    CardsExtraActionAnimationListener(BattleActivity activity) {
        super(activity.getGameStateUIHolder().getActionListener());
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        AnimationListener.dicrement();
        if (AnimationListener.canMoveCard())
            cardListener.endExtraAction();

    }
}
