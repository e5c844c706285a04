/*
 * Drives the battle options screen, opened from the main menu's settings dialog through
 * MenuScreens, and checks both its widgets and the player configuration that MenuScreens.saved
 * reads back from the "archmage" shared preferences. Each test starts from TestSupport.loadApp and
 * ends with resetStatics. The slider tests set thumb values directly. The language test builds the
 * menu and options activities itself, so it can keep both controllers and watch the options
 * activity be recreated after a language change.
 */
package ru.evvalin.archmage.android.activity;

import android.app.Activity;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

import io.apptik.widget.MultiSlider;
import ru.evvalin.R;
import ru.evvalin.archmage.TestSupport;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.model.game.GameResource;
import ru.evvalin.archmage.model.game.GameResourceType;
import ru.evvalin.archmage.model.game.PlayerInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.evvalin.archmage.android.activity.MenuScreens.fromOptions;
import static ru.evvalin.archmage.android.activity.MenuScreens.idle;
import static ru.evvalin.archmage.android.activity.MenuScreens.mainMenu;
import static ru.evvalin.archmage.android.activity.MenuScreens.saved;

/**
 * The battle options and their rules: slider bounds, the language choice.
 */
@RunWith(RobolectricTestRunner.class)
public class BattleOptionsTest {

    private ArchmageClientApplication app;
    /**
     * Captured when the test instance is built, before any test body runs, so tearDown can put
     * back the locale that the language boxes may change.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        app = TestSupport.loadApp();
    }

    @After
    public void tearDown() {
        // The default locale is JVM-wide, so restoring it keeps a language picked in one test from
        // carrying into the next.
        Locale.setDefault(locale);
        TestSupport.resetStatics();
    }

    @Test
    public void slidersAndVibrationSetTheStartAndAreSaved() throws Exception {
        // fromOptions clicks Options on the menu, taps the battle options item in the dialog and
        // builds the activity that was started.
        BattleOptionsActivity options = fromOptions(mainMenu(app), R.id.selectBattleOptions, BattleOptionsActivity.class);

        // No save step follows: the asserts below read the saved preferences directly, so each
        // slider change and the checkbox click must already have been written.
        thumb(options, R.id.towerHeight).setValue(25);
        thumb(options, R.id.wallHeight).setValue(7);
        thumb(options, R.id.resources).setValue(12);
        thumb(options, R.id.resourcesPerTurn).setValue(3);
        ((AppCompatCheckBox) options.findViewById(R.id.vibra_checkbox)).performClick();

        PlayerInfo player = saved(app).getPlayer();
        assertEquals(25, (int) player.getTower());
        assertEquals(7, (int) player.getWall());
        // The two resource sliders apply to every resource, so each entry must carry amount 12 and
        // perTurn 3.
        for (GameResource resource : player.getResources()) {
            assertEquals(12, resource.getAmount());
            assertEquals(3, resource.getPerTurn());
        }
        // The label is the string resource followed by two spaces and the value, for example the
        // tower start text plus "  25".
        assertEquals(options.getText(R.string.tower_start_position) + "  25", text(options, R.id.towerHeightText));
        assertEquals(options.getText(R.string.resources_per_start_position) + "  3", text(options, R.id.resourcesPerTurnText));
        // Vibration is stored as the string "true" under the key "vibra", not as a boolean.
        assertEquals("true", app.getSharedPreferences("archmage", 0).getString("vibra", null));
    }

    @Test
    public void slidersStayWithinTheirBounds() throws Exception {
        // Max tower is raised to 120 before the screen opens, yet the slider is expected to top
        // out at 110, so its upper bound is not simply maxTower.
        app.getPlayerConfiguration().getPlayer().setMaxTower(120);
        BattleOptionsActivity options = fromOptions(mainMenu(app), R.id.selectBattleOptions, BattleOptionsActivity.class);
        int maxWall = app.getPlayerConfiguration().getPlayer().getMaxWall();

        // assertBounds leaves each thumb at its maximum, which is why the saved value checked
        // after each call equals the upper bound.
        assertBounds(options, R.id.towerHeight, 10, 110);
        assertEquals(110, (int) saved(app).getPlayer().getTower());
        assertBounds(options, R.id.wallHeight, 0, maxWall);
        assertEquals(maxWall, (int) saved(app).getPlayer().getWall());
        assertBounds(options, R.id.resources, 0, 50);
        assertEquals(50, saved(app).getPlayer().getResource(GameResourceType.MAGIC).getAmount());
        assertBounds(options, R.id.resourcesPerTurn, 1, 10);
        assertEquals(10, saved(app).getPlayer().getResource(GameResourceType.RECRUITS).getPerTurn());
    }

    @Test
    public void theLanguageBoxesSwitchTheLanguage() throws Exception {
        app.getPlayerConfiguration().setOriginalLng("de");
        app.setProperty("privacy.shown", "true");
        // The menu is kept as a controller so that it can later be paused, stopped and restarted,
        // as when the user returns to it after changing the language.
        ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
        ActivityController<BattleOptionsActivity> controller = Robolectric.buildActivity(BattleOptionsActivity.class).setup();
        assertTrue("unsupported falls back to en", language(controller.get(), "en").isChecked());
        assertFalse(language(controller.get(), "ru").isChecked());

        // Clicking ru saves the choice and recreates the options activity. After idle runs the
        // posted work, controller.get() is the new instance and its strings resolve in Russian.
        language(controller.get(), "ru").performClick();
        idle();
        assertEquals("ru", saved(app).getOriginalLng());
        Activity recreated = controller.get();
        assertTrue(language(recreated, "ru").isChecked());
        assertFalse(language(recreated, "en").isChecked());
        assertEquals("Настройки", recreated.getString(R.string.options));
        // The stop and restart cycle lets the menu pick up the new language; the click below then
        // finds the Options button by its now-Russian text.
        menu.pause().stop();
        menu.restart().resume();
        idle();
        MenuScreens.click(menu.get(), R.string.options);

        // Clicking the already checked box must not clear the language, so the saved value stays
        // "ru".
        language(recreated, "ru").performClick();
        idle();
        assertEquals("unchecking keeps the language", "ru", saved(app).getOriginalLng());
        language(controller.get(), "en").performClick();
        idle();
        assertEquals("Options", controller.get().getString(R.string.options));
    }

    /**
     * Values 100 past each end check clamping. For the tower, with min 10 and max 110, setting -90
     * must read back 10 and setting 210 must read back 110.
     */
    private static void assertBounds(Activity options, int sliderId, int min, int max) {
        MultiSlider.Thumb thumb = thumb(options, sliderId);
        thumb.setValue(min - 100);
        assertEquals(min, thumb.getValue());
        thumb.setValue(max + 100);
        assertEquals(max, thumb.getValue());
    }

    /**
     * Each slider has a single thumb, at index 0.
     */
    private static MultiSlider.Thumb thumb(Activity options, int sliderId) {
        return ((MultiSlider) options.findViewById(sliderId)).getThumb(0);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The language boxes sit inside R.id.languages and are found by a tag that holds the language
     * code.
     */
    private static AppCompatCheckBox language(Activity options, String tag) {
        return (AppCompatCheckBox) ((ViewGroup) options.findViewById(R.id.languages)).findViewWithTag(tag);
    }
}
