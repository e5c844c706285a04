/*
 * Adds network game steps to the card callbacks: replaying the enemy's move, polling for moves,
 * showing a move response and showing the end dialog.
 */
package ru.evvalin.archmage.android.activity.game.listener;

import ru.evvalin.archmage.model.game.GameEnd;
import ru.evvalin.archmage.model.game.PlayerMoveResponse;

//слушатель игровых действий
public interface GameActionListener extends CardListener {

    void buildEnemyMove();

    void requestForMove();

    void showMove(PlayerMoveResponse response);

    void showWinDialogue(GameEnd gameEnd);
}
