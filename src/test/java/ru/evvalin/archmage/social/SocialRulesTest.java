package ru.evvalin.archmage.social;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.evvalin.R;
import ru.evvalin.archmage.android.activity.GlobalChatActivity;
import ru.evvalin.archmage.android.activity.NetworkGamesList;
import ru.evvalin.archmage.android.activity.UserProfileActivity;
import ru.evvalin.archmage.android.view.dialogue.PrivateChatDialogueBuilder;
import ru.evvalin.archmage.model.game.PlayerInfo;
import ru.evvalin.archmage.model.message.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.evvalin.archmage.net.NetTestSupport.lobby;
import static ru.evvalin.archmage.net.NetTestSupport.waitFor;

/**
 * The rules the social jobs rest on: chat order without repeats, the message length limit, the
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

        chat.pause().resume();
        chat.get().onMessage("nt." + first.getId());
        bob.say("three", null);
        waitFor("the new line", () -> in.getText().toString().contains("three"));
        String[] lines = in.getText().toString().split("\r\n");
        assertEquals(3, lines.length);
        assertTrue(lines[0].endsWith("one") && lines[1].endsWith("two") && lines[2].endsWith("three"));
    }

    @Test
    public void onlyMessagesOfOneTo250CharactersAreSent() throws Exception {
        NetworkGamesList lobby = lobby(app, server, false);
        click(lobby, R.string.net_chat);
        GlobalChatActivity chat = follow(lobby, GlobalChatActivity.class);
        EditText out = (EditText) chat.findViewById(R.id.edit_text_out);
        String longest = new String(new char[250]).replace('\0', 'a');

        out.setText("   ");
        chat.sendMessage(out);
        out.setText(longest + "a");
        chat.sendMessage(out);
        assertEquals(longest + "a", out.getText().toString());
        out.setText(" " + longest + " ");
        chat.sendMessage(out);
        assertEquals("", out.getText().toString());
        waitFor("the sent line", () -> ((TextView) chat.findViewById(R.id.in)).getText().toString().contains(longest));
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
        waitFor("the refusal", () -> ShadowDialog.getLatestDialog().findViewById(R.id.root) != null
                && ShadowDialog.getLatestDialog() != input);
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.name), text(refusal.findViewById(R.id.root), R.id.title));
        assertEquals(app.getString(R.string.not_uniq_name), text(refusal.findViewById(R.id.root), R.id.text));
        assertEquals(own, text(profile, R.id.playerName));
        assertEquals(own, server.getProfile(app.getProfile().getUserId()).getName());
    }

    private static String toastText() {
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

        carol.say("to me", me);
        waitFor("the toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Carol\r\nto me", toastText());
        assertFalse(in.getText().toString().contains("to me"));
        bob.say("to me too", me);
        waitFor("the line in the dialogue", () -> in.getText().toString().contains(" <Bob>to me too"));
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(app.getMessages().isEmpty());

        carol.say("to all", null);
        waitFor("the chat message", () -> !app.getMessages().isEmpty());
        assertEquals("to all", app.getMessages().getLast().getMessage());
    }
}
