/*
 * Sends named messages through Host.call, as the Unity side would, and checks what reaches Adjust,
 * Facebook, Play Games, GCM and the notification manager. @Before empties the static recording
 * lists, and each test then launches its own Host. launch is static so that SdkCallsTest can reuse
 * it. run pairs each call with settle, and sent filters UnityPlayer.messages, whose entries hold
 * receiver, method and text.
 */
package com.galvabex.rushofheroes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.adjust.sdk.Adjust;
import com.facebook.AppEventsLogger;
import com.facebook.Request;
import com.google.android.gms.games.Games;
import com.google.android.gms.gcm.GcmPubSub;
import com.unity3d.player.UnityPlayer;

/** The Unity-facing calls that go out to services: tracking, achievements, Facebook requests, notifications, push, referrer. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	Host host;

	@Before
	public void clear() {
		UnityPlayer.messages.clear();
		Adjust.trackedEvents.clear();
		Adjust.referrers.clear();
		AppEventsLogger.EVENTS.clear();
		Games.Achievements.unlocked.clear();
		GcmPubSub.subscriptions.clear();
		Request.APP_REQUESTS.clear();
	}

	static Host launch() {
		Host host = new Host().launch();
		// Reading the report once drops the startup output, so a later report() lists only what
		// followed; the exact-list check on ShowAchievements relies on this.
		host.report();
		return host;
	}

	void start() throws Exception {
		host = launch();
	}

	void run(String name, String args) throws Exception {
		host.call(name, args);
		host.settle();
	}

	/**
	 * Only the guest button, whose name ends in guest, brings a second dialog that needs OK.
	 */
	void login(String button) throws Exception {
		run("doAuth", "");
		host.tap(button);
		host.settle();
		if (button.endsWith("guest")) {
			host.tap("com_galvabex_ok");
			host.settle();
		}
	}

	/** The texts Unity received for this method, in order. */
	static List<String> sent(String method) {
		List<String> texts = new ArrayList<>();
		for (String[] m : UnityPlayer.messages) {
			// m[1] is the method name and m[2] its text, while m[0] is the receiver.
			if (m[1].equals(method)) {
				texts.add(m[2]);
			}
		}
		return texts;
	}

	NotificationManager notifications() {
		return (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void trackingGoesToAdjustAndFacebook() throws Exception {
		start();
		run("track_create_character", "");
		run("track_tutorial_start", "");
		run("track_tutorial_complete", "");
		login("com_galvabex_signin_with_guest");
		// Marks gem_100 as paid before doBilling. doBilling's space-separated arguments carry the
		// same server id, role id, product id and extra data that SdkCallsTest sends as JSON
		// fields.
		BillingHost.billing.setPaid("gem_100");
		run("doBilling", "1 role7 gem_100 note");
		// the ADJUST slots of the shipped config: acc001;chr002;ord003;pur004;tuc005;tus006
		assertEquals(Arrays.asList("chr002", "tus006", "tuc005", "acc001", "ord003", "pur004 revenue 0.99 USD"), Adjust.trackedEvents);
		// containsAll leaves both the order and any extra Facebook events unchecked.
		assertTrue(AppEventsLogger.EVENTS.containsAll(Arrays.asList("logEvent GALVABEX_CreateCharacter", "logEvent GALVABEX_TutorialStart",
				"logEvent GALVABEX_TutorialComplete", "logEvent GALVABEX_AccountCreation", "logEvent GALVABEX_PlaceOrder", "logPurchase 0.99 USD")));
	}

	@Test
	public void achievementsNeedPlayGamesSignIn() throws Exception {
		start();
		// An unlock made before sign-in is dropped rather than queued, since only a2 appears
		// later.
		run("achievement_unlock", "a1");
		assertTrue(Games.Achievements.unlocked.isEmpty());
		run("ShowAchievements", "x");
		// ShowAchievements first shows only the sign-in dialog; OK then signs in and opens the
		// achievements view.
		assertEquals(Arrays.asList("DIALOG [Lumora Play] [Sign in with Google Play Games to see your achievements.] [OK]"), host.report());
		host.tap("com_galvabex_ok");
		host.settle();
		assertTrue(host.report().contains("ACTIVITY Intent { act=com.google.android.gms.games.VIEW_ACHIEVEMENTS }"));
		run("achievement_unlock", "a2");
		assertEquals(Arrays.asList("a2"), Games.Achievements.unlocked);
	}

	@Test
	public void facebookFriendsAndGameRequests() throws Exception {
		start();
		login("com_galvabex_signin_with_facebook");
		// A Facebook login sets the platform type and already answers one friends query with an
		// empty list, so the explicit query makes two answers.
		assertEquals(Arrays.asList("facebook"), sent("SetPlatformType"));
		assertEquals(Arrays.asList("[]"), sent("OnQueryFacebookAppFriendsCallback"));
		run("queryFacebookAppFriends", "x");
		assertEquals(2, sent("OnQueryFacebookAppFriendsCallback").size());
		// The arguments are space separated, so the message is written Join_me; recipient, message
		// and data come back in the queried request.
		run("sendFacebookGameRequests", "200001 Join_me gift x");
		assertEquals(Arrays.asList("true"), sent("OnSendFacebookGameRequestsCallback"));
		run("queryFacebookGameRequests", "");
		JSONArray requests = new JSONArray(sent("OnQueryFacebookGameRequestsCallback").get(0));
		JSONObject request = requests.getJSONObject(0);
		assertEquals("Join_me", request.getString("message"));
		assertEquals("gift", request.getString("data"));
		assertEquals("200001", request.getJSONObject("to").getString("id"));
		// Deleting by the id that the query returned empties Request.APP_REQUESTS.
		run("deleteFacebookGameRequests", request.getString("id"));
		assertEquals(Arrays.asList("true"), sent("OnDeleteFacebookGameRequestsCallback"));
		assertTrue(Request.APP_REQUESTS.isEmpty());
	}

	@Test
	public void facebookFriendsRefusedAfterGuestLogin() throws Exception {
		start();
		login("com_galvabex_signin_with_guest");
		// A guest login sends one auto-login callback and never sets a platform type; the friends
		// query then gets no callback at all.
		assertEquals(1, sent("PlatformLoginAutoCallBack").size());
		run("queryFacebookAppFriends", "x");
		assertTrue(sent("OnQueryFacebookAppFriendsCallback").isEmpty());
		assertTrue(sent("SetPlatformType").isEmpty());
	}

	@Test
	public void localNotificationsPostedWhilePaused() throws Exception {
		start();
		// Each entry is JSON text held as a string inside the outer object. Energy is due now and
		// Later in an hour.
		JSONObject json = new JSONObject().put("notifyMapSize", 2)
				.put("0", new JSONObject().put("notifyid", 1).put("action", "Energy").put("body", "Energy is full").put("secondSinceNow", 0).toString())
				.put("1", new JSONObject().put("notifyid", 2).put("action", "Later").put("body", "Not yet").put("secondSinceNow", 3600).toString());
		host.call("pushAllServiceNotifytion", json.toString());
		// The service exists only after the pause, as the lookup in host.services shows.
		host.controller.pause();
		host.settle();
		PushHelpService push = (PushHelpService) host.services.get(PushHelpService.class).get();
		assertEquals(2, push.curNotifycationList.size());
		// Two updates post only Energy, since Later is an hour away.
		push.updateAllNotifycation();
		push.updateAllNotifycation();
		List<Notification> posted = shadowOf(notifications()).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("Energy", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Energy is full", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// cleanAllNotification removes the posted notifications without a settle.
		host.call("cleanAllNotification", "");
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
		// Resuming stops the service, which removes it from host.services.
		host.controller.resume();
		host.settle();
		assertFalse(host.services.containsKey(PushHelpService.class));
		// addNotification while the game runs schedules its entry
		PushHelpService.addNotification(0, "Gift", "Gift", "A gift waits");
		host.settle();
		((PushHelpService) host.services.get(PushHelpService.class).get()).updateAllNotifycation();
		assertEquals("Gift", shadowOf(notifications()).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void pushRegistrationRefreshAndMessage() throws Exception {
		final List<Intent> complete = new ArrayList<>();
		// The receiver is registered before launch so that the registrationComplete broadcast sent
		// during startup is caught.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				complete.add(intent);
			}
		}, new IntentFilter("registrationComplete"));
		start();
		List<String> tokens = sent("SetGcmToken");
		// Startup sends one non-empty token to Unity, subscribes two topics, sets
		// sentTokenToServer and broadcasts completion once.
		assertEquals(1, tokens.size());
		assertTrue(tokens.get(0).length() > 0);
		assertEquals(Arrays.asList("/topics/global", "/topics/1.0"), GcmPubSub.subscriptions);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(host.activity).getBoolean("sentTokenToServer", false));
		assertEquals(1, complete.size());
		// A token refresh sends a different token, subscribes both topics again (four
		// subscriptions in all) and broadcasts completion a second time.
		host.startService(new Intent(host.activity, MyInstanceIDListenerService.class));
		host.settle();
		tokens = sent("SetGcmToken");
		assertEquals(2, tokens.size());
		assertFalse(tokens.get(0).equals(tokens.get(1)));
		assertEquals(4, GcmPubSub.subscriptions.size());
		assertEquals(2, complete.size());
		// A message on the global topic is shown with the game's name as title and the message as
		// text.
		host.startService(new Intent(host.activity, MyGcmListenerService.class).putExtra("from", "/topics/global").putExtra("message", "Double gold today"));
		Notification n = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals("Rush of Heroes", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Double gold today", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void installReferrerReachesAdjust() throws Exception {
		start();
		// The broadcast is limited to this package, and the referrer text reaches Adjust
		// unchanged.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.setPackage(host.activity.getPackageName()).putExtra("referrer", "utm_source=ads"));
		host.settle();
		assertEquals(Arrays.asList("utm_source=ads"), Adjust.referrers);
	}
}
