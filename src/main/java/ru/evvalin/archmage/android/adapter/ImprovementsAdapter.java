/*
 * Renders one row per ImprovementView with the inflater and data list from BaseListAdapter. Each
 * row has a title, an image, the count against the max, an optional buy price with a coin icon,
 * and, for tower items, a checkbox that reflects whether the improvement is active.
 */
package ru.evvalin.archmage.android.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.evvalin.R;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.util.ResourcesUtils;
import ru.evvalin.archmage.model.ImprovementView;

public class ImprovementsAdapter extends BaseListAdapter {

	public ImprovementsAdapter(Context context, List data) {
		super(context, data);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = inflater.inflate(R.layout.item, null);
		}
		ImprovementView impr = (ImprovementView) data.get(position);
		TextView price = (TextView) view.findViewById(R.id.itemprice);
		AppCompatImageView coinsIcon = (AppCompatImageView) view.findViewById(R.id.itemcoinicon);
		AppCompatCheckBox improvementSelector = (AppCompatCheckBox) view.findViewById(R.id.improvementSelector);
		// The checkbox appears only for tower-type items whose count is null or non-zero; a count
		// of 0, or any other type, hides it.
		if ((impr.getCount() != null && impr.getCount() == 0)
				|| !"tower".equalsIgnoreCase(impr.getType())) {
			improvementSelector.setVisibility(View.GONE);
		} else {
			improvementSelector.setVisibility(View.VISIBLE);
			improvementSelector.setChecked("tower".equalsIgnoreCase(impr.getType()) && impr.isActive());
		}
		// The id is stored as a string tag on the checkbox whether or not the checkbox is visible.
		improvementSelector.setTag("" + impr.getId());
		// Price and coin icon start hidden so a recycled row never keeps a previous item's price;
		// they are shown only for a buy cost above 0.
		price.setVisibility(View.GONE);
		coinsIcon.setVisibility(View.GONE);
		price.setText("" + impr.getBuy());
		if (impr.getBuy() > 0) {
			price.setVisibility(View.VISIBLE);
			price.setTypeface(ArchmageClientApplication.getArchmageApplication().getTypeface("toxia"));
			coinsIcon.setVisibility(View.VISIBLE);
			coinsIcon.setImageResource(ResourcesUtils.getCoinsIconResourceId(impr.getBuy()));
		}
		TextView title = (TextView) view.findViewById(R.id.itemname);
		title.setText(impr.getTitle());
		title.setTypeface(ArchmageClientApplication.getArchmageApplication().getTypeface("toxia"));
		// An image in the assets under impr, named by the item's id, is preferred; when
		// ResourcesUtils returns null, the remote img is loaded with Picasso.
		final Drawable drawable = ResourcesUtils.getImageFromAsset(view.getResources(), "impr", impr.getId() + ".png");
		final ImageView image = (ImageView) view.findViewById(R.id.image);
		if (drawable != null) {
			image.setImageDrawable(drawable);
		} else {
			ArchmageClientApplication.getArchmageApplication().getPicasso().load(impr.getImg()).into(image);
		}
		TextView count = (TextView) view.findViewById(R.id.itemcount);
		// Shows, for example, "2/5" for a count of 2 and a max of 5.
		count.setText(impr.getCount() + "/" + impr.getMax());
		return view;
	}
}
