package ru.evvalin.archmage.android.util.billing;

import java.util.ArrayList;
import java.util.List;

/**
 * The products the player owns and has not consumed yet.
 */
public class Inventory {
	private final List<Purchase> mPurchases = new ArrayList<>();

	public List<Purchase> getAllPurchases() {
		return new ArrayList<>(mPurchases);
	}

	void addPurchase(Purchase purchase) {
		mPurchases.add(purchase);
	}
}
