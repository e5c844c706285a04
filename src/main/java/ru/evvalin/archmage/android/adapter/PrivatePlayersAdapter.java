/*
 * Lists players for private chat inside a dialog. Each row shows wins, a name shortened to
 * Consts.MAX_CHARS_IN_NAME, an avatar and a new-message marker. Tapping a row closes the hosting
 * dialog and opens a PrivateChatDialogueBuilder for that player, so the adapter needs both the
 * Activity and the Dialog passed in.
 */
package ru.evvalin.archmage.android.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.squareup.picasso.Picasso;

import java.util.List;

import ru.evvalin.R;
import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.util.Consts;
import ru.evvalin.archmage.android.util.PlayerPanelUtils;
import ru.evvalin.archmage.android.util.view.CircleImageCallback;
import ru.evvalin.archmage.android.view.dialogue.PrivateChatDialogueBuilder;
import ru.evvalin.archmage.model.game.PlayerInfo;

public class PrivatePlayersAdapter extends BaseAdapter {

	private Activity context;
	private LayoutInflater inflater;
	private List<PlayerInfo> data;
	/**
	 * Dismissed from the row click, before the chat dialog is shown.
	 */
	private Dialog customDialog;

	public PrivatePlayersAdapter(Activity context, List<PlayerInfo> players, Dialog customDialog) {
		this.context = context;
		this.data = players;
		this.customDialog = customDialog;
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
		final PlayerInfo info = (PlayerInfo) getItem(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.player_item, null);
		}
		final AppCompatTextView wins = (AppCompatTextView)convertView.findViewById(R.id.playerWins);
		wins.setText(String.valueOf(info.getWins()));
		wins.setTypeface(ArchmageApplication.getArchmageApplication().getTypeface("toxia"));
		// The row's tag holds the player id as a string.
		convertView.setTag(String.valueOf(info.getId()));
		final AppCompatTextView name = (AppCompatTextView)convertView.findViewById(R.id.playerName);
		name.setText(PlayerPanelUtils.wrapName(info.getName(), Consts.MAX_CHARS_IN_NAME));
		name.setTypeface(ArchmageApplication.getArchmageApplication().getTypeface("toxia"));
		final AppCompatImageView image = (AppCompatImageView)convertView.findViewById(R.id.playerImage);
		// Avatars are fetched only for values starting with http or file, with noface passed to
		// CircleImageCallback; a null or any other value leaves the image view as it is.
		if ((info.getImg() != null) && (info.getImg().startsWith("http") || info.getImg().startsWith("file"))) {
			Picasso picasso = ArchmageClientApplication.getArchmageApplication().getPicasso();
			picasso.load(info.getImg())
					.into(image, new CircleImageCallback(image, R.drawable.noface));
		}
		// The message marker is shown only when the player has more than zero messages.
		convertView.findViewById(R.id.playerMsg).setVisibility(info.getMessages() > 0 ? View.VISIBLE : View.GONE);
		// A new listener is set on each bind and replaces the one left from the view's previous
		// player, so a click opens chat with the player now shown.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				customDialog.dismiss();
				new PrivateChatDialogueBuilder(context, info).show();
			}
		});
		return convertView;
	}
}
