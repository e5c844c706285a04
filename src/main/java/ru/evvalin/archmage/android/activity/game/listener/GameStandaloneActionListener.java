/*
 * Drives a single-device game against the computer. The player's card moves are applied to the
 * game held by the application, then the game is checked for an end and, when it is the enemy's
 * turn, a computer-chosen card is shown after a delay. makeAMove and endExtraAction both close a
 * turn with the same step: show the end dialog or build the enemy move. showWinDialogue builds the
 * end screen, counts wins and offers a replay when the enemy id is negative. Game state lives in
 * the application's NetworkGame and card list, and all UI updates go through the activity's game
 * state holder.
 */
package ru.evvalin.archmage.android.activity.game.listener;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.view.ViewGroup;

import nl.dionsegijn.konfetti.KonfettiView;
import nl.dionsegijn.konfetti.models.Shape;
import nl.dionsegijn.konfetti.models.Size;

import ru.evvalin.R;
import ru.evvalin.archmage.android.activity.game.BattleActivity;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.util.view.CircleImageCallback;
import ru.evvalin.archmage.android.view.dialogue.CloseActivityListener;
import ru.evvalin.archmage.android.view.dialogue.DialogueBuilder;
import ru.evvalin.archmage.model.NetworkGame;
import ru.evvalin.archmage.model.PlayerCard;
import ru.evvalin.archmage.model.PlayerCardAction;
import ru.evvalin.archmage.model.game.GameEnd;
import ru.evvalin.archmage.model.game.PlayerInfo;
import ru.evvalin.archmage.model.game.PlayerMoveResponse;
import ru.evvalin.archmage.model.helper.AIUtil;
import ru.evvalin.archmage.model.helper.GameUtil;

public class GameStandaloneActionListener implements GameActionListener {

    private int gcCounter = 0;
    private ArchmageClientApplication application = ArchmageClientApplication.getArchmageApplication();
    /**
     * Handler bound to the looper of the thread that builds this listener; it delays both the
     * enemy move and the end dialog.
     */
    private Handler handler = new Handler();
    private BattleActivity activity;

    public GameStandaloneActionListener(BattleActivity activity) {
        this.activity = activity;
    }

    /**
     * User makes a move, then the enemy move is built
     */
    @Override
    public void makeAMove(PlayerCard card) {

        // Applying changes the game first and only then refreshes the state and the card on show.
        // A true result from fireExtraAction skips the hand refresh, end check and enemy move
        // here; endExtraAction runs those same steps later.
        if (card.getAction().equals(PlayerCardAction.APPLY)) {
            GameUtil.applyCardFromUI(card, application.getNetGame(), application.getCards());

            activity.getGameStateUIHolder().updateGameState();
            activity.getGameStateUIHolder().updatePlayerViewCard(card);

            if (!activity.getGameStateUIHolder().fireExtraAction(null)) {
                activity.getGameStateUIHolder().updatePlayerCards();
                if (GameUtil.checkGameStatus(application.getNetGame())) {
                    // The game's last move is read as a PlayerMoveResponse to get its GameEnd;
                    // showWinDialogue returns at once when that is null.
                    showWinDialogue(((PlayerMoveResponse) application.getNetGame().getMoves().getLast()).getGameEnd());
                } else {
                    buildEnemyMove();
                }
            }

        } else {
            // For a discard the shown card is updated before GameUtil.discardCard changes the
            // game, the reverse of the apply branch.
            activity.getGameStateUIHolder().updatePlayerViewCard(card);

            GameUtil.discardCard(card, application.getNetGame(), application.getPlayerConfiguration(), application.getCards());

            activity.getGameStateUIHolder().updateGameState();
            activity.getGameStateUIHolder().updatePlayerCards();
            GameUtil.checkGameStatus(application.getNetGame());


            if (GameUtil.checkGameStatus(application.getNetGame())) {
                showWinDialogue(((PlayerMoveResponse) application.getNetGame().getMoves().getLast()).getGameEnd());
            } else {
                buildEnemyMove();
            }
        }

        // Requests a collection once per ten moves: the counter reaches 11 on the eleventh move
        // and is reset to 1, so the next request comes ten moves later.
        gcCounter++;
        if (gcCounter > 10) {
            gcCounter = 1;
            System.gc();
        }
    }


    /**
     * Reached from the card animation listener when an animation ends with no moved card set;
     * calls removeCards and refreshes the hand before the usual end check or enemy move.
     */
    @Override
    public void endExtraAction() {
        activity.getGameStateUIHolder().removeCards();
        activity.getGameStateUIHolder().updatePlayerCards();
        if (GameUtil.checkGameStatus(application.getNetGame())) {
            showWinDialogue(((PlayerMoveResponse) application.getNetGame().getMoves().getLast()).getGameEnd());
        } else {
            buildEnemyMove();
        }

    }

