package ru.evvalin.archmage.android.listener.retrofit;

import android.widget.TextView;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

import ru.evvalin.R;
import ru.evvalin.archmage.android.activity.GlobalChatActivity;
import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.model.message.Message;

/**
 * Stores the loaded chat messages in the application and shows all stored ones in the global
 * chat.
 */
public class GetMessagesListener extends BaseListener<List<Message>> {

    public GetMessagesListener(GlobalChatActivity context) {
        super(context);
    }

    @Override
    void processResponse(Call<List<Message>> call, Response<List<Message>> response) {
        ArchmageClientApplication application = ArchmageApplication.getArchmageApplication();
        application.addMessages(response.body());
        // The history holds lines older than the ones shown, so the chat is drawn anew in id order.
        TextView chat = (TextView) context.findViewById(R.id.in);
        chat.setText("");
        chat.setTag(null);
        ((GlobalChatActivity) context).updateView();
    }
}
