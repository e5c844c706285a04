/*
 * Loads a dialog's achievement image off the UI thread, then builds the dialog and hands it to the
 * activity. doInBackground takes the DialogData and an optional folder. When the data needs it,
 * the image bytes are downloaded into the data and, if a folder was given, saved under it at the
 * URL's path. An IOException is logged and the data is still returned.
 */
package ru.evvalin.android.view;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import ru.evvalin.archmage.android.activity.CustomDialogActivity;

public class CustomDialogAsyncTask extends AsyncTask {
	
	private DialogData data;
	private Activity activity;

	public CustomDialogAsyncTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected Object doInBackground(Object... params) {
		this.data = (DialogData)params[0];
		if (this.data.isNeedAsyncTask()) {
			try {
				byte[] bytes = CustomDialogUtil.getBytesFromUrl(this.data.getAchievImg());
				this.data.setAchievImgData(bytes);
				if (params.length>1) {
					String folder = (String)params[1];
					String filePath = folder + new URL(this.data.getAchievImg()).getPath();
					if (isInsideFolder(folder, filePath)) {
						CustomDialogUtil.writeBytesToFile(filePath, this.data.getAchievImgData());
					}
				}
			} catch (IOException e) {
				Log.e("CustomDialog", e.getMessage(), e);
			}
		}
		Log.d("CustomDialog", "finish upload bytes by URL");
		return this.data;
	}

	private static boolean isInsideFolder(String folder, String path) throws IOException {
		String base = new File(folder + File.separator).getCanonicalPath();
		if (!base.endsWith(File.separator)) base = base + File.separator;
		// The trailing separator keeps names outside the folder from matching: with folder /a/img,
		// URL path /../x.png resolves to /a/x.png, and /a/imgx would not match /a/img/, so neither
		// is written.
		return new File(path).getCanonicalPath().startsWith(base);
	}

	protected void onPostExecute(Object feed) {
		CustomDialog dialog = CustomDialogUtil.createDialog(activity, data, null);
		((CustomDialogActivity)activity).setCustomDialog(dialog);
    }

}
