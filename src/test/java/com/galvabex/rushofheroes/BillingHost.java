package com.galvabex.rushofheroes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.PlayBillingStandIn;

import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

/**
 * The Play Store's part: its billing service, found where Android finds it, and its buy screen,
 * which gives the buy intent's own answer back to the activity.
 */
public class BillingHost {
	public static PlayBillingStandIn billing;
	private static ShadowActivity.IntentSenderRequest answered;

	public static void register(Application app) {
		billing = new PlayBillingStandIn(app);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(PlayBillingStandIn.BIND_ACTION).setPackage(PlayBillingStandIn.PACKAGE),
				new ComponentName(PlayBillingStandIn.PACKAGE, PlayBillingStandIn.class.getName()), billing);
	}

	public static void answer(Activity activity) {
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		if (request == null || request == answered) {
			return;
		}
		answered = request;
		Intent buy = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
		shadowOf(activity).receiveResult(buy, PlayBillingStandIn.resultCode(buy), buy);
	}
}
