/*
 * Lists the player's improvements and lets the player buy them or choose an active tower. Setup
 * lays out the screen, refreshes the player panel and builds the list from the profile. Tapping a
 * row opens a purchase dialog. Its buy button either sends a buy request, shown with a progress
 * dialog and answered by BuyImprovementListener, or opens the donation screen when coins fall
 * short.
 */
package ru.evvalin.archmage.android.activity;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import retrofit2.Call;

import ru.evvalin.R;
import ru.evvalin.archmage.android.adapter.ImprovementsAdapter;
import ru.evvalin.archmage.android.listener.retrofit.BuyImprovementListener;
import ru.evvalin.archmage.android.util.PlayerPanelUtils;
import ru.evvalin.archmage.android.view.dialogue.DialogueBuilder;
import ru.evvalin.archmage.model.ImprovementView;
import ru.evvalin.archmage.model.PlayerProfile;

public class ImprovementsActivity extends NetBaseActivity implements AdapterView.OnItemClickListener {
	private ImprovementsAdapter adapter;

	@Override
	protected void activityOnCreate() {

		setContentView(R.layout.improvementslist);
		PlayerPanelUtils.updatePlayerInfo(application, this);
		updateUIForCoins(null);

		updateView();
	}

	/**
	 * The request runs asynchronously, and BuyImprovementListener, given this activity, handles
	 * the response after the progress dialog is shown.
	 */
	public void buy(ImprovementView imp) {
		Call<PlayerProfile> call = application.getServiceHandler().getImprovementService().buy(imp.getId());
		showProgressDialog();
		call.enqueue(new BuyImprovementListener(this));
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		showBuyDialogue((ImprovementView) adapter.getItem(position));
	}

	/**
	 * Equality counts as enough: 40 coins buy a 40-coin item, but 39 do not.
	 */
	private boolean checkIfMoneyEnouph(ImprovementView item) {
		return application.getProfile().getCoins() >= item.getBuy();
	}

	private void showBuyDialogue(final ImprovementView item) {
		String image = item.getImg();
		// images without an explicit scheme are taken from the bundled assets
		if (image == null || (!image.startsWith("http") && !image.startsWith("file"))) {
			image = "file:///android_asset/impr/" + item.getId() + ".png";
		}
		final Dialog dialog = DialogueBuilder
			.buildDialogue(this, R.layout.base_dialogue, R.string.market, image);

		AppCompatTextView title = (AppCompatTextView) dialog.findViewById(R.id.dialogInTitle);
		title.setVisibility(View.VISIBLE);
		title.setText(item.getTitle());
		title.setTypeface(application.getTypeface("toxia"));

		AppCompatTextView description = (AppCompatTextView) dialog.findViewById(R.id.text);
		description.setVisibility(View.VISIBLE);

		if (item.getLongDesc() != null) {
			description.setText(item.getLongDesc());
		} else {
			description.setText(item.getDesc());
		}

		description.setTypeface(application.getTypeface("toxia"));

		AppCompatButton buttonBuy = (AppCompatButton) dialog.findViewById(R.id.button);
		buttonBuy.setText(R.string.buy);
		buttonBuy.setTypeface(application.getTypeface("toxia"));
		// Hidden once the owned count reaches the maximum, so a maxed-out item opens as
		// information only.
		buttonBuy.setVisibility(item.getCount() >= item.getMax() ? View.GONE : View.VISIBLE);
		buttonBuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog closes before either branch, so a failed coin check goes straight to
				// the donation screen.
				dialog.dismiss();
				if (checkIfMoneyEnouph(item)) {
					buy(item);
				} else {
					PlayerPanelUtils.showDonation(view);
				}
			}
		});
		dialog.show();

	}

	public void changeTower(View view) {
		// The checkbox tag holds the improvement id as text, and a non-numeric tag throws
		// NumberFormatException.
		final int id = Integer.parseInt(((AppCompatCheckBox) view).getTag().toString());
		// Every improvement in the profile is marked inactive. The tower-typed one whose id equals
		// the tag is then marked active again, its activation is sent with this activity as the
		// retrofit callback, and the list is redrawn.
		for (ImprovementView iv : application.getProfile().getImprovements()) {
			iv.setActive(false);
			if ("tower".equalsIgnoreCase(iv.getType()) && iv.getId() == id && !iv.isActive()) {
				iv.setActive(true);
				application.getServiceHandler().getImprovementService().activate(id).enqueue(this);
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void updateView() {
		ListView list = (ListView) findViewById(R.id.list);

		adapter = new ImprovementsAdapter(this, application.getProfile().getImprovements());
		list.setAdapter(adapter);
		list.setSelector(new PaintDrawable(Color.BLUE));
		list.setClickable(true);
		list.setItemsCanFocus(false);
		list.setOnItemClickListener(this);
	}
}
