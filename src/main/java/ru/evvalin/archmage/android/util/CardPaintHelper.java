/*
 * Draws one game card onto a Canvas at a given offset, for two layout size codes whose text sizes,
 * positions and card dimensions come from application properties keyed by that code. The public
 * drawCard picks the title, description and image path, applying a translation for non-English
 * locales and a placeholder for hidden cards, then passes them to the private drawCard. That
 * method calls init to configure static Paint objects shared by every call. It then draws the card
 * picture, the totem image stretched over the card, the description lines, title, costs and
 * optional overlays in that order, and finally zeroes the paints' alpha.
 */
package ru.evvalin.archmage.android.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.app.GraphicsData;
import ru.evvalin.archmage.android.app.ImageCache;
import ru.evvalin.archmage.model.Card;

public class CardPaintHelper extends AbstractPaintHelper {

    private static final String NOT_ACTIVE_PAINT_COLOR_PROPERTY = "card.not.active.alpha";
    private static final String CARD_DESC_COLOR_PREFIX = "card.dsc.color.";

    /**
     * Created on the first init call and reconfigured by every later one, so their settings
     * reflect the most recent draw.
     */
    private static Paint titlePaint, discardPaint, notActivePaint, resourcePaint, descriptionPaint;
    /**
     * positionIconSrc is replaced with a new Rect sized to each card picture, while
     * positionIconDst is reused and set from properties on every draw.
     */
    private static Rect positionIconSrc = new Rect();
    private static Rect positionIconDst = new Rect();
    /**
     * Used for every bitmap drawn for the card, with filtering on so scaled images are smoothed;
     * its alpha carries the inactive dimming.
     */
    private static Paint bmpPaint = new Paint();

    /**
     * Builds the paints on the first call only, then on every call sets text sizes from the
     * ".title.size", ".resources.size" and ".dsc.size" properties for the size code. Because init
     * runs before the try block in drawCard, a missing or non-numeric property throws out to the
     * caller.
     */
    private static void init(final int cardSizeIcon, Resources res)
    {
        if(titlePaint == null) {
            titlePaint = new Paint();
            discardPaint = new Paint();
            notActivePaint = new Paint();
            resourcePaint = new Paint();
            descriptionPaint = new Paint();
        }

        titlePaint.setTextSize(Float.parseFloat(application.getProperty("card.img.props." + cardSizeIcon + ".title.size")));
        resourcePaint.setTextSize(Float.parseFloat(application.getProperty("card.img.props." + cardSizeIcon + ".resources.size")));
        descriptionPaint.setTextSize(Float.parseFloat(application.getProperty("card.img.props." + cardSizeIcon + ".dsc.size")));

        // Only HD_RES and FHD_RES get a typeface and anti-aliasing here; HD uses a fixed discard
        // text size of 24 while FHD reads it from ".discard.size". For other codes these settings
        // stay as earlier calls left them.
        switch(cardSizeIcon)
        {
            case GraphicsData.HD_RES: {
                initTypeface(HD_TYPEFACE, res);
                titlePaint.setAntiAlias(true);
                titlePaint.setSubpixelText(true);
                titlePaint.setFakeBoldText(false);
                resourcePaint.setAntiAlias(true);
                resourcePaint.setSubpixelText(true);
                discardPaint.setTextSize(24f);
                discardPaint.setFakeBoldText(true);
                discardPaint.setAntiAlias(true);
                discardPaint.setSubpixelText(true);
                descriptionPaint.setAntiAlias(true);
                descriptionPaint.setSubpixelText(true);

                break;
            }
            case GraphicsData.FHD_RES: {

                initTypeface(HD_TYPEFACE, res);
                titlePaint.setAntiAlias(true);
                titlePaint.setSubpixelText(true);
                titlePaint.setFakeBoldText(false);
                resourcePaint.setAntiAlias(true);
                resourcePaint.setSubpixelText(true);
                descriptionPaint.setAntiAlias(true);
                descriptionPaint.setSubpixelText(true);
                discardPaint.setTextSize(Float.parseFloat(application.getProperty("card.img.props." + cardSizeIcon + ".discard.size")));
                discardPaint.setFakeBoldText(true);
                discardPaint.setAntiAlias(true);
                discardPaint.setSubpixelText(true);
                break;
            }
        }

        // Title and cost numbers share one white typeface; the description color is set per card
        // later, in drawCard.
        titlePaint.setColor(Color.WHITE);
        titlePaint.setTypeface(titleTypeface);

        resourcePaint.setColor(Color.WHITE);
        resourcePaint.setTypeface(titleTypeface);

        bmpPaint.setFilterBitmap(true);

        // This alpha is overwritten by drawCard before anything is drawn, to 250 for inactive
        // cards or to 140 through setColor for the others.
        notActivePaint.setAlpha(Integer.parseInt(application.getProperty(NOT_ACTIVE_PAINT_COLOR_PROPERTY)));
        discardPaint.setColor(Color.argb(255, 255, 40, 40));

    }

