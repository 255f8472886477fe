/*
 * Exercises the SDK's public entry points through the static instances MainActivity creates
 * (firefly, analyticsManager, monetizationManager) rather than through Unity messages. Effects are
 * read from static recording lists (UnityPlayer, Adjust, AppEventsLogger, Request, Games,
 * TapjoyConnect), from Host's report and from the running GameServer's call log. Host.settle runs
 * pending work before each check. guestLogin walks the login dialogs for the tests that need a
 * signed-in user.
 */
package com.galvabex.rushofheroes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.adjust.sdk.Adjust;
import com.facebook.AppEventsLogger;
import com.facebook.Request;
import com.galvabex.android.sdk.DBHelper;
import com.galvabex.android.sdk.Result;
import com.galvabex.android.sdk.model.Billing;
import com.galvabex.android.sdk.internal.AnalysisType;
import com.galvabex.android.sdk.internal.Config;
import com.google.android.gms.games.Games;
import com.tapjoy.TapjoyConnect;
import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

/** The SDK's public calls a game may make, through the instances MainActivity made. */
@RunWith(RobolectricTestRunner.class)
public class SdkCallsTest {
	Host host;

	@Before
	public void start() throws Exception {
		// These lists are static and outlive a test, so each is emptied before launch; otherwise
		// entries from earlier tests would leak into the assertions.
		UnityPlayer.messages.clear();
		Adjust.trackedEvents.clear();
		AppEventsLogger.EVENTS.clear();
		Request.POSTS.clear();
		Games.Achievements.unlocked.clear();
		Games.Achievements.incremented.clear();
		TapjoyConnect.completedActions.clear();
		host = ServicesTest.launch();
		// Launching itself logs Facebook events, so the list is cleared again and the assertions
		// see only what the test logged.
		AppEventsLogger.EVENTS.clear();
	}

	/**
	 * Settles after each step so that each dialog's views exist before they are tapped; the guest
	 * choice brings a second dialog that needs OK.
	 */
	void guestLogin() throws Exception {
		host.call("doAuth", "");
		host.settle();
		host.tap("com_galvabex_signin_with_guest");
		host.settle();
		host.tap("com_galvabex_ok");
		host.settle();
	}

	@Test
	public void shareToFacebookByDialogAndByApi() throws Exception {
		// The first share has no share_way and goes through the dialog; the second sets share_way
		// to api and posts to /me/feed.
		Bundle share = new Bundle();
		share.putString("name", "Rush of Heroes");
		share.putString("picture", "Hero.png");
		MainActivity.firefly.doShare(share);
		host.settle();
		share.putString("share_way", "api");
		share.putString("picture", "http://img.example/Boss.png");
		MainActivity.firefly.doShare(share);
		host.settle();
		assertEquals(2, Request.POSTS.size());
		JSONObject dialog = Request.POSTS.get(0), api = Request.POSTS.get(1);
		assertEquals("share dialog", dialog.getString("via"));
		assertEquals("Rush of Heroes", dialog.getString("name"));
		// Both posts carry the same link, although the bundle never supplies one.
		assertEquals("http://www.gamestudio.example/", dialog.getString("link"));
		// A bare file name becomes an address under /cdn/ on the local Host server, while a full
		// address passes through unchanged.
		assertEquals("http://127.0.0.1:" + Host.PORT + "/cdn/Hero.png", dialog.getString("picture"));
		assertEquals("/me/feed", api.getString("via"));
		assertEquals("http://img.example/Boss.png", api.getString("picture"));
		assertEquals("http://www.gamestudio.example/", api.getString("link"));
	}

	@Test
	public void leaderboardsAndAchievementIncrementAfterPlayGamesSignIn() throws Exception {
		// Before Play Games sign-in, an increment only shows its third argument as a toast.
		MainActivity.firefly.achievementIncrement("inc1", 5, "Sign in to Play Games first");
		assertEquals("Sign in to Play Games first", ShadowToast.getTextOfLatestToast());
		// Leaderboards first show the sign-in dialog; OK signs in and then opens the leaderboards
		// intent.
		MainActivity.firefly.doShowLeaderboards();
		host.settle();
		assertTrue(host.report().contains("DIALOG [Lumora Play] [Sign in with Google Play Games to see your achievements.] [OK]"));
		host.tap("com_galvabex_ok");
		host.settle();
		assertTrue(host.report().contains("ACTIVITY Intent { act=com.google.android.gms.games.VIEW_LEADERBOARDS }"));
		assertTrue(Games.Achievements.incremented.isEmpty());
		// After that sign-in, the same call reaches Games.Achievements as "inc1+5" and unlocks
		// nothing.
		MainActivity.firefly.achievementIncrement("inc1", 5, "Sign in to Play Games first");
		assertEquals(Arrays.asList("inc1+5"), Games.Achievements.incremented);
		assertTrue(Games.Achievements.unlocked.isEmpty());
	}

	@Test
	public void setUserIdIsSaved() throws Exception {
		// An empty id leaves CP_ID null in the saved config, while a real id is stored under that
		// key.
		MainActivity.firefly.setUserId("");
		assertTrue(Config.read_config(host.activity).isNull("CP_ID"));
		MainActivity.firefly.setUserId("player-42");
		assertEquals("player-42", Config.read_config(host.activity).getString("CP_ID"));
	}

