/*
 * Lets the user choose which cards make up either the player's deck or the enemy's deck, picked by
 * the intent's "type" extra: "enemy" edits the computer cards, and any other value edits the
 * player cards. activityOnCreate builds the card grid and a row of totem filter icons from assets,
 * then fills the top panel with the matching name, picture and card count. Card taps go to
 * SelectCardListener. toggleCard adds or removes an id in the shared configuration list, saves the
 * user properties and recolours the counter. Pressing back with type "enemy" or "player" copies
 * the computer cards into the network game's enemy, persists the game and returns to
 * BattleActivity.
 */
package ru.evvalin.archmage.android.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import ru.evvalin.R;
import ru.evvalin.archmage.android.activity.game.BattleActivity;
import ru.evvalin.archmage.android.adapter.CardsImageAdapter;
import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.listener.SelectCardListener;
import ru.evvalin.archmage.android.listener.TotemFilterClickListener;
import ru.evvalin.archmage.android.util.AssetUtil;
import ru.evvalin.archmage.android.util.GameRepository;
import ru.evvalin.archmage.android.util.ResourcesUtils;
import ru.evvalin.archmage.android.util.view.CircleImageCallback;
import ru.evvalin.archmage.model.NetworkGame;

public class SelectCardsActivity extends BaseActivity {


    /**
     * Font shared by the name and counter labels; it is loaded in activityOnCreate before
     * setPlayerPanel needs it.
     */
    private Typeface typeface;

    @Override
    protected void activityOnCreate() {
        setContentView(R.layout.selectcards);
        hideMainMenuButtons(View.GONE);
        typeface = application.getTypeface("toxia");
        CardsImageAdapter imageAdapter = new CardsImageAdapter(this);
        GridView gridView = (GridView) findViewById(R.id.gallery);
        String type = getIntent().getStringExtra("type");
        setPlayerPanel(type);
        if ("enemy".equalsIgnoreCase(type)) {
            // The adapter marks as selected the list that matches the type, so the grid shows the
            // deck being edited.
            imageAdapter.setSelected(application.getPlayerConfiguration().getComputerCards());
        } else {
            imageAdapter.setSelected(application.getPlayerConfiguration().getPlayerCards());
        }
        // Column width comes from the "card.size.card.width" property, 180 when unset.
        gridView.setColumnWidth(ArchmageApplication.getArchmageApplication().getIntProperty("card.size.card.width", 180));
        gridView.setAdapter(imageAdapter);
        gridView.setOnItemClickListener(new SelectCardListener(this, type));
        // The "selectMore" extra only needs to be present; its value is never read.
        if (getIntent().hasExtra("selectMore")) {
            showNeedMoreCardsDialogue();
        }
        initTotemFilter();
    }

