package ru.evvalin.archmage.android.util.billing;

/**
 * A bought product: its SKU (coin packs are named "coins" followed by the number of coins) and
 * the token that consumes it.
 */
public class Purchase {
	private String mSku;
	private String mToken;

	public String getSku() {
		return mSku;
	}

	public void setSku(String sku) {
		mSku = sku;
	}

	public String getToken() {
		return mToken;
	}

	public void setToken(String token) {
		mToken = token;
	}
}
