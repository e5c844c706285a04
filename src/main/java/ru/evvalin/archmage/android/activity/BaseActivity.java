package ru.evvalin.archmage.android.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.evvalin.R;
import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.util.ArchmageUtil;
import ru.evvalin.archmage.android.listener.retrofit.BuyCoinsListener;
import ru.evvalin.archmage.android.util.billing.IabHelper;
import ru.evvalin.archmage.android.util.billing.IabResult;
import ru.evvalin.archmage.android.util.billing.Purchase;
import ru.evvalin.archmage.android.view.dialogue.DialogueBuilder;
import ru.evvalin.archmage.android.view.toast.ToastManager;
import ru.evvalin.archmage.model.CardInfo;

/**
 * Base of the application's screens. Subclasses put their start-up into activityOnCreate and
 * activityOnResume, which run only while the application instance exists. It is also the
 * default Retrofit callback and dialog click listener of a screen, and holds the billing helper.
 */
public class BaseActivity extends AppCompatActivity implements Callback, DialogInterface.OnClickListener {

	/**
	 * Languages the application has strings for; "en" is the fallback.
	 */
	public static final List<String> supportedLanguages = Arrays.asList("en", "ru");

	protected ArchmageClientApplication application;

	/**
	 * Billing helper, created by the screens that sell coins.
	 */
	public IabHelper mHelper;

	private ProgressDialog progressDialog;
	private ToastManager toastManager;
	/**
	 * Language of the strings this screen was built with.
	 */
	private String language;

	/**
	 * A consumed coin purchase is credited to the player.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(ArchmageApplication.APPLICATION_TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
			if (mHelper == null) {
				return;
			}
			if (result.isSuccess()) {
				application.getServiceHandler().getPaymentService().buyCoins(purchase).enqueue(new BuyCoinsListener(BaseActivity.this));
			} else {
				Log.e(ArchmageApplication.APPLICATION_TAG, "Error while consuming: " + result);
			}
		}
	};

	/**
	 * A bought coin pack is consumed at once, so that it can be bought again.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(ArchmageApplication.APPLICATION_TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			if (mHelper == null) {
				return;
			}
			if (result.isFailure() || purchase == null) {
				Log.e(ArchmageApplication.APPLICATION_TAG, "Error purchasing: " + result);
				showErrorDialog(getText(R.string.not_available).toString(), getText(R.string.unableToSetupInApp).toString());
				return;
			}
			try {
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			} catch (IabHelper.IabAsyncInProgressException e) {
				Log.e(ArchmageApplication.APPLICATION_TAG, "Error consuming. Another async operation in progress.", e);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Null after the process was restarted without the loading screen; the screens then only
		// redirect or finish.
		application = ArchmageApplication.getArchmageApplication();
		language = getResources().getConfiguration().locale.getLanguage();
		if (getContentId() != 0) {
			setContentView(getContentId());
		}
		if (application != null) {
			activityOnCreate();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The language was switched on another screen: build this one again in it.
		if (!language.equals(getResources().getConfiguration().locale.getLanguage())) {
			recreate();
			return;
		}
		if (application != null) {
			activityOnResume();
		}
	}

	@Override
	protected void onDestroy() {
		hideProgressDialog();
		super.onDestroy();
	}

	/**
	 * Screen start-up, called from onCreate after the content view of getContentId is set.
	 */
	protected void activityOnCreate() {
	}

	/**
	 * Called from onResume.
	 */
	protected void activityOnResume() {
	}

	/**
	 * @return layout set by onCreate, 0 for none
	 */
	protected int getContentId() {
		return 0;
	}

	/**
	 * Refreshes the screen from the application state.
	 */
	public void updateView() {
	}

	@Override
	public void onResponse(Call call, Response response) {
		hideProgressDialog();
		if (response.code() >= 500) {
			onFailure(call, new Throwable(response.message()));
		}
	}

