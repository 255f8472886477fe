// Stand-in for the Adjust SDK's Adjust (the real one sends to Adjust's service once started):
// the start, every tracked event and every install referrer are printed and recorded.
// AnalyticsManager finds these methods by name and exact parameter types.
package com.adjust.sdk;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Adjust {
	private static final String TAG = "Adjust";

	/** Every event tracked: its token, with " revenue <amount> <currency>" for purchases. */
	public static final List<String> trackedEvents = new CopyOnWriteArrayList<String>();
	/** Every install referrer received. */
	public static final List<String> referrers = new CopyOnWriteArrayList<String>();

	static AdjustConfig config;

	public static void onCreate(AdjustConfig adjustConfig) {
		config = adjustConfig;
		System.out.println("Adjust: started, app token " + adjustConfig.appToken + ", environment " + adjustConfig.environment);
		Log.i(TAG, "onCreate(" + adjustConfig.appToken + ", " + adjustConfig.environment + ", log level " + adjustConfig.logLevel
				+ ", event buffering " + adjustConfig.eventBufferingEnabled + ")");
	}

	public static void trackEvent(AdjustEvent event) {
		track(event.toString());
	}

	public static void trackEvent(String eventToken) {
		track(eventToken);
	}

	private static void track(String event) {
		if (config == null) {
			Log.w(TAG, "not started, event dropped: " + event);
			return;
		}
		trackedEvents.add(event);
		System.out.println("Adjust: event tracked " + event);
		Log.i(TAG, "event tracked " + event);
	}

	static void referrer(String referrer) {
		referrers.add(String.valueOf(referrer));
		System.out.println("Adjust: install referrer " + referrer);
		Log.i(TAG, "install referrer " + referrer);
	}

	public static void onResume() {
		Log.d(TAG, "onResume");
	}

	public static void onPause() {
		Log.d(TAG, "onPause");
	}
}