    /**
     * Acts only when the game waits for the enemy. AIUtil picks the card 1.4 seconds later, so it
     * reads the game as it is then, not at this call.
     */
    @Override
    public void buildEnemyMove() {
        if (application.getNetGame().getWaitPlayerId().equals(application.getNetGame().getEnemy().getId())) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.getGameStateUIHolder().showEnemyMove(
                            AIUtil.getCard(application.getNetGame(), application.getCards()), null);
                }
            }, 1400);
        }
    }

    @Override
    public void requestForMove() {

    }

    @Override
    public void showWinDialogue(GameEnd gameEnd) {
        if (gameEnd == null) {
            return;
        }
        NetworkGame netGame = application.getNetGame();
        // Replaces the wait-player id before the dialog; buildEnemyMove and the card touch
        // listener act only while that id matches the enemy or owner id.
        netGame.setWaitPlayerId(-100);

        if (gameEnd.isWinner()) {
            KonfettiView konfettiView = (KonfettiView) activity.findViewById(R.id.viewKonfetti);
            // On a win, streams confetti from a strip 50 px above the view, reaching 50 px past
            // both side edges, in all directions, at 300 particles per second for 5 seconds, each
            // fading over a 2 second life.
            konfettiView.build()
                    .addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA)
                    .setDirection(0.0, 359.0)
                    .setSpeed(1f, 5f)
                    .setFadeOutEnabled(true)
                    .setTimeToLive(2000L)
                    .addShapes(Shape.RECT, Shape.CIRCLE)
                    .addSizes(new Size(12, 1f))
                    .setPosition(-50f, konfettiView.getWidth() + 50f, -50f, -50f)
                    .streamFor(300, 5000L);
        }

        //actualize AI games
        if (netGame.getEnemy().getId() < 0) {
            // Only wins against a computer enemy are counted and saved; a loss leaves the stored
            // configuration as it was.
            if (gameEnd.isWinner()) {
                application.getPlayerConfiguration().setWins(application.getPlayerConfiguration().getWins() + 1);
                application.saveUserProperties(activity);
            }
        }

        //build dialogue
        final Dialog dialog = DialogueBuilder.buildDialogue(activity, R.layout.endgame,
                activity.getText(gameEnd.isWinner() ? R.string.victory : R.string.lose).toString(), null);
        // The replay button is shown only for a negative enemy id; its click dismisses the dialog
        // before replay finishes the activity.
        if (netGame.getEnemy().getId() < 0) {
            dialog.findViewById(R.id.replay).setVisibility(View.VISIBLE);
            ((AppCompatButton)dialog.findViewById(R.id.replay)).setTypeface(application.getTypeface("toxia"));
            dialog.findViewById(R.id.replay).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    replay();
                }
            });

        }
        // The player slot always shows the winner and the enemy slot the loser, so on a loss the
        // enemy's info fills the player slot.
        setPlayerInfoOnEnd((ViewGroup) dialog.findViewById(R.id.player), gameEnd.isWinner() ? netGame.getOwner() : netGame.getEnemy());
        setPlayerInfoOnEnd((ViewGroup) dialog.findViewById(R.id.enemy), gameEnd.isWinner() ? netGame.getEnemy() : netGame.getOwner());
        DialogueBuilder.addListener(dialog, R.id.close, new CloseActivityListener(activity));

        //dialog
        if (!activity.isFinishing()) {
            // isFinishing is checked when the show is posted; the dialog itself appears one second
            // later.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            }, 1000);
        }
    }


    @Override
    public void showMove(PlayerMoveResponse moveResponse) {
        throw new RuntimeException("Stub!");
    }

    /**
     * Child 0 of the slot must be the image view, and child 2 a group whose child 1 is the name
     * text. Names longer than 11 characters are cut, e.g. a 14-character name keeps its first 11.
     * Picasso loads the avatar, with the noface drawable passed to the callback.
     */
    private void setPlayerInfoOnEnd(ViewGroup player, PlayerInfo playerInfo) {
        AppCompatImageView playerImage = (AppCompatImageView) player.getChildAt(0);
        AppCompatTextView mageInfo = (AppCompatTextView) (((ViewGroup) player.getChildAt(2)).getChildAt(1));
        mageInfo.setText(playerInfo.getName().length() > 11 ? playerInfo.getName().substring(0, 11) : playerInfo.getName());
        mageInfo.setTypeface(application.getTypeface("toxia"));
        ArchmageClientApplication.getArchmageApplication().getPicasso()
                .load(playerInfo.getImg())
                .into(playerImage, new CircleImageCallback(playerImage, R.drawable.noface));
    }

    /**
     * Finishes with result code 10000 and the enemy id negated as the replay extra, e.g. an enemy
     * id of -3 gives 3.
     */
    public void replay() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("replay", application.getNetGame().getEnemy().getId() * -1);
        activity.setResult(10000, resultIntent);
        activity.finish();
    }

}
