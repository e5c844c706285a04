package ru.evvalin.android.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.model.GameInfo;

/**
 * Grid adapter over the application's open games. The games are read from the application on
 * every call, so a game added or removed there shows after notifyDataSetChanged.
 */
public class GamesListAdapter extends BaseAdapter {

	private ArchmageClientApplication application;
	private GameToViewWrapper wrapper;

	public GamesListAdapter(ArchmageClientApplication application, GameToViewWrapper wrapper) {
		super();
		this.application = application;
		this.wrapper = wrapper;
	}

	private List<GameInfo> getGames() {
		return new ArrayList<>(application.getGames().values());
	}

	@Override
	public int getCount() {
		return application.getGames().size();
	}

	@Override
	public Object getItem(int position) {
		return getGames().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return wrapper.wrap((GameInfo) getItem(position), convertView, parent);
	}
}
