package ru.evvalin.archmage.android.util.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import java.util.Map;

import ru.evvalin.archmage.android.app.ArchmageApplication;

/**
 * Works with the in-app billing service: sets it up, lists the owned products, buys and consumes
 * them. Every operation answers its listener later, on the main thread, and only one
 * asynchronous operation (inventory, purchase or consume) may run at a time.
 * <p>
 * Flow: {@link #startSetup} once, then {@link #queryInventoryAsync} to find owned coin packs,
 * {@link #launchPurchaseFlow} to buy one, {@link #consumeAsync} to use it up.
 */
public class IabHelper {

	/**
	 * Thrown when an asynchronous operation is started while another one is still running.
	 */
	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		/**
		 * @param purchase the bought product, null when the purchase failed
		 */
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private InAppBillingService mService;
	private boolean mSetupDone;
	private boolean mDebugLog;
	/** The running asynchronous operation, null when none runs. */
	private String mAsyncOperation;

	/**
	 * @param ctx the activity that uses billing
	 * @param base64PublicKey the store key that signs purchases; the billing service here signs
	 *        nothing, so it is not checked
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public boolean isSetupDone() {
		return mSetupDone;
	}

	/**
	 * Connects to the billing service; the listener learns whether billing is supported.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		mService = new InAppBillingService();
		final int response = mService.isBillingSupported();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mSetupDone = response == InAppBillingService.RESULT_OK;
				listener.onIabSetupFinished(new IabResult(response,
						mSetupDone ? "Setup successful." : "In-app billing is not supported."));
			}
		});
	}

	/**
	 * Lists the owned products that are not consumed yet.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		flagStartAsync("refresh inventory");
		final Inventory inventory = new Inventory();
		for (Map.Entry<String, String> owned : mService.getPurchases().entrySet()) {
			inventory.addPurchase(newPurchase(owned.getValue(), owned.getKey()));
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				flagEndAsync();
				listener.onQueryInventoryFinished(new IabResult(InAppBillingService.RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	/**
	 * Buys the product; the listener gets the purchase, or a failure and null when it was not paid.
	 */
	public void launchPurchaseFlow(final String sku, final OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
		flagStartAsync("launchPurchaseFlow");
		logDebug("Buying " + sku);
		final String token = mService.buy(sku);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				flagEndAsync();
				if (token == null) {
					listener.onIabPurchaseFinished(new IabResult(InAppBillingService.RESULT_USER_CANCELED, "Purchase of " + sku + " was not paid."), null);
				} else {
					listener.onIabPurchaseFinished(new IabResult(InAppBillingService.RESULT_OK, "Purchase successful."), newPurchase(sku, token));
				}
			}
		});
	}

	/**
	 * Uses the purchase up, so that the same product can be bought again.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
		flagStartAsync("consume");
		final int response = mService.consume(purchase.getToken());
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				flagEndAsync();
				listener.onConsumeFinished(purchase, new IabResult(response, (response == InAppBillingService.RESULT_OK
						? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku()));
			}
		});
	}

	private Purchase newPurchase(String sku, String token) {
		Purchase purchase = new Purchase();
		purchase.setSku(sku);
		purchase.setToken(token);
		return purchase;
	}

	private void flagStartAsync(String operation) throws IabAsyncInProgressException {
		if (mAsyncOperation != null) {
			throw new IabAsyncInProgressException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		logDebug("Starting async operation: " + operation);
	}

	private void flagEndAsync() {
		logDebug("Ending async operation: " + mAsyncOperation);
		mAsyncOperation = null;
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(ArchmageApplication.APPLICATION_TAG, msg);
		}
	}
}
