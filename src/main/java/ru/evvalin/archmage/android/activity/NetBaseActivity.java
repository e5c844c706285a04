/*
 * Base for screens that talk to the game server: it goes fullscreen, starts in-app billing setup,
 * and registers itself as the socket listener on each resume. Socket messages are routed by prefix
 * to service calls, and their replies go to listener classes that receive this activity. Joining a
 * game first checks the selected card count, then any stored password, and only then sends the
 * open request and stores a new NetworkGame for it. Billing setup queries the inventory and
 * consumes the first coins purchase; updateUIForCoins adds the coins and refreshes the counter.
 */
package ru.evvalin.archmage.android.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Log;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import retrofit2.Call;

import ru.evvalin.R;
import ru.evvalin.android.socket.SocketClient;
import ru.evvalin.android.socket.SocketListener;
import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;
import ru.evvalin.archmage.android.listener.retrofit.GameInfoListener;
import ru.evvalin.archmage.android.listener.retrofit.MessageListener;
import ru.evvalin.archmage.android.listener.retrofit.OpenGameListener;
import ru.evvalin.archmage.android.listener.retrofit.UserProfileListener;
import ru.evvalin.archmage.android.util.ArchmageUtil;
import ru.evvalin.archmage.android.util.Chiper;
import ru.evvalin.archmage.android.util.PlayerPanelUtils;
import ru.evvalin.archmage.android.util.billing.IabHelper;
import ru.evvalin.archmage.android.util.billing.IabResult;
import ru.evvalin.archmage.android.util.billing.Inventory;
import ru.evvalin.archmage.android.util.billing.Purchase;
import ru.evvalin.archmage.model.GameInfo;
import ru.evvalin.archmage.model.NetworkGame;
import ru.evvalin.archmage.model.game.OpenGameRequest;

