/*
 * Exercises the chat, private dialogues, the unread-message marker, the top list and the own
 * profile through the real activities, with other players acting on the server through Player
 * objects (say posts a line, call sends a request and reads the reply). app, server, bob and the
 * click, follow and text helpers are inherited from SocialScreens. Each test enters the lobby with
 * lobby(app, server, flag), clicks bar buttons, waits with waitFor for socket or HTTP results, and
 * then inspects the text spans, colours, dialogs and started intents.
 */
package ru.evvalin.archmage.social;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import ru.evvalin.R;
import ru.evvalin.android.view.GrayscaleImageView;
import ru.evvalin.archmage.android.activity.GlobalChatActivity;
import ru.evvalin.archmage.android.activity.NetworkGamesList;
import ru.evvalin.archmage.android.activity.TopActivity;
import ru.evvalin.archmage.android.activity.UserProfileActivity;
import ru.evvalin.archmage.android.view.ArchmageImageSpan;
import ru.evvalin.archmage.android.view.InternalURLSpan;
import ru.evvalin.archmage.model.avatar.UpdateUserAvatarRequest;
import ru.evvalin.archmage.model.avatar.UpdateUserAvatarResponse;
import ru.evvalin.archmage.model.message.Message;
import ru.evvalin.archmage.model.statistic.TopPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.evvalin.archmage.net.NetTestSupport.lobby;
import static ru.evvalin.archmage.net.NetTestSupport.waitFor;

