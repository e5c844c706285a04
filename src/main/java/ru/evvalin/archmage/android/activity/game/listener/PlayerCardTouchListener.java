/*
 * Moves a card view with the finger while it is the owner's turn and AnimationListener allows it,
 * then on release chooses between play, discard and return. The drag start is kept as raw screen
 * coordinates plus the card's starting translation, and each move sets the translation from the
 * difference. A play or discard hands the card to one shared PlayerCardAnimationListener, whose
 * end callback carries the move to the card's CardListener.
 */
package ru.evvalin.archmage.android.activity.game.listener;

import android.graphics.Point;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.RelativeLayout;

import ru.evvalin.archmage.android.activity.game.CardImageView;
import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.listener.AnimationListener;
import ru.evvalin.archmage.android.util.ArchmageUtil;
import ru.evvalin.archmage.android.util.SoundUtil;
import ru.evvalin.archmage.model.Card;
import ru.evvalin.archmage.model.NetworkGame;
import ru.evvalin.archmage.model.PlayerCardAction;
import ru.evvalin.archmage.model.helper.GameUtil;

/**
 * Drag a card up to play it or down to discard it. A drag that hits neither threshold, or whose
 * play or discard is refused, snaps the card back.
 */
public class PlayerCardTouchListener implements View.OnTouchListener {

    /**
     * x and y hold the raw start point of the drag; z holds the card's vertical translation at
     * touch down.
     */
    private float x;
    private float y;
    private float z;
    private final PlayerCardAnimationListener playerCardAnimationListener = new PlayerCardAnimationListener();
    /**
     * Read once when the listener is built; when true the card also follows the finger sideways.
     */
    private boolean allowFreeMove = ArchmageClientApplication.getArchmageApplication().getBooleanProperty("allow.free.move", false);
    private Card card;

    public PlayerCardTouchListener(Card card) {
        this.card = card;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        NetworkGame game = ArchmageApplication.getArchmageApplication().getNetGame();
        //multi touch is ignored
        int pointerCount = event.getPointerCount();
        if (pointerCount > 1) {
            return true;
        }

        //log touch coordinates
        float currY = event.getY() - v.getTop();
        Log.d(ArchmageApplication.APPLICATION_TAG, "viewY: " + currY + " screenY: " + event.getY() + " rawY: " + event.getRawY());

        // Outside the owner's turn, or while AnimationListener forbids moves, events are still
        // consumed but the card stays put.
        if (game.getWaitPlayerId().equals(game.getOwner().getId()) && AnimationListener.canMoveCard()) {
            CardImageView cardImageView = ((CardImageView) v);

            // Both differences are start minus current, so a positive dY means the finger went up,
            // and the translation is set to -dY.
            float dX = x - event.getRawX();
            float dY = y - event.getRawY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    z = v.getTranslationY();

                    x = event.getRawX();
                    y = event.getRawY();
                    break;
                }

                case MotionEvent.ACTION_UP: {

                    //card move up = use card
                    if (z - v.getTranslationY() > cardImageView.getHeight() / 3
                            && v.getTranslationY() < 0) {
                        // Play needs an upward move of more than a third of the height from the
                        // start translation, with the card above its rest; for a 300 px card the
                        // move must exceed 100 px. It is refused while the game awaits a discard
                        // or the card is not usable.
                        if (!GameUtil.awaitDiscard(ArchmageApplication.getArchmageApplication().getNetGame())
                                && cardImageView.getPlayerCard().isCanBeUsed()) {
                            playCard(cardImageView);
                            return true;
                        }
                        moveCardBack(cardImageView);

                        //card move down = discard card
                    } else if (v.getTranslationY() - z > cardImageView.getHeight() / 4
                            && v.getTranslationY() - (cardImageView.getHeight() - 5) < 0) {

                        // Discard needs a downward move of more than a quarter of the height (75
                        // px for a 300 px card) and a translation below the height minus 5. The
                        // check uses the Card given at construction, not the view's player card.
                        if (card.canBeDiscarded()) {
                            debugString = "z: " + z + " getTranslationY:" + v.getTranslationY();
                            discardCard(cardImageView);
                            return true;
                        }
                        moveCardBack(cardImageView);

                    } else {
                        moveCardBack(cardImageView);
                    }

                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    // запомнить начальную точку, если её ещё нет
                    if (y == 0) {
                        x = event.getRawX();
                        y = event.getRawY();
                    }

                    // свободное перемещение по оси Х, если разрешено
                    if (allowFreeMove) v.setTranslationX(-dX);

                    // запретить двигать вверх больше чем на треть, если карту нельзя сыграть
                    if (!cardImageView.getPlayerCard().isCanBeUsed() && dY > cardImageView.getHeight() / 3) {
                        // An unusable card is capped one pixel short of a third of its height,
                        // e.g. 99 px for 300 px, so its release stays under the 100 px play
                        // threshold.
                        dY = cardImageView.getHeight() / 3 - 1;
                    }

                    //запретить двигать за границы карты
                    if (dY < 0 && -dY >= cardImageView.getHeight()) {
                        dY = -cardImageView.getHeight();
                    }

                    // сделать прозрачность если перемещение больше быстрого сброса
                    cardImageView.setDiscard(dY < 0 && -dY > cardImageView.getHeight() / 4);

                    //двигать вертикально
                    v.setTranslationY(-dY);

                    break;

                }
            }

