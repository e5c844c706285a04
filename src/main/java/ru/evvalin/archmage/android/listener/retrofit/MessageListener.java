/*
 * Handles the server's reply after a chat message is sent or received. A message whose recipient
 * is the current user goes to the open private dialog with its sender, or is shown as a toast if
 * no such dialog is open. Any other message is added to the application's message store. If the
 * current screen is the global chat, the chat view is then refreshed. Replies are acted on only
 * when the HTTP code is OK, and failures are only logged.
 */
package ru.evvalin.archmage.android.listener.retrofit;

import android.app.Dialog;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

import ru.evvalin.R;
import ru.evvalin.archmage.android.activity.GlobalChatActivity;
import ru.evvalin.archmage.android.activity.NetBaseActivity;
import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.util.Consts;
import ru.evvalin.archmage.android.view.dialogue.PrivateChatDialogueBuilder;
import ru.evvalin.archmage.model.message.Message;

public class MessageListener<T> extends BaseListener<Message> {

    public MessageListener(NetBaseActivity context) {
        super(context);
    }

    @Override
    public void onResponse(Call<Message> call, Response<Message> response) {
        // The progress dialog is hidden for every reply, before the status check, so it also
        // closes when a non-OK reply is dropped.
        context.hideProgressDialog();
        if (response.code() == Consts.HTTP_OK) {
            processResponse(call, response);
        }
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        // Failures are only logged at debug level, with an empty string when the throwable has no
        // message; unlike onResponse, this path does not hide the progress dialog.
        Log.d(ArchmageClientApplication.APPLICATION_TAG, t.getMessage() != null ? t.getMessage() : "");
    }

    @Override
    void processResponse(Call<Message> call, Response<Message> response) {
        Message message = response.body();
        ArchmageClientApplication application = ArchmageApplication.getArchmageApplication();
        // A non-null recipient equal to this user's id marks a private message; a null recipient
        // or anyone else's id sends the message down the global-chat branch.
        if (message.getRecipientId() != null && message.getRecipientId().equals(application.getProfile().getUserId())) {
            if (isPrivateDialogWithThatPlayerOpen(message.getUserId())) {
                updatePrivateDialogText(message);
            } else {
                context.getToastManager().showToast(message.getTitle() + "\r\n" + message.getMessage(), message.getImage(), Toast.LENGTH_LONG);
            }
        } else {
            // The list returned by addMessages is what updateView receives, unless the check below
            // swaps in the full stored list.
            List<Message> messages = application.addMessages(Arrays.asList(message));
            if (context instanceof GlobalChatActivity) {
                // A new line older than the last one shown (answers can come back out of order)
                // has the chat drawn anew in id order, as GetMessagesListener does.
                TextView chat = (TextView) context.findViewById(R.id.in);
                // Example: the view's tag holds 42 and message 40 arrives, so the text and tag are
                // cleared and getMessages is drawn from scratch.
                if (!messages.isEmpty() && chat.getTag() != null && (Integer) chat.getTag() > message.getId()) {
                    chat.setText("");
                    chat.setTag(null);
                    messages = application.getMessages();
                }
                ((GlobalChatActivity) context).updateView(messages);
            }
        }
    }

    private void updatePrivateDialogText(Message message) {
        ArchmageClientApplication application = ArchmageClientApplication.getArchmageApplication();
        // With no dialog open the message is silently dropped; the caller only comes here after
        // isPrivateDialogWithThatPlayerOpen returned true.
        if (application.getDialog() != null) {
            TextView view = (TextView) application.getDialog().findViewById(R.id.in);
            PrivateChatDialogueBuilder.appendMessage(view, message, true);
        }
    }

    private boolean isPrivateDialogWithThatPlayerOpen(Integer userId) {
        ArchmageClientApplication application = ArchmageClientApplication.getArchmageApplication();
        Dialog dialog = application.getDialog();
        if (dialog == null) {
            return false;
        }
        AppCompatTextView playerNameView = (AppCompatTextView) application.getDialog().findViewById(R.id.title);
        // The sender matches when the title view's tag and the user id have equal strings, so an
        // Integer tag of 7 matches user id 7. A null dialog, title view, tag or id gives false.
        return playerNameView != null && playerNameView.getTag() != null && userId != null && playerNameView.getTag().toString().equals(userId.toString());
    }
}
