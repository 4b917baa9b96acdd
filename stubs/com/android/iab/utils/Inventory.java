// Stand-in for the Play billing helper class; its store here answers unpaid.
package com.android.iab.utils;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
	private final List<Purchase> mPurchases;

	Inventory(List<Purchase> purchases) { mPurchases = new ArrayList<Purchase>(purchases); }

	public List<Purchase> getAllPurchasePub() { return new ArrayList<Purchase>(mPurchases); }
}
