/*
 * Drives the client side of a networked match: it sends the player's card moves to the games
 * service, applies server move responses to the NetworkGame held by the application, and updates
 * the battle screen's hand, state and dialogs. For the player's own move, the server's hand is
 * merged into the local hand and dropped cards are animated out; for an opponent's move, the card
 * is animated through PlayerCardMultiplayerAnimationListener. The static AnimationListener counter
 * is incremented before an enemy animation, decremented by CardsExtraActionAnimationListener, and
 * cancelled by a task posted 1000 ms after each response. waitPlayerId is set to -1 when a move is
 * sent or the game ends, and is then set from each response.
 */
package ru.evvalin.archmage.android.activity.game.listener;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import nl.dionsegijn.konfetti.KonfettiView;
import nl.dionsegijn.konfetti.models.Shape;
import nl.dionsegijn.konfetti.models.Size;

import ru.evvalin.R;
import ru.evvalin.archmage.android.activity.game.BattleActivity;
import ru.evvalin.archmage.android.activity.game.CardImageView;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.listener.AnimationListener;
import ru.evvalin.archmage.android.listener.retrofit.PlayerMoveResponseListener;
import ru.evvalin.archmage.android.util.view.CircleImageCallback;
import ru.evvalin.archmage.android.view.dialogue.CloseActivityListener;
import ru.evvalin.archmage.android.view.dialogue.DialogueBuilder;
import ru.evvalin.archmage.model.NetworkGame;
import ru.evvalin.archmage.model.PlayerCard;
import ru.evvalin.archmage.model.PlayerCardAction;
import ru.evvalin.archmage.model.game.GameEnd;
import ru.evvalin.archmage.model.game.PlayerInfo;
import ru.evvalin.archmage.model.game.PlayerMove;
import ru.evvalin.archmage.model.game.PlayerMoveResponse;

//слушатель игровых действий
public class GameMultiplayerActionListener implements GameActionListener {

    private BattleActivity activity;
    private NetworkGame game;
    private ArchmageClientApplication application;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds this listener, and the delayed dialog and cancel tasks run on that thread.
     */
    private Handler handler;

    /**
     * Counts sent moves so that a garbage collection is requested periodically: starting from 0,
     * the 11th move exceeds 10 and resets the counter to 1, and after that every 10th move
     * triggers it.
     */
    private int gcCounter = 0;

    public GameMultiplayerActionListener(BattleActivity activity) {
        this.activity = activity;

        application = ArchmageClientApplication.getArchmageApplication();
        game = application.getNetGame();

        handler = new Handler();
    }

    @Override
    public void makeAMove(PlayerCard card) {


        // The wait id is cleared before the request is sent, so the game waits on no player until
        // a response sets the id again.
        game.setWaitPlayerId(-1);

        activity.getGameStateUIHolder().updatePlayerViewCard(card);

        PlayerMove move = new PlayerMove(game.getGameId(), card.getUniqId(), card.getAction());

        // The request is asynchronous, and its reply goes to PlayerMoveResponseListener rather
        // than back to this method.
        application.getServiceHandler().getGamesService().move(move).enqueue(new PlayerMoveResponseListener(activity));

        gcCounter++;
        if (gcCounter > 10) {
            gcCounter = 1;
            System.gc();
        }
    }

    @Override
    public void endExtraAction() {
        // Cards with any action set are collected first and removed in one step afterwards,
        // because removing them while iterating the same list would break the for-each loop.
        List<PlayerCard> movedCard = new ArrayList<>();
        for (PlayerCard playerCard : game.getOwner().getCards()) {
            if (playerCard.getAction() != null) {
                movedCard.add(playerCard);
            }
        }

        game.getOwner().getCards().removeAll(movedCard);

        removeCards(movedCard);

        movedCard.clear();

        activity.getGameStateUIHolder().updatePlayerCards();
    }

