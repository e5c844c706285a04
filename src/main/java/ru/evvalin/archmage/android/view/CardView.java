/*
 * Image view that renders a card into the application's shared temporary bitmap through
 * CardPaintHelper and then displays an immutable copy, dimming it with a grey multiply filter when
 * the card is unselected, hidden or flagged. The card drawn comes from the static CardsCollection
 * by the CardInfo id when one is set, and otherwise from the directly assigned Card. Only the
 * Context constructor sets the resources, application and collection that the drawing setters rely
 * on.
 */
package ru.evvalin.archmage.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.AppCompatImageView;

import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.app.GraphicsData;
import ru.evvalin.archmage.android.util.CardPaintHelper;
import ru.evvalin.archmage.model.helper.CardsCollection;
import ru.evvalin.archmage.model.Card;
import ru.evvalin.archmage.model.CardInfo;

public class CardView extends AppCompatImageView {
    /**
     * Card is hidden/shown
     */
    private boolean hide = false;

    /**
     * Card properties
     */
    private CardInfo cardInfo;
    private Card card;

    /**
     * Resource helper
     */
    private Resources res;

    /**
     * Card width and height
     */
    private int cW, cH;

    /**
     * Application variable
     */
    private ArchmageClientApplication application;

    /**
     * Cards collection
     */
    private static CardsCollection cards;

    /**
     * Grey of 130 per channel, used as a multiply tint, scales each colour channel to about 51
     * percent (130/255).
     */
    private static int alpha = Color.rgb(130, 130, 130);

    public CardView() {
        // Leaves res and application unset, so the drawing setters cannot be used on an instance
        // built this way.
        super(null);
    }

    public CardView(Context context) {
        super(context);
        res = getResources();
        this.application = ArchmageApplication.getArchmageApplication();
        // The collection is static, so each new view replaces the one shared by all CardView
        // instances.
        cards = application.getCards();
    }

    public void setCardInfo(CardInfo cardInfo) {
        this.cardInfo = cardInfo;
        // Unselected cards are tinted with the grey multiply filter; selected ones have any filter
        // removed.
        if (!cardInfo.getSelected()){
            setColorFilter(alpha, PorterDuff.Mode.MULTIPLY);
        } else{
            setColorFilter(null);
        }
        // When a card info is set, the card is looked up by its id in the shared collection, which
        // overrides any card passed to setCard.
        Card c = this.cardInfo == null ? this.card : cards.getCardById((this.cardInfo).getId());
        // Drawing reuses one application-wide scratch bitmap at HD resolution, so the copy below
        // is needed: without it every view would show the same buffer, overwritten by the next
        // draw.
        Canvas canvas = new Canvas(application.getTempBitmap());
        CardPaintHelper.drawCard(canvas, 0, 0, GraphicsData.HD_RES, c, false, true, false, res, 0);
        this.setImageBitmap(application.getTempBitmap().copy(application.getTempBitmap().getConfig(), false));
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        // Hiding only tints the view and stores the flag; the image itself is not redrawn.
        if(hide) {
            setColorFilter(alpha, PorterDuff.Mode.MULTIPLY);
        } else{
            setColorFilter(null);
        }
        this.hide = hide;
    }

    public void setCard(Card card, boolean alpha) {
        this.card = card;
        Card c = this.cardInfo == null ? this.card : cards.getCardById((this.cardInfo).getId());
        if(alpha) {
            setColorFilter(CardView.alpha, PorterDuff.Mode.MULTIPLY);
        } else{
            setColorFilter(null);
        }
        Canvas canvas = new Canvas(application.getTempBitmap());
        CardPaintHelper.drawCard(canvas, 0, 0, GraphicsData.HD_RES, c, false, true, false, res, 0);
        this.setImageBitmap(application.getTempBitmap().copy(application.getTempBitmap().getConfig(), false));
    }

    public CardInfo getCardInfo() {
        return cardInfo;
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
    }

    public Resources getRes() {
        return res;
    }

    public void setRes(Resources res) {
        this.res = res;
    }

    public static CardsCollection getCards() {
        return cards;
    }

    public static void setCards(CardsCollection cards) {
        CardView.cards = cards;
    }

    public int getcW() {
        return cW;
    }

    public void setcW(int cW) {
        this.cW = cW;
    }

    public int getcH() {
        return cH;
    }

    public void setcH(int cH) {
        this.cH = cH;
    }

    public ArchmageClientApplication getApplication() {
        return application;
    }

    public void setApplication(ArchmageClientApplication application) {
        this.application = application;
    }

    @Override
    public String toString() {
        return "CardView{" +
                "hide=" + hide +
                ", cardInfo=" + cardInfo +
                ", card=" + card +
                ", res=" + res +
                ", cW=" + cW +
                ", cH=" + cH +
                ", application=" + application +
                '}';
    }
}