public abstract class NetBaseActivity extends BaseActivity implements SocketListener {
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		try {
			// Billing setup errors are only logged, so the screen still opens without billing.
			updatePurchases();
		}
		catch (Exception e) {
			Log.e(ArchmageApplication.APPLICATION_TAG, e.getMessage());
		}
	}

	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Registered on every resume, so this activity receives socket messages again after coming
		// back to the front.
		SocketClient.setListener(this);
		
		
	}



	public void openGame(final GameInfo game) {
		// Joining is blocked while fewer cards are selected than the application minimum.
		int countSelected = ArchmageUtil.countSelected(application.getProfile().getCards());
		if (countSelected < application.getMinCards()) {
			showNeedMoreCardsDialogue();
		}
		else {
			// Games without a password open at once, and so do protected games whose hash matches
			// the MD5 of the stored password; otherwise the user is asked for the password.
			if (game.getPassword() == null || game.getPassword().equals(Chiper.MD5(application.getProperty("password")))) {
				open(game);
			}	
			else {
				requestForPassword(game);
			}
		}		
	}


	private void requestForPassword(final GameInfo game) {
		final EditText password = new EditText(this);		
		password.setText(application.getProperty("password"));
		
		new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat))
			.setTitle(R.string.use_password)
			.setView(password)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final String pass = password.getText().toString();
					// A wrong password shows a toast; a right one is saved for next time before
					// the game opens.
					if (Chiper.MD5(pass).equals(game.getPassword())) {
						application.setProperty("password", pass);
						application.saveUserProperties(NetBaseActivity.this);
						open(game);
						dialog.dismiss();
					}
					else {
						getToastManager().showToast(getText(R.string.invalidpassword).toString(), Toast.LENGTH_SHORT);
					}
							
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.show();		
	}



	private void open(final GameInfo game) {
		showProgressDialog();					
		Call call = application.getServiceHandler().getGamesService()
				.open(new OpenGameRequest(game.getGameId(), getPlayerCards()));
		// The shared NetworkGame is replaced with an empty one for this id before the reply
		// arrives; OpenGameListener handles that reply.
		application.setNetGame(new NetworkGame(game.getGameId()));
		call.enqueue(new OpenGameListener<>(this));
	}

	@Override
	public void onMessage(String msg) {
		Log.d(ArchmageClientApplication.APPLICATION_TAG, "Process socket message:" + msg);
		// Messages are dot-prefixed commands; for example, gcl.42 removes game 42 from the list
		// and nt.7 fetches message 7. Null or empty messages are ignored.
		if (msg != null && msg.length() > 0) {
			if (msg.startsWith("gcl.")) {
				final String gameId = msg.substring("gcl.".length(), msg.length());
				application.removeGameFromList(gameId);
			}
			else if (msg.startsWith("gc.")) {
				gameCreateNotification(msg);

			}
			else if (msg.startsWith("iu.")) {
				application.clearPicassoCache(msg.substring("iu.".length(), msg.length()));
			}
			else if (msg.startsWith("connect")) {
				// connect and up are matched by prefix without a dot, so any message beginning
				// with up, and not matched by the earlier checks, reloads the profile.
				updateView();
			}
			else if (msg.startsWith("up")) {
				application.getServiceHandler().getUserService().getUserProfile(application.getProfile().getUserId().toString())
					.enqueue(new UserProfileListener(this));
			}
			else if (msg.startsWith("go.")) {
				// Takes the second dot-separated token, so go.abc.def opens game abc.
				final String gameId = msg.split("\\.")[1];
				//open game				
				final Call call = application.getServiceHandler().getGamesService()
						.open(new OpenGameRequest(gameId, getPlayerCards()));
				application.setNetGame(new NetworkGame(msg.split("\\.")[1]));
				call.enqueue(new OpenGameListener<>(this));
			}
			else if (msg.startsWith("nt.")) {
				final Integer messageId = Integer.parseInt(msg.split("\\.")[1]);
				application.getServiceHandler().getMessageService().getMessage(messageId).enqueue(new MessageListener<>(this));
			}
		}
	}

	/**
	 * Override this method to add some logic on game creation notification
	 * 
	 * @param msg
	 */
	protected void gameCreateNotification(String msg) {
		// The token after gc. is the game id; GameInfoListener receives the fetched info.
		String[] gameInfoToken = msg.split("\\.");
		application.getServiceHandler().getGamesService().getGameInfo(gameInfoToken[1]).enqueue(new GameInfoListener(this));
		
	}


	/**
	 * Runs after the inventory query; it consumes at most one purchase whose SKU starts with
	 * coins.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d(ArchmageApplication.APPLICATION_TAG, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null)
				return;

			// Is it a failure?
			if (result.isFailure()) {
				Log.e(ArchmageApplication.APPLICATION_TAG, "Failed to query inventory: " + result);
				return;
			}

			Log.d(ArchmageApplication.APPLICATION_TAG, "Query inventory was successful.");

			// let's consume all what we have

			List<Purchase> purchases = inventory.getAllPurchases();

			for (Purchase p : purchases) {
				if (p != null && p.getSku().startsWith("coins")) {
					Log.d(ArchmageApplication.APPLICATION_TAG, "We have coins. Consuming it.");
					try {
						mHelper.consumeAsync(p, mConsumeFinishedListener);
					} catch (IabHelper.IabAsyncInProgressException e) {
						Log.e(ArchmageApplication.APPLICATION_TAG,
								"Error consuming gas. Another async operation in progress.",
								e);
					}
					// Stops after the first coins purchase; any others wait for a later query,
					// since a second async call would raise the in-progress error.
					break;
				}
			}
		}
	};

	protected void updatePurchases() {
		if (mHelper == null) {
			// We want to call setup only once. So, first check if disposed of.
			// Create the helper, passing it our context and the public key to
			// verify signatures with
			mHelper = new IabHelper(
					this,
					"YOUR_BASE64_ENCODED_PUBLIC_KEY");

			// enable debug logging (for a production application, you should set
			// this to false).
			mHelper.enableDebugLogging(ArchmageApplication.isDebug());
		}
		// Setup is started only while it is not done, so later calls from onCreate do not repeat a
		// finished setup.
		if (!mHelper.isSetupDone()) {
			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					Log.d(ArchmageApplication.APPLICATION_TAG, "Setup finished.");

					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						Log.e(ArchmageApplication.APPLICATION_TAG, "Problem setting up in-app billing: "
								+ result);
						
						return;
					}

					// Have we been disposed of in the meantime? If so, quit.
					if (mHelper == null)
						return;

					// IAB is fully set up. Now, let's get an inventory of
					// stuff we own.
					try {
						// The inventory is queried only after setup has succeeded and the helper
						// still exists.
						mHelper.queryInventoryAsync(mGotInventoryListener);
					} catch (IabHelper.IabAsyncInProgressException e) {
						Log.e(ArchmageApplication.APPLICATION_TAG,
								"Error querying inventory. Another async operation in progress.");
					}
				}
			});
		}
	}
	
	protected String action() {
		return null;
	}
	

	@Override
	public void updateUIForCoins(Purchase purchase) {
		if (purchase != null) {
			// The SKU minus the word coins is the amount, so coins500 adds 500.
			final int coins = Integer.parseInt(purchase.getSku().replace("coins", ""));
			application.getProfile().setCoins(application.getProfile().getCoins() + coins);		
		}
		final TextView coinView = (TextView) findViewById(R.id.playerCoins);
		if (coinView != null) {
			coinView.setTypeface(ArchmageApplication.getArchmageApplication().getTypeface("toxia"));
			// The old text is kept so the coin sound plays only when a previous non-empty value
			// changes; the first fill stays silent.
			final String coins = coinView.getText().toString();
			// The value is shortened by wrapToK, which is given 10000 as its second argument.
			coinView.setText("" + PlayerPanelUtils.wrapToK(application.getProfile().getCoins(), 10000));
			if (coins != null && coins.length() != 0 && !coins.equals(coinView.getText().toString())) {					
				playMediaSound("coindrop");
			}
		}
		// Base handling runs only for a real purchase; a null purchase just refreshes the counter.
		if (purchase != null) {
			super.updateUIForCoins(purchase);
		}
			
	}


}
