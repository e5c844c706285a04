/*
 * Image view for one card in the hand that carries its Card and PlayerCard, flags for use, move
 * and discard, and a discard marker. updateUsage greys the image with a multiply filter when the
 * card cannot be used. When marked for discard, onDraw stretches a discard bitmap over the whole
 * view. The bitmap, its source rect, the paint and the target rect are static, created by the
 * first instance and shared by all.
 */
package ru.evvalin.archmage.android.activity.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import ru.evvalin.R;
import ru.evvalin.archmage.model.Card;
import ru.evvalin.archmage.model.PlayerCard;

public class CardImageView extends AppCompatImageView {

    public Card card;
    public PlayerCard playerCard;
    private boolean discard = false;
    private static Bitmap discardBmp;
    private static Rect discardBmpRec;
    private static Paint paint;
    /**
     * Reused by every card and sized to the view that draws the overlay.
     */
    private static Rect targetRect;
    private boolean canUse;
    private boolean canDiscard;
    private boolean canMove;
    /**
     * Grey used with MULTIPLY, scaling each color channel to 160/255, about 63%.
     */
    private static int alpha=Color.rgb(160, 160, 160);

    public CardImageView(Context context) {
        super(context);
        init();
    }

    public CardImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CardImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Clears any filter; only the first instance decodes the shared discard bitmap.
     */
    private void init() {
        setColorFilter(null);
        if (discardBmp == null) {
            discardBmp = BitmapFactory.decodeResource(getResources(), R.drawable.discard);
            discardBmpRec = new Rect(0, 0, discardBmp.getWidth(), discardBmp.getHeight());
            paint = new Paint();
        }
    }

    public void setPlayerCard(PlayerCard pc) {
        playerCard = pc;
    }

    public PlayerCard getPlayerCard() {
        return playerCard;
    }

    /**
     * Redraws only when the value actually changes.
     */
    public void setDiscard(boolean value) {
        boolean oldValue = discard;
        discard = value;
        if (oldValue != discard) {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (discard) {
            if (targetRect == null) {
                // create this only once
                targetRect = new Rect();
            }
            targetRect.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(discardBmp, discardBmpRec, targetRect, paint);
        }
    }

    /**
     * Call after setCanUse, since the flag alone does not change the image.
     */
    public void updateUsage() {
        if (!canUse) {
            setColorFilter(alpha, PorterDuff.Mode.MULTIPLY);
        } else {
            setColorFilter(null);
        }
    }

    public boolean isCanUse() {
        return canUse;
    }

    public void setCanUse(boolean canUse) {
        this.canUse = canUse;
    }

    public boolean isCanDiscard() {
        return canDiscard;
    }

    public void setCanDiscard(boolean canDiscard) {
        this.canDiscard = canDiscard;
    }

    public boolean isCanMove() {
        return canMove;
    }

    public void setCanMove(boolean canMove) {
        this.canMove = canMove;
    }

}
