/*
 * Builds custom toasts for one activity. Each showToast variant passes its text, an optional icon
 * view and a duration to createToast, which lays them out as a padded horizontal row and returns a
 * Toast that has not been shown yet. The text-only and drawable variants show it at once; the URL
 * variant hands it to an image callback instead.
 */
package ru.evvalin.archmage.android.view.toast;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import ru.evvalin.R;
import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.util.view.ToastCircleImageCallback;

/**
 * Shows the game's toasts: a text with an optional icon on the left.
 */
public class ToastManager {

    /**
     * Supplies every view, the resources used by dp and the application context of each toast;
     * only the constructor sets it.
     */
    private Activity activity;

    public ToastManager(Activity activity) {
        this.activity = activity;
    }

    public void showToast(String text, int duration) {
        createToast(text, duration, null).show();
    }

    /**
     * @param drawableId icon from the drawables
     */
    public void showToast(String text, int drawableId, int duration) {
        AppCompatImageView icon = new AppCompatImageView(activity);
        icon.setImageResource(drawableId);
        createToast(text, duration, icon).show();
    }

    /**
     * The toast shows once the icon is loaded, or with R.drawable.noface when it can't be.
     *
     * @param imageUrl icon address for Picasso, null for none
     */
    public void showToast(String text, String imageUrl, int duration) {
        // A null or empty URL falls back to a text-only toast, so no empty icon slot appears.
        if (imageUrl == null || imageUrl.length() == 0) {
            showToast(text, duration);
            return;
        }
        AppCompatImageView icon = new AppCompatImageView(activity);
        // The toast is not shown here: it goes to ToastCircleImageCallback together with the icon
        // and the noface fallback.
        Toast toast = createToast(text, duration, icon);
        ArchmageClientApplication.getArchmageApplication().getPicasso().load(imageUrl)
                .into(icon, new ToastCircleImageCallback(icon, R.drawable.noface, toast));
    }

    private Toast createToast(String text, int duration, View icon) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setBackgroundColor(Color.parseColor("#DD2B1D0E"));
        // The same padding value also spaces the icon from the text.
        int padding = dp(8);
        layout.setPadding(padding, padding, padding, padding);
        if (icon != null) {
            // The icon sits left of the text because it is added to the row first.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(40), dp(40));
            params.rightMargin = padding;
            layout.addView(icon, params);
        }
        AppCompatTextView textView = new AppCompatTextView(activity);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        ArchmageClientApplication application = ArchmageApplication.getArchmageApplication();
        // Without an application instance the text keeps the default typeface.
        if (application != null) {
            textView.setTypeface(application.getTypeface("toxia"));
        }
        layout.addView(textView);

        Toast toast = new Toast(activity.getApplicationContext());
        toast.setDuration(duration);
        toast.setView(layout);
        return toast;
    }

    /**
     * The cast drops the fraction, e.g. at density 1.33, dp(8) is 10.64 and becomes 10 pixels.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics());
    }
}