	@Test
	public void doBillingFromJson() throws Exception {
		guestLogin();
		JSONObject bill = new JSONObject().put("serverId", "1").put("gameRoleId", "role7").put("productId", "gem_100").put("extraData", "note");
		// billType GoogleIAB starts the Play purchase flow. The copy is made so that bill itself
		// stays without billType for the second call.
		MainActivity.firefly.doBilling(new JSONObject(bill.toString()).put("billType", "GoogleIAB"));
		host.settle();
		assertTrue(host.report().contains("ACTIVITY Intent { act=com.android.vending.billing.PURCHASE pkg=com.android.vending (has extras) }"));
		String[] last = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
		// The game's answer goes to the UI Root receiver's PlatformBuyProductCallBack method with
		// mResponse 1.
		assertEquals(Arrays.asList("UI Root", "PlatformBuyProductCallBack", "{\"mResponse\":1}"), Arrays.asList(last));
		Thread.sleep(400); // the SDK lets one purchase request through every 300 ms
		// Without billType, the request goes to the game server as GetPayProductConfig, carrying
		// the product id.
		MainActivity.firefly.doBilling(bill);
		host.settle();
		List<GameServer.Call> calls = GameServer.running().calls;
		// The last entry in the call log is the newest call.
		GameServer.Call call = calls.get(calls.size() - 1);
		assertEquals("GetPayProductConfig", call.method);
		assertEquals("gem_100", call.params.get("productId"));
	}

	@Test
	public void queryOwnedPurchasesAnswersTheGamesCallback() throws Exception {
		guestLogin();
		final List<Result> results = new ArrayList<>();
		// Callback is an inner class of firefly's type, so it is created through firefly; it is
		// registered before the query so that the result is caught.
		MainActivity.firefly.setCallback(host.activity, MainActivity.firefly.new Callback() {
			@Override
			public void onBillingFinished(Result result, Billing billing) {
				results.add(result);
			}
		});
		MainActivity.firefly.QueryGoogleIABOwnedPurchases();
		host.settle();
		// Exactly one result comes back, and it reports success.
		assertEquals(1, results.size());
		assertTrue(results.get(0).isSuccess());
	}

	@Test
	public void trackNamedEventGoesToFacebookOnly() throws Exception {
		// A plain named event is logged to Facebook only; Adjust receives nothing.
		MainActivity.analyticsManager.track("level_up");
		assertEquals(Arrays.asList("logEvent level_up"), AppEventsLogger.EVENTS);
		assertTrue(Adjust.trackedEvents.isEmpty());
	}

	@Test
	public void payPerActionOnTutorialComplete() throws Exception {
		// TutorialStart triggers no pay-per-action; only TutorialComplete sends its single action
		// id.
		MainActivity.analyticsManager.doPPA(AnalysisType.GALVABEX_TutorialStart);
		assertTrue(TapjoyConnect.completedActions.isEmpty());
		MainActivity.analyticsManager.doPPA(AnalysisType.GALVABEX_TutorialComplete);
		assertEquals(Arrays.asList("5f0c0a11-e0d9-4a6e-9b00-0000000000a1"), TapjoyConnect.completedActions);
	}

	@Test
	public void trackCdnStartAndComplete() throws Exception {
		// Each CDN step has its own Adjust token and Facebook event, recorded in call order.
		MainActivity.analyticsManager.trackCDNStart();
		MainActivity.analyticsManager.trackCDNComplete();
		assertEquals(Arrays.asList("cds007", "cdc008"), Adjust.trackedEvents);
		assertEquals(Arrays.asList("logEvent GALVABEX_CDNStart", "logEvent GALVABEX_CDNComplete"), AppEventsLogger.EVENTS);
	}

	@Test
	public void purchaseTableInGalvabexDb() throws Exception {
		// Inserts a row by hand and reads it back, which proves the purchase table and its columns
		// exist in the file galvabex.db.
		SQLiteDatabase db = new DBHelper(host.activity).getWritableDatabase();
		db.execSQL("INSERT INTO purchase (orderId, sku, purchaseTime, purchaseState) VALUES ('GPA.1', 'gem_100', 1500000000000, 0)");
		Cursor c = db.rawQuery("SELECT orderId, sku, purchaseTime FROM purchase", null);
		assertTrue(c.moveToFirst());
		assertEquals("GPA.1", c.getString(0));
		// purchaseTime is a count of milliseconds that is too large for an int, so it is read back
		// with getLong.
		assertEquals(1500000000000L, c.getLong(2));
		assertTrue(db.getPath().endsWith("galvabex.db"));
		c.close();
		db.close();
	}

	@Test
	public void monetizationGettersAfterLogin() throws Exception {
		// These getters are checked only after a guest login.
		guestLogin();
		assertEquals(10, MainActivity.monetizationManager.getAdcolonyRewardAmount());
		assertEquals("Stone", MainActivity.monetizationManager.getAdcolonyRewardName());
		assertEquals(1, MainActivity.monetizationManager.getAdcolonyAvailableViews());
		assertTrue(MainActivity.monetizationManager.isAdcolonyAdAvailable());
	}
}