    /**
     * Assumes every child of playerHand is a CardImageView; any other child type makes the cast
     * throw. Matches are gathered before removal because removing a view shifts the indexes of the
     * children after it.
     */
    private void removeCards(List<PlayerCard> movedCard) {
        ViewGroup group = (ViewGroup) activity.findViewById(R.id.playerHand);
        List<CardImageView> moved = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            CardImageView v = (CardImageView) group.getChildAt(i);
            if (movedCard.contains(v.getPlayerCard())) {
                moved.add(v);
            }
        }
        for (CardImageView v : moved) {
            group.removeView(v);
        }
    }

    @Override
    public void buildEnemyMove() {
        // Replays only the newest recorded move; if no moves are recorded, nothing is shown.
        if (!game.getMoves().isEmpty()) {
            showMove(game.getMoves().getLast());
        }
    }

    @Override
    public void showWinDialogue(GameEnd gameEnd) {
        if (gameEnd == null)
            return;

        activity.getGameStateUIHolder().getProgressBar().hide();

        game.setWaitPlayerId(-1);

        final NetworkGame game = application.getNetGame();

        application.getProfile().setGames(game.getOwner().getGames());

        // A win is detected by comparing the winner id with the owner's id; on a win the coin
        // total replaces the profile's coins instead of being added to them.
        if (gameEnd.getWinPlayerId() == game.getOwner().getId()) {
            application.getProfile().setCoins(gameEnd.getTotalCoins());
            application.getProfile().setWins(game.getOwner().getWins());
            gameEnd.setWinner(true);


            KonfettiView viewKonfetti = (KonfettiView) activity.findViewById(R.id.viewKonfetti);
            // Confetti streams from a band that runs from 50 px left of the view to 50 px past its
            // right edge, 50 px above the top, for 5000 ms.
            viewKonfetti.build()
                    .addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA)
                    .setDirection(0.0, 359.0)
                    .setSpeed(1f, 5f)
                    .setFadeOutEnabled(true)
                    .setTimeToLive(2000L)
                    .addShapes(Shape.RECT, Shape.CIRCLE)
                    .addSizes(new Size(12, 1f))
                    .setPosition(-50f, viewKonfetti.getWidth() + 50f, -50f, -50f)
                    .streamFor(300, 5000L);

        }

        final Dialog dialog = DialogueBuilder.buildDialogue(
                activity,
                R.layout.endgame,
                activity.getText(gameEnd.isWinner() ? R.string.victory : R.string.lose).toString(),
                null);

        //при отрицательном id оппонента кнопка повтора скрыта
        if (game.getEnemy().getId() < 0)
            dialog.findViewById(R.id.replay).setVisibility(View.GONE);

        // The player slot always shows the winner and the enemy slot the loser, so a lost game
        // puts the opponent in the first slot.
        setPlayerInfoOnEnd((ViewGroup) dialog.findViewById(R.id.player), gameEnd.isWinner() ? game.getOwner() : game.getEnemy());
        setPlayerInfoOnEnd((ViewGroup) dialog.findViewById(R.id.enemy), gameEnd.isWinner() ? game.getEnemy() : game.getOwner());


        DialogueBuilder.addListener(dialog, R.id.close,
                new CloseActivityListener(activity));

        // The dialog is shown 1500 ms later through the handler, and it is not scheduled at all if
        // the activity is already finishing.
        if (!activity.isFinishing()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            }, 1500);
        }
    }

    private void setPlayerInfoOnEnd(ViewGroup v, PlayerInfo playerInfo) {
        final AppCompatImageView icon = (AppCompatImageView) v.getChildAt(0);
        // Depends on the endgame layout: child 0 of each slot is the avatar, and child 1 inside
        // child 2 is the name text.
        final AppCompatTextView name = (AppCompatTextView) ((ViewGroup) v.getChildAt(2)).getChildAt(1);

        // Names are cut to their first 11 characters, so a 15-character name shows only 11.
        name.setText(playerInfo.getName().length() > 11 ? playerInfo.getName().substring(0, 11) : playerInfo.getName());
        name.setTypeface(application.getTypeface("toxia"));

        final Picasso picasso = ArchmageClientApplication.getArchmageApplication().getPicasso();
        picasso.load(playerInfo.getImg()).into(icon, new CircleImageCallback(icon, R.drawable.noface));
    }

    @Override
    public void showMove(final PlayerMoveResponse response) {
        // A response without an id is ignored completely, so neither the wait id nor the animation
        // cancel is applied for it.
        if (response.getId() == null)
            return;

        if (response.isPlayer()) {

            //если игрок то сравниваем текущие карты, с карами в полученном пакете
            // далее из тех же карт удаляем карту и отображаем результат хода
            List<PlayerCard> cards = response.getOwner().getCards();// новые карты игрока
            PlayerInfo info = response.getOwner(); //инфа об игроке
            PlayerInfo enemy = response.getEnemy();//инфа об оппоненте

            mergeCards(game.getOwner().getCards(), cards); // помечаем пропавшие карты как сброшенные и добавляем новые


            // The merged local list replaces the hand in the response, so card objects already
            // shown on screen are kept instead of the server's copies.
            info.setCards(game.getOwner().getCards());
            for (PlayerCard card : game.getOwner().getCards()) {
                //удаляем карту, котору сыграли
                if (card.getUniqId().equals(response.getCardUniqId())) {
                    game.getOwner().getCards().remove(card);// с карт игрока
                    // Only the first card with a matching uniqId is removed, and breaking here
                    // stops the for-each loop from going on after its list has been changed.
                    break;
                }
            }

            game.setOwner(info);
            game.setEnemy(enemy);

            activity.getGameStateUIHolder().updateGameState();

            //анимуруем все действия над картами и убираем их если их нет
            boolean animationCanMove = activity.getGameStateUIHolder().fireExtraAction(new CardsExtraActionAnimationListener(activity));

            // When there is no extra-action animation, the hand is redrawn here, because no
            // animation end will call endExtraAction.
            if (!animationCanMove) {
                activity.getGameStateUIHolder().updatePlayerCards();
            }

            if (response.getGameEnd() != null) {
                showWinDialogue(response.getGameEnd());
            } else {
                game.setWaitPlayerId(response.getWaitPlayerId());

                activity.getGameStateUIHolder().getProgressBar().start();
            }

        } else {
            //для хода оппонента отобразим анимацию карты

            AnimationListener.increment();
            PlayerCard card = new PlayerCard(response.getCardId(), response.getCardUniqId());
            // An action code of 1 means APPLY; any other value is treated as DISCARD.
            card.setAction(response.getAction() == 1 ? PlayerCardAction.APPLY : PlayerCardAction.DISCARD);
            card.setPlayerId(game.getEnemy().getId());

            activity.getGameStateUIHolder().showEnemyMove(card,
                    new PlayerCardMultiplayerAnimationListener(activity, response, game));
        }

        // Runs for both branches and after any win dialog, so the wait id from the response
        // overrides the -1 set in showWinDialogue.
        game.setWaitPlayerId(response.getWaitPlayerId());

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After 1000 ms the shared animation counter is cancelled, so a lost animation-end
                // callback cannot block card moves forever.
                AnimationListener.cancel();
            }
        }, 1000);
    }

    @Override
    public void requestForMove() {
        // Polls for the move after the last known one, so a last move id of 7 requests move 8.
        application.getServiceHandler().getGamesService()
                .move(application.getNetGame().getGameId(), application.getNetGame().getLastMoveId() + 1)
                .enqueue(new PlayerMoveResponseListener(activity));

    }

    /**
     * Any local card missing from the server list is marked as an automatic discard so it can be
     * animated out, and server cards not held locally are appended. Both membership checks use
     * PlayerCard.equals.
     */
    private void mergeCards(List<PlayerCard> cards, List<PlayerCard> ac) {
        for (PlayerCard card : cards) {
            if (!ac.contains(card)) {
                card.setAutoAction(true);
                card.setAction(PlayerCardAction.DISCARD);
            }
        }
        for (PlayerCard card : ac) {
            if (!cards.contains(card)) {
                cards.add(card);
            }
        }
    }
}
