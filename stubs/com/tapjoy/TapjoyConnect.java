// Stand-in for the Tapjoy SDK's TapjoyConnect: the connect request always succeeds (the notifier is
// told later, on the main looper, as the real request is asynchronous); completed pay-per-actions
// are printed and recorded. AnalyticsManager finds these methods by name and exact parameter types.
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TapjoyConnect {
	private static final String TAG = "TapjoyConnect";
	private static TapjoyConnect instance;

	/** The id of every pay-per-action completed, in order. */
	public static final List<String> completedActions = new CopyOnWriteArrayList<String>();

	public static void requestTapjoyConnect(Context context, String appId, String secretKey,
			Hashtable<String, Object> flags, final TapjoyConnectNotifier notifier) {
		instance = new TapjoyConnect();
		System.out.println("Tapjoy: connect app " + appId + " flags " + flags);
		Log.i(TAG, "requestTapjoyConnect(" + appId + ", " + flags + ")");
		if (notifier != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					notifier.connectSuccess();
				}
			});
		}
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public void actionComplete(String actionId) {
		completedActions.add(actionId);
		System.out.println("Tapjoy: action complete " + actionId);
		Log.i(TAG, "actionComplete(" + actionId + ")");
	}
}
