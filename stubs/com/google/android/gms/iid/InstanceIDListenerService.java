// Stand-in for Play services' InstanceIDListenerService: starting it means the instance's tokens
// were rotated, so the old ones are forgotten and onTokenRefresh is called.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

public class InstanceIDListenerService extends Service {
	public void onTokenRefresh() {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			InstanceID.getInstance(this).deleteInstanceID();
		} catch (IOException ignored) {
		}
		System.out.println("InstanceID: tokens rotated, onTokenRefresh");
		Log.i("InstanceIDListener", "tokens rotated, onTokenRefresh");
		onTokenRefresh();
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
