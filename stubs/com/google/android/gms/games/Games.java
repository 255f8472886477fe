// Stand-in for Google Play Games services' Games: achievement unlocks and increments are recorded
// and printed; the achievements and leaderboards screens are plain intents for a named action.
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Games {
	private static final String TAG = "Games";
	public static final Api API = new Api("Games.API");
	public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

	public static final class Achievements {
		/** The id of every achievement unlocked, in order. */
		public static final List<String> unlocked = new CopyOnWriteArrayList<String>();

		public static void unlock(GoogleApiClient client, String id) {
			unlocked.add(id);
			System.out.println("Play Games: achievement unlocked " + id);
			Log.i(TAG, "achievement unlocked " + id);
		}

		/** Each increment, as "id+amount", in order. */
		public static final List<String> incremented = new CopyOnWriteArrayList<String>();

		public static void increment(GoogleApiClient client, String id, int amount) {
			incremented.add(id + "+" + amount);
			System.out.println("Play Games: achievement " + id + " incremented by " + amount);
			Log.i(TAG, "achievement " + id + " incremented by " + amount);
		}

		public static Intent getAchievementsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
		}
	}

	public static final class Leaderboards {
		public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
		}
	}

	public static void signOut(GoogleApiClient client) {
		Log.i(TAG, "signOut " + client);
	}
}