            return true;
        }
        return true;
    }

    public static String debugString;

    /**
     * Clears the card's chosen action and animates it back to zero translation over 200 ms.
     */
    private void moveCardBack(CardImageView v) {
        v.getPlayerCard().setAction(null);

        Log.d(ArchmageClientApplication.APPLICATION_TAG, "movingcard back");
        v.animate()
                .translationX(0)
                .translationY(0)
                .setDuration(200)
                .start();
    }

    /**
     * Points the shared animation listener at this card so that its end triggers the move. The tag
     * gets the same centre point that playCard targets, while this animation drops the card a
     * quarter width below the grid.
     */
    private void discardCard(CardImageView v) {
        v.getPlayerCard().setAction(PlayerCardAction.DISCARD);

        playerCardAnimationListener.setCardListener(v.getCardListener());
        playerCardAnimationListener.setMovedCard(v);

        GridLayout grid = ((GridLayout) v.getParent());
        //bring to front
        grid.bringToFront();

        float xCenter = (float) (((RelativeLayout) (grid.getParent())).getWidth() / 2 - v.getWidth() / 2);
        float yCenter = (float) (-1.25 * v.getHeight());
        v.setTag(new Point((int) xCenter, (int) yCenter));

        v.animate()
                .y(grid.getBottom() + v.getWidth() / 4)
                .setDuration(200)
                .withLayer()
                .setListener(playerCardAnimationListener)
                .start();

        SoundUtil.getInstance(null).play(ArchmageUtil.getRIndex("deal", "raw", v.getContext()));
    }

    /**
     * Moves the card to the horizontal centre of the grid's parent and 1.25 heights above the grid
     * top. For example, a 1080 px parent and a 200 px wide card give x = 440, and a 300 px card
     * height gives y = -375. The 400 ms animation starts after 50 ms.
     */
    private void playCard(CardImageView v) {
        v.getPlayerCard().setAction(PlayerCardAction.APPLY);

        playerCardAnimationListener.setCardListener(v.getCardListener());
        playerCardAnimationListener.setMovedCard(v);

        GridLayout grid = ((GridLayout) v.getParent());
        float xCenter = (float) (((RelativeLayout) (grid.getParent())).getWidth() / 2 - v.getWidth() / 2);
        float yCenter = (float) (-1.25 * v.getHeight());

        //bring to front
        grid.bringToFront();
        v.animate()
                .x(xCenter)
                .y(yCenter)
                .withLayer()
                .setStartDelay(50)
                .setDuration(400)
                .setListener(playerCardAnimationListener)
                .start();

        SoundUtil.getInstance(null).play(ArchmageUtil.getRIndex("deal", "raw", v.getContext()));

    }

}
