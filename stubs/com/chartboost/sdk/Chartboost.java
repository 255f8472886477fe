// Stand-in for the Chartboost SDK's Chartboost: start, settings and lifecycle calls are logged;
// nothing in the project asks it to show an ad.
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

import com.chartboost.sdk.Libraries.CBLogging;

public class Chartboost {
	private static final String TAG = "Chartboost";

	public static void startWithAppId(Activity activity, String appId, String appSignature) {
		System.out.println("Chartboost: started with app id " + appId);
		Log.i(TAG, "startWithAppId(" + appId + ")");
	}

	public static void setLoggingLevel(CBLogging.Level level) {
		Log.d(TAG, "setLoggingLevel(" + level + ")");
	}

	public static void setDelegate(ChartboostDelegate d) {
		Log.d(TAG, "setDelegate(" + d + ")");
	}

	public static void onCreate(Activity activity) {
		Log.d(TAG, "onCreate");
	}

	public static void onStart(Activity activity) {
		Log.d(TAG, "onStart");
	}

	public static void onResume(Activity activity) {
		Log.d(TAG, "onResume");
	}

	public static void onPause(Activity activity) {
		Log.d(TAG, "onPause");
	}

	public static void onStop(Activity activity) {
		Log.d(TAG, "onStop");
	}

	public static void onDestroy(Activity activity) {
		Log.d(TAG, "onDestroy");
	}
}
