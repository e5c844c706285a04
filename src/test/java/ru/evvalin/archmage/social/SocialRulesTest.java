/*
 * Drives the chat, profile and private-dialogue screens under Robolectric against the in-memory
 * game server that the base class starts, with Bob already logged in, and checks what the player
 * sees. Each test opens the lobby through NetTestSupport.lobby and reaches a screen by clicking
 * its label and following the started intent. Bob or Carol then posts through the server's REST
 * calls. Answers and websocket notices arrive on other threads, so steps either poll with waitFor
 * or call answered() to drain the calls in flight and then the main looper before reading views.
 * Chat lines are counted by splitting the TextView text on CRLF.
 */
package ru.evvalin.archmage.social;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import okhttp3.OkHttpClient;

import ru.evvalin.R;
import ru.evvalin.archmage.android.activity.GlobalChatActivity;
import ru.evvalin.archmage.android.activity.NetworkGamesList;
import ru.evvalin.archmage.android.activity.UserProfileActivity;
import ru.evvalin.archmage.android.util.HttpUtils;
import ru.evvalin.archmage.android.view.dialogue.PrivateChatDialogueBuilder;
import ru.evvalin.archmage.model.game.PlayerInfo;
import ru.evvalin.archmage.model.message.Message;
import ru.evvalin.archmage.net.NetTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.evvalin.archmage.net.NetTestSupport.lobby;
import static ru.evvalin.archmage.net.NetTestSupport.waitFor;

