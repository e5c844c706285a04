/*
 * Binds each avatar of the given list to a square grid cell. It loads the picture from the assets
 * and sets its gray state from the lite flag and the player's wins.
 */
package ru.evvalin.archmage.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import java.util.List;

import ru.evvalin.android.view.AvatarImageView;
import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.util.Consts;
import ru.evvalin.archmage.android.util.ResourcesUtils;
import ru.evvalin.archmage.model.avatar.AvatarImage;

/**
 * Grid of the bundled avatars. An extra avatar that the player may not take yet (lite build,
 * fewer wins than Consts.EXTRA_AVATARS_AVAILABLE_AFTER) is shown in gray.
 */
public class AvatarsAdapter extends BaseAdapter {

	private Context context;
	private List<AvatarImage> avatars;

	public AvatarsAdapter(Context context, List<AvatarImage> avatars) {
		this.context = context;
		this.avatars = avatars;
	}

	@Override
	public int getCount() {
		return avatars.size();
	}

	@Override
	public Object getItem(int position) {
		return avatars.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell of this grid is reused; the cast relies on every cell being an
		// AvatarImageView made below.
		AvatarImageView imageView = (AvatarImageView) convertView;
		if (imageView == null) {
			imageView = new AvatarImageView(context);
			// The column width serves as both sides, so each cell is square.
			int size = ((GridView) parent).getColumnWidth();
			imageView.setLayoutParams(new GridView.LayoutParams(size, size));
		}
		AvatarImage avatar = avatars.get(position);
		// The image is set on every call, because a recycled cell still holds the picture of
		// another position.
		imageView.setImageDrawable(ResourcesUtils.getImageFromAsset(context.getResources(), avatar.getPath()));
		ArchmageClientApplication application = ArchmageApplication.getArchmageApplication();
		// The checks short-circuit, so the profile's wins are read only for an extra avatar in the
		// lite build.
		imageView.grayscale(!avatar.isExtra() || !application.isLite()
				|| application.getProfile().getWins() >= Consts.EXTRA_AVATARS_AVAILABLE_AFTER);
		return imageView;
	}
}
