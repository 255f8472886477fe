package com.galvabex.android.sdk;

/**
 * Request keys of inGooglePurchaseJson: the Play purchase JSON and its signature.
 */
public class Constant {
	public static final String SIGNED_DATA = "signedData";
	public static final String SIGNATURE = "signature";
}
