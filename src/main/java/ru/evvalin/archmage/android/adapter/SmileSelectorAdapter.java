/*
 * Fills an emoji picker grid from the PNG files under the assets folder smiles/base. The
 * constructor records each file name as "smile_" plus the name without its extension, and getView
 * strips that prefix to open and decode the matching asset into the cell's ImageView.
 */
package ru.evvalin.archmage.android.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import ru.evvalin.R;
import ru.evvalin.components.deck.DeckController;

public class SmileSelectorAdapter extends BaseAdapter {

	private List smiles = new ArrayList();
	private LayoutInflater mInflater;
	private Context context;

	public SmileSelectorAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		try {
			// An IOException from listing the assets is caught and ignored, which leaves the
			// adapter empty.
			String[] allsmiles = context.getResources().getAssets().list("smiles/base");
			for (int i = 0; i < allsmiles.length; i++) {
				String smile = allsmiles[i];
				smiles.add("smile_" + smile.substring(0, smile.lastIndexOf('.')));
			}
		} catch (IOException e) {
		}
	}
	
	@Override
	public int getCount() {
		return smiles.size();
	}

	@Override
	public Object getItem(int position) {
		return smiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		String imgId = (String)getItem(position);

		if (v == null) {
			v = mInflater.inflate(R.layout.smileitem, null);
			// Cells are 30 dp square converted to pixels, and the grid's column width is set to
			// that size plus 5 px.
			int size = (int)DeckController.convertDpToPixel(30);
			v.setLayoutParams(new GridView.LayoutParams(size, size));
			((GridView) parent).setColumnWidth(size + 5);
			v.setTag(imgId);
		}
	      
		// Any exception while loading is caught and ignored, and the view is returned as it
		// stands.
		try {
			// Drops everything up to the first underscore; for example, "smile_wink" becomes
			// "wink", which is opened as smiles/base/wink.png.
			imgId = imgId.substring(imgId.indexOf("_") + 1);
			Drawable d = ((ImageView) v).getDrawable();
			// The bitmap of a recycled cell is recycled before the new one is decoded, which frees
			// its memory.
			if (d != null && d instanceof BitmapDrawable && !((BitmapDrawable)d).getBitmap().isRecycled()) {
				((BitmapDrawable)d).getBitmap().recycle();
			}
			AssetManager assetManager = context.getResources().getAssets();
			InputStream istr = assetManager.open("smiles/base/" + imgId + ".png");
			Bitmap bitmap = BitmapFactory.decodeStream(istr);
			istr.close();
			((ImageView) v).setImageBitmap(bitmap);
			if (v.getTag() == null || !("" + position).equals(v.getTag().toString())) {
				v.setTag(imgId);
			}
		} catch (Exception e) {
		}
		return v;
	}

}
