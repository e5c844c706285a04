/*
 * Callback for playing a card and for finishing the follow-up extra card action.
 */
package ru.evvalin.archmage.android.activity.game.listener;

import ru.evvalin.archmage.model.PlayerCard;

//слушатель игровых действий
public interface CardListener {

    void makeAMove(PlayerCard card);

    void endExtraAction();

}
