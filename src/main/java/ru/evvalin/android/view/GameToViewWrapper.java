package ru.evvalin.android.view;

import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.evvalin.R;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.util.Consts;
import ru.evvalin.archmage.android.util.PlayerPanelUtils;
import ru.evvalin.archmage.model.GameInfo;

/**
 * Shows one open game as a cell of the lobby grid: an icon for the kind of game (with password,
 * challenge, deathmatch or an ordinary one), the name of the player who created it and their wins.
 */
public class GameToViewWrapper {

	public View wrap(GameInfo game, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.games_item, parent, false);
		}
		AppCompatImageView icon = (AppCompatImageView) convertView.findViewById(R.id.gameIcon);
		if (game.getPassword() != null) {
			icon.setImageResource(R.drawable.lock);
		} else if ("deathmatch".equalsIgnoreCase(game.getType())) {
			icon.setImageResource(R.drawable.deathmatch);
		} else if ("CHELLENGE".equalsIgnoreCase(game.getType())) {
			icon.setImageResource(R.drawable.battle);
		} else {
			icon.setImageResource(R.drawable.button_start_battle_s);
		}

		AppCompatTextView name = (AppCompatTextView) convertView.findViewById(R.id.gamePlayer);
		name.setTypeface(ArchmageClientApplication.getArchmageApplication().getTypeface("toxia"));
		name.setText(PlayerPanelUtils.wrapName(game.getPlayerName(), Consts.MAX_CHARS_IN_NAME));

		AppCompatTextView wins = (AppCompatTextView) convertView.findViewById(R.id.gameWins);
		wins.setTypeface(ArchmageClientApplication.getArchmageApplication().getTypeface("toxia"));
		wins.setText(PlayerPanelUtils.wrapToK(game.getWins(), 10000));
		return convertView;
	}
}
