package com.android.vending.billing;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Play Store's in-app billing service, the service an app binds to in order to
 * buy, list and consume in-app products. There is no store here: billing is always supported,
 * products bought are owned until consumed, and every purchase is answered as unpaid. Only code
 * under src/test may make a purchase paid, by setting the private field {@code paid} by reflection.
 */
public class InAppBillingService {
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	private static boolean paid;
	/** Purchase token to product id of every product bought and not yet consumed. */
	private static final Map<String, String> owned = new LinkedHashMap<>();
	private static int lastToken;

	public int isBillingSupported() {
		return RESULT_OK;
	}

	/**
	 * @return purchase token to product id of the owned products
	 */
	public synchronized Map<String, String> getPurchases() {
		return new LinkedHashMap<>(owned);
	}

	/**
	 * @return the token of the new purchase, or null when it was not paid
	 */
	public synchronized String buy(String sku) {
		if (!paid) {
			return null;
		}
		String token = "token" + (++lastToken);
		owned.put(token, sku);
		return token;
	}

	public synchronized int consume(String token) {
		return owned.remove(token) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}
}
