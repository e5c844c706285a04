/*
 * Builds the battle options screen: a player panel with name, portrait and card count, four
 * sliders for starting tower, wall, resources and resources per turn, and checkboxes for vibration
 * and language. Every control starts from the shared PlayerConfiguration or the application
 * properties. Each change writes straight back to them and then calls saveUserProperties, so the
 * screen has no separate save step. Each slider gets its starting value before its listener is
 * attached, so filling the screen does not trigger a save.
 */
package ru.evvalin.archmage.android.activity;

import android.graphics.Color;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.view.ViewGroup;

import io.apptik.widget.MultiSlider;

import java.util.Locale;

import ru.evvalin.R;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.util.view.CircleImageCallback;
import ru.evvalin.archmage.model.PlayerConfiguration;
import ru.evvalin.archmage.model.game.GameResource;
import ru.evvalin.archmage.model.game.GameResourceType;

public class BattleOptionsActivity extends BaseActivity {

    @Override
    public void activityOnCreate() {
        // Must run first, because setPlayerPanel and setOptions find all their views by id in this
        // layout.
        setContentView(R.layout.battleoptions);

        setPlayerPanel();
        setOptions();
    }

    private void setOptions() {

        final PlayerConfiguration playerConfiguration = application.getPlayerConfiguration();
        final int maxTower = playerConfiguration.getPlayer().getMaxTower();
        // Lowest starting tower the tower slider accepts; passed to setMin below.
        final int minTower = 10;

        final AppCompatTextView towerHeghtText = (AppCompatTextView) findViewById(R.id.towerHeightText);
        towerHeghtText.setText(getText(R.string.tower_start_position) + "  " + playerConfiguration.getPlayer().getTower());
        towerHeghtText.setTypeface(application.getTypeface("toxia"));

        MultiSlider towerHeights = (MultiSlider) findViewById(R.id.towerHeight);
        towerHeights.setMax(maxTower - minTower);
        towerHeights.setMin(minTower);
        towerHeights.getThumb(0).setValue(playerConfiguration.getPlayer().getTower());
        // Inside the listener the setter must run before the label update, because the label is
        // rebuilt by reading getTower() back from the player. The wall and resource listeners
        // below follow the same order.
        towerHeights.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {

            @Override
            public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                playerConfiguration.getPlayer().setTower(value);
                application.saveUserProperties(BattleOptionsActivity.this);
                towerHeghtText.setText(getText(R.string.tower_start_position) + "  " + playerConfiguration.getPlayer().getTower());
            }
        });

        final AppCompatTextView wallHeghtText = (AppCompatTextView) findViewById(R.id.wallHeightText);
        wallHeghtText.setText(getText(R.string.wall_start_position) + "  " + playerConfiguration.getPlayer().getWall());

        MultiSlider wallHeights = (MultiSlider) findViewById(R.id.wallHeight);
        wallHeights.setMax(playerConfiguration.getPlayer().getMaxWall());
        wallHeights.setMin(0);
        wallHeights.getThumb(0).setValue(playerConfiguration.getPlayer().getWall());
        wallHeghtText.setTypeface(application.getTypeface("toxia"));
        wallHeights.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {

            @Override
            public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                playerConfiguration.getPlayer().setWall(value);
                application.saveUserProperties(BattleOptionsActivity.this);
                wallHeghtText.setText(getText(R.string.wall_start_position) + "  " + playerConfiguration.getPlayer().getWall());
            }
        });

        final AppCompatTextView resourcesText = (AppCompatTextView) findViewById(R.id.resourcesText);
        // The label shows the BRICKS amount only, which works because the slider listener below
        // always gives every resource type the same amount.
        resourcesText.setText(getText(R.string.resources_start_position) + "  " + playerConfiguration.getPlayer().getResource(GameResourceType.BRICKS).getAmount());
        resourcesText.setTypeface(application.getTypeface("toxia"));

        MultiSlider resources = (MultiSlider) findViewById(R.id.resources);
        // The starting amount for each resource ranges from 0 to 50.
        resources.setMax(50);
        resources.setMin(0);
        resources.getThumb(0).setValue(playerConfiguration.getPlayer().getResource(GameResourceType.BRICKS).getAmount());
        resources.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {

            @Override
            public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                // One slider drives every resource type. Moving the thumb to 20 sets each
                // GameResource to 20, and the label then reads 20 back from BRICKS.
                for (GameResource resources : playerConfiguration.getPlayer().getResources()) {
                    resources.setAmount(value);
                }
                application.saveUserProperties(BattleOptionsActivity.this);
                resourcesText.setText(getText(R.string.resources_start_position) + "  " + playerConfiguration.getPlayer().getResource(GameResourceType.BRICKS).getAmount());
            }
        });

        final AppCompatTextView resourcesPerTurnText = (AppCompatTextView) findViewById(R.id.resourcesPerTurnText);
        resourcesPerTurnText.setText(getText(R.string.resources_per_start_position) + "  " + playerConfiguration.getPlayer().getResource(GameResourceType.BRICKS).getPerTurn());
        resourcesPerTurnText.setTypeface(application.getTypeface("toxia"));
        MultiSlider resourcesPerTurn = (MultiSlider) findViewById(R.id.resourcesPerTurn);
        // Per-turn income ranges from 1 to 10, so this screen can never set a zero income. Like
        // the amount, the value is applied to every resource type in the listener.
        resourcesPerTurn.setMax(10);
        resourcesPerTurn.setMin(1);
        resourcesPerTurn.getThumb(0).setValue(playerConfiguration.getPlayer().getResource(GameResourceType.BRICKS).getPerTurn());
        resourcesPerTurn.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {

            @Override
            public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                for (GameResource resources : playerConfiguration.getPlayer().getResources()) {
                    resources.setPerTurn(value);
                }
                application.saveUserProperties(BattleOptionsActivity.this);
                resourcesPerTurnText.setText(getText(R.string.resources_per_start_position) + "  " + playerConfiguration.getPlayer().getResource(GameResourceType.BRICKS).getPerTurn());
            }
        });

        setupLocale();
        setupVibra();
    }

    private void setupVibra() {
        final AppCompatCheckBox checkBox = (AppCompatCheckBox) findViewById(R.id.vibra_checkbox);
        // A missing "vibra" property reads as false, so vibration is off until the box is ticked.
        checkBox.setChecked(application.getBooleanProperty("vibra", false));
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Concatenating with an empty string stores the text "true" or "false" under
                // "vibra", the same key read above.
                application.setProperty("vibra", "" + checkBox.isChecked());
                application.saveUserProperties(BattleOptionsActivity.this);
            }
        });
    }

    /**
     * Picks the active language in three steps. It starts with the device locale, uses the stored
     * originalLng instead when there is one, and falls back to "en" if the result is not in
     * supportedLanguages. The choice is written back to the configuration. Example: a device set
     * to "de", with nothing stored and "de" unsupported, ends up with "en".
     */
    private void setupLocale() {
        String currentLng = Locale.getDefault().getLanguage();
        if(application.getPlayerConfiguration().getOriginalLng() != null) {
            currentLng = application.getPlayerConfiguration().getOriginalLng();
        }
        if (!supportedLanguages.contains(currentLng)) {
            currentLng = "en";
        }
        application.getPlayerConfiguration().setOriginalLng(currentLng);
        final ViewGroup linearLayout = (ViewGroup) findViewById(R.id.languages);
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            final View view = linearLayout.getChildAt(i);
            // Only tagged checkbox children count as language options. The tag holds the language
            // code, compared with the current language ignoring case.
            if (view.getTag() != null && view instanceof AppCompatCheckBox) {
                final AppCompatCheckBox checkBox = (AppCompatCheckBox) view;
                checkBox.setChecked(currentLng.equalsIgnoreCase(view.getTag().toString()));
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (checkBox.isChecked()) {
                            // The new language is stored before updateResources and the save, so
                            // the saved properties already carry it.
                            application.getPlayerConfiguration().setOriginalLng(view.getTag().toString());
                            updateResources(view.getTag().toString());
                            application.saveUserProperties(BattleOptionsActivity.this);
                            // Calling setupLocale again re-syncs every box so only the chosen
                            // language stays checked; clicking "ru" unchecks "en". It also
                            // attaches fresh click listeners.
                            setupLocale();
                        }
                    }
                });
            }
        }
    }

    private void setPlayerPanel() {
        updateCardsCounter();

        AppCompatTextView playerName = (AppCompatTextView) findViewById(R.id.playerName);
        playerName.setText(application.getPlayerConfiguration().getPlayer().getName());
        playerName.setTypeface(application.getTypeface("toxia"));

        final AppCompatImageView playerImg = (AppCompatImageView) findViewById(R.id.playerImg);
        // The portrait loads asynchronously through the application's Picasso instance, with the
        // view and R.drawable.noface handed to CircleImageCallback.
        ArchmageClientApplication.getArchmageApplication().getPicasso()
                .load(application.getPlayerConfiguration().getPlayer().getImg())
                .into(playerImg, new CircleImageCallback(playerImg, R.drawable.noface));
    }

    /**
     * Shows how many cards the player has. The count turns red below the "extended.minimum.cards"
     * threshold and is white otherwise.
     */
    private void updateCardsCounter() {
        AppCompatTextView cardsCount = (AppCompatTextView) findViewById(R.id.cardsCount);
        cardsCount.setTypeface(application.getTypeface("toxia"));
        int amount = application.getPlayerConfiguration().getPlayerCards().size();
        cardsCount.setText(amount + "");
        // The threshold defaults to 70 when the property is absent, so 65 cards shows red and 70
        // shows white. A non-numeric property value makes parseInt throw NumberFormatException.
        if (amount < Integer.parseInt(application.getProperty("extended.minimum.cards", "70"))) {
            cardsCount.setTextColor(Color.parseColor("#FFC61313"));
        } else {
            cardsCount.setTextColor(Color.parseColor("#ffffff"));
        }
    }
}
