// Stand-in for Play services' InstanceID: one token per app instance, sender and scope, kept in the
// app's own preferences so it lasts as long as the installation.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
	private final SharedPreferences store;

	InstanceID(Context context) {
		store = context.getApplicationContext().getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		String key = authorizedEntity + "|" + scope;
		synchronized (InstanceID.class) {
			String token = store.getString(key, null);
			if (token == null) {
				token = "iid-token-" + UUID.randomUUID();
				store.edit().putString(key, token).commit();
				Log.i("InstanceID", "new token for " + key + ": " + token);
			}
			return token;
		}
	}

	/** Forgets this instance's tokens, so the next getToken gives new ones. */
	public void deleteInstanceID() throws IOException {
		synchronized (InstanceID.class) {
			store.edit().clear().commit();
		}
	}
}
