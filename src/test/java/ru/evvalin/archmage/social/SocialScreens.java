package ru.evvalin.archmage.social;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;

import ru.evvalin.archmage.TestSupport;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.model.message.Message;
import ru.evvalin.archmage.net.NetTestSupport;
import ru.evvalin.server.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base and steps of the social tests: the app loaded against the game server stand-in with Bob,
 * another player who chats on it, and the screens the lobby opens.
 */
abstract class SocialScreens {

    ArchmageClientApplication app;
    GameServer server;
    Player bob;

    @Before
    public void setUp() throws Exception {
        server = NetTestSupport.startServer();
        app = TestSupport.loadApp();
        bob = new Player(server, "Bob");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        TestSupport.resetStatics();
    }

    /** Clicks the view that shows this text, e.g. a button of the lobby's bar. */
    static void click(Activity activity, int textId) {
        View button = withText(activity.getWindow().getDecorView(), activity.getString(textId));
        assertNotNull("no button " + activity.getString(textId), button);
        button.performClick();
    }

    static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Builds the activity that the screen started last, checking its class. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        return open(from, type).get();
    }

    static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Another player, who logs in under his name as the device id and chats. */
    static class Player extends NetTestSupport.Player {

        Player(GameServer server, String name) throws IOException {
            super(server, name, name);
        }

        /** Sends a chat message, a private one when recipientId is not null. */
        Message say(String text, Integer recipientId) throws IOException {
            Message message = new Message();
            message.setMessage(text);
            message.setRecipientId(recipientId);
            return call("text", message, Message.class);
        }
    }
}
