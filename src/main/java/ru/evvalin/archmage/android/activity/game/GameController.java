/*
 * Runs one battle screen: it applies a played or discarded card to the shared game model, rebuilds
 * the hand of card views through the DeckController, and schedules the computer opponent's move.
 * When the deck reports a finished animation, animationEnd posts an AnimationEndDelay to the
 * Handler. That runnable calls applyCard, which updates the state, drops discarded cards,
 * refreshes the hand, and then shows the end dialog, requests an enemy move, or re-attaches touch
 * listeners. setController and setViewHolder must be called before the deck callbacks arrive,
 * because applyCard, updatePlayerCards and deckInitializationComplete use those fields. The game
 * model, the card collection and the player configuration are read from the application object
 * when the controller is built.
 */
package ru.evvalin.archmage.android.activity.game;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import nl.dionsegijn.konfetti.KonfettiView;
import nl.dionsegijn.konfetti.models.Shape;
import nl.dionsegijn.konfetti.models.Size;

import ru.evvalin.R;
import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.app.GraphicsData;
import ru.evvalin.archmage.android.util.AppUtils;
import ru.evvalin.archmage.android.util.ArchmageUtil;
import ru.evvalin.archmage.android.util.Consts;
import ru.evvalin.archmage.android.util.BitmapUtils;
import ru.evvalin.archmage.android.util.CardPaintHelper;
import ru.evvalin.archmage.android.util.GameRepository;
import ru.evvalin.archmage.android.util.SoundUtil;
import ru.evvalin.archmage.android.util.view.CircleImageCallback;
import ru.evvalin.archmage.android.view.dialogue.CloseActivityListener;
import ru.evvalin.archmage.android.view.dialogue.DialogueBuilder;
import ru.evvalin.archmage.model.helper.AIUtil;
import ru.evvalin.archmage.model.helper.CardsCollection;
import ru.evvalin.archmage.model.helper.GameUtil;
import ru.evvalin.archmage.model.Card;
import ru.evvalin.archmage.model.NetworkGame;
import ru.evvalin.archmage.model.PlayerCard;
import ru.evvalin.archmage.model.PlayerCardAction;
import ru.evvalin.archmage.model.PlayerConfiguration;
import ru.evvalin.archmage.model.game.GameEnd;
import ru.evvalin.archmage.model.game.PlayerInfo;
import ru.evvalin.components.deck.DeckController;
import ru.evvalin.components.deck.DeckListener;

/**
 * Implements DeckListener so that the deck component reports initialization, the end of card
 * animations and discard marking back to this controller.
 */
public class GameController implements DeckListener {

    /**
     * The shared game model taken from the application; when it is null, applyCard does nothing.
     */
    protected NetworkGame game;
    protected final CardsCollection cardsCollection;
    protected Activity context;
    protected DeckController controller;
    protected BattleViewHolder viewHolder;
    protected Handler handler;
    /**
     * Reusable off-screen buffer that every card is drawn into before being scaled for its view,
     * so each draw overwrites the previous one.
     */
    private Bitmap tempBitmap;

    private PlayerConfiguration playerConfiguration;

    public GameController(Activity context) {
        this.context = context;
        ArchmageClientApplication app = (ArchmageClientApplication) context.getApplication();
        this.game = app.getNetGame();
        this.cardsCollection = app.getCards();
        this.playerConfiguration = app.getPlayerConfiguration();
        // The card.width and card.height properties must both be positive, since createBitmap
        // rejects a zero size, which is what the 0 defaults would give.
        this.tempBitmap = Bitmap.createBitmap(app.getIntProperty("card.width", 0),
                app.getIntProperty("card.height", 0),
                Bitmap.Config.RGB_565);
        // A Handler built without a Looper binds to the constructing thread's looper, so every
        // delayed step posted below runs on that thread.
        this.handler = new Handler();
    }

    public void setController(DeckController controller) {
        this.controller = controller;
    }

