/*
 * Shared Retrofit callback for requests started from a BaseActivity: subclasses supply
 * processResponse and inherit the error handling. Every failure, whether a network error or an
 * error reply, is logged and hides the progress dialog. The user then sees a server error dialog,
 * except for login calls, which end the activity with ERROR_LOGIN. Subclasses can override
 * onResponse or onFailure to bypass parts of this.
 */
package ru.evvalin.archmage.android.listener.retrofit;

import android.content.Intent;
import android.util.Log;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.evvalin.R;
import ru.evvalin.archmage.android.activity.BaseActivity;
import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.util.Consts;

/**
 * Base Retrofit callback for activity requests. It hides the progress dialog, turns unsuccessful
 * (non-2xx) responses into failures and passes the successful ones to processResponse.
 */
abstract class BaseListener<T> implements Callback<T> {
    /**
     * Activity used for dialogs, view lookups and setting results; held for the life of the call.
     */
    protected BaseActivity context;

    protected BaseListener(BaseActivity activity) {
        context = activity;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        context.hideProgressDialog();
        // Any non-2xx status is an error here; its body is null, so it never reaches processResponse.
        if (!response.isSuccessful()) {
            if (response.errorBody() != null) {
                // Stays empty if reading the body fails, which sends an empty message to
                // onFailure.
                String error = "";
                try {
                    // Decoded with the platform default charset.
                    error = new String(response.errorBody().bytes());

                } catch (IOException e) {
                    Log.e(ArchmageClientApplication.APPLICATION_TAG, e.getMessage(), e);
                }
                // An error body containing "needMoreCards" opens a dedicated dialog instead of the
                // error path.
                if (error.contains("needMoreCards")) {
                    context.showNeedMoreCardsDialogue();
                } else {
                    onFailure(call, new Throwable(error));
                }
            } else {
                // With no error body the failure carries a null message, which the log shows as
                // "null".
                onFailure(call, new Throwable());
            }
        } else {
            processResponse(call, response);
        }
    }

    abstract void processResponse(Call<T> call, Response<T> response);

    @Override
    public void onFailure(Call call, Throwable t) {
        Log.e(ArchmageApplication.APPLICATION_TAG, "Call to " + call.request().url().encodedPath() + "  unsucessfull: " + t.getMessage(), t);
        context.hideProgressDialog();
        // Paths are checked in order and the first match wins; games/create, games/open and every
        // other path show the same server error dialog, and only paths containing "user/login"
        // behave differently.
        if (call.request().url().encodedPath().contains("games/create")) {
            context.showErrorDialog(context.getText(R.string.error).toString(),
                    context.getText(R.string.server_error).toString());
        } else if (call.request().url().encodedPath().contains("user/login")) {
            // The result code is set before finish so that the calling activity receives
            // ERROR_LOGIN.
            context.setResult(Consts.ERROR_LOGIN, new Intent());
            context.finish();
        } else if (call.request().url().encodedPath().contains("games/open")) {
            context.showErrorDialog(context.getText(R.string.error).toString(),
                    context.getText(R.string.server_error).toString());
        } else {
            context.showErrorDialog(context.getText(R.string.error).toString(),
                    context.getText(R.string.server_error).toString());
        }
    }
}
