/*
 * Callback for a leave-all request whose outcome is never shown to the user. Any response,
 * successful or not, only hides the progress dialog. A failure is only logged at debug level,
 * without hiding the dialog or showing an error.
 */
package ru.evvalin.archmage.android.listener.retrofit;

import android.util.Log;

import retrofit2.Call;
import retrofit2.Response;

import ru.evvalin.archmage.android.activity.BaseActivity;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;

public class LeaveAllListener extends BaseListener<Void> {
    public LeaveAllListener(BaseActivity context) {
        super(context);
    }

    @Override
    public void onResponse(Call<Void> call, Response<Void> response) {
        context.hideProgressDialog();
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        if (t.getMessage() != null)
            Log.d(ArchmageClientApplication.APPLICATION_TAG, t.getMessage());
    }

    @Override
    void processResponse(Call<Void> call, Response<Void> response) {
    }
}
