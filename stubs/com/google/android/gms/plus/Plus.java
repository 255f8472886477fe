// Stand-in for Google+ in Play services: one signed-in Google account, whose person a connected
// client gets.
package com.google.android.gms.plus;

import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
	public static final Api API = new Api("Plus.API");

	public static final class AccountApi {
		public static void clearDefaultAccount(GoogleApiClient client) {
			Log.i("Plus", "clearDefaultAccount " + client);
		}
	}

	public static final class PeopleApi {
		/** The device's Google account; launcher or tests may replace it. */
		public static Person person = new Person("100000000000000000001", "Play Tester");

		public static Person getCurrentPerson(GoogleApiClient client) {
			return client != null && client.isConnected() ? person : null;
		}
	}
}
