/*
 * Handles the Play Store install-referrer broadcast by passing it to Adjust's referrer receiver
 * and, through reflection, to an InMobi tracker receiver when that class is on the classpath.
 */
package com.galvabex.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.AdjustReferrerReceiver;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class FireflyReceiver extends BroadcastReceiver {
	
	private static final String TAG = "FireflyReceiver";
	static Class<?> IMAdTrackerReceiverC;

	static {
		try {
			// Looked up by name so the app runs without that library; if it is absent the field
			// stays null and the call in onIMAdTrackerReceive fails inside its catch.
			IMAdTrackerReceiverC = Class.forName("com.inmobi.commons.analytics.androidsdk.IMAdTrackerReceiver");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void onIMAdTrackerReceive(Context context, Intent intent) {
		try {
			Constructor<?> c = IMAdTrackerReceiverC.getDeclaredConstructor();
			c.setAccessible(true);
			Object imAdTrackerReceiver = c.newInstance();
			Method m = IMAdTrackerReceiverC.getDeclaredMethod("onReceive", Context.class, Intent.class);
			m.invoke(imAdTrackerReceiver, new Object[]{context, intent});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		PassportLog.debug(TAG, "FireflyReceiver.onReceive context:" + context + ",intent:" + intent.getAction());
		// Other broadcast actions are logged and ignored.
		if(intent.getAction().equals("com.android.vending.INSTALL_REFERRER")){
			new AdjustReferrerReceiver().onReceive(context, intent);
			onIMAdTrackerReceive(context, intent);
		}
	}
}
