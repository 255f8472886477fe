/*
 * The three AdColony ad kinds a show request can name.
 */
package com.galvabex.android.sdk.internal;

public enum MonetType {
	AdColony_VideoAd,
	AdColony_V4VCAd,
	AdColony_InstantFeedAd
}