	@Override
	public void onFailure(Call call, Throwable t) {
		Log.e(ArchmageApplication.APPLICATION_TAG, "Call to " + call.request().url().encodedPath() + "  unsucessfull: " + t.getMessage(), t);
		hideProgressDialog();
		showErrorDialog(getText(R.string.error).toString(), getText(R.string.server_error).toString());
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	public void showProgressDialog() {
		if (isFinishing()) {
			return;
		}
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
		}
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	public void hideProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				Log.e(ArchmageApplication.APPLICATION_TAG, e.getMessage(), e);
			}
		}
	}

	/**
	 * Shows the error dialog unless the screen is finishing.
	 *
	 * @return the dialog, its R.id.button is hidden; null when it could not be built
	 */
	public Dialog showErrorDialog(String title, String text) {
		try {
			final Dialog dialog = DialogueBuilder.buildDialogue(this, R.layout.base_dialogue, title, R.drawable.disappointment);
			final AppCompatTextView textView = (AppCompatTextView) dialog.findViewById(R.id.text);
			textView.setText(text);
			if (application != null) {
				textView.setTypeface(application.getTypeface("toxia"));
			}
			if (!isFinishing()) {
				dialog.show();
			}
			return dialog;
		} catch (Exception e) {
			Log.e(ArchmageApplication.APPLICATION_TAG, e.getMessage(), e);
		}
		return null;
	}

	public Dialog showErrorDialog(String text) {
		return showErrorDialog(getText(R.string.error).toString(), text);
	}

	/**
	 * Tells the player that the deck has fewer cards than a game needs.
	 */
	public void showNeedMoreCardsDialogue() {
		showErrorDialog(getText(R.string.menus_need_more_cards_title).toString(), getText(R.string.menus_need_more_cards).toString());
	}

	public ToastManager getToastManager() {
		if (toastManager == null) {
			toastManager = new ToastManager(this);
		}
		return toastManager;
	}

	/**
	 * Plays the raw resource of that name.
	 */
	public void playMediaSound(String rawName) {
		playMediaSound(ArchmageUtil.getRIndex(rawName, "raw", this));
	}

	/**
	 * Plays the raw resource while the property "sound" is on.
	 */
	public void playMediaSound(int rawId) {
		if (rawId == 0 || application == null || !Boolean.parseBoolean(application.getProperty("sound", "true"))) {
			return;
		}
		try {
			final MediaPlayer player = MediaPlayer.create(this, rawId);
			if (player != null) {
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				player.start();
			}
		} catch (Exception e) {
			Log.e(ArchmageApplication.APPLICATION_TAG, e.getMessage(), e);
		}
	}

	/**
	 * Switches the application's strings to the language, e.g. "ru".
	 */
	public void updateResources(String lang) {
		final Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		final Configuration config = new Configuration(getResources().getConfiguration());
		config.locale = locale;
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		if (getApplicationContext() != null && getApplicationContext().getResources() != getResources()) {
			getApplicationContext().getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		}
		recreate();
	}

	/**
	 * Credits bought coins.
	 */
	public void updateUIForCoins(Purchase purchase) {
		Log.d(ArchmageApplication.APPLICATION_TAG, "Coins bought: " + purchase.getSku());
		getToastManager().showToast("+" + purchase.getSku().replace("coins", ""), R.drawable.coiniconless, android.widget.Toast.LENGTH_SHORT);
	}

	/**
	 * Buys the coin pack with that SKU.
	 */
	public void proceedWithGoogle(String sku) {
		try {
			mHelper.launchPurchaseFlow(sku, mPurchaseFinishedListener);
		} catch (IabHelper.IabAsyncInProgressException e) {
			Log.e(ArchmageApplication.APPLICATION_TAG, "Error launching purchase flow. Another async operation in progress.", e);
		}
	}

	/**
	 * @return ids of the selected cards of the server profile
	 */
	public List<Integer> getPlayerCards() {
		final List<Integer> cards = new ArrayList<Integer>();
		if (application != null && application.getProfile() != null && application.getProfile().getCards() != null) {
			for (CardInfo card : application.getProfile().getCards()) {
				if (card.getSelected()) {
					cards.add(card.getId());
				}
			}
		}
		return cards;
	}

	public void showSelectCards(View v) {
		startActivity(new Intent(this, SelectCardsActivity.class));
	}

	public void showNetworkGames(View v) {
		startActivityForResult(new Intent(this, NetworkGamesList.class), 20000);
	}

	public void showNetCards(View v) {
		startActivity(new Intent(this, SelectNetCardsActivity.class));
	}

	public void showGlobalChat(View v) {
		startActivity(new Intent(this, GlobalChatActivity.class));
	}

	public void showTop(View v) {
		startActivity(new Intent(this, TopActivity.class));
	}

	public void showProfile(View v) {
		startActivity(new Intent(this, UserProfileActivity.class));
	}

	public void showImprovements(View v) {
		startActivity(new Intent(this, ImprovementsActivity.class));
	}

	public void close(View v) {
		finish();
	}
}
