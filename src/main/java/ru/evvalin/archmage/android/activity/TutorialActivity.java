/*
 * The screen sets no layout of its own, since getContentId stays 0, so the dialog is all it shows.
 * BaseActivity.onCreate runs this start-up only while the application instance exists.
 */
package ru.evvalin.archmage.android.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;

import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.view.dialogue.DialogueBuilder;

/**
 * Tutorial: shows the introduction from the asset dialogs/intro.txt and closes with it.
 */
public class TutorialActivity extends BaseActivity {

	@Override
	protected void activityOnCreate() {
		final Dialog dialog = DialogueBuilder.buildDialogueFromAsset(this, "intro");
		// Without the dialog the screen would stay blank, so it ends at once.
		if (dialog == null) {
			Log.e(ArchmageApplication.APPLICATION_TAG, "No tutorial dialog");
			finish();
			return;
		}
		// Any dismissal, by button or by Back, ends the screen with it.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				finish();
			}
		});
		dialog.show();
	}
}
