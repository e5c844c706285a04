/*
 * Sends the outcome of a player-name change back to the UI. A success stores the server's name in
 * the application profile and refreshes the profile screen. A failure whose message contains
 * "notUniqName" shows a name error dialog; any other failure goes to the base listener's handling.
 */
package ru.evvalin.archmage.android.listener.retrofit;

import android.util.Log;

import retrofit2.Call;
import retrofit2.Response;

import ru.evvalin.R;
import ru.evvalin.archmage.android.activity.BaseActivity;
import ru.evvalin.archmage.android.activity.UserProfileActivity;
import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.model.user.UpdateNameResponse;

public class UpdateNameListener extends BaseListener<UpdateNameResponse> {

    public UpdateNameListener(BaseActivity context) {
        super(context);
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        // The failure is logged with the request path before it is sorted into cases.
        Log.e(ArchmageApplication.APPLICATION_TAG, "Call to " + call.request().url().encodedPath() + "  unsucessfull: " + t.getMessage(), t);
        if (t != null && t.getMessage() != null && t.getMessage().contains("notUniqName")) {
            context.showErrorDialog(context.getText(R.string.name).toString(),
                    context.getText(R.string.not_uniq_name).toString());
        } else {
            super.onFailure(call, t);
        }
    }

    @Override
    void processResponse(Call<UpdateNameResponse> call, Response<UpdateNameResponse> response) {
        UpdateNameResponse body = response.body();
        // The context must be a UserProfileActivity, or the cast on the next line throws
        // ClassCastException.
        ArchmageClientApplication.getArchmageApplication().getProfile().setName(body.getName());
        ((UserProfileActivity) context).updatePlayerInfo(ArchmageClientApplication.getArchmageApplication().getProfile());
    }
}
