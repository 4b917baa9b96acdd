// Stand-in for the Play billing helper class; its store here answers unpaid.
package com.android.iab.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {
	private static final List<Purchase> OWNED = new ArrayList<Purchase>();
	private boolean mDebug, mBusy, mDisposed;
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String msg) { super(msg); }
	}

	public IabHelper(Context ctx, String base64PublicKey) {}

	public void enableDebugLogging(boolean enable) { mDebug = enable; }

	private void log(String s) { if (mDebug) Log.d("IabHelper", s); }

	private void begin(String op) throws IabAsyncInProgressException {
		if (mBusy) throw new IabAsyncInProgressException("Can't start " + op + ": another async operation is in progress.");
		mBusy = true;
		log("Starting " + op);
	}

	// op: clears the in-progress mark before the listener runs
	private void post(final boolean op, final Runnable r) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (op) mBusy = false;
				if (!mDisposed) r.run();
			}
		});
	}

	public void startSetup(final OnIabSetupFinishedListener l) {
		post(false, new Runnable() {
			public void run() { l.onIabSetupFinished(new IabResult(0, "Setup successful.")); }
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener l, String extraData) throws IabAsyncInProgressException {
		begin("purchase");
		mRequestCode = requestCode;
		mPurchaseListener = l;
		act.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE")
				.putExtra("ITEM_ID", sku).putExtra("DEVELOPER_PAYLOAD", extraData), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		final OnIabPurchaseFinishedListener l = mPurchaseListener;
		if (l == null || requestCode != mRequestCode) return false;
		mPurchaseListener = null;
		Purchase p = null;
		String json = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		String sig = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
		if (resultCode == Activity.RESULT_OK && json != null && sig != null) {
			try {
				p = new Purchase("inapp", json, sig);
				synchronized (OWNED) { OWNED.add(p); }
			} catch (Exception e) {
				log("Bad purchase data: " + e);
			}
		}
		final Purchase fp = p;
		final IabResult r = p != null ? new IabResult(0, "Success") : new IabResult(resultCode == Activity.RESULT_OK ? 6 : 1, "Purchase not completed.");
		post(true, new Runnable() {
			public void run() { l.onIabPurchaseFinished(r, fp); }
		});
		return true;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener l) throws IabAsyncInProgressException {
		begin("refresh inventory");
		final Inventory inv;
		synchronized (OWNED) { inv = new Inventory(OWNED); }
		post(true, new Runnable() {
			public void run() { l.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inv); }
		});
	}

	private static boolean same(String a, String b) { return a.length() > 0 && a.equals(b); }

	public void consumeAsync(final Purchase p, final OnConsumeFinishedListener l) throws IabAsyncInProgressException {
		begin("consume");
		boolean found = false;
		synchronized (OWNED) {
			for (int i = 0; i < OWNED.size() && !found; i++) {
				Purchase o = OWNED.get(i);
				if (same(p.getOrderId(), o.getOrderId()) || same(p.getToken(), o.getToken())) {
					OWNED.remove(i);
					found = true;
				}
			}
		}
		final IabResult r = found ? new IabResult(0, "Successful consume of sku " + p.getSku()) : new IabResult(8, "Item not owned: " + p.getSku());
		post(true, new Runnable() {
			public void run() { l.onConsumeFinished(p, r); }
		});
	}

	public void dispose() throws IabAsyncInProgressException {
		mDisposed = true;
		mPurchaseListener = null;
	}
}
