package ru.evvalin.archmage.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base of the list adapters: holds the shown items and the inflater for their rows. Subclasses
 * bind a row in getView.
 */
public abstract class BaseListAdapter extends BaseAdapter {
	protected LayoutInflater inflater;
	protected List data;

	public BaseListAdapter(Context context, List data) {
		this.inflater = LayoutInflater.from(context);
		this.data = data;
	}

	/**
	 * Replaces the shown items; call notifyDataSetChanged afterwards.
	 */
	public void setData(List data) {
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
