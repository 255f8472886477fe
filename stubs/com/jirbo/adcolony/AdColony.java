// Stand-in for the AdColony SDK's AdColony: configure reports every configured zone available to
// the availability listeners (posted on the main looper, as the real SDK answers later). The
// zones' rewards, set on AdColony's dashboard for the real SDK, are read from zoneRewards here.
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdColony {
	static final String TAG = "AdColony";

	/** The stand-in's dashboard: zone id -> "amount|name" of its V4VC reward; launcher or tests fill it. */
	public static final Map<String, String> zoneRewards = new HashMap<String, String>();

	static final List<String> zones = new ArrayList<String>();
	static final List<AdColonyV4VCListener> v4vcListeners = new ArrayList<AdColonyV4VCListener>();
	static final List<AdColonyAdAvailabilityListener> availabilityListeners = new ArrayList<AdColonyAdAvailabilityListener>();
	static String customId;

	public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
		System.out.println("AdColony: configure app " + appId + " zones " + Arrays.toString(zoneIds));
		Log.i(TAG, "configure(" + clientOptions + ", " + appId + ", " + Arrays.toString(zoneIds) + ")");
		zones.clear();
		zones.addAll(Arrays.asList(zoneIds));
		for (final String zone : zoneIds) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					for (AdColonyAdAvailabilityListener l : new ArrayList<AdColonyAdAvailabilityListener>(availabilityListeners))
						l.onAdColonyAdAvailabilityChange(true, zone);
				}
			});
		}
	}

	public static void setCustomID(String id) {
		customId = id;
		Log.i(TAG, "setCustomID(" + id + ")");
	}

	public static void addV4VCListener(AdColonyV4VCListener listener) {
		if (!v4vcListeners.contains(listener)) v4vcListeners.add(listener);
	}

	public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
		if (!availabilityListeners.contains(listener)) availabilityListeners.add(listener);
	}

	public static void pause() {
		Log.d(TAG, "pause");
	}

	public static void resume(Activity activity) {
		Log.d(TAG, "resume " + activity);
	}
}
