package com.galvabex.rushofheroes;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;

public class RegistrationIntentService extends IntentService {

	private static final String TAG = "Unity";

	private static final String[] TOPICS = {"global"};

	private static IntentService mInstance = null;

	public RegistrationIntentService() {
		super(TAG);
		// Static handle lets static GetToken reach a Context; before any instance exists GetToken
		// returns "".
		mInstance = this;
	}

	/**
	 * Returns "" on any failure, so callers test for the empty string.
	 */
	public static String GetToken()
	{
		String token = "";
		try {
			InstanceID instanceID = InstanceID.getInstance(mInstance);
            Log.d(TAG, "SenderId:" + mInstance.getString(R.string.app_name));
            // The sender ID is read from the R.string.app_name resource.
            token = instanceID.getToken(mInstance.getString(R.string.app_name),
					GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
		} catch (Exception e) {
			Log.d(TAG, "Failed to complete token refresh", e);
		}
		return token;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		try {
			// Serializes registration runs; the lock is the interned TAG string.
			synchronized (TAG) {

				String token = GetToken();

				Log.i(TAG, "GCM Registration Token received");

				// An empty token goes down the failure path, so the flag is stored as false.
				if("".equals(token))
					throw new Exception("");

				sendRegistrationToServer(token);

				// Subscribe to topic channels
				subscribeTopics(token);

				// Remember that the token has been handed over.
				sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true).apply();
			}
		} catch (Exception e) {
			Log.d(TAG, "Failed to complete token refresh", e);
			// False lets later code see the hand-over did not happen.
			sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply();
		}
		// Notify UI that registration has completed.
		Intent registrationComplete = new Intent(QuickstartPreferences.REGISTRATION_COMPLETE);
		// Sent on success and failure alike; listeners read SENT_TOKEN_TO_SERVER to tell which.
		LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
	}

	/**
	 * Passes the registration token to the Unity UI.
	 *
	 * @param token The new token.
	 */
	private void sendRegistrationToServer(String token) {
		// Calls SetGcmToken on the Unity object named "UI Root".
		UnityPlayer.UnitySendMessage("UI Root", "SetGcmToken", token);
	}

	/**
	 * Subscribe to the GCM topics in the TOPICS constant and to the topic named
	 * after the configured platform version.
	 *
	 * @param token GCM token
	 * @throws IOException if unable to reach the GCM PubSub service
	 */
	private void subscribeTopics(String token) throws IOException {
		for (String topic : TOPICS) {
			GcmPubSub pubSub = GcmPubSub.getInstance(this);
			pubSub.subscribe(token, "/topics/" + topic, null);
		}
		// The version topic is optional: a missing or unreadable config is logged and registration
		// still succeeds.
		try {
			InputStream is = getAssets().open("MT2Serverconfig.txt");
			IniReader reader = new IniReader(is);
			String version = reader.getValue("PLATFORM", "VERSION");
			Log.d(TAG, "VERSION:  " + version);
			GcmPubSub pubSub = GcmPubSub.getInstance(this);
			pubSub.subscribe(token, "/topics/" + version, null);
		} catch (Exception e) {
			Log.d(TAG, "Failed to load MT2Serverconfig.txt", e);
		}

	}

}
