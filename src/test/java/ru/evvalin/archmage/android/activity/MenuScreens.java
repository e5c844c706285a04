package ru.evvalin.archmage.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import ru.evvalin.R;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.model.PlayerConfiguration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps of the menu tests: the main menu as the loading screen opens it, its buttons, the
 * screens it starts and the dialogs they show.
 */
final class MenuScreens {

    private MenuScreens() {
    }

    /** The main menu after the first start (privacy dialog already seen). */
    static MainMenuActivity mainMenu(ArchmageClientApplication app) {
        app.setProperty("privacy.shown", "true");
        return Robolectric.buildActivity(MainMenuActivity.class).setup().get();
    }

    /** Clicks the main menu button with that text. */
    static void click(MainMenuActivity menu, int textId) {
        ViewGroup buttons = (ViewGroup) menu.findViewById(R.id.buttons);
        String text = menu.getString(textId);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View child = buttons.getChildAt(i);
            if (child instanceof TextView && text.contentEquals(((TextView) child).getText())) {
                child.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Builds the activity that the screen started last, checking its class. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens a screen from the settings dialog (R.id.showSelectCards or R.id.selectBattleOptions). */
    static <T extends Activity> T fromOptions(MainMenuActivity menu, int itemId, Class<T> type) {
        click(menu, R.string.options);
        Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(itemId).performClick();
        assertEquals(false, options.isShowing());
        return follow(menu, type);
    }

    /** Text of R.id.text in the dialog shown last. */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        assertEquals(true, dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.text)).getText().toString();
    }

    /** The player configuration as saved in the user properties. */
    static PlayerConfiguration saved(ArchmageClientApplication app) throws Exception {
        String json = app.getSharedPreferences("archmage", 0).getString("playerConfiguration", null);
        assertNotNull("nothing saved", json);
        return app.getOm().readValue(json, PlayerConfiguration.class);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
