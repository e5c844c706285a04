package ru.evvalin.archmage.android.listener.retrofit;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

import ru.evvalin.archmage.android.activity.GlobalChatActivity;
import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.model.message.Message;

/**
 * Stores the loaded chat messages in the application and shows the ones not seen before in the
 * global chat.
 */
public class GetMessagesListener extends BaseListener<List<Message>> {

    public GetMessagesListener(GlobalChatActivity context) {
        super(context);
    }

    @Override
    void processResponse(Call<List<Message>> call, Response<List<Message>> response) {
        ArchmageClientApplication application = ArchmageApplication.getArchmageApplication();
        // Only the messages that were not stored yet are passed on, as MessageListener does.
        List<Message> messages = application.addMessages(response.body());
        ((GlobalChatActivity) context).updateView(messages);
    }
}
