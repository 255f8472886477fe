/*
 * Builds a purchase in one of three ways: the JSON constructor parses the billing service's
 * purchase data, the copy constructor duplicates another purchase, and the empty constructor
 * starts a purchase that the setters fill. The Play fields come only from the JSON constructor,
 * setSku or a copy, while the SDK fields are filled only through setters or a copy.
 */
package com.galvabex.android.sdk.iabutil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Play purchase (its original JSON, signature and the fields read from the JSON) plus the SDK's
 * own order fields, which FireflyService sets before a purchase flow and joins into the developer
 * payload.
 */
public class Purchase {
	String mItemType;
	String mOrderId;
	String mSku;
	String mDeveloperPayload;
	String mToken;
	String mOriginalJson;
	String mSignature;
	// the SDK's own fields
	String mGName;
	String mServerId;
	String mSource;
	String mUID;
	String mCurrency;
	String mCparam;

	public Purchase() {
	}

	/**
	 * Copies all thirteen fields; since strings cannot change, the copy's fields can be reassigned
	 * without affecting the source.
	 */
	public Purchase(Purchase other) {
		mItemType = other.mItemType;
		mOrderId = other.mOrderId;
		mSku = other.mSku;
		mDeveloperPayload = other.mDeveloperPayload;
		mToken = other.mToken;
		mOriginalJson = other.mOriginalJson;
		mSignature = other.mSignature;
		mGName = other.mGName;
		mServerId = other.mServerId;
		mSource = other.mSource;
		mUID = other.mUID;
		mCurrency = other.mCurrency;
		mCparam = other.mCparam;
	}

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		// Unparsable text throws JSONException, which IabHelper reports as a bad response.
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		// optString gives "" for a missing key, so these four fields are never null after this
		// constructor.
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		// The token comes from "token" if present, otherwise from "purchaseToken", otherwise "".
		mToken = o.optString("token", o.optString("purchaseToken"));
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	public String getServerId() {
		return mServerId;
	}

	public String getSource() {
		return mSource;
	}

	public String getUID() {
		return mUID;
	}

	public String getCurrency() {
		return mCurrency;
	}

	public String getCparam() {
		return mCparam;
	}

	public void setmGName(String gName) {
		mGName = gName;
	}

	public void setServerId(String serverId) {
		mServerId = serverId;
	}

	public void setSource(String source) {
		mSource = source;
	}

	public void setUID(String uID) {
		mUID = uID;
	}

	/**
	 * Also replaces the sku read from the purchase JSON.
	 */
	public void setSku(String sku) {
		mSku = sku;
	}

	public void setCurrency(String currency) {
		mCurrency = currency;
	}

	public void setCparam(String cparam) {
		mCparam = cparam;
	}

	@Override
	public String toString() {
		// Leaves out the signature and the SDK's own fields.
		return "Purchase(type:" + mItemType + ",sku:" + mSku + ",orderId:" + mOrderId + "):" + mOriginalJson;
	}
}
