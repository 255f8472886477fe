// Stand-in for the Facebook SDK 3 class com.facebook.AppEventsLogger (app events). AnalyticsManager loads it
// by name and looks its methods up with these exact parameter types. Nothing is sent: each call is printed
// and kept in EVENTS.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

public class AppEventsLogger {
	/** Every call received, in order, e.g. "logEvent GALVABEX_AccountCreation". */
	public static final List<String> EVENTS = new ArrayList<String>();

	AppEventsLogger() {
	}

	public static AppEventsLogger newLogger(Context context, String applicationId) {
		record("newLogger " + applicationId);
		return new AppEventsLogger();
	}

	public static void activateApp(Context context) {
		record("activateApp");
	}

	public static void deactivateApp(Context context) {
		record("deactivateApp");
	}

	public void logEvent(String eventName) {
		record("logEvent " + eventName);
	}

	public void logPurchase(double purchaseAmount, String currency) {
		record("logPurchase " + purchaseAmount + " " + currency);
	}

	static void record(String call) {
		EVENTS.add(call);
		System.out.println("[Facebook stand-in] AppEventsLogger." + call);
	}
}
