/*
 * Refreshes the current user's profile from a server reply. The stored profile is replaced, and
 * the view redrawn, only when the reply's user id equals the current user's id; a profile with any
 * other id is ignored.
 */
package ru.evvalin.archmage.android.listener.retrofit;

import retrofit2.Call;
import retrofit2.Response;

import ru.evvalin.archmage.android.activity.BaseActivity;
import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.model.user.UserProfileResponse;

public class UserProfileListener extends BaseListener<UserProfileResponse> {

    public UserProfileListener(BaseActivity context) {
        super(context);
    }

    @Override
    void processResponse(Call<UserProfileResponse> call, Response<UserProfileResponse> response) {
        ArchmageClientApplication application = ArchmageApplication.getArchmageApplication();
        UserProfileResponse body = response.body();
        // A current profile with a null user id throws here, because equals is called on that id.
        if (application.getProfile().getUserId().equals(body.getProfile().getUserId())) {
            application.setProfile(body.getProfile());
            context.updateView();
        }
    }
}
