/*
 * Supplies list rows for bot opponents. Each row inflates bot_item, loads the bot's portrait
 * through Picasso, passing noface to CircleImageCallback, and shows the player's wins against that
 * bot together with the bot's max.
 */
package ru.evvalin.archmage.android.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.squareup.picasso.Picasso;

import java.util.List;

import ru.evvalin.R;
import ru.evvalin.android.view.BotImageView;
import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.util.PlayerPanelUtils;
import ru.evvalin.archmage.android.util.view.CircleImageCallback;
import ru.evvalin.archmage.model.bot.BotConfiguration;

public class BotsAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<BotConfiguration> data;
	
	public BotsAdapter(Context context, List<BotConfiguration> bots) {
		super();
		this.context = context;
		this.data = bots;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		return data.get(position).hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are reused when convertView is given; the image, visibility and text are all set
		// again below, so nothing from a previous bot remains.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.bot_item, parent, false);
		}
		BotConfiguration bot = (BotConfiguration)getItem(position);
		BotImageView imageView = (BotImageView)convertView.findViewById(R.id.bot_image);
		imageView.setBot(bot);
		Picasso picasso = ArchmageClientApplication.getArchmageApplication().getPicasso();
		picasso.load(bot.getPlayerImg()).into(imageView, new CircleImageCallback(imageView, R.drawable.noface));
		final AppCompatTextView victories = (AppCompatTextView)convertView.findViewById(R.id.bot_wins);
		// A max above 10000 hides the counter entirely; a max of exactly 10000 keeps it visible
		// but buildBotText adds no limit.
		victories.setVisibility(bot.getMax() > 10000 ? View.INVISIBLE : View.VISIBLE);
		victories.setText(buildBotText(bot, ArchmageApplication.getArchmageApplication().getPlayerConfiguration().getBotWins(bot.getId())));
		return convertView;
	}

	/**
	 * Appends wins, passed through PlayerPanelUtils.wrapToK with 999 from 1000 upward and written
	 * as is below that, then "/" and the wrapToK form of max when max is below 10000.
	 */
	private String buildBotText(BotConfiguration bot, int wins) {
		StringBuilder result = new StringBuilder();
		if (wins >= 1000) {
			result.append(PlayerPanelUtils.wrapToK(wins, 999));
		} else {
			result.append(wins);
		}
		if (bot.getMax() < 10000) {
			result.append('/');
			result.append(PlayerPanelUtils.wrapToK(bot.getMax(), 999));
		}
		return result.toString();
	}
}
