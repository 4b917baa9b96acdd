// Stand-in for the Play billing helper class; its store here answers unpaid.
package com.android.iab.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String mItemType, mJson, mSignature, mOrderId, mPackageName, mSku, mToken, mPayload;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mItemType = itemType;
		mJson = jsonPurchaseInfo;
		mSignature = signature;
		mOrderId = o.optString("orderId");
		mPackageName = o.optString("packageName");
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
		mPayload = o.optString("developerPayload");
	}

	public String getItemType() { return mItemType; }
	public String getOrderId() { return mOrderId; }
	public String getPackageName() { return mPackageName; }
	public String getSku() { return mSku; }
	public String getToken() { return mToken; }
	public String getDeveloperPayload() { return mPayload; }
	public String getOriginalJson() { return mJson; }
	public String getSignature() { return mSignature; }
	public String toString() { return "Purchase(" + mItemType + "):" + mJson; }
}
