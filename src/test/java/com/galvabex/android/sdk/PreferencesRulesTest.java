/*
 * Checks how FireflyPreferences reads its JSON config: per-service flag strings where each
 * character switches one feature, fallbacks from empty array entries to flat keys or built-in
 * values, and defaults when a key is missing. It also checks the saved copy that
 * Config.read_config lays over the shipped asset. It then checks the parts that read the same
 * config: analytics event slots, AdColony zones and rewards, and SystemOrderChecker's handling of
 * return codes. Each test installs its config as the shared instance through reflection and
 * restores the previous statics afterwards, so state does not leak between tests.
 */
package com.galvabex.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.adjust.sdk.Adjust;
import com.facebook.AppEventsLogger;
import com.galvabex.android.sdk.internal.AnalysisType;
import com.galvabex.android.sdk.internal.Config;
import com.galvabex.android.sdk.internal.Http;
import com.galvabex.android.sdk.internal.MonetType;
import com.jirbo.adcolony.AdColony;
import com.sun.net.httpserver.HttpServer;
import com.tapjoy.TapjoyConnect;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gameserver.GameServer;

/** The config's flag strings, fallbacks, defaults and saved copy, and the managers' rules built on them. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesRulesTest {
	/**
	 * The private static field pthis holding the shared instance, opened by reflection.
	 */
	Field single;
	Object[] kept;
	Context app = RuntimeEnvironment.getApplication();

	@Before
	public void keep() throws Exception {
		single = FireflyPreferences.class.getDeclaredField("pthis");
		single.setAccessible(true);
		// The shared instance and both managers' static config references are saved, because prefs
		// replaces the first and these statics outlive a test.
		kept = new Object[] {single.get(null), AnalyticsManager.mConfig, MonetizationManager.mConfig};
	}

	@After
	public void restore() throws Exception {
		single.set(null, kept[0]);
		AnalyticsManager.mConfig = (FireflyPreferences) kept[1];
		MonetizationManager.mConfig = (FireflyPreferences) kept[2];
	}

	/** The shared config the SDK's parts get from FireflyPreferences.single. */
	FireflyPreferences prefs(String json) throws Exception {
		FireflyPreferences p = new FireflyPreferences(app);
		// Replacing config means each test reads only its own JSON.
		p.config = new JSONObject(json);
		single.set(null, p);
		return p;
	}

	static String all(Object... values) {
		return Arrays.asList(values).toString();
	}

	@Test
	public void flagsFallbacksDefaultsAndSavedCopy() throws Exception {
		FireflyPreferences p = prefs("{\"GOOGLE\":[\"110\",\"rsa\"],\"FACEBOOK\":[\"101\",\"\"],\"FACEBOOK_APP_ID\":\"fb9\","
				+ "\"ADCOLONY\":[\"10\",\"\"],\"ADCOLONY_APP_ID\":\"ac1\",\"ADCOLONY_ZONE_IDS\":\"z1,z2\",\"ADJUST\":[\"01\",\"tok\"],"
				+ "\"TAPJOY\":[\"10\"],\"CHARTBOOST\":[\"0\"],\"MODE_DEBUG\":false}");
		// Each character of a flag string is one switch, left to right. GOOGLE 110 turns login and
		// in-app billing on and Play Games off; ADJUST 01 turns the service off but events on.
		assertEquals("[true, true, false]", all(p.isGoogleLoginEnabled(), p.isGooglePlayIABEnabled(), p.isGooglePlayGameEnabled()));
		assertEquals("[true, false, true]", all(p.isFacebookLoginEnabled(), p.isFacebookAppEventEnabled(), p.isFacebookShareEnabled()));
		assertEquals("[true, false, false, true]", all(p.isAdcolonyEnabled(), p.isAdcolonyZoneEnabled(), p.isAdjustEnabled(), p.isAdjustEventsEnabled()));
		// MODE_DEBUG false turns debug off; with no key at all it is on, as the empty config below
		// shows.
		assertEquals("[true, false, false, false]", all(p.isTapjoyEnabled(), p.isTapjoyPPEEnabled(), p.isChartboostEnabled(), p.isDebug()));
		// empty entries fall back to the flat keys or the built-in values
		assertEquals("[fb9, ac1, rsa, tok]", all(p.getFacebookAppId(), p.getAdColonyAppId(), p.getGooglePlayIABRSAKey(), p.getAdjustAppToken()));
		assertEquals("[http://www.gamestudio.example/, http://www.gamestudio.example/images/]", all(p.getFacebookAppLink(), p.getAppCDNPath()));
		// The zone list starts with an empty slot, so z1 and z2 sit at indexes 1 and 2.
		assertEquals("[, z1, z2]", all((Object[]) p.getAdColonyV4VCAdZones()));
		// no entries at all: everything on but Play Games, debug on
		FireflyPreferences e = new FireflyPreferences(app);
		assertEquals("[true, false, true, true, true]", all(e.isGoogleLoginEnabled(), e.isGooglePlayGameEnabled(), e.isAdjustEventsEnabled(), e.isFacebookShareEnabled(), e.isDebug()));
		// put by name(), read by toString(): every key agrees
		for (Config c : Config.values()) {
			e.put(c, c.name() + "!");
			assertEquals(c.name() + "!", e.optString(c));
		}
		// commit keeps the copy under files/galvabex/config; read_config lays it over the shipped asset
		p.put(Config.DEFAULT_ACCOUNT, "{\"u_ppid\":\"7\"}");
		// Switching Play Games on rewrites the GOOGLE flags from 110 to 111 and saves them, which
		// read_config then returns.
		p.setGooglePlayGameEnabled(true);
		JSONObject read = Config.read_config(app);
		// APP_ID comes from the shipped asset; the other two values come from the saved copy.
		assertEquals("[111, {\"u_ppid\":\"7\"}, rushofheroes]", all(read.getJSONArray("GOOGLE").get(0), read.get("DEFAULT_ACCOUNT"), read.get("APP_ID")));
	}

	@Test
	public void analyticsFlagsAndTokenSlots() throws Exception {
		// ADJUST slot 4 holds the event flags and then event tokens, separated by semicolons:
		// 1101, then acc, chr, ord, pur, tuc, tus, cds, cdc for slots 1 to 8.
		FireflyPreferences p = prefs("{\"ADJUST\":[\"11\",\"tok\",\"sandbox\",\"1101;acc;chr;ord;pur;tuc;tus;cds;cdc\"],\"FACEBOOK\":[\"111\",\"fb\"],"
				+ "\"APP_CURRENCIES\":[\"EUR\",\"USD\"],\"TAPJOY\":[\"11\",\"tj\",\"sec\",\"0;ppe1\"],\"CHARTBOOST\":[\"0\"],\"FLURRY\":[\"0\"],\"INMOBI\":[\"0\"]}");
		Adjust.trackedEvents.clear();
		AppEventsLogger.EVENTS.clear();
		TapjoyConnect.completedActions.clear();
		AnalyticsManager a = new AnalyticsManager(Robolectric.buildActivity(Activity.class).setup().get());
		for (AnalysisType t : AnalysisType.values()) {
			// Every type gets 499.0; purchase revenue is reported as 4.99, the amount divided by
			// 100, in the first of APP_CURRENCIES.
			a.track(t, 499.0);
		}
		// event flag 2 (place order) is off; the others use slots 1..8
		assertEquals("[acc, chr, pur revenue 4.99 EUR, tuc, tus, cds, cdc]", Adjust.trackedEvents.toString());
		// Facebook's logger still gets the place-order event, since the Adjust flags do not gate
		// it.
		assertTrue(AppEventsLogger.EVENTS.containsAll(Arrays.asList("logEvent GALVABEX_PlaceOrder", "logPurchase 4.99 EUR")));
		// the events switch (flag string's 2nd char) stops them all
		p.put(Config.ADJUST, new JSONArray("[\"10\",\"tok\",\"sandbox\",\"1111;acc\"]"));
		a.track(AnalysisType.GALVABEX_AccountCreation);
		// Still the seven events from before.
		assertEquals(7, Adjust.trackedEvents.size());
		// Tapjoy's pay-per-action for tutorial completion: PPE flag 0, id in slot 1
		a.ppa(AnalysisType.GALVABEX_TutorialComplete);
		p.put(Config.TAPJOY, new JSONArray("[\"11\",\"tj\",\"sec\",\"1;ppe1\"]"));
		a.ppa(AnalysisType.GALVABEX_TutorialComplete);
		assertEquals("[ppe1]", TapjoyConnect.completedActions.toString());
	}

	@Test
	public void adZonesAndRewardFallbacks() throws Exception {
		GameServer server = GameServer.start(0);
		// ADCOLONY slot 3 holds the zone flags 10 and then zone|amount|name per zone, so zoneA is
		// on and zoneB off.
		prefs("{\"ADCOLONY\":[\"11\",\"app\",\"10;zoneA|10|Stone;zoneB|5|Gold\"],\"BILL_BASE_URI\":\"http://127.0.0.1:" + server.port + "/paycenter\"}");
		// Removes any reward AdColony would report for zoneA, so the config's values are used.
		AdColony.zoneRewards.remove("zoneA");
		MonetizationManager m = new MonetizationManager(Robolectric.buildActivity(Activity.class).setup().get());
		// zone 1 is off by its flag: not configured, no order placed for it
		assertEquals("[zoneA]", m.mAdcolonyV4VCAdZonesIDs.toString());
		List<String> seen = new ArrayList<>();
		m.setAdColonyAdAvailabilityListener((available, zone) -> seen.add(available + " " + zone));
		m.onAdColonyAdAvailabilityChange(true, "zoneA");
		// Availability is reported by zone index, not by zone id.
		assertEquals("[true 0]", seen.toString());
		// AdColony gives no reward for the zone: the config's amount and name
		assertEquals("[10, Stone]", all(m.getAdcolonyRewardAmount(0), m.getAdcolonyRewardName(0)));
		AdColony.zoneRewards.put("zoneA", "20|Gem");
		assertEquals("[20, Gem]", all(m.getAdcolonyRewardAmount(0), m.getAdcolonyRewardName(0)));
		// each index answers for its own zone, whatever zone was asked before
		m.initAdColony();
		// Index 1, zoneB, still answers from the config although it was not configured, with no
		// views; zoneA has one.
		assertEquals("[5, Gold, 0, 1]", all(m.getAdcolonyRewardAmount(1), m.getAdcolonyRewardName(1), m.getAdcolonyAvailableViews(1), m.getAdcolonyAvailableViews(0)));
		AdColony.zoneRewards.remove("zoneA");
		// zoneB is asked first and places no order; zoneA places one.
		for (int zone = 1; zone >= 0; zone--) {
			Bundle b = new Bundle();
			b.putInt("whichAdIndex", zone);
			m.doShow("1", "role7", "x", MonetType.AdColony_V4VCAd, b);
		}
		// Orders are placed in the background: wait up to five seconds for the first call, then a
		// little longer so that a second call would be counted.
		for (int i = 0; i < 100 && server.calls.isEmpty(); i++) {
			Thread.sleep(50);
		}
		Thread.sleep(300);
		assertEquals("ADorderService x1", server.calls.get(0).method + " x" + server.calls.size());
		server.stop();
	}

	@Test
	public void orderCheckerReturnCodes() throws Exception {
		Map<String, Integer> hits = Collections.synchronizedMap(new TreeMap<>());
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			String id = ex.getRequestURI().getQuery().replace("orderId=", "");
			hits.merge(id, 1, Integer::sum);
			// paid answers 0 with an order, gone 1003, busy 7, and any other id -2.
			String code = id.equals("paid") ? "0,\"returnObjs\":{\"payMoney\":5}" : id.equals("gone") ? "1003" : id.equals("busy") ? "7" : "-2";
			byte[] b = ("{\"returnCode\":" + code + "}").getBytes();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		http.start();
		prefs("{}").put(Config.CHECKORDER_URL, "http://127.0.0.1:" + http.getAddress().getPort() + "/check");
		List<Message> sent = Collections.synchronizedList(new ArrayList<>());
		// Collects posted messages instead of queueing them.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message m, long at) {
				return sent.add(m);
			}
		};
		// an order not yet checked is saved at stop and read back by the next checker
		SystemOrderChecker first = new SystemOrderChecker(handler, app);
		first.add(new JSONObject("{\"orderid\":\"busy\",\"price\":5}"));
		first.stop();
		SystemOrderChecker c = new SystemOrderChecker(handler, app);
		for (String id : new String[] {"paid", "gone", "bad"}) {
			c.add(new JSONObject("{\"orderid\":\"" + id + "\",\"price\":5}"));
		}
		c.start();
		// 0 and 1003 end the check, a positive code is asked again until the 10th time, a negative one is an error
		Thread drive = new Thread(() -> {
			try {
				// Calls resume until paid, gone and bad have one request each and busy has ten (4
				// ids plus 10 makes 14), or until 300 rounds pass.
				for (int i = 0; i < 300 && hits.size() + hits.getOrDefault("busy", 0) < 14; i++) {
					c.resume();
					Thread.sleep(20);
				}
				// Lets a late request arrive before stop.
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			c.stop();
		});
		drive.setDaemon(true);
		drive.start();
		// A bounded wait, so a hang fails the isAlive check instead of blocking the run.
		drive.join(20000);
		assertFalse(drive.isAlive());
		assertEquals("{bad=1, busy=10, gone=1, paid=1}", hits.toString());
		// Every order has ended, so the saved list is empty.
		assertEquals("[]", Http.readFile(new File(app.getFilesDir(), "rodcell/rodcell_order")));
		assertEquals(1, sent.size());
		Result r = (Result) sent.get(0).obj;
		// Only bad's -2 is reported: what 184, response 2, and an order error text. The 0, the
		// 1003 and busy's tenth try end without a message.
		assertEquals("184 2 true", sent.get(0).what + " " + r.getResponse() + " " + r.getMessage().startsWith("order error: "));
		http.stop(0);
	}
}
