package com.galvabex.android.sdk.internal;

/**
 * Pending Facebook actions and the type reported to Callback.onRequestFinished.
 */
public enum RequestType {
	NONE,
	FACEBOOK_AUTH,
	FACEBOOK_DEAUTH,
	FACEBOOK_SHARE_TO_TIMELINE,
	FACEBOOK_QUERY_APP_FRIENDS,
	FACEBOOK_SEND_GAME_REQUESTS,
	FACEBOOK_QUERY_GAME_REQUESTS,
	FACEBOOK_DELETE_GAME_REQUESTS
}
