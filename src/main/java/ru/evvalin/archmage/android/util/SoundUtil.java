/*
 * Shared singleton around a SoundManager, created on the first getInstance call. The manager is
 * built and its samples preloaded only while the "sound" property is true and no manager exists
 * yet, so turning sound on later and calling getInstance again loads them. play checks the
 * property again on each call.
 */
package ru.evvalin.archmage.android.util;

import android.app.Activity;

import ru.evvalin.R;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.app.SoundManager;

public class SoundUtil {
	private SoundManager soundManager;
	private static SoundUtil soundUtil;

	public static synchronized SoundUtil getInstance(Activity activity) {
		if (soundUtil == null) {
			soundUtil = new SoundUtil();
		}
		// The "sound" property defaults to "true" when it is not set.
		if (Boolean.parseBoolean(((ArchmageClientApplication)activity.getApplication()).getProperty("sound", "true")) && soundUtil.soundManager==null) {
			soundUtil.soundManager = new SoundManager(activity);
			
			soundUtil.soundManager.load(R.raw.resb_down);
			soundUtil.soundManager.load(R.raw.resb_downa);
			soundUtil.soundManager.load(R.raw.deal);
			soundUtil.soundManager.load(R.raw.damage);
			soundUtil.soundManager.load(R.raw.multipleeffect);
			soundUtil.soundManager.load(R.raw.towerwall);
			soundUtil.soundManager.load(R.raw.ress_up);
			soundUtil.soundManager.load(R.raw.cashier);
			soundUtil.soundManager.load(R.raw.win);
		}
		return soundUtil;
	}
	
	public void play(int id) {
		if (Boolean.parseBoolean(ArchmageClientApplication.getArchmageApplication().getProperty("sound", "true"))) {
			if (soundUtil != null && soundUtil.soundManager != null) {
				soundUtil.soundManager.play(id);
			}
		}
	}
}
