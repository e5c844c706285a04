/*
 * Robolectric tests of start-up and of the application's stored state. The launch test pumps the
 * main looper until the splash starts another activity, then builds that activity and checks its
 * buttons and version label. The other two tests load the application through TestSupport and
 * check property fallbacks and the replacement of a stored configuration that lacks cards.
 */
package ru.evvalin.archmage;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import ru.evvalin.R;
import ru.evvalin.archmage.android.activity.MainMenuActivity;
import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start as a device runs it, and the README's start command: the LAUNCHER activity of the
 * manifest with its Application, drawn so that its loading starts, followed to the main menu.
 * Each screen it shows is written to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @After
    public void tearDown() {
        // Clears static state after each test so one test's leftovers do not change the next one's
        // result.
        TestSupport.resetStatics();
    }

    @Test
    public void launcherLoadsAndShowsTheMainMenu() throws Exception {
        TestSupport.asNewProcess();
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when no launcher is declared, and this test would
        // then fail with a NullPointerException on the next line.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, resume and visible, so the splash is laid out and its
        // loading begins.
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        TestSupport.screenshot(splash, "1-splash");

        ShadowApplication app = shadowOf((android.app.Application) context);
        Intent next = null;
        // Allows up to 200 rounds of 50 ms, about ten seconds, for the splash to move on, and the
        // sleep gives work on other threads time to advance between idles.
        for (int i = 0; i < 200 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the intent it returns, so the loop stops at the first
            // started activity.
            next = app.getNextStartedActivity();
            Thread.sleep(50);
        }
        assertNotNull("the splash never left", next);
        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());

        Activity menu = Robolectric.buildActivity(MainMenuActivity.class, next).setup().get();
        TestSupport.screenshot(menu, "2-mainmenu");
        // The privacy dialog does not always appear, so it is captured only when present and
        // showing, and never asserted.
        Dialog privacy = ShadowDialog.getLatestDialog();
        if (privacy != null && privacy.isShowing()) {
            TestSupport.screenshot(privacy.getWindow().getDecorView(), "3-privacy");
        }
        // Checks for at least four buttons rather than an exact count, so adding buttons keeps
        // this assertion passing.
        assertTrue(((ViewGroup) menu.findViewById(R.id.buttons)).getChildCount() >= 4);
        // The version text is compared exactly, so any change to the shown version breaks this
        // assertion.
        assertEquals("v2.7.4_FULL-388", ((TextView) menu.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void savedPropertiesWinOverDefaultsAndNullRemovesBoth() {
        ArchmageClientApplication app = TestSupport.loadApp();
        // With nothing saved, card.width reads 180 instead of the passed 0, showing the app's
        // default beats the argument. A missing key returns the argument itself, 7 or "x".
        assertEquals(180, app.getIntProperty("card.width", 0));
        assertEquals(7, app.getIntProperty("no.such.key", 7));
        assertEquals("x", app.getProperty("no.such.key", "x"));
        app.setProperty("card.width", 200);
        assertEquals(200, app.getIntProperty("card.width", 0));
        // Setting null removes the saved value and the default, so the key then reads null.
        app.setProperty("card.width", (String) null);
        assertNull(app.getProperty("card.width"));
        // Because the passed default is true, this only shows that the key does not read false.
        assertTrue(app.getBooleanProperty("sound.none", true));
    }

    @Test
    public void aStoredConfigurationWithoutCardsIsReplacedByTheDefault() {
        // commit() writes synchronously, so the configuration with null playerCards is stored
        // before the app loads it.
        RuntimeEnvironment.getApplication().getSharedPreferences(ArchmageApplication.SCHARED_PROPERTY, Context.MODE_PRIVATE)
                .edit().putString("playerConfiguration", "{\"wins\":3,\"playerCards\":null}").commit();
        ArchmageClientApplication app = TestSupport.loadApp();
        // At least 70 cards shows that the stored configuration was replaced by the default rather
        // than kept.
        assertTrue(app.getPlayerConfiguration().getPlayerCards().size() >= 70);
        assertNotNull(app.getPlayerConfiguration().getPlayer().getId());
    }
}
