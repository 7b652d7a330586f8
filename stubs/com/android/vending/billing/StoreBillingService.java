/*
 * Stand-in for Google Play's in-app billing service (the store, a host). It knows the items a run
 * gives it (addSku), owns nothing and takes no payment: its buy screen answers every purchase
 * unpaid (RESULT_OK with response 6, an error), and an item it does not list is unavailable (4).
 * Only a test's own call (addOwnedPurchase) gives the user an owned item, which the store reports
 * unsigned: it has no key of the game's to sign with.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreBillingService extends Service {
	public static final int RESPONSE_ERROR = 6;
	private static final int RESPONSE_ITEM_UNAVAILABLE = 4;
	private static final int RESPONSE_ITEM_NOT_OWNED = 8;

	private final Map<String, String> mListings = new LinkedHashMap<String, String>();
	// Purchase data of the owned items, by purchase token.
	private final Map<String, String> mOwned = new LinkedHashMap<String, String>();

	public void addSku(String sku, String title, String description, String price) throws JSONException {
		mListings.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("title", title)
				.put("description", description).put("price", price).toString());
	}

	public void addOwnedPurchase(String sku, String developerPayload) throws JSONException {
		mOwned.put("token." + sku, new JSONObject().put("orderId", "order." + sku).put("packageName", getPackageName())
				.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", developerPayload).put("purchaseToken", "token." + sku).toString());
	}

	/** The store's buy screen: it cannot take payment, so it always ends unpaid. */
	public static class BuyScreen extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", RESPONSE_ERROR));
			finish();
		}
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new IInAppBillingService.Stub() {
			public int isBillingSupported(int apiVersion, String packageName, String type) {
				return 0;
			}

			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
				ArrayList<String> details = new ArrayList<String>();
				for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
					if (mListings.containsKey(sku)) {
						details.add(mListings.get(sku));
					}
				}
				Bundle bundle = response(0);
				bundle.putStringArrayList("DETAILS_LIST", details);
				return bundle;
			}

			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
				if (!mListings.containsKey(sku)) {
					return response(RESPONSE_ITEM_UNAVAILABLE);
				}
				Bundle bundle = response(0);
				Intent buy = new Intent(StoreBillingService.this, BuyScreen.class).putExtra("sku", sku);
				bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(StoreBillingService.this, 0, buy,
						PendingIntent.FLAG_IMMUTABLE));
				return bundle;
			}

			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				Bundle bundle = response(0);
				ArrayList<String> signatures = new ArrayList<String>();
				for (int i = 0; i < mOwned.size(); i++) {
					signatures.add("");
				}
				bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(mOwned.values()));
				bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
				return bundle;
			}

			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
				return mOwned.remove(purchaseToken) != null ? 0 : RESPONSE_ITEM_NOT_OWNED;
			}
		};
	}
}
