/*
 * Turns each incoming cloud message into a system notification. onMessageReceived reads the
 * "message" extra, logs the sender and text, and hands the text to sendNotification. That method
 * posts it with the app icons and the default notification sound, and a tap on it reopens
 * MainActivity.
 */
package com.galvabex.rushofheroes;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

public class MyGcmListenerService extends GcmListenerService
{
	private static final String TAG = "Unity";

	private void sendNotification(String message)
	{
		Intent intent = new Intent(this, MainActivity.class);
		// With this flag, a tap returns to an existing MainActivity and closes activities above it
		// instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_ONE_SHOT lets this pending intent fire only once, and request code 0 is the same
		// for every message.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_ONE_SHOT);

        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.app_notify);
		Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setLargeIcon(bitmap)
                .setSmallIcon(R.drawable.app_icon_gray)
				.setContentTitle(getString(R.string.registering_message))
                .setContentText( message)
				.setAutoCancel(true)
				.setSound(defaultSoundUri)
				.setContentIntent(pendingIntent);

		NotificationManager notificationManager =
				(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// A fixed ID of 0 means each new message replaces the previous notification rather than
		// adding another one.
		notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
	}

	@Override
	public void onMessageReceived(String from, Bundle data)
	{
		// If the payload has no "message" key, this is null and is passed on as the notification
		// text.
		String message = data.getString("message");
		Log.d(TAG, "From: " + from);
		Log.d(TAG, "Message: " + message);
		sendNotification(message);
	}
}
