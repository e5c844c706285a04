/*
 * Shows a one-time prompt asking the user to rate the app once stepNumber exceeds 100, and opens
 * the app's store page when its button is pressed. The "review" user property records progress: -1
 * when unset, 1 while the dialog is being set up, and 1000 once it has been shown.
 */
package ru.evvalin.archmage.android.view.dialogue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;

import ru.evvalin.R;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;

public class ReviewDialogueBuilder implements View.OnClickListener{
    private Activity context;

    public ReviewDialogueBuilder(Activity context) {
        this.context = context;
    }

    public void show(int stepNumber) {
        ArchmageClientApplication ctx = ArchmageClientApplication.getArchmageApplication();
        int readyState = ctx.getIntProperty("review", -1);
        // 1000 marks the prompt as already shown, so it is not shown again.
        if(readyState == 1000)
        {
            return;
        }
        // Example: stepNumber 101 with the property unset (-1) shows the dialog, while a stored
        // value of 1 also blocks it. Because 1 is saved before building, a failure while building
        // still leaves 1 stored.
        if(stepNumber > 100 && readyState != 1) {
            ctx.setProperty("review", 1);
            ctx.saveUserProperties(context);
            Dialog dialog = DialogueBuilder.buildDialogue(context, R.layout.likeit, context.getText(R.string.like_it).toString(), (String)null);
            AppCompatButton button = (AppCompatButton) dialog.findViewById(R.id.openMarket);
            AppCompatTextView text = (AppCompatTextView) dialog.findViewById(R.id.text);
            text.setTypeface(ctx.getTypeface("toxia"));
            button.setOnClickListener(this);

            dialog.show();
            ctx.setProperty("review", 1000);
            ctx.saveUserProperties(context);
        }
    }

    @Override
    public void onClick(View v) {
        // Builds a market: URI for this app's own package. If no app handles it,
        // ActivityNotFoundException is caught and the click does nothing.
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW,  uri);
        try {
            context.startActivity(intent);
        }catch (ActivityNotFoundException e)
        {

        }
    }
}