/**
 * The rules the social screens rest on: chat order without repeats, the message length limit, the
 * unique name and where a private message goes.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialRulesTest extends SocialScreens {

    @Test
    public void chatLinesKeepTheirOrderAndNeverRepeat() throws Exception {
        Message first = bob.say("one", null);
        bob.say("two", null);
        NetworkGamesList lobby = lobby(app, server, true);
        click(lobby, R.string.net_chat);
        ActivityController<GlobalChatActivity> chat = open(lobby, GlobalChatActivity.class);
        TextView in = (TextView) chat.get().findViewById(R.id.in);
        waitFor("the history", () -> in.getText().toString().contains("two"));

        // Pausing and resuming, then replaying the "nt." notice of a line already shown, are two
        // ways a line could be added twice; the count of three below catches either.
        chat.pause().resume();
        chat.get().onMessage("nt." + first.getId());
        bob.say("three", null);
        waitFor("the new line", () -> in.getText().toString().contains("three"));
        String[] lines = in.getText().toString().split("\r\n");
        assertEquals(3, lines.length);
        assertTrue(lines[0].endsWith("one") && lines[1].endsWith("two") && lines[2].endsWith("three"));
    }

    /** Runs the main looper until the app's REST calls are answered. */
    private static void answered() throws InterruptedException {
        // The call factory of the app's client is cast to OkHttpClient to read how many calls its
        // dispatcher still has running.
        OkHttpClient http = (OkHttpClient) HttpUtils.getClient().callFactory();
        waitFor("the answers", () -> http.dispatcher().runningCallsCount() == 0);
        // Idling only after the calls end lets the callbacks they posted to the main thread run
        // before the test reads any view.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chatLinesThatArriveOutOfOrderAreAllShown() throws Exception {
        NetworkGamesList lobby = lobby(app, server, false);
        click(lobby, R.string.net_chat);
        GlobalChatActivity chat = follow(lobby, GlobalChatActivity.class);
        TextView in = (TextView) chat.findViewById(R.id.in);
        // The history must be loaded before Bob speaks, or his two lines could come with it
        // instead of through the notices below.
        answered();
        Message one = bob.say("one", null);
        Message two = bob.say("two", null);
        // The notice of the second line is delivered first; the asserts then need the earlier line
        // placed above it, by order of id rather than of arrival.
        chat.onMessage("nt." + two.getId());
        waitFor("the later line", () -> in.getText().toString().contains(">two"));
        chat.onMessage("nt." + one.getId());
        waitFor("the earlier line", () -> in.getText().toString().contains(">one"));
        String[] lines = in.getText().toString().split("\r\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0].endsWith("one") && lines[1].endsWith("two"));
    }

    @Test
    public void onlyMessagesOfOneTo250CharactersAreSent() throws Exception {
        NetworkGamesList lobby = lobby(app, server, false);
        click(lobby, R.string.net_chat);
        GlobalChatActivity chat = follow(lobby, GlobalChatActivity.class);
        EditText out = (EditText) chat.findViewById(R.id.edit_text_out);
        String longest = new String(new char[250]).replace('\0', 'a');

        // Blank text trims to nothing and 251 characters is one too many; neither may be sent, and
        // the refused long text stays in the field.
        out.setText("   ");
        chat.sendMessage(out);
        out.setText(longest + "a");
        chat.sendMessage(out);
        assertEquals(longest + "a", out.getText().toString());
        // The spaces around the 250 characters are trimmed, so this text is sent and the field is
        // emptied.
        out.setText(" " + longest + " ");
        chat.sendMessage(out);
        assertEquals("", out.getText().toString());
        waitFor("the sent line", () -> ((TextView) chat.findViewById(R.id.in)).getText().toString().contains(longest));
        // The public page from the server holds exactly one message, so neither refused text was
        // stored.
        Message[] sent = bob.call("text", null, Message[].class);
        assertEquals(1, sent.length);
        assertEquals(longest, sent[0].getMessage());
    }

    @Test
    public void aNameThatIsTakenIsRefused() throws Exception {
        NetworkGamesList lobby = lobby(app, server, false);
        String own = app.getProfile().getName();
        click(lobby, R.string.net_profile);
        UserProfileActivity profile = follow(lobby, UserProfileActivity.class);

        profile.findViewById(R.id.playerNameChange).performClick();
        Dialog input = app.getDialog();
        EditText name = (EditText) input.findViewById(R.id.customDialogInput);
        assertEquals(own, name.getText().toString());
        name.setText("bob");
        input.findViewById(R.id.button_ok).performClick();
        // The refusal is a new dialogue; requiring it to differ from the input dialogue keeps the
        // wait from ending on the input itself.
        waitFor("the refusal", () -> ShadowDialog.getLatestDialog().findViewById(R.id.root) != null
                && ShadowDialog.getLatestDialog() != input);
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.name), text(refusal.findViewById(R.id.root), R.id.title));
        assertEquals(app.getString(R.string.not_uniq_name), text(refusal.findViewById(R.id.root), R.id.text));
        // Neither the screen nor the server may keep the refused name.
        assertEquals(own, text(profile, R.id.playerName));
        assertEquals(own, server.getProfile(app.getProfile().getUserId()).getName());
    }

    @Test
    public void refusedPrivateAnswersLeaveTheDialogueWorking() throws Exception {
        NetworkGamesList lobby = lobby(app, server, false);
        bob.say("psst", app.getProfile().getUserId());
        PlayerInfo bobInfo = new PlayerInfo();
        bobInfo.setId(bob.id());
        bobInfo.setName("Bob");
        // The first dialogue is opened while NetTestSupport.REFUSED lists the private-history
        // call. answered() lets that call finish before the list is cleared, so only the first
        // dialogue meets it.
        NetTestSupport.REFUSED.add("text/private");
        new PrivateChatDialogueBuilder(lobby, bobInfo).show();
        answered();

        NetTestSupport.REFUSED.clear();
        new PrivateChatDialogueBuilder(lobby, bobInfo).show();
        Dialog dialogue = app.getDialog();
        TextView in = (TextView) dialogue.findViewById(R.id.in);
        EditText out = (EditText) dialogue.findViewById(R.id.edit_text_out);
        waitFor("the history", () -> in.getText().toString().contains(" <Bob>psst"));
        // longer than the server takes
        out.setText(new String(new char[251]).replace('\0', 'a'));
        dialogue.findViewById(R.id.button_send).performClick();
        answered();
        out.setText("hi Bob");
        dialogue.findViewById(R.id.button_send).performClick();
        waitFor("the sent line", () -> in.getText().toString().contains(">hi Bob"));
        assertTrue(in.getText().toString().contains(" <Bob>psst"));
    }

    private static String toastText() {
        // The toast's view is a group whose last child is read as the message; the test expects
        // sender and text there, joined by CRLF.
        ViewGroup toast = (ViewGroup) ShadowToast.getLatestToast().getView();
        return ((TextView) toast.getChildAt(toast.getChildCount() - 1)).getText().toString();
    }

    @Test
    public void privateMessagesGoToTheirOpenDialogueOrAToastAndNeverToTheChat() throws Exception {
        Player carol = new Player(server, "Carol");
        NetworkGamesList lobby = lobby(app, server, true);
        Integer me = app.getProfile().getUserId();
        PlayerInfo bobInfo = new PlayerInfo();
        bobInfo.setId(bob.id());
        bobInfo.setName("Bob");
        new PrivateChatDialogueBuilder(lobby, bobInfo).show();
        TextView in = (TextView) app.getDialog().findViewById(R.id.in);

        // Carol has no open dialogue here, so her private line may only show as a toast.
        carol.say("to me", me);
        waitFor("the toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Carol\r\nto me", toastText());
        assertFalse(in.getText().toString().contains("to me"));
        bob.say("to me too", me);
        waitFor("the line in the dialogue", () -> in.getText().toString().contains(" <Bob>to me too"));
        // Still one toast: Bob's line went to his open dialogue instead, and neither private line
        // reached the chat list.
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(app.getMessages().isEmpty());

        // A public line from the same sender does reach the chat list, so the empty list above
        // comes from routing and not from missed notices.
        carol.say("to all", null);
        waitFor("the chat message", () -> !app.getMessages().isEmpty());
        assertEquals("to all", app.getMessages().getLast().getMessage());
    }
}
