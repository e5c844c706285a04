/*
 * Shows the player's card collection in a grid and lets them pick cards for the deck or buy paid
 * ones. Each click changes the card in the profile straight away and updates the coin and count
 * displays. It then sends a toggle or buy request with this activity as the callback. onFailure
 * reads the card back out of the failed request's body and undoes the local change. The profile
 * field, the grid's adapter and those two displays are the state that the click handler, the
 * purchase dialog and the failure handler share.
 */
package ru.evvalin.archmage.android.activity;

import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import okio.Buffer;

import retrofit2.Call;

import ru.evvalin.R;
import ru.evvalin.archmage.android.adapter.CardsListAdapter;
import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.util.ArchmageUtil;
import ru.evvalin.archmage.android.util.PlayerPanelUtils;
import ru.evvalin.archmage.android.util.ResourcesUtils;
import ru.evvalin.archmage.android.view.CardView;
import ru.evvalin.archmage.model.helper.CardsCollection;
import ru.evvalin.archmage.model.Card;
import ru.evvalin.archmage.model.CardInfo;
import ru.evvalin.archmage.model.PlayerProfile;

/**
 * Select cards
 */
public class SelectNetCardsActivity extends SelectCardsActivity implements AdapterView.OnItemClickListener {

    /**
     * Taken from the application in setCardsView; purchase and refund read and write coins on this
     * object, so the card list, coin text and count stay consistent with it.
     */
    private PlayerProfile profile;

    @Override
    protected void activityOnCreate() {
        super.activityOnCreate();
        // The layout must be set before setCardsView, which looks up the grid and text views by
        // id.
        setContentView(R.layout.selectnetcards);
        setCardsView();
        hideMainMenuButtons(0);
        initTotemFilter();
    }

    private void setCardsView() {
        ArchmageClientApplication app = ArchmageClientApplication.getArchmageApplication();
        profile = app.getProfile();

        // Cards are laid out by CardsListAdapter; this activity is the click listener so
        // onItemClick receives every grid tap.
        GridView galery = (GridView) findViewById(R.id.gallery);
        CardsListAdapter adapter = new CardsListAdapter(this, app);
        galery.setOnItemClickListener(this);
        galery.setAdapter(adapter);
        setCardsCount();
        setPlayerCoins();
    }

