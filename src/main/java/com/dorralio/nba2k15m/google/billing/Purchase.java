package com.dorralio.nba2k15m.google.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** An item bought in the store, read from the purchase data the store signed. */
public class Purchase {
	private final String mSku;
	private final String mToken;
	private final String mOrderId;
	private final String mDeveloperPayload;
	private final long mPurchaseTime;
	private final int mPurchaseState;

	Purchase(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
		mOrderId = o.optString("orderId");
		mDeveloperPayload = o.optString("developerPayload");
		mPurchaseTime = o.optLong("purchaseTime");
		mPurchaseState = o.optInt("purchaseState");
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public long getPurchaseTime() {
		return mPurchaseTime;
	}

	public int getPurchaseState() {
		return mPurchaseState;
	}

	@Override
	public String toString() {
		return "Purchase(" + mSku + ", order " + mOrderId + ")";
	}
}