    /**
     * Chooses between applying and discarding from the card's action, then updates the board and
     * hands control to the next actor.
     */
    public void applyCard(PlayerCard card, final BattleViewHolder viewHolder) {
        Log.d(ArchmageApplication.APPLICATION_TAG, getClass().getSimpleName() + " > " +
                Thread.currentThread().getStackTrace()[2].getMethodName());
        if (game != null) {
            if (card.getAction() == PlayerCardAction.APPLY) {
                GameUtil.applyCardFromUI(card, game, cardsCollection);
            } else {
                GameUtil.discardCard(card, game, playerConfiguration, cardsCollection);
            }
            viewHolder.updateGameState();

            // Cards that the game logic marked DISCARD are taken out of both hands before the hand
            // views are rebuilt, so updatePlayerCards queues their views for removal.
            removeCards(game.getOwner().getCards());
            removeCards(game.getEnemy().getCards());

            updatePlayerCards();

            // When the game has ended, the end dialog replaces any further move scheduling.
            if (GameUtil.checkGameStatus(game)) {
                showWinDialogue(game.getLastMove().getGameEnd(), context);
            } else {
                // A wait id other than the owner's means it is the opponent's turn, so the AI move
                // is scheduled with a 400 ms base delay; otherwise touch input is re-enabled after
                // 300 ms.
                if (game.getWaitPlayerId().intValue() != game.getOwner().getId()) {
                    requestEnemyMove(controller, 400);
                } else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            controller.attachTouchListeners();
                        }
                    }, 300);

                }
            }
        }
    }

    /**
     * Removes cards marked as discarded from the given hand
     *
     * @param cards hand to clean up
     */
    private void removeCards(List<PlayerCard> cards) {
        Log.d(ArchmageApplication.APPLICATION_TAG, getClass().getSimpleName() + " > " +
                Thread.currentThread().getStackTrace()[2].getMethodName());
        // Matches are collected first and removed in one call, because removing from the list
        // inside the for-each loop would throw ConcurrentModificationException.
        List<PlayerCard> toRemove = new ArrayList<>();

        for (PlayerCard card : cards) {
            if (card.getAction() == PlayerCardAction.DISCARD) {
                toRemove.add(card);
            }
        }
        cards.removeAll(toRemove);
        toRemove.clear();
    }

    /**
     * Returns null without touching any state when gameEnd is null; otherwise it records the
     * result, plays effects, and returns a dialog that is only shown after a one-second delay.
     */
    public Dialog showWinDialogue(final GameEnd gameEnd, final Activity activity) {
        final ArchmageClientApplication application = (ArchmageClientApplication) context.getApplication();
        Log.d(ArchmageApplication.APPLICATION_TAG, getClass().getSimpleName() + " > " +
                Thread.currentThread().getStackTrace()[2].getMethodName() + " gameEnd:" + gameEnd);
        if (gameEnd == null) return null;


        game.setWaitPlayerId(-100);
        gameEnd.setGameId(game.getGameId());

        // An owner win streams confetti from just beyond the top edge and plays the win sound; any
        // other result picks one of two sounds, each about half the time.
        if (gameEnd.getWinPlayerId() == game.getOwner().getId()) {
            final KonfettiView viewKonfetti = (KonfettiView) activity.findViewById(R.id.viewKonfetti);
            if (viewKonfetti != null) {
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
            SoundUtil.getInstance(context).play(ArchmageUtil.getRIndex("win", "raw", context));
        } else if (AppUtils.getNextIntUpTo(500) > 250) {
            SoundUtil.getInstance(context).play(ArchmageUtil.getRIndex("defeat", "raw", context));
        } else {
            SoundUtil.getInstance(context).play(ArchmageUtil.getRIndex("evillaugh", "raw", context));
        }
        // A negative enemy id marks a computer opponent, and its win slot is the positive number:
        // with enemy id -3 and an overall win count of 7, slot 3 is set to 8.
        if (game.getEnemy().getId() < 0 && gameEnd.isWinner()) {
            playerConfiguration.setWins(-game.getEnemy().getId(), playerConfiguration.getWins() + 1);
            application.saveUserProperties(activity);
        }
        application.getPlayed().add(game.getGameId());

        final Dialog dialogue = DialogueBuilder.buildDialogue(activity, R.layout.endgame, activity.getText(gameEnd.getWinPlayerId() == game.getOwner().getId() ? R.string.victory : R.string.lose).toString(), null);
        // When the winning id matches neither player, the cup image is swapped for another
        // drawable.
        if (gameEnd.getWinPlayerId() != game.getOwner().getId() && gameEnd.getWinPlayerId() != game.getEnemy().getId()) {
            ((ImageView) dialogue.findViewById(R.id.cup)).setImageResource(R.drawable.button_start_battle_s);
        }

        // Replay is offered only for non-network games; botId turns an enemy id of -3 into 3 for
        // the result intent. This check must run before setNetwork(false) below.
        if (!game.isNetwork()) {
            final AppCompatButton viewById = (AppCompatButton) dialogue.findViewById(R.id.replay);
            viewById.setVisibility(View.VISIBLE);
            final Integer botId = game.getEnemy().getId() * -1;
            viewById.setTypeface(application.getTypeface("toxia"));
            dialogue.findViewById(R.id.replay).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogue.dismiss();
                    replay(activity, botId);
                }
            });
        }
        // The winner always fills the "player" panel and the loser fills the "enemy" panel,
        // whichever side the owner is on.
        setPlayerInfoOnEnd((ViewGroup) dialogue.findViewById(R.id.player), gameEnd.getWinPlayerId() == game.getOwner().getId() ? game.getOwner() : game.getEnemy());
        setPlayerInfoOnEnd((ViewGroup) dialogue.findViewById(R.id.enemy), gameEnd.getWinPlayerId() == game.getOwner().getId() ? game.getEnemy() : game.getOwner());
        if (gameEnd.getWinPlayerId() == game.getOwner().getId() && application.getProfile() != null) {
            application.getProfile().setCoins(gameEnd.getTotalCoins());
        }
        game.setNetwork(false);
        DialogueBuilder.addListener(dialogue, R.id.close, new CloseActivityListener(activity));
        Log.d(ArchmageApplication.APPLICATION_TAG, "about to show victory, activity end: " + activity.isFinishing());
        // The finishing state is checked again inside the delayed runnable because the activity
        // may close during the one-second wait; the saved game is cleared only if it is still
        // open.
        if (!activity.isFinishing()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing()) {
                        new GameRepository().clear(activity);
                        if (!activity.isFinishing() && !activity.isDestroyed()) {
                            dialogue.dismiss();
                            dialogue.show();
                        }
                    }
                }
            }, 1000);
        }
        return dialogue;
    }

    /**
     * Returns the bot number to the calling activity under the "replay" extra with result code
     * Consts.REPLAY, then finishes this screen.
     */
    public void replay(Activity activity, Integer replayId) {
        Intent intent = new Intent();
        intent.putExtra("replay", replayId);
        activity.setResult(Consts.REPLAY, intent);
        activity.finish();
    }


    /**
     * Depends on the layout shape: child 0 is the avatar image, and child 1 of the group at child
     * 2 is the name text. Names longer than MAX_CHARS_IN_NAME are cut to that length.
     */
    private void setPlayerInfoOnEnd(ViewGroup player, PlayerInfo playerInfo) {
        ArchmageClientApplication application = ArchmageClientApplication.getArchmageApplication();
        AppCompatImageView avatar = (AppCompatImageView) player.getChildAt(0);

        AppCompatTextView nameView = (AppCompatTextView) ((ViewGroup) player.getChildAt(2)).getChildAt(1);
        nameView.setText(playerInfo.getName().length() > Consts.MAX_CHARS_IN_NAME ? playerInfo.getName().substring(0, Consts.MAX_CHARS_IN_NAME) : playerInfo.getName());
        nameView.setTypeface(application.getTypeface("toxia"));

        application.getPicasso()
                .load(playerInfo.getImg())
                .into(avatar, new CircleImageCallback(avatar, R.drawable.noface));
    }

    /**
     * The AI chooses its card right away, against the current state, but its view is built and
     * handed to the deck only after the delay.
     */
    public void requestEnemyMove(final DeckController controller, int delay) {
        Log.d(ArchmageApplication.APPLICATION_TAG, getClass().getSimpleName() + " > " +
                Thread.currentThread().getStackTrace()[2].getMethodName());
        final PlayerCard newEnemyCard = AIUtil.getCard(game, cardsCollection);
        // When the enemy also made the last move, the base delay rises to 1000 ms; otherwise the
        // caller's value is used. A random amount below 300 ms is added, so applyCard's 400 ms
        // becomes 400 to 699 ms.
        int totalDelay = game.getLastMove() != null && game.getLastMove().getOwner().getId().equals(game.getEnemy().getId()) ? 1000 : delay;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CardImageView imageView = drawCardToView(newEnemyCard, controller);
                // The enemy card view is always marked usable and discardable, and it gets the
                // discard flag when the AI chose to discard.
                imageView.setCanDiscard(true);
                imageView.setCanUse(true);
                imageView.updateUsage();
                if (newEnemyCard.getAction() == PlayerCardAction.DISCARD) {
                    imageView.setDiscard(true);
                }
                controller.enemyMove(imageView);
            }
        }, AppUtils.getNextIntUpTo(300) + totalDelay);
    }

    /**
     * Draws the full card at HD_RES into the shared buffer at its origin, then scales it to the
     * deck's card size. The view's tag is the card's uniqId, which updatePlayerCards uses to match
     * views to hand cards.
     */
    public CardImageView drawCardToView(PlayerCard playerCard, DeckController controller) {
        Card card = cardsCollection.getCardById(playerCard.getCardId());
        CardImageView imageView = new CardImageView(context);
        imageView.setTag(playerCard.getUniqId());
        imageView.setPlayerCard(playerCard);
        Canvas c = new Canvas(tempBitmap);
        CardPaintHelper.drawCard(c, 0, 0, GraphicsData.HD_RES, card, false, true, false, context.getResources(), 0);
        imageView.setImageBitmap(BitmapUtils.scaleBitmap(tempBitmap, controller.getCardSize().x, controller.getCardSize().y));
        imageView.updateUsage();
        return imageView;
    }

    @Override
    public void deckInitializationComplete() {
        // Any failure while initializing the screen is logged and closes the activity, so no
        // half-built battle stays open.
        try {
            Log.d(ArchmageApplication.APPLICATION_TAG, getClass().getSimpleName() + " > " +
                    Thread.currentThread().getStackTrace()[2].getMethodName());
            viewHolder.initScreen();
        } catch (Exception e) {
            Log.e(ArchmageApplication.APPLICATION_TAG, e.getMessage(), e);
            context.finish();
        }
    }

    /**
     * First-time help is shown only to a player with no wins who has not seen it yet; anyone else
     * gets the enemy disclaimer check. The deathmatch check runs in both cases, so two dialogs can
     * open together.
     */
    public void showHelp() {
        ArchmageClientApplication application = (ArchmageClientApplication) context.getApplication();
        if ((application.getPlayerConfiguration().getWins() < 1) && !application.getBooleanProperty("help.was.shown", false)) {
            Dialog dialog = DialogueBuilder.buildDialogue(context, R.layout.help_resources, context.getText(R.string.resources).toString(), null);
            AppCompatTextView viewById = (AppCompatTextView) dialog.findViewById(R.id.text);
            viewById.setTypeface(application.getTypeface("toxia"));
            application.setProperty("help.was.shown", "true");
            application.saveUserProperties(context);
            dialog.show();
        } else {
            showEnemyDisclaimer();
        }
        showDeathmatchDisclaimer();
    }

    private void showDeathmatchDisclaimer() {
        ArchmageClientApplication application = (ArchmageClientApplication) context.getApplication();
        // Shown once, only when the player has more than 100 wins and the current network game's
        // type is deathmatch, ignoring case.
        if (!application.getBooleanProperty("deathmatch.was.shown", false) && (application.getPlayerConfiguration().getPlayer().getWins() > 100) &&
                application.getNetGame() != null && "deathmatch".equalsIgnoreCase(application.getNetGame().getGameType())) {
            Dialog dialog = DialogueBuilder.buildDialogue(context, R.layout.base_dialogue, R.string.policy, R.drawable.deathmatch);
            if (dialog == null) return;
            View viewById = dialog.findViewById(R.id.title);
            viewById.setVisibility(View.INVISIBLE);
            AppCompatTextView textView = (AppCompatTextView) dialog.findViewById(R.id.text);
            textView.setText(R.string.deathmatch);
            textView.setTypeface(application.getTypeface("toxia"));
            AppCompatTextView viewById1 = (AppCompatTextView) dialog.findViewById(R.id.text);
            viewById1.setTypeface(application.getTypeface("toxia"));
            application.setProperty("deathmatch.was.shown", "true");
            application.saveUserProperties(context);
            dialog.show();
        }
    }

    public void showEnemyDisclaimer() {
        ArchmageClientApplication application = (ArchmageClientApplication) context.getApplication();
        // The flag defaults to true, and it applies only to the game id "standalone_battle".
        if (application.getBooleanProperty("computer.enemy.disclaimer", true) &&
                "standalone_battle".equalsIgnoreCase(game.getGameId())) {
            Dialog dialog = DialogueBuilder.buildDialogue(context, R.layout.base_dialogue, R.string.notice, "file:///android_asset/avatars/extra/joker_01 copy.png");
            if (dialog == null) return;
            AppCompatTextView textView = (AppCompatTextView) dialog.findViewById(R.id.text);
            textView.setText(R.string.enemy_disclaimer);
            textView.setTypeface(application.getTypeface("toxia"));
            if (!context.isFinishing()) {
                try {
                    // The flag is saved as false before the dialog is shown, so the notice appears
                    // at most once even if show throws.
                    application.setProperty("computer.enemy.disclaimer", "false");
                    application.saveUserProperties(context);
                    dialog.show();
                } catch (Exception e) {
                    Log.e(ArchmageClientApplication.APPLICATION_TAG, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Reconciles the owner's hand with the deck views in three passes: it creates views for cards
     * that have none, refreshes the flags on existing views, and collects the views whose card has
     * left the hand. Requires game.getLastMove() to be non-null.
     */
    public void updatePlayerCards() {
        final boolean hasToBlockMove;

        List<View> newControllers = new ArrayList<>();

        Card last = ArchmageApplication.getArchmageApplication().getCards().getCardById(game.getLastMove().getCardId());
        // After a last move whose action value is 1 and whose card has the
        // DISCARD_CARD_FOR_ANOTHER effect, cards stay usable but cannot be moved.
        hasToBlockMove = game.getLastMove().getAction().intValue() == 1 && last.getEffect("DISCARD_CARD_FOR_ANOTHER") != null;
        for (PlayerCard playerCard : game.getOwner().getCards()) {
            Card card = ArchmageApplication.getArchmageApplication().getCards().getCardById(playerCard.getCardId());
            // New views are not in controller.getChild() yet, so their flags are set here rather
            // than in the refresh loop below.
            if (!has(controller.getChild(), playerCard)) {
                CardImageView v = drawCardToView(playerCard, controller);
                v.setCanUse(GameUtil.isCardCanBeUsedByPlayer(game.getOwner(), card));
                v.setCanMove(GameUtil.isCardCanBeUsedByPlayer(game.getOwner(), card) && !hasToBlockMove);
                v.setCanDiscard(card.getEffect("CANT_DISCARDED") == null);
                v.updateUsage();
                newControllers.add(v);
            }
        }
        for (View imageView : controller.getChild()) {
            CardImageView cardView = (CardImageView) imageView;
            Card card = ArchmageApplication.getArchmageApplication().getCards().getCardById(cardView.getPlayerCard().getCardId());
            cardView.setCanUse(GameUtil.isCardCanBeUsedByPlayer(game.getOwner(), card));
            cardView.setCanMove(GameUtil.isCardCanBeUsedByPlayer(game.getOwner(), card) && !hasToBlockMove);
            cardView.setCanDiscard(card.getEffect("CANT_DISCARDED") == null);
            cardView.updateUsage();
        }


        List<String> controllersToRemove = new ArrayList<>();
        for (View entry : controller.getChild()) {
            Object uniqId = entry.getTag();
            boolean inHand = false;
            for (PlayerCard playerCard : game.getOwner().getCards()) {
                if (playerCard.getUniqId().equals(uniqId)) {
                    inHand = true;
                }
            }
            if (!inHand) {
                // The removal key is the view tag prefixed with "l", the form fillUpDeck receives.
                controllersToRemove.add("l" + uniqId.toString());
            }
        }
        // New views and removal keys are passed together, so the deck adds and removes cards in a
        // single call.
        controller.fillUpDeck(newControllers, controllersToRemove);
    }

    /**
     * Linear search that matches a hand card to an existing view by uniqId.
     */
    private boolean has(List<View> controllers, PlayerCard playerCard) {
        for (View v : controllers) {
            CardImageView c = (CardImageView) v;
            if (c.getPlayerCard().getUniqId().equals(playerCard.getUniqId())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Posting the work, rather than calling applyCard directly, lets the deck's animation callback
     * return before the card is applied.
     */
    @Override
    public void animationEnd(final View view) {
        Log.d(ArchmageApplication.APPLICATION_TAG, getClass().getSimpleName() + " > " +
                Thread.currentThread().getStackTrace()[2].getMethodName());
        AnimationEndDelay animationEndDelay = new AnimationEndDelay(this);
        if (view instanceof CardImageView) {
            animationEndDelay.setCard(((CardImageView) view).getPlayerCard());
        }
        handler.post(animationEndDelay);
    }

    @Override
    public void setDiscardSign(View deckSlot, boolean yes) {
        // A deck slot is a LinearLayout whose first child is the card view.
        LinearLayout linearLayout = (LinearLayout) deckSlot;
        ((CardImageView) linearLayout.getChildAt(0)).setDiscard(yes);
    }

    public void setViewHolder(BattleViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    public Activity getContext() {
        return context;
    }

    public BattleViewHolder getViewHolder() {
        return viewHolder;
    }

    /**
     * Carries the animated card from animationEnd to applyCard; it reads the outer viewHolder
     * field when it runs, not when it is created.
     */
    class AnimationEndDelay implements Runnable {
        private PlayerCard card;
        private GameController gameController;

        AnimationEndDelay(GameController gameController) {
            this.gameController = gameController;
        }

        public void setCard(PlayerCard card) {
            this.card = card;
        }

        @Override
        public void run() {
            try {
                // Sleeps 100 ms on the handler's thread before applying, which blocks that thread
                // for that time.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            gameController.applyCard(card, viewHolder);
            // Clears the card after use so the runnable keeps no reference to it.
            card = null;
        }
    }

}
