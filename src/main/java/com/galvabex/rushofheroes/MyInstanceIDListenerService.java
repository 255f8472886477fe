/*
 * Reacts to instance ID token refreshes by starting RegistrationIntentService, which fetches the
 * new token and hands it over again.
 */
package com.galvabex.rushofheroes;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService
{
	private static final String TAG = "Unity";
	@Override
	public void onTokenRefresh()
	{
		Intent intent = new Intent(this, RegistrationIntentService.class);
		startService(intent);
	}

}
