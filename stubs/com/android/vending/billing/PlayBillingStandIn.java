// Stand-in for the Play Store's in-app billing service: the service an app finds by binding
// the intent "com.android.vending.billing.InAppBillingService.BIND" with package
// "com.android.vending". It answers unpaid: nothing is owned, and a buy is answered as not paid.
//
// Design of a buy: getBuyIntent answers RESPONSE_CODE 0 with BUY_INTENT, a PendingIntent for the
// Play Store's buy screen (action BUY_ACTION, package "com.android.vending"). The intent itself
// carries the answer that screen gives back: RESPONSE_CODE 1 (user canceled) unless a test called
// setPaid(sku) for that sku, in which case RESPONSE_CODE 0 with INAPP_PURCHASE_DATA and
// INAPP_DATA_SIGNATURE, and the purchase is owned until consumed. The host plays the buy screen:
// it takes the started buy intent and gives it back to the activity as the result, with
// resultCode(buy) (RESULT_CANCELED when unpaid, RESULT_OK when paid). Under Robolectric:
//   Intent buy = shadowOf(activity).getNextStartedActivity();
//   shadowOf(activity).receiveResult(buy, PlayBillingStandIn.resultCode(buy), buy);
// Only a test's own call (setPaid, addOwned) makes a purchase paid or owned; each setPaid pays
// one buy. The signature is a fixed marker; nothing here signs.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class PlayBillingStandIn extends IInAppBillingService.Stub {
	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String PACKAGE = "com.android.vending";
	public static final String BUY_ACTION = "com.android.vending.billing.PURCHASE";
	public static final String SIGNATURE = "stand-in-unsigned";

	final Context context;
	final Set<String> paidSkus = new HashSet<String>();
	final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
	int count;

	public PlayBillingStandIn(Context context) {
		this.context = context;
	}

	/** Test only: the next buy of this sku is answered paid (once). */
	public synchronized void setPaid(String sku) {
		paidSkus.add(sku);
	}

	/** Test only: one owned, unconsumed purchase of this sku with this developer payload. */
	public synchronized void addOwned(String sku, String developerPayload) {
		owned.put(sku, purchaseData(context.getPackageName(), sku, developerPayload));
	}

	public synchronized boolean isOwned(String sku) {
		return owned.containsKey(sku);
	}

	/** The result code the buy screen finishes with for this buy intent. */
	public static int resultCode(Intent buy) {
		return buy != null && buy.getIntExtra("RESPONSE_CODE", 1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
	}

	JSONObject purchaseData(String packageName, String sku, String developerPayload) {
		count++;
		JSONObject json = new JSONObject();
		try {
			json.put("orderId", "GPA.0000-0000-0000-" + count);
			json.put("packageName", packageName);
			json.put("productId", sku);
			json.put("purchaseTime", System.currentTimeMillis());
			json.put("purchaseState", 0);
			json.put("developerPayload", developerPayload);
			json.put("purchaseToken", "stand-in-token-" + count);
		} catch (JSONException ignored) {
		}
		return json;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Bundle bundle = new Bundle();
		if (owned.containsKey(sku)) {
			bundle.putInt("RESPONSE_CODE", 7);
			return bundle;
		}
		Intent buy = new Intent(BUY_ACTION).setPackage(PACKAGE).putExtra("ITEM_ID", sku);
		if (paidSkus.remove(sku)) {
			JSONObject data = purchaseData(packageName, sku, developerPayload);
			owned.put(sku, data);
			buy.putExtra("RESPONSE_CODE", 0);
			buy.putExtra("INAPP_PURCHASE_DATA", data.toString());
			buy.putExtra("INAPP_DATA_SIGNATURE", SIGNATURE);
		} else {
			buy.putExtra("RESPONSE_CODE", 1);
		}
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
			String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		if ("inapp".equals(type)) {
			for (Map.Entry<String, JSONObject> e : owned.entrySet()) {
				skus.add(e.getKey());
				data.add(e.getValue().toString());
				signatures.add(SIGNATURE);
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		Iterator<JSONObject> it = owned.values().iterator();
		while (it.hasNext()) {
			if (it.next().optString("purchaseToken").equals(purchaseToken)) {
				it.remove();
				return 0;
			}
		}
		return 8;
	}
}
