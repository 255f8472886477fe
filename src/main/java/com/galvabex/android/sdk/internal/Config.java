package com.galvabex.android.sdk.internal;

import android.content.Context;

import java.io.File;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Keys of the SDK config. FireflyPreferences puts by name() and reads by toString(), so the enum
 * keeps toString() equal to name(). Per-service entries (ADCOLONY, ADJUST, CHARTBOOST, FACEBOOK,
 * FLURRY, GOOGLE, INMOBI, TAPJOY) are arrays whose index 0 holds the '1'/'0' flags.
 */
public enum Config {
	ADCOLONY,
	ADCOLONY_APP_ID,
	ADCOLONY_ZONE_IDS,
	ADJUST,
	ADJUST_EVENTTOKENS,
	APP_CDN_PATH,
	APP_CURRENCIES,
	APP_ID,
	APP_RELEASE_CHANNEL,
	AUTH_BASE_URI,
	BASE_URI,
	BILL_BASE_URI,
	CHARTBOOST,
	CHECKORDER_URL,
	CLIENT,
	CONFIG_SOURCE,
	CP_ID,
	DEFAULT_ACCOUNT,
	DEFAULT_CURRENCY,
	FACEBOOK,
	FACEBOOK_APP_ID,
	FLURRY,
	FLURRY_API_KEY,
	GOOGLE,
	GOOGLE_CURRENCY,
	GOOGLE_PLAY_IAB_KEY,
	IMEI,
	IMSI,
	INMOBI,
	LOCALE,
	MODE_DEBUG,
	NOTICE_URI,
	TAPJOY,
	UDID,
	VERSION,
	VERSION_URI;

	/** The config shipped in the app's assets. */
	private static final String ASSET = "galvabex/config";

	@Override
	public String toString() {
		return name();
	}

	/**
	 * The local config: the shipped asset, overlaid with the copy FireflyPreferences.commit() keeps
	 * under files/galvabex/config (saved account, device ids, server config), when there is one.
	 */
	public static JSONObject read_config(Context context) throws Exception {
		JSONObject config = new JSONObject(Http.read(context.getAssets().open(ASSET)));
		File saved = new File(context.getFilesDir() + "/galvabex/config");
		if (saved.exists()) {
			JSONObject kept = new JSONObject(Http.readFile(saved));
			for (Iterator<String> it = kept.keys(); it.hasNext();) {
				String key = it.next();
				config.put(key, kept.get(key));
			}
		}
		return config;
	}
}