    /**
     * Looks up "card.dsc.color.<totem>" and parses it with Color.parseColor, so the value must be
     * in a form that method accepts, such as "#RRGGBB". A missing property, a null totem or no
     * application falls back to black.
     */
    private static void setPaintColor(Paint paint, String totem, Card c) {

        if(application != null && totem != null) {
            String color = application.getProperty(CARD_DESC_COLOR_PREFIX + totem);

            if(color == null) {
                paint.setColor(Color.BLACK);
            }
            else {
                paint.setColor(Color.parseColor(color));
            }

        } else {
            paint.setColor(Color.BLACK);
        }
    }

    /**
     * Centers text horizontally with Align.CENTER and puts the baseline half the text size below
     * the rect's vertical center, which roughly centers the glyphs: for a rect spanning y 100 to
     * 140 and size 20, the baseline is at 120 + 10 = 130. The paint's previous alignment is
     * restored so the shared paint is left as found.
     */
    private static void drawTextOnCenter(Canvas canvas, String src, Rect rect, Paint paint) {
        int x = rect.centerX();
        int y = (int) (rect.centerY() + (paint.getTextSize()/2));

        Paint.Align oldalign = paint.getTextAlign();

        paint.setTextAlign(Paint.Align.CENTER);

        canvas.drawText(src, x, y, paint);

        paint.setTextAlign(oldalign);
    }

    /**
     * Same as the Rect version but built from coordinates; callers pass equal y1 and y2 for
     * description lines, so that y itself is the vertical center.
     */
    private static void drawTextOnCenter(Canvas canvas, String src, int x1, int y1, int x2, int y2, Paint paint) {
        Rect rect = new Rect(x1, y1, x2, y2);
        int x = rect.centerX();
        int y = (int) (rect.centerY() + (paint.getTextSize()/2));

        Paint.Align oldalign = paint.getTextAlign();

        paint.setTextAlign(Paint.Align.CENTER);

        canvas.drawText(src, x, y, paint);

        paint.setTextAlign(oldalign);
    }


    public static void drawCard(Canvas canvas, int left, int top, int cardSizeIcon, Card card, boolean discarded, boolean active, boolean inactive, Resources res, Integer coins) {

        String title = card.getTitle();
        String description = card.getDescription();

        // Two-letter code taken from the ISO 639-2 language, for example "rus" gives "ru"; for
        // English the card's own title and description are kept.
        final String lang = Locale.getDefault().getISO3Language().substring(0, 2).toLowerCase();
        ArchmageClientApplication application = ArchmageApplication.getArchmageApplication();
        if(!lang.equalsIgnoreCase("en")) {
            HashMap<Integer, String[]> mapLocalizationCards = application.getCardsLocalization(lang);
            // Translations are keyed by card id, with element 0 holding the title and element 1
            // the description; a missing map or entry keeps the originals.
            if(mapLocalizationCards != null && mapLocalizationCards.get(new Integer(card.getId())) != null) {
                String[] translatedDesc = mapLocalizationCards.get(new Integer(card.getId()));
                title = translatedDesc[0];
                description = translatedDesc[1];
            }
        }

        String imagePath = card.getImage();

        // When "hidecards" is true and the card id appears in the comma-separated
        // "untisatan.cards" list, the title becomes "Card_<id>" (for id 17, "Card_17") and the
        // picture becomes the "untisatan.img.placeholder" asset. Entries are compared as whole
        // strings, so they must have no spaces.
        if(application.getBooleanProperty("hidecards", false) && Arrays.asList(application.getProperty("untisatan.cards").split(",")).contains("" + card.getId())) {
            title = "Card_" + card.getId();
            imagePath = application.getProperty("untisatan.img.placeholder");
        }

        drawCard(canvas, left, top, cardSizeIcon, card, title,
                description, imagePath, discarded, active, inactive, res, coins);
    }