/**
 * What the social screens do, through the real activities, opened from the lobby's
 * bar, against the game server stand-in; Bob is another player on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest extends SocialScreens {

    /** The colour of the "HH:mm <title>" prefix of the chat line that holds this text. */
    static int colour(TextView in, String piece) {
        // Worked example: for "12:00 <A>hi\r\n12:01 <B>yo\r\n" and piece "yo", indexOf gives 22,
        // the newline before it is at 12, and start is 13.
        String text = in.getText().toString();
        // On the first line lastIndexOf returns -1, so start is 0; an absent piece also gives 0.
        int start = text.lastIndexOf('\n', text.indexOf(piece)) + 1;
        // Takes the first colour span over the line's first character; with no such span, the
        // array access throws.
        return ((Spanned) in.getText()).getSpans(start, start + 1, ForegroundColorSpan.class)[0].getForegroundColor();
    }

    @Test
    public void theChatShowsMessagesWithLinksAndSmilesAndTakesNewOnes() throws Exception {
        // These lines are posted before the lobby opens, so they arrive as chat history.
        bob.say("see http://example.com now <smile>smile</smile>", null);
        new Player(server, "Ann").say("hello", null);
        NetworkGamesList lobby = lobby(app, server, true);
        // a line that comes over the socket before the chat opens
        bob.say("in the lobby", null);
        waitFor("the lobby's line", () -> app.getMessages().size() == 1);
        click(lobby, R.string.net_chat);
        GlobalChatActivity chat = follow(lobby, GlobalChatActivity.class);
        TextView in = (TextView) chat.findViewById(R.id.in);
        waitFor("the history", () -> in.getText().toString().contains("hello"));

        // The history comes first in posting order, then the queued lobby line; each line is
        // "HH:mm <name>text" ending in \r\n, and the smile tag stays in the plain text.
        assertTrue(in.getText().toString(), in.getText().toString().matches("\\d\\d:\\d\\d <Bob>see http://example.com now"
                + " <smile>smile</smile>\r\n\\d\\d:\\d\\d <Ann>hello\r\n\\d\\d:\\d\\d <Bob>in the lobby\r\n"));
        // Lines from other players have a white prefix; the own-line colour is checked in the next
        // test.
        assertEquals(Color.WHITE, colour(in, "see"));
        Spanned text = (Spanned) in.getText();
        // One image span covers the closed smile tag.
        assertEquals(1, text.getSpans(0, text.length(), ArchmageImageSpan.class).length);
        InternalURLSpan link = text.getSpans(0, text.length(), InternalURLSpan.class)[0];
        assertEquals("http://example.com", link.getURL());
        assertTrue(in.getMovementMethod() instanceof LinkMovementMethod);
        // Clicking the link must start a VIEW intent for its URL.
        link.onClick(in);
        Intent browser = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com", browser.getDataString());

        bob.say("second", null);
        waitFor("the nt. message", () -> in.getText().toString().contains("<Bob>second"));
        // a smile tag left open stays text, and the lines after it still come
        bob.say("<smile>wink", null);
        bob.say("third", null);
        waitFor("the line after it", () -> in.getText().toString().contains("<Bob><smile>wink\r\n")
                && in.getText().toString().contains("<Bob>third"));
    }

    @Test
    public void theChatSendsMessagesSmilesAndRunsSlashCommandsLocally() throws Exception {
        NetworkGamesList lobby = lobby(app, server, true);
        click(lobby, R.string.net_chat);
        GlobalChatActivity chat = follow(lobby, GlobalChatActivity.class);
        TextView in = (TextView) chat.findViewById(R.id.in);
        EditText out = (EditText) chat.findViewById(R.id.edit_text_out);

        // The smiles button opens a grid dialog, and picking a cell closes it.
        click(chat, R.string.chat_smiles);
        Dialog smiles = ShadowDialog.getLatestDialog();
        GridView grid = (GridView) smiles.findViewById(R.id.gridview);
        View cell = grid.getAdapter().getView(0, null, grid);
        assertNotNull(((ImageView) cell).getDrawable());
        grid.performItemClick(cell, 0, 0);
        assertFalse(smiles.isShowing());
        // The picked smile is inserted as a tag built from the cell's view tag.
        assertEquals("<smile>" + cell.getTag() + "</smile>", out.getText().toString());

        out.append(" hello all");
        click(chat, R.string.chat_send);
        // The input is cleared right after sending.
        assertEquals("", out.getText().toString());
        String me = app.getProfile().getName();
        waitFor("the own line", () -> in.getText().toString().contains("<" + me + "><smile>"));
        // The own line is drawn in this grey, unlike the white of other players.
        assertEquals(Color.parseColor("#FF8AAAAA"), colour(in, "hello all"));
        assertEquals(1, ((Spanned) in.getText()).getSpans(0, in.length(), ArchmageImageSpan.class).length);
        // The server has exactly one message, sent by this user.
        Message[] sent = bob.call("text", null, Message[].class);
        assertEquals(1, sent.length);
        assertEquals(app.getProfile().getUserId(), sent[0].getUserId());

        // Lines starting with "/" run locally: here they set the "sound" property.
        out.setText("/sound=false");
        out.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("false", app.getProperty("sound"));
        out.setText("/logs");
        out.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Intent mail = shadowOf(chat).getNextStartedActivity();
        // "/logs" starts a chooser whose wrapped intent is a SEND.
        assertEquals(Intent.ACTION_SEND, ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Neither command reaches the server, and the chat view still shows only the one line.
        assertEquals(1, bob.call("text", null, Message[].class).length);
        assertEquals(1, in.getText().toString().split("\n").length);
    }

    /** Opens the top list from the lobby and the profile of the player with that name from it. */
    private UserProfileActivity profileFromTop(NetworkGamesList lobby, String name) throws Exception {
        click(lobby, R.string.net_top);
        TopActivity top = follow(lobby, TopActivity.class);
        ListView list = (ListView) top.findViewById(R.id.topPlayers);
        // The wait is for two rows, one for the user and one for the other player.
        waitFor("the top list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Picks row 0 if it holds the wanted name, otherwise row 1.
        int row = ((TopPlayer) list.getAdapter().getItem(0)).getName().equals(name) ? 0 : 1;
        list.performItemClick(null, row, row);
        UserProfileActivity profile = follow(top, UserProfileActivity.class);
        waitFor("the profile", () -> name.equals(text(profile, R.id.playerName)));
        return profile;
    }

    @Test
    public void aPrivateDialogueOpensFromAPlayersProfile() throws Exception {
        NetworkGamesList lobby = lobby(app, server, true);
        Integer me = app.getProfile().getUserId();
        // A private line sent to this user before the dialogue is opened.
        bob.say("psst", me);
        UserProfileActivity profile = profileFromTop(lobby, "Bob");

        assertEquals(View.VISIBLE, profile.findViewById(R.id.sendPrivate).getVisibility());
        profile.findViewById(R.id.sendPrivate).performClick();
        // The private dialogue is a dialog kept by the app, not a separate activity.
        Dialog dialogue = app.getDialog();
        TextView in = (TextView) dialogue.findViewById(R.id.in);
        waitFor("the dialogue", () -> in.getText().toString().contains(" <Bob>psst"));
        ((EditText) dialogue.findViewById(R.id.edit_text_out)).setText("hi Bob");
        dialogue.findViewById(R.id.button_send).performClick();
        waitFor("the sent line", () -> in.getText().toString().contains(" <" + app.getProfile().getName() + ">hi Bob"));
        // The conversation holds the earlier line at index 0, so the reply just sent is at index
        // 1, addressed to the other player.
        Message[] both = bob.call("text/private/" + me, null, Message[].class);
        assertEquals("hi Bob", both[1].getMessage());
        assertEquals(Integer.valueOf(bob.id()), both[1].getRecipientId());

        bob.say("fine", me);
        waitFor("the answer in the open dialogue", () -> in.getText().toString().contains(" <Bob>fine"));
        // A reply that arrives while the dialogue is open goes into it and is not queued as a
        // lobby message.
        assertTrue(app.getMessages().isEmpty());
    }

    @Test
    public void theLobbyMarkerListsThePlayersWithPrivateMessages() throws Exception {
        // The same device id at both logins, as a device keeps it.
        app.setProperty("uid", "device-1");
        // The first login is made only so the message below arrives between two logins.
        lobby(app, server, false);
        bob.say("psst", app.getProfile().getUserId());
        NetworkGamesList lobby = lobby(app, server, false);
        View marker = lobby.findViewById(R.id.playerMessages);
        // Entering the lobby again, the marker shows because an unread private message is waiting.
        waitFor("the unread marker", () -> marker.getVisibility() == View.VISIBLE);

        marker.performClick();
        waitFor("the players", () -> app.getDialog() != null && app.getDialog().findViewById(R.id.grid) != null);
        Dialog players = app.getDialog();
        GridView grid = (GridView) players.findViewById(R.id.grid);
        // Only the one sender is listed, and its row shows the message indicator.
        assertEquals(1, grid.getAdapter().getCount());
        View row = grid.getAdapter().getView(0, null, grid);
        assertEquals("Bob", text(row, R.id.playerName));
        assertEquals(View.VISIBLE, row.findViewById(R.id.playerMsg).getVisibility());

        // Picking the player closes the list and opens the dialogue with that player's earlier
        // line.
        row.performClick();
        assertFalse(players.isShowing());
        TextView in = (TextView) app.getDialog().findViewById(R.id.in);
        waitFor("the dialogue", () -> in.getText().toString().contains(" <Bob>psst"));
    }

    @Test
    public void theTopListSwitchesTabsAndOpensProfilesToReturnTo() throws Exception {
        NetworkGamesList lobby = lobby(app, server, false);
        click(lobby, R.string.net_top);
        TopActivity top = follow(lobby, TopActivity.class);
        ListView list = (ListView) top.findViewById(R.id.topPlayers);
        waitFor("the weekly list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        View first = list.getAdapter().getView(0, null, list);
        // Row 0 is ranked first and belongs to the other player.
        assertEquals("1", text(first, R.id.position));
        assertEquals("Bob", text(first, R.id.name));
        // the own row, with a picture, reused for Bob, who has none, shows the default face
        View own = list.getAdapter().getView(1, null, list);
        ImageView face = (ImageView) own.findViewById(R.id.image);
        waitFor("the own picture", () -> face.getDrawable() instanceof RoundedBitmapDrawable);
        // The own row's view is reused for a player without a picture, so the adapter has to reset
        // the image rather than keep the old one.
        list.getAdapter().getView(0, own, list);
        assertFalse(face.getDrawable() instanceof RoundedBitmapDrawable);

        // The old adapter is kept so the wait can tell when switching tabs has replaced it.
        Object week = list.getAdapter();
        click(top, R.string.top_total);
        // The chosen tab is saved as the "top.active" property.
        assertEquals("total", app.getProperty("top.active"));
        waitFor("the total list", () -> list.getAdapter() != week);

        list.performItemClick(null, 0, 0);
        UserProfileActivity profile = follow(top, UserProfileActivity.class);
        waitFor("Bob's profile", () -> "Bob".equals(text(profile, R.id.playerName)));
        // The name can be changed only on the own profile, so the button is hidden here.
        assertEquals(View.GONE, profile.findViewById(R.id.playerNameChange).getVisibility());
        // Going back finishes the profile and starts the top list again, which follow checks.
        profile.onBackPressed();
        assertTrue(profile.isFinishing());
        follow(profile, TopActivity.class);
    }

    @Test
    public void theOwnProfileOpensWithoutACachedProfile() throws Exception {
        // The profile screen is built directly, without the lobby, so the app holds no cached
        // profile, and the request is expected to end in the server error dialog.
        Robolectric.buildActivity(UserProfileActivity.class).setup();
        waitFor("the refusal", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.text) != null);
        assertEquals(app.getString(R.string.server_error), text(ShadowDialog.getLatestDialog().findViewById(R.id.root), R.id.text));
    }

    @Test
    public void theOwnProfileShowsRecordAndAchievementsAndChangesTheName() throws Exception {
        NetworkGamesList lobby = lobby(app, server, true);
        Integer me = app.getProfile().getUserId();
        // The wins are changed on the server; "up" makes the client fetch them again.
        server.getProfile(me).setWins(25);
        lobby.onMessage("up");
        waitFor("the refreshed profile", () -> app.getProfile().getWins() == 25);

        // a remote icon becomes its tile's background, even when memory is collected meanwhile
        String png = Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get("src/main/assets/smiles/base/smile.png")));
        // The other player's upload gives a server path, which becomes the icon of the second
        // achievement.
        String icon = bob.call("user/avatar", new UpdateUserAvatarRequest(null, png), UpdateUserAvatarResponse.class).getPath();
        app.getProfile().getAchievementItems().get(1).setIcon(icon);

        click(lobby, R.string.net_profile);
        UserProfileActivity profile = follow(lobby, UserProfileActivity.class);
        System.gc();
        assertEquals(app.getProfile().getName(), text(profile, R.id.playerName));
        assertEquals(app.getProfile().getTitle(), text(profile, R.id.playerTitle));
        assertEquals("25", text(profile, R.id.playerWins));
        assertEquals("0", text(profile, R.id.playerGames));
        GridLayout achievements = (GridLayout) profile.findViewById(R.id.achievList);
        // Four tiles: the first without a counter but with an image, the second with counter "2"
        // and the remote icon, and the third drawn grey.
        assertEquals(4, achievements.getChildCount());
        View firstWin = achievements.getChildAt(0);
        assertEquals(View.GONE, firstWin.findViewById(R.id.counter).getVisibility());
        assertNotNull(((ImageView) firstWin.findViewById(R.id.achivImage)).getDrawable());
        assertEquals("2", text(achievements.getChildAt(1), R.id.counter));
        // The remote icon is applied as the tile's background once it has loaded.
        waitFor("the remote icon", () -> achievements.getChildAt(1).getBackground() instanceof BitmapDrawable);
        assertTrue(achievements.getChildAt(2) instanceof GrayscaleImageView);
        firstWin.performClick();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals("First victory", text(shown.findViewById(R.id.root), R.id.dialogInTitle));
        // The dialog text is the title and the description, joined by \r\n.
        assertEquals("First victory\r\nWin an online battle.", text(shown.findViewById(R.id.root), R.id.text));

        profile.findViewById(R.id.playerNameChange).performClick();
        Dialog input = app.getDialog();
        ((EditText) input.findViewById(R.id.customDialogInput)).setText("Merlin");
        // OK sends the new name; the screen and the server's profile both show it after the round
        // trip.
        input.findViewById(R.id.button_ok).performClick();
        waitFor("the new name", () -> "Merlin".equals(text(profile, R.id.playerName)));
        assertEquals("Merlin", server.getProfile(me).getName());

        // Contacting the admin starts a chooser that wraps a SEND intent.
        profile.findViewById(R.id.contactAdmin).performClick();
        Intent mail = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }
}
