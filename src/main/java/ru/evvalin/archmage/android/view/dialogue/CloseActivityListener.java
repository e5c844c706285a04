package ru.evvalin.archmage.android.view.dialogue;

import android.app.Activity;
import android.view.View;

/**
 * Closes the given activity, e.g. the battle from the close button of its end dialog.
 */
public class CloseActivityListener implements View.OnClickListener {

    private final Activity activity;

    public CloseActivityListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
