// Stand-in for Google Cloud Messaging's GcmPubSub: topic subscriptions are recorded and printed.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GcmPubSub {
	/** Every topic subscribed, in order. */
	public static final List<String> subscriptions = new CopyOnWriteArrayList<String>();

	public static GcmPubSub getInstance(Context context) {
		return new GcmPubSub();
	}

	public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
		subscriptions.add(topic);
		System.out.println("GCM: subscribed " + topic + " with token " + registrationToken);
		Log.i("GcmPubSub", "subscribed " + topic + " with token " + registrationToken);
	}
}