    protected void initTotemFilter() {

        // Each file in the "totem_filters" asset folder becomes a square icon, and its tag is the
        // file name up to the first dot, so "fire.png" gets the tag "fire".
        List<String> files = AssetUtil.listOfFilesWithExt(getResources(), "totem_filters", null);
        LinearLayout totemFiler = (LinearLayout) findViewById(R.id.totem_filter);
        // Dimensions are resolved to pixels as floats and truncated to int for the layout size and
        // right margin.
        float width = getResources().getDimension(R.dimen.cards_totem_filer);
        float space = getResources().getDimension(R.dimen.cards_totem_filer_space);
        TotemFilterClickListener listener = new TotemFilterClickListener(this);
        for(String filename: files) {
            ImageView iv = new ImageView(this);
            iv.setImageDrawable(ResourcesUtils.getImageFromAsset(getResources(),filename));
            iv.setTag(filename.substring(0, filename.indexOf(".")));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) width, (int) width);
            layoutParams.rightMargin = (int) space;
            iv.setLayoutParams(layoutParams);
            totemFiler.addView(iv);
            iv.setOnClickListener(listener);
        }
    }

    private void setPlayerPanel(String type) {
        updateCardsCounter(type);
        AppCompatTextView playerName = (AppCompatTextView) findViewById(R.id.playerName);
        AppCompatImageView playerImg = (AppCompatImageView) findViewById(R.id.playerImg);

        NetworkGame game = application.getNetGame();
        playerName.setTypeface(typeface);
        // With no network game, the name and picture stay as the layout sets them; the card
        // counter has already been updated above.
        if (game != null) {
            if ("enemy".equalsIgnoreCase(type)) {
                playerName.setText(game.getEnemy().getName());

                ArchmageClientApplication.getArchmageApplication().getPicasso().
                        load(game.getEnemy().getImg()).into(playerImg, new CircleImageCallback(playerImg, R.drawable.noface));
            } else {
                playerName.setText(application.getPlayerConfiguration().getPlayer().getName());
                ArchmageClientApplication.getArchmageApplication().getPicasso().load(application.getPlayerConfiguration().getPlayer().getImg()).
                        into(playerImg, new CircleImageCallback(playerImg, R.drawable.noface));

            }
        }
    }

    private void updateCardsCounter(String type) {
        AppCompatTextView cardsCount = (AppCompatTextView) findViewById(R.id.cardsCount);
        cardsCount.setTypeface(typeface);
        // The counter shows the deck size for the type and turns red below the
        // "extended.minimum.cards" property, 70 when unset. Example: 69 cards shows red, and 70 or
        // more shows white.
        int count = application.getPlayerConfiguration().getPlayerCards().size();
        if ("enemy".equalsIgnoreCase(type)) {
            count = application.getPlayerConfiguration().getComputerCards().size();
        }
        cardsCount.setText("" + count);
        int minimum = Integer.parseInt(application.getProperty("extended.minimum.cards", "70"));
        String white = "#ffffff";
        String red = "#FFC61313";
        cardsCount.setTextColor(Color.parseColor(count >= minimum ? white : red));
    }

    protected void hideMainMenuButtons(int visibility) {
        findViewById(R.id.mainbuttons).setVisibility(visibility);
    }

    public void toggleCard(Integer cardId, String type) {
        List<Integer> arr = application.getPlayerConfiguration().getPlayerCards();
        if ("enemy".equalsIgnoreCase(type)) {
            arr = application.getPlayerConfiguration().getComputerCards();
        }
        // Removing rebuilds the list without any occurrence of the id and refills the same list
        // object in place, so the configuration keeps its reference. An id that is not present is
        // appended. Example: toggling 3 in [3,5,3] gives [5], then toggling 7 gives [5,7].
        if (arr.contains(cardId)) {
            List<Integer> ar = new ArrayList<Integer>(arr.size() - 1);
            for (Integer id : arr) {
                if (!id.equals(cardId)) {
                    ar.add(id);
                }
            }
            arr.clear();
            arr.addAll(ar);
        } else {
            arr.add(cardId);
        }
        // The log always checks the player list, even when the enemy list was the one changed.
        Log.d(ArchmageApplication.APPLICATION_TAG, "toggle card " + cardId + " result: "
                + application.getPlayerConfiguration().getPlayerCards().contains(cardId));

        // Every toggle saves the user properties immediately, then refreshes the counter.
        application.saveUserProperties(this);
        updateCardsCounter(type);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        String type = getIntent().getStringExtra("type");
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(this.getClass().getName(), "back button pressed");
            try {
                // For "enemy" or "player" the enemy's available cards are set from the computer
                // cards, even when the player deck was edited. The game is saved, BattleActivity
                // is brought back with CLEAR_TOP and SINGLE_TOP, and this activity finishes.
                if ("enemy".equalsIgnoreCase(type) || "player".equalsIgnoreCase(type)) {
                    application.getNetGame().getEnemy().setAvailable(application.getPlayerConfiguration().getComputerCards());
                    new GameRepository().persist(this);
                    Intent data = new Intent(this, BattleActivity.class);
                    data.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityForResult(data, 10000);
                    finish();
                }
            } catch (Exception e) {
                Log.e(ArchmageApplication.APPLICATION_TAG, e.getMessage(), e);
            }
        }
        return super.onKeyDown(keyCode, event);
    }


}
