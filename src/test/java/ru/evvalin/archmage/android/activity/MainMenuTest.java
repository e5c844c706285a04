/*
 * Checks the main menu's flows: the tutorial and its intro dialog, the privacy dialog on the first
 * start only, the dialogs for lobby result codes, the review prompt after many wins, and Back.
 * Most tests open the menu through MenuScreens.mainMenu, which marks the privacy dialog as seen;
 * the privacy test builds the menu directly so that the dialog appears. Result codes are fed back
 * through shadowOf(menu).receiveResult, as if the started activity had returned them. The Back
 * test launches a child JVM because Back ends the process.
 */
package ru.evvalin.archmage.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import ru.evvalin.R;
import ru.evvalin.archmage.TestSupport;
import ru.evvalin.archmage.android.activity.game.BattleActivity;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.evvalin.archmage.android.activity.MenuScreens.click;
import static ru.evvalin.archmage.android.activity.MenuScreens.dialogText;
import static ru.evvalin.archmage.android.activity.MenuScreens.follow;
import static ru.evvalin.archmage.android.activity.MenuScreens.idle;
import static ru.evvalin.archmage.android.activity.MenuScreens.mainMenu;

/**
 * The main menu: tutorial, first-start and result dialogs, Back.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    private ArchmageClientApplication app;

    @Before
    public void setUp() {
        app = TestSupport.loadApp();
    }

    @After
    public void tearDown() {
        TestSupport.resetStatics();
    }

    @Test
    public void theTutorialShowsTheIntroAndClosesWithIt() {
        MainMenuActivity menu = mainMenu(app);
        click(menu, R.string.menus_tutorial);
        TutorialActivity tutorial = follow(menu, TutorialActivity.class);
        Dialog intro = ShadowDialog.getLatestDialog();
        assertTrue(intro.isShowing());
        // The title and text are compared with English literals, so these checks depend on the
        // default English strings.
        assertEquals("How to play", ((TextView) intro.findViewById(R.id.title)).getText().toString());
        assertTrue(dialogText().startsWith("Two mages duel."));

        // Closing the intro dialog must also finish the tutorial activity.
        intro.findViewById(R.id.close).performClick();
        idle();
        assertFalse(intro.isShowing());
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void thePrivacyDialogShowsOnTheFirstStartOnly() {
        // privacy.shown is not set here, so the menu shows the privacy dialog when it is created.
        MainMenuActivity first = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertEquals(first.getString(R.string.policy_msg), dialogText());
        // The button opens the policy URL from the properties in a view intent and saves
        // privacy.shown as "true".
        privacy.findViewById(R.id.button).performClick();
        Intent browser = shadowOf(first).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(app.getProperty("privacy.policy.url"), browser.getDataString());
        assertEquals("true", app.getSharedPreferences("archmage", 0).getString("privacy.shown", null));

        // A second menu, built after privacy.shown was saved, must show no new dialog, so the
        // latest dialog is still the first one.
        Robolectric.buildActivity(MainMenuActivity.class).setup();
        assertSame(privacy, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theLobbyResultsShowTheirDialogs() {
        MainMenuActivity menu = mainMenu(app);
        // Each row pairs a result code returned by the lobby with the string its dialog must show;
        // for example, 20001 must show unabletologin.
        int[][] results = {{20000, R.string.nointernet}, {20001, R.string.unabletologin}, {20002, R.string.server_error}};
        for (int[] result : results) {
            // Each round starts the lobby for a result again and pops that request, so
            // receiveResult answers the intent that was just started.
            click(menu, R.string.menus_online);
            ShadowActivity.IntentForResult lobby = shadowOf(menu).getNextStartedActivityForResult();
            assertEquals(NetworkGamesList.class.getName(), lobby.intent.getComponent().getClassName());
            shadowOf(menu).receiveResult(lobby.intent, result[0], null);
            assertEquals(menu.getString(result[1]), dialogText());
        }
    }

    @Test
    public void aFinishedBattleAsksForAReviewOnceAfterHundredWins() {
        // 101 wins, which is over the hundred in the test name.
        app.getPlayerConfiguration().setWins(101);
        MainMenuActivity menu = mainMenu(app);
        click(menu, R.string.menus_battle);
        ShadowActivity.IntentForResult battle = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(BattleActivity.class.getName(), battle.intent.getComponent().getClassName());
        // A cancelled battle result is enough to bring up the review prompt.
        shadowOf(menu).receiveResult(battle.intent, Activity.RESULT_CANCELED, null);
        Dialog review = ShadowDialog.getLatestDialog();
        assertEquals(menu.getString(R.string.menus_like_it_text), dialogText());
        review.findViewById(R.id.openMarket).performClick();
        // The market button opens the store page for the app's package.
        assertEquals("market://details?id=ru.evvalin", shadowOf(menu).getNextStartedActivity().getDataString());

        // A second return from the battle shows no new dialog, so the prompt appears only once.
        shadowOf(menu).receiveResult(battle.intent, Activity.RESULT_CANCELED, null);
        assertSame(review, ShadowDialog.getLatestDialog());
    }

    /**
     * Back ends the process (System.exit), so MainMenuBackProbe runs in a JVM of its own; its
     * shutdown hook prints what the user properties hold then.
     */
    @Test
    public void backSavesTheUserPropertiesAndEndsTheProgram() throws Exception {
        // The child JVM uses the same java binary, every -D option of this JVM and the same class
        // path, so that the Robolectric settings carry over.
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        for (String arg : java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (arg.startsWith("-D")) {
                command.add(arg);
            }
        }
        // The probe acts only when this flag is set; in an ordinary test run it returns without
        // pressing Back.
        command.add("-Dmenus.backProbe=true");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("org.junit.runner.JUnitCore");
        command.add(MainMenuBackProbe.class.getName());
        // stderr is merged into stdout and read to the end before waitFor, so the child cannot
        // block on a full pipe and all of its output goes into the failure messages.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        StringBuilder output = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                output.append(line).append('\n');
            }
        }
        // The exit status must be 0. The shutdown hook's line shows that sound=false had been
        // saved when the process ended, and the absence of "after back" shows the process ended
        // inside the Back key handling.
        assertEquals(output.toString(), 0, process.waitFor());
        assertTrue(output.toString(), output.toString().contains("saved sound=false"));
        assertFalse(output.toString(), output.toString().contains("after back"));
    }
}