    /**
     * Set player coins count
     */
    private void setPlayerCoins() {
        TextView playerCoins = (TextView) this.findViewById(R.id.playerCoins);
        // The coin count is shown as formatted by PlayerPanelUtils.wrapToK with the argument
        // 10000, not as the raw number.
        String wrappedCoinsCount = PlayerPanelUtils.wrapToK(profile.getCoins().intValue(), 10000);
        playerCoins.setText(wrappedCoinsCount);
        playerCoins.setTypeface(application.getTypeface("toxia"));

        // The coin icon and the coin text both open the donation screen.
        this.findViewById(R.id.coinsicon).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PlayerPanelUtils.showDonation(v);
            }

        });

        this.findViewById(R.id.playerCoins).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PlayerPanelUtils.showDonation(v);
            }

        });
        AppCompatImageView coinImage = (AppCompatImageView) this.findViewById(R.id.coinsicon);
        // The icon image is chosen from the current coin amount, so it is refreshed each time this
        // method runs after a purchase or refund.
        coinImage.setImageResource(ResourcesUtils.getCoinsIconResourceId(application.getProfile().getCoins()));
    }

    /**
     * Total count of already selected cards
     */
    private void setCardsCount() {
        TextView view = (TextView) this.findViewById(R.id.cardsCount);
        // Recomputed from the profile's cards on every call, so it reflects any selection changed
        // just before.
        int selectedCount = ArchmageUtil.countSelected(profile.getCards());
        view.setText("" + selectedCount);
        view.setTextColor(Color.GREEN);
        view.setTypeface(application.getTypeface("toxia"));
        // The count turns red when fewer cards than application.getMinCards() are selected. The
        // warning dialogue is shown only while the "nocards.dialogue" property is true, which is
        // its default. Right after showing it the property is set to "false", so it appears once
        // and not on every later change.
        if (selectedCount < application.getMinCards()) {
            view.setTextColor(Color.RED);
            if (application.getBooleanProperty("nocards.dialogue", true)) {
                showNeedMoreCardsDialogue();
                application.setProperty("nocards.dialogue", "false");
            }
        }
    }

    /**
     * Reacts to user choice: offers to buy a paid card, otherwise switches selection of the card
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
        GridView gallery = (GridView) this.findViewById(R.id.gallery);
        CardsCollection cards = application.getCards();
        final RelativeLayout rl = (RelativeLayout) clickedView;
        CardView view = (CardView) rl.getChildAt(0);
        final CardsListAdapter adapter = (CardsListAdapter) gallery.getAdapter();
        final CardInfo cardInfo = view.getCardInfo();
        // A card with a non-null cost above zero is treated as not owned yet. Null or zero cost
        // means a plain selection toggle.
        if (cardInfo.getCost() != null && cardInfo.getCost() > 0) {
            // With too few coins the donation screen is offered instead of the purchase dialog.
            if (application.getProfile().getCoins() < cardInfo.getCost()) {
                PlayerPanelUtils.showDonation(clickedView);
            } else {
                AlertDialog.Builder ad = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat));
                ad.setTitle(getText(R.string.buy_cards));
                Card card = cards.getCardById(cardInfo.getId());
                // The message template has its first "0" replaced by the card title, then its
                // first "1" replaced by the cost.
                ad.setMessage(getText(R.string.buy_card_for).toString().replaceFirst("0", card.getTitle()).replaceFirst("1", cardInfo.getCost().toString()));
                ad.setPositiveButton(getText(R.string.buyCard), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The purchase is applied locally before the server answers. For a card
                        // costing 50 with 120 coins, the card becomes selected, coins drop to 70
                        // and costInitial keeps 50. Cost becomes 0, so later clicks on this card
                        // take the toggle branch. onFailure uses costInitial to undo this.
                        cardInfo.setSelected(true);
                        profile.setCoins(profile.getCoins() - cardInfo.getCost());
                        cardInfo.setCostInitial(cardInfo.getCost());
                        cardInfo.setCost(0);
                        setPlayerCoins();
                        setCardsCount();
                        adapter.notifyDataSetChanged();
                        // The buy request carries the already-modified cardInfo, and this activity
                        // receives the result.
                        application.getServiceHandler().getCardsService().buyCard(cardInfo).enqueue(SelectNetCardsActivity.this);
                        playMediaSound(R.raw.pen_clicking);
                    }
                });

                ad.setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                ad.show();
            }
        } else {
            // The selection is flipped locally first and then reported to the server. If the call
            // fails, onFailure flips it back using the selected value that was sent.
            cardInfo.setSelected(!cardInfo.getSelected());
            adapter.notifyDataSetChanged();
            setCardsCount();
            application.getServiceHandler().getCardsService().toggle(cardInfo).enqueue(this);
            playMediaSound(R.raw.pen_clicking);
        }
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        // Failures of both the toggle and the buy request arrive here, and the request path tells
        // them apart below.
        Log.e(ArchmageApplication.APPLICATION_TAG, "Call to " + call.request().url().encodedPath() + "  unsucessfull: " + t.getMessage(), t);
        hideProgressDialog();
        ObjectMapper mapper = new ObjectMapper();

        GridView gallery = (GridView) this.findViewById(R.id.gallery);
        final CardsListAdapter adapter = (CardsListAdapter) gallery.getAdapter();
        CardInfo cardInfo = null;
        try {
            // The card is recovered by writing the request body into an okio Buffer and parsing it
            // as CardInfo JSON. It is then matched by id to the profile's own instance, so the
            // revert changes the object the grid displays.
            Buffer readRequestBody = new Buffer();
            if (call != null && call.request() != null && call.request().body() != null) {
                call.request().body().writeTo(readRequestBody);
                CardInfo responseCard = mapper.readValue(readRequestBody.readUtf8(), CardInfo.class);
                cardInfo = findCardInfo(responseCard);
                // The opposite of the value sent is restored. A failed toggle that sent true goes
                // back to false, and a failed buy, which always sends true, is reverted to false.
                cardInfo.setSelected(!responseCard.getSelected());
            }
        } catch (IOException e1) {
            Log.e(ArchmageApplication.APPLICATION_TAG, e1.getMessage(), e1);
        }
        // A toggle failure needs only the error dialog, because the selection was already reverted
        // above.
        if (call.request().url().encodedPath().contains("cards/toggle") && cardInfo != null) {
            showErrorDialog(getText(R.string.error).toString(), getText(R.string.server_error).toString());
        }
        if (call.request().url().encodedPath().contains("cards/buy") && cardInfo != null) {
            showErrorDialog(getText(R.string.error).toString(), getText(R.string.server_error).toString());
            // For a failed buy, the state from the purchase dialog is undone. In the example of a
            // card costing 50, cost goes back to 50 and coins go from 70 back to 120.
            cardInfo.setSelected(false);
            cardInfo.setCost(cardInfo.getCostInitial());
            // refund the coins taken for the failed purchase
            profile.setCoins(profile.getCoins() + cardInfo.getCostInitial());
        }
        // The views are refreshed after the revert so the grid, coins and count show the restored
        // state.
        adapter.notifyDataSetChanged();
        setPlayerCoins();
        setCardsCount();
        super.onFailure(call, t);
    }

    /**
     * Find card info in profile cards collection by server response card info
     *
     * @param responseCard server response card
     * @return
     */
    private CardInfo findCardInfo(CardInfo responseCard) {
        // Linear search by id equality over the profile's cards. It returns the first match, or
        // null when no card has that id.
        for (CardInfo c : profile.getCards()) {
            if (c.getId().equals(responseCard.getId())) {
                return c;
            }
        }
        return null;
    }

    public void showBooksSelector(View view) {
    }

}
