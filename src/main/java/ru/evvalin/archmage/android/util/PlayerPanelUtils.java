/*
 * Fills an activity's player panel from the application's current profile and links the coin area
 * to a purchase dialog. updatePlayerInfo hides the panel when there is no profile; otherwise it
 * sets the avatar, name, title, game and win counts and coins, playing a sound when the shown coin
 * text changes. Tapping the coins opens showDonation, whose option rows close the dialog and call
 * buyCoins, which starts a purchase on the hosting BaseActivity with the row's tag as the item.
 * wrapName and wrapToK shorten values for display.
 */
package ru.evvalin.archmage.android.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;

import ru.evvalin.R;
import ru.evvalin.archmage.android.activity.BaseActivity;
import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.util.view.CircleImageCallback;
import ru.evvalin.archmage.android.util.view.ViewGroupUtils;
import ru.evvalin.archmage.android.view.dialogue.DialogueBuilder;
import ru.evvalin.archmage.model.PlayerProfile;

public class PlayerPanelUtils {
	/**
	 * Cuts the name to at most max characters: with max 3, "Merlin" gives "Mer". A null name
	 * throws.
	 */
	public static String wrapName(String buf, int max) {
		if (buf.length() > max) {
			return buf.substring(0, max);
		}
		return buf;
	}
	
	public static void updatePlayerInfo(final ArchmageClientApplication application,
			final BaseActivity activity) {
		if (application.getProfile()==null) {
			activity.findViewById(R.id.coinsLayout).setVisibility(View.GONE);
			activity.findViewById(R.id.playerInfo).setVisibility(View.GONE);
		} else {
			PlayerProfile profile = application.getProfile();
			
			activity.findViewById(R.id.coinsLayout).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.coinsLayout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDonation(v);
				}
			});
			activity.findViewById(R.id.playerInfo).setVisibility(View.VISIBLE);
			ImageView imageView = (ImageView) activity.findViewById(R.id.playerImg);
			// Web and file URIs are loaded asynchronously through Picasso, and the callback falls
			// back to the noface drawable; anything else is taken as a file name in the "avatar"
			// asset folder.
			if (profile.getImg()!=null && (profile.getImg().startsWith("http") || profile.getImg().startsWith("file:"))) {
				ArchmageClientApplication.getArchmageApplication().getPicasso().load(profile.getImg())
				.into(imageView, new CircleImageCallback(imageView, R.drawable.noface));
			} else {
				Drawable drawable = ResourcesUtils.getImageFromAsset(activity.getResources(), 
						"avatar", profile.getImg());
				// If no asset is found, the view keeps whatever image it showed before.
				if (drawable!=null) {
					imageView.setImageDrawable(drawable);
				}
			}
			
			TextView text = (TextView) activity.findViewById(R.id.playerName);
			text.setTypeface(application.getTypeface("toxia"));
			text.setText(wrapName(profile.getName(),Consts.MAX_CHARS_IN_NAME));
			
			text = (TextView) activity.findViewById(R.id.playerTitle);
			text.setText(profile.getTitle());
			text.setTypeface(ArchmageClientApplication.getArchmageApplication().getTypeface("toxia"));
			
			text = (TextView) activity.findViewById(R.id.playerGames);
			((View)text.getParent()).setVisibility(View.VISIBLE);
			text.setText(""+profile.getGames());
			text.setTypeface(ArchmageClientApplication.getArchmageApplication().getTypeface("toxia"));
			
			text = (TextView) activity.findViewById(R.id.playerWins);
			text.setText(""+profile.getWins());
			text.setTypeface(ArchmageClientApplication.getArchmageApplication().getTypeface("toxia"));
			
			AppCompatImageView coinsImage = (AppCompatImageView) activity.findViewById(R.id.playerCoinsImage);
			
			// The coin icon tier follows the coin count; see getCoinsIconResourceId.
			coinsImage.setImageResource(ResourcesUtils.getCoinsIconResourceId(profile.getCoins()));
			
			text = (TextView) activity.findViewById(R.id.playerCoins);
			if (text != null) {
				text.setTypeface(ArchmageApplication.getArchmageApplication().getTypeface("toxia"));
				// The old text is read before the update so the coin sound plays only when the
				// shown value changes; on the first fill the text is empty and no sound plays.
				// Above 10000 coins the text is abbreviated, so changes that keep the same rounded
				// text are silent.
				String prevCoins = text.getText().toString();
				text.setText(""+wrapToK(application.getProfile().getCoins(), 10000));
				
				if (prevCoins!=null && prevCoins.length()!=0 && !prevCoins.equals(text.getText().toString())) {
					activity.playMediaSound("coindrop");
				}
			}
		}
	}

	static public void showDonation(View v) {
		final Dialog dialogue = DialogueBuilder.buildDialogue(v.getContext(), R.layout.buycoins, v.getResources().getText(R.string.market).toString(), null);
		
		// Text views are collected only so the dialog font can be applied to them.
		List<AppCompatTextView> textViews = ViewGroupUtils.getViewsByType((ViewGroup) dialogue.findViewById(R.id.root), AppCompatTextView.class);
		
		List<RelativeLayout> viewsByType = ViewGroupUtils.getViewsByType((ViewGroup) dialogue.findViewById(R.id.root), RelativeLayout.class);
		// Every RelativeLayout under the dialog root acts as a purchase option, and its tag
		// becomes the item passed to proceedWithGoogle.
		for (RelativeLayout layout : viewsByType) {
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogue.dismiss();
					buyCoins(v);
				}
			});
		}
		
		for (AppCompatTextView textView : textViews) {
			textView.setTypeface(ArchmageClientApplication.getArchmageApplication().getTypeface("toxia"));
		}
		dialogue.show();
	}
	
	private static void buyCoins(View v) {
		// Walks the view's context to find its activity; only a BaseActivity can start a purchase,
		// and other contexts are ignored.
		Activity activity = AppUtils.scanForActivity(v.getContext());
		if (activity instanceof BaseActivity) {
			BaseActivity baseActivity = (BaseActivity)activity;
			// Buying needs the activity's billing helper to exist and be set up; otherwise the
			// user sees an error dialog.
			if (baseActivity.mHelper != null && baseActivity.mHelper.isSetupDone()) {
				baseActivity.proceedWithGoogle(v.getTag().toString());
			} else {
				baseActivity.showErrorDialog(baseActivity.getText(R.string.not_available).toString(), 
						v.getResources().getText(R.string.unableToSetupInApp).toString());
			}
		}
	}
	
	/**
	 * Values above border are shown in thousands with one decimal: 12345 with border 10000 gives
	 * "12.3K", while exactly 10000 stays "10000".
	 */
	public static String wrapToK(int coins, int border) {
		if (coins>border) {
			DecimalFormat format = new DecimalFormat("0.0K");
			return format.format((float)coins/1000F);
		}
		return coins+"";
	}
}
