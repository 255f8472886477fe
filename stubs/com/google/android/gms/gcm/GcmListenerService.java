// Stand-in for Google Cloud Messaging's GcmListenerService: started with an intent carrying a
// delivered message, it hands the sender (extra "from") and the other extras to onMessageReceived.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public abstract class GcmListenerService extends Service {
	public void onMessageReceived(String from, Bundle data) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Bundle data = intent == null || intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
		String from = data.getString("from");
		data.remove("from");
		System.out.println("GCM: message from " + from + ": " + data);
		Log.i("GcmListenerService", "message from " + from + ": " + data);
		onMessageReceived(from, data);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
