/*
 * Reads file lists and images from the APK assets and picks a coin icon by amount. The asset
 * listing feeds the avatar list, regular avatars first and then the extra ones. Both image loaders
 * return null on any failure; the three-argument one checks the folder listing before opening the
 * file.
 */
package ru.evvalin.archmage.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.evvalin.R;
import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.model.avatar.AvatarImage;

public class ResourcesUtils {
	
	/**
	 * Returns "path/name" for each entry ending in ".ext", e.g. "avatars/a1.png"; if listing
	 * fails, the error is logged and the list is returned as far as it was filled.
	 */
	public static List<String> listOfFilesWithExt(Resources resources, String path, String ext) {
		List<String> result = new ArrayList<String>();
		String list[]=null;
		try {
			list = resources.getAssets().list(path);
			String extPattern = "." + ext;
			
			for (int i=0;i<list.length;i++)
			{
				String item = list[i];
				if (item.endsWith(extPattern)) {
					result.add(path + File.separator + item);
				}
			}
		} catch (IOException e) {
			Log.e(ArchmageApplication.APPLICATION_TAG, e.getMessage(), e);
		}
		return result;
	}
	
	public static List<AvatarImage> getAvatarImages(Context context) {
		List<AvatarImage> avatars = new ArrayList<AvatarImage>();
		List<String> avatarFilenames = listOfFilesWithExt(context.getResources(), "avatars", "png");
		List<String> avatarExtraFilenames = listOfFilesWithExt(context.getResources(), "avatars/extra", "png");
		for (int i = 0; i < avatarFilenames.size(); i++) {
			avatars.add(new AvatarImage(avatarFilenames.get(i), false, false));
		}
		// Extra avatars come after the regular ones and differ only by the third flag being true.
		for (int i = 0; i < avatarExtraFilenames.size(); i++) {
			avatars.add(new AvatarImage(avatarExtraFilenames.get(i), false, true));
		}
		return avatars;
	}
	
	public static Drawable getImageFromAsset(Resources res, String path) {
		try {
			InputStream ims = res.getAssets().open(path);
			Drawable d = Drawable.createFromStream(ims, null);
			ims.close();
			return d;
		} catch (Exception ignore) {
		}
		return null;
	}
	
	public static Drawable getImageFromAsset(Resources res, String path, String filename) {
		try {
			// Checking the listing first returns null for a missing or null name without trying to
			// open it.
			List<String> list = Arrays.asList(res.getAssets().list(path));
			if (list.contains(filename)) {
				path = path + File.separator + filename;
				InputStream ims = res.getAssets().open(path);
				Drawable d = Drawable.createFromStream(ims, null);
				ims.close();
				return d;
			}
		} catch (Exception ignore) {
		}
		return null;
	}

	/**
	 * Tiers: under 500 coins1, under 1500 coins2, under 2500 coins3, under 5000 coins4, under
	 * 10000 coins5, otherwise coins6; so 1499 gives coins2 and 1500 gives coins3, and negative
	 * counts give coins1.
	 */
	public static int getCoinsIconResourceId(int coins) {
		int iconId = R.drawable.coins1;
		if (coins < 500) {
			iconId = R.drawable.coins1;
		} else if (coins < 1500) {
			iconId = R.drawable.coins2;
		} else if (coins < 2500) {
			iconId = R.drawable.coins3;
		} else if (coins < 5000) {
			iconId = R.drawable.coins4;
		} else if (coins < 10000) {
			iconId = R.drawable.coins5;
		} else if (coins >= 10000) {
			iconId = R.drawable.coins6;
		}
		return iconId;
	}
}