    private static void drawCard(Canvas canvas, int left, int top, int cardSizeIcon, Card card,
                                 String title, String description, String imagePath, boolean discarded, boolean active, boolean inactive, Resources res, Integer coins) {
        init(cardSizeIcon, res);
        String totem = card.getTotem();
        // Costs from slots 1 and 2; res2 decides whether one or two cost numbers are drawn.
        int res1 = card.getCostAt(1), res2 = card.getCostAt(2);

        try
        {

            // Totem images are decoded once per totem name from "totem/<name>.png" in assets and
            // kept in the shared images map. A failed load stores nothing, so it is tried again
            // the next time that totem is drawn.
            if(!images.containsKey(card.getTotem())) {
                InputStream imageReader = null;
                try {
                    imageReader = res.getAssets().open("totem/" + card.getTotem() + ".png");
                    final Bitmap im = BitmapFactory.decodeStream(imageReader);
                    imageReader.close();
                    images.put(card.getTotem(), im);
                } catch (Exception e) {
                    // not valid totem
                    e.printStackTrace();
                }
            }

            // Decoded fresh on every draw, from the asset path when one is given or else from the
            // card's own bytes, and recycled right after it is drawn, so it cannot be used later
            // in this method.
            Bitmap im;
            if(imagePath != null) {
                InputStream imageReader = res.getAssets().open(imagePath);
                im = BitmapFactory.decodeStream(imageReader);
                imageReader.close();
            } else {
                im = BitmapFactory.decodeByteArray(card.getImg(), 0, card.getImg().length);
            }
            positionIconSrc = new Rect(0, 0, im.getWidth(), im.getHeight());

            // The color is set before the alphas below because setColor also replaces alpha; the
            // reverse order would undo the dimming.
            setPaintColor(descriptionPaint, totem, null);

            // Inactive cards draw everything at alpha 80, with the overlay paint at 250. Active
            // cards use full alpha, but the overlay color set after setAlpha(255) brings that
            // paint's alpha to 140.
            if (inactive) {
                bmpPaint.setAlpha(80);
                descriptionPaint.setAlpha(80);
                titlePaint.setAlpha(80);
                resourcePaint.setAlpha(80);
                discardPaint.setAlpha(80);
                notActivePaint.setAlpha(250);
            } else {

                bmpPaint.setAlpha(255);
                descriptionPaint.setAlpha(255);
                titlePaint.setAlpha(255);
                discardPaint.setAlpha(255);
                notActivePaint.setAlpha(255);
                resourcePaint.setAlpha(255);
                notActivePaint.setColor(Color.argb(140, 0, 0, 0));
                discardPaint.setColor(Color.argb(255, 255, 40, 40));
            }

            // Line height is the text size truncated plus one pixel, so 15.5 gives 16.
            int offsetY = (int) descriptionPaint.getTextSize() + 1;

            // description lines are separated by ':'
            String dsc[] = description.split(":");

            // "card.size.<code>" holds "width,height" for the whole card. It sizes the totem image
            // and, for FHD, the description width and the inactive overlay.
            final String s[] = ArchmageApplication.getArchmageApplication().getProperty("card.size." + cardSizeIcon).split(",");
            int[] size = {Integer.parseInt(s[0]), Integer.parseInt(s[1])};

            Matrix matrix = new Matrix();

            // Picture placement as "left,top,right,bottom" relative to the card, then moved to the
            // card's position on the canvas.
            String co[] = application.getProperty("card.img.props." + cardSizeIcon + ".img.true").split(",");
            positionIconDst.set(
                    Integer.parseInt(co[0]), Integer.parseInt(co[1]),
                    Integer.parseInt(co[2]), Integer.parseInt(co[3]));

            positionIconDst.offset(left, top);
            canvas.drawBitmap(im, positionIconSrc, positionIconDst, bmpPaint);
            im.recycle();

            final Rect dest = new Rect(0, 0, size[0], size[1]);
            switch (cardSizeIcon) {
                case GraphicsData.HD_RES: {
                    // small card: fixed layout
                    int startPos = 146 + (4 - dsc.length) * offsetY / 3;

                    // The totem image covers the whole card rect and is drawn after the picture,
                    // so it lies over it wherever it is opaque.
                    Rect totemIm = new Rect(0, 0, images.get(totem).getWidth(),
                            images.get(totem).getHeight());
                    dest.offsetTo(left, top);
                    canvas.drawBitmap(images.get(totem), totemIm, dest, bmpPaint);

                    // startPos moves short descriptions down by a third of a line per missing
                    // line: with offsetY 16 and two lines, 146 + (2 * 16) / 3 = 156, while five
                    // lines give 146 + (-16 / 3) = 141.
                    for (int j = 0; j < dsc.length; j++) {
                        drawTextOnCenter(canvas, dsc[j],
                                left, top + (startPos + offsetY * j), left + 180, top + (startPos + offsetY * j), descriptionPaint);
                    }

                    // HD title, cost and overlay positions are fixed pixel offsets from the card's
                    // corner rather than properties.
                    drawTextOnCenter(canvas, title, left + 47, top, left + 180, top + 24, titlePaint);

                    // With two costs, res1 goes bottom-left and res2 bottom-right; when res2 is -1
                    // or lower, only res1 is drawn, in the bottom-right slot.
                    if (res2 > -1) {
                        drawTextOnCenter(canvas, res1 + "", left + 3, top + 218, left + 18, top + 237, resourcePaint);
                        drawTextOnCenter(canvas, res2 + "", left + 161, top + 218, left + 178, top + 237, resourcePaint);
                    } else {
                        drawTextOnCenter(canvas, res1 + "", left + 161, top + 218, left + 178, top + 237, resourcePaint);
                    }

                    if (discarded) {
                        drawTextOnCenter(canvas, DISCARDED, left, top + 20, left + 178, top + 237, discardPaint);
                    }

                    // The overlay is drawn after all text and before the coin badge, so the badge
                    // is not darkened by it.
                    if(!active)
                        canvas.drawRect(new Rect(left, top, left + 180, top + 241), notActivePaint);

                    if(coins != null && coins > 0) {
                        Rect badge = new Rect(0, 0, 100, 35);
                        // The badge is centred on the card, a quarter of its height below the top.
                        // The coin icon is a square of badge height - 4, so 31 px here.
                        badge.offset(left + dest.width() / 2 - badge.width() / 2, top + dest.height() / 4);
                        Paint badgePaint = new Paint();
                        badgePaint.setColor(Color.parseColor("#0f4a78"));
                        canvas.drawRect(badge, badgePaint);

                        // The text baseline is 6 px above the badge bottom and starts one badge
                        // height plus 9 px from its left edge, which is badge.left + 44 here.
                        Bitmap coinIcon = ImageCache.getImage("coins");
                        Rect coinSrc = new Rect(0, 0, coinIcon.getWidth(), coinIcon.getHeight());
                        canvas.drawBitmap(coinIcon, coinSrc, new Rect(badge.left + 2, badge.top + 2, badge.left + badge.height() - 2, badge.top + badge.height() - 2), badgePaint);

                        badgePaint.setColor(Color.WHITE);
                        badgePaint.setTextSize(28f);
                        badgePaint.setFakeBoldText(true);
                        canvas.drawText("" + coins, badge.left + badge.height() + 9, badge.bottom - 6, badgePaint);
                    }
                    break;
                }
                case GraphicsData.FHD_RES: {
                    // FHD uses the same startPos rule with base 195, but title and cost boxes come
                    // from the ".title.true", ".r1.true" and ".r2.true" properties as
                    // "left,top,right,bottom".
                    int startPos = 195 + (4 - dsc.length) * offsetY / 3;

                    Rect totemIm = new Rect(0, 0, images.get(totem).getWidth(),
                            images.get(totem).getHeight());
                    dest.offsetTo(left, top);
                    canvas.drawBitmap(images.get(totem), totemIm, dest, bmpPaint);

                    for (int j = 0; j < dsc.length; j++) {
                        drawTextOnCenter(canvas, dsc[j],
                                left, top + (startPos + offsetY * j), left + size[0], top + (startPos + offsetY * j), descriptionPaint);
                    }

                    String[] titlePos = application.getProperty("card.img.props." + cardSizeIcon + ".title.true").split(",");
                    Rect r = new Rect(Integer.parseInt(titlePos[0]), Integer.parseInt(titlePos[1]), Integer.parseInt(titlePos[2]), Integer.parseInt(titlePos[3]));
                    r.offset(left, top);
                    drawTextOnCenter(canvas, title, r, titlePaint);

                    String[] res1Pos = application.getProperty("card.img.props." + cardSizeIcon + ".r1.true").split(",");
                    Rect resr1 = new Rect(Integer.parseInt(res1Pos[0]), Integer.parseInt(res1Pos[1]), Integer.parseInt(res1Pos[2]), Integer.parseInt(res1Pos[3]));
                    resr1.offset(left, top);

                    String[] res2Pos = application.getProperty("card.img.props." + cardSizeIcon + ".r2.true").split(",");

                    Rect resr2 = new Rect(Integer.parseInt(res2Pos[0]), Integer.parseInt(res2Pos[1]), Integer.parseInt(res2Pos[2]), Integer.parseInt(res2Pos[3]));
                    resr2.offset(left, top);

                    // As in HD, a single cost is drawn in the r2 box.
                    if (res2 > -1) {
                        drawTextOnCenter(canvas, res1 + "", resr1, resourcePaint);
                        drawTextOnCenter(canvas, res2 + "", resr2, resourcePaint);
                    } else {
                        drawTextOnCenter(canvas, res1 + "", resr2, resourcePaint);
                    }

                    if (discarded) {
                        // The discard label is centered on the whole card.
                        drawTextOnCenter(canvas, DISCARDED, dest, discardPaint);
                    }

                    if(!active)
                        canvas.drawRect(new Rect(left, top, left + size[0], top + size[1]), notActivePaint);

                    if(coins != null && coins > 0) {
                        // The larger badge gives a 41 px coin icon, with the count starting at
                        // badge.left + 54.
                        Rect badge = new Rect(0, 0, 130, 45);
                        badge.offset(left + dest.width() / 2 - badge.width() / 2, top + dest.height() / 4);
                        Paint badgePaint = new Paint();
                        badgePaint.setColor(Color.parseColor("#0f4a78"));
                        canvas.drawRect(badge, badgePaint);

                        Bitmap coinIcon = ImageCache.getImage("coins");
                        Rect coinSrc = new Rect(0, 0, coinIcon.getWidth(), coinIcon.getHeight());
                        canvas.drawBitmap(coinIcon, coinSrc, new Rect(badge.left + 2, badge.top + 2, badge.left + badge.height() - 2, badge.top + badge.height() - 2), badgePaint);

                        badgePaint.setColor(Color.WHITE);
                        badgePaint.setTextSize(28f);
                        badgePaint.setFakeBoldText(true);
                        canvas.drawText("" + coins, badge.left + badge.height() + 9, badge.bottom - 6, badgePaint);
                    }

                    break;
                }
            }
        }
        catch (Exception e)
        {
            // Any exception inside the try, such as a malformed coordinate property, is logged and
            // ends drawing of this card without reaching the caller.
            Log.e(ArchmageApplication.APPLICATION_TAG, e.getMessage(), e);
        }
        finally
        {
            // Alphas drop to zero after each draw, so these shared paints draw nothing until the
            // next drawCard sets them again.
            bmpPaint.setAlpha(0);
            descriptionPaint.setAlpha(0);
            titlePaint.setAlpha(0);
            discardPaint.setAlpha(0);
            notActivePaint.setAlpha(0);
        }
    }

    private static final String DISCARDED = "DISCARDED";
}
