/*
 * Drives the SDK's AsyncTask subclasses against a local HttpServer whose reply bodies are keyed by
 * request path. It checks the message what-code and the Result's response code, message and
 * object. run calls doInBackground and onPostExecute directly on the test thread and captures
 * posted messages through an overridden Handler, so no looper has to turn. The second test feeds
 * notice and version JSON to FireflyService's popup methods and uses Robolectric's latest dialog
 * to tell whether a dialog appeared.
 */
package com.galvabex.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galvabex.android.sdk.internal.BillType;
import com.galvabex.android.sdk.internal.Config;
import com.galvabex.android.sdk.model.Billing;
import com.galvabex.android.sdk.model.User;
import com.galvabex.rushofheroes.Host;
import com.galvabex.rushofheroes.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The tasks' answers to good, failed and malformed replies: message code and Result code. */
@RunWith(RobolectricTestRunner.class)
public class AsyncTasksTest {
	/**
	 * Reply body for each path; a path absent here gives null, and the handler throws before
	 * replying.
	 */
	final Map<String, String> bodies = new HashMap<>();
	/**
	 * Requests per path, counted on the server's threads, hence a concurrent map; the polling
	 * checks compare differences of these counts.
	 */
	final Map<String, Integer> hits = new ConcurrentHashMap<>();
	/**
	 * Messages the task posted during the latest run, in order.
	 */
	final List<Message> sent = new ArrayList<>();
	String url;

	/** Runs the task's work and its answer handling; the message it posts, or null. */
	Result run(AsyncTaskBasement task, int what, Object... params) {
		sent.clear();
		// sendMessage, sendMessageDelayed and post all reach sendMessageAtTime, so overriding it
		// keeps each message instead of queueing it.
		task.uiHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message m, long at) {
				sent.add(m);
				return true;
			}
		};
		// Both phases run synchronously here, so the reply is fully handled before run returns.
		task.onPostExecute(task.doInBackground(params));
		if (sent.isEmpty()) {
			return null;
		}
		// Only the first message is checked, and its what must equal the code the caller expects.
		assertEquals(what, sent.get(0).what);
		return (Result) sent.get(0).obj;
	}

	@Test
	public void goodFailedAndMalformedAnswers() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build url.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			hits.merge(path, 1, Integer::sum);
			byte[] b = bodies.get(path).getBytes("UTF-8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		http.start();
		url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		// Nothing is expected to listen on port 1, so requests here fail to connect and exercise
		// the network-failure branch.
		String down = "http://127.0.0.1:1/";
		// Truncated JSON: the reply arrives but cannot be parsed.
		bodies.put("/bad", "{\"returnCode\":\"0\",\"returnObjs\":");
		bodies.put("/user", "{\"returnCode\":\"0\",\"returnObjs\":{\"id\":\"8\",\"u_ppid\":\"7\",\"login_type\":\"2\",\"is_new\":1}}");
		// returnCode 0 but no u_ppid, which User.parseUser rejects by throwing.
		bodies.put("/nouser", "{\"returnCode\":\"0\",\"returnObjs\":{\"id\":\"8\"}}");
		bodies.put("/ok", "{\"returnCode\":\"0\"}");
		bodies.put("/refused", "{\"returnCode\":\"-3\",\"returnMsg\":\"linked elsewhere\"}");
		bodies.put("/find", "{\"returnCode\":\"0\",\"returnObjs\":{\"data\":[{\"login_type\":2,\"u_ppid\":\"7\",\"third_id\":\"g1\"},{\"login_type\":3,\"u_ppid\":\"7\"}]}}");
		bodies.put("/config", "{\"returnCode\":\"0\",\"returnObjs\":[{\"apk_key\":\"GOOGLE_CURRENCY\",\"apk_value\":\"EUR\"},{\"apk_key\":\"CONFIG_SOURCE\",\"apk_value\":\"x\"}]}");
		bodies.put("/products", "{\"returnCode\":\"0\",\"returnObjs\":{\"productList\":[{\"pay_channel_type\":1,\"product_currency\":\"USD\"}]}}");
		bodies.put("/s5", "{\"returnCode\":\"0\",\"returnObjs\":{\"pay_status\":5}}");
		bodies.put("/s6", "{\"returnCode\":\"0\",\"returnObjs\":{\"pay_status\":6}}");
		bodies.put("/s1", "{\"returnCode\":\"0\",\"returnObjs\":{\"pay_status\":1}}");
		bodies.put("/notice", "{\"announcement\":[]}");
		Host h = new Host().launch();
		FireflyService s = MainActivity.firefly;

		// login: the user from returnObjs; any failure is code 2 with a fixed text; cancel is code 1
		Result r = run(new AsyncTaskAuthentication(s), 182, url + "user", "{}");
		assertEquals(0, r.getResponse());
		assertEquals("7", ((User) r.getObject()).getPpid());
		assertTrue(((User) r.getObject()).isNewUser());
		for (String u : new String[] {url + "bad", url + "nouser", down}) {
			r = run(new AsyncTaskAuthentication(s), 182, u, "{}");
			assertEquals(2, r.getResponse());
			assertEquals("Network connected failed.", r.getMessage());
		}
		// The cancel message is the one checked, so the message from the parameterless run is
		// cleared first.
		AsyncTaskAuthentication auth = new AsyncTaskAuthentication(s);
		run(auth, 182);
		sent.clear();
		auth.onCancelled();
		assertEquals(1, ((Result) sent.get(0).obj).getResponse());

		// linking: only returnCode "0" links
		assertEquals(0, run(new AsyncTaskAccountBinding(s), 1824, url + "ok", "{}").getResponse());
		for (String u : new String[] {url + "refused", url + "bad", down}) {
			r = run(new AsyncTaskAccountBinding(s), 1824, u, "{}");
			assertEquals(2, r.getResponse());
			assertEquals(h.activity.getString(R.string.com_galvabex_account_linking_failed), r.getMessage());
		}

		// linked logins: every login_type; the entry of the current login type is saved
		s.currentLoginType = "2";
		r = run(new AsyncTaskAccountBindingFind(s), 1823, url + "find", "{}");
		assertEquals(Arrays.asList(2, 3), r.getObject());
		assertEquals("g1", new JSONObject(s.mConfig.optString(Config.DEFAULT_ACCOUNT)).getString("third_id"));
		r = run(new AsyncTaskAccountBindingFind(s), 1823, url + "bad", "{}");
		assertEquals(2, r.getResponse());
		assertNull(r.getObject());

		// remote config: the pairs flattened, the source always "Server"
		r = run(new AsyncTaskConfig(s), 181, url + "config", "{}");
		assertEquals("EUR", ((JSONObject) r.getObject()).getString("GOOGLE_CURRENCY"));
		// The reply's CONFIG_SOURCE of x is overwritten, so the answer always says Server.
		assertEquals("Server", ((JSONObject) r.getObject()).getString("CONFIG_SOURCE"));
		assertEquals(2, run(new AsyncTaskConfig(s), 181, url + "bad", "{}").getResponse());

		// products: only an unreadable list answers, with code 2 and "error:"
		assertNull(run(new AsyncTaskBillCenter(s), 185, url + "products", "{}", "1", "role7", "gem_100", "x"));
		r = run(new AsyncTaskBillCenter(s), 185, url + "bad", "{}", "1", "role7", "gem_100", "x");
		assertEquals(2, r.getResponse());
		assertTrue(r.getMessage().startsWith("error:"));

		// order polling: 5 done (code 0, status 5), 6 stops at once, anything else is asked again
		Billing b = new Billing("1", "role7", "gem_100", "note", BillType.GoogleIAB);
		// The counts asserted below show a status-1 or malformed reply asked three times, matching
		// the 3 passed here, and status 6 asked once.
		r = run(new AsyncTaskOrderQuery(s), 185, url + "s5", "{}", true, 3, 0, b);
		assertEquals(0, r.getResponse());
		assertEquals(5, ((Billing) r.getObject()).getStatus());
		assertNull(run(new AsyncTaskOrderQuery(s), 185, url + "s6", "{}", true, 3, 0, b));
		assertNull(run(new AsyncTaskOrderQuery(s), 185, url + "s1", "{}", true, 3, 0, b));
		// /bad was already requested by earlier checks, so only the increase from here is
		// compared.
		int bad = hits.get("/bad");
		assertNull(run(new AsyncTaskOrderQuery(s), 185, url + "bad", "{}", true, 3, 0, b));
		assertEquals("[1, 3, 3]", Arrays.asList(hits.get("/s6"), hits.get("/s1"), hits.get("/bad") - bad).toString());

		// AD order: only a placed one (returnCode "0") shows the ad
		List<String> shown = new ArrayList<>();
		// The subclass records each ad the manager would show instead of showing it.
		MonetizationManager m = new MonetizationManager(h.activity) {
			@Override
			void OnAdColonyV4VCAdOrderSuccess(String server, String role, String extra) {
				shown.add(server + role + extra);
			}
		};
		// Only the ok reply reaches the success hook; the refused, malformed and unreachable
		// replies add nothing.
		for (String u : new String[] {url + "ok", url + "refused", url + "bad", down}) {
			AsyncTaskOrderPlace t = new AsyncTaskOrderPlace(h.activity, m);
			t.onPostExecute(t.doInBackground(u, "{}", "1", "role7", "x"));
		}
		assertEquals("[1role7x]", shown.toString());

		// notice and version lists: any JSON object is passed on, anything else is code 2
		assertEquals(0, run(new AsyncTaskNoticeConfig(s), 196, url + "notice").getResponse());
		assertEquals(2, run(new AsyncTaskNoticeConfig(s), 196, url + "bad").getResponse());
		assertEquals(0, run(new AsyncTaskVersionConfig(s), 197, url + "notice").getResponse());
		assertEquals(2, run(new AsyncTaskVersionConfig(s), 197, down).getResponse());
		http.stop(0);
	}

	/**
	 * True when the call opened a new dialog, judged by Robolectric's latest dialog changing.
	 */
	static boolean popup(boolean notice, String entry) throws Exception {
		Dialog before = ShadowDialog.getLatestDialog();
		// Opens a game entry at its game_id; entry supplies the rest of the id and further fields,
		// and the text added below closes the object.
		String game = "{\"game_id\":\"" + entry;
		if (notice) {
			MainActivity.firefly.PopupNoticeDialog(new JSONObject("{\"announcement\":[" + game + ",\"announcement_url\":\"http://127.0.0.1:1/n\"}]}"));
		} else {
			MainActivity.firefly.PopupVersionDialog(new JSONObject("{\"versions\":[" + game + ",\"announcement_url\":\"http://127.0.0.1:1/v\",\"store_url\":\"market://x\"}]}"));
		}
		return ShadowDialog.getLatestDialog() != before;
	}

	static String day(String zone, int plus) {
		return LocalDate.now(ZoneId.of(zone)).plusDays(plus).toString();
	}

	/**
	 * Fields after game_id: the id's closing quote, then active, time_zone, start_date and
	 * end_date.
	 */
	static String notice(String game, String active, String zone, String start, String end) {
		return game + "\",\"active\":\"" + active + "\",\"time_zone\":\"" + zone + "\",\"start_date\":\"" + start + "\",\"end_date\":\"" + end + "\"";
	}

	@Test
	public void noticeWindowAndVersionCheck() throws Exception {
		Host h = new Host().launch();
		// Kiritimati is at UTC+14 and Pago Pago at UTC-11, so their calendar dates always differ.
		// A window check that used the device's date instead of the notice's zone would fail one
		// of the cases below.
		String kiri = "Pacific/Kiritimati", pago = "Pacific/Pago_Pago";
		// the dates are days in the notice's own time zone; the end day counts whole
		assertTrue(popup(true, notice("RushOfHeroes", "1", kiri, day(kiri, 0), "2099-12-31")));
		assertFalse(popup(true, notice("rushofheroes", "1", pago, day(pago, 1), "2099-12-31")));
		assertTrue(popup(true, notice("rushofheroes", "1", pago, "2015-01-01", day(pago, 0))));
		assertFalse(popup(true, notice("rushofheroes", "1", kiri, "2015-01-01", day(kiri, -1))));
		assertFalse(popup(true, notice("rushofheroes", "0", kiri, "2015-01-01", "2099-12-31")));
		assertFalse(popup(true, notice("othergame", "1", kiri, "2015-01-01", "2099-12-31")));
		// the version dialog shows only when the app's versionName (1.0) is not listed as valid
		assertFalse(popup(false, "rushofheroes\",\"active\":\"1\",\"valid\":[\"0.9\",\"1.0\"]"));
		assertFalse(popup(false, "rushofheroes\",\"active\":\"0\",\"valid\":[\"0.9\"]"));
		assertTrue(popup(false, "rushofheroes\",\"active\":\"1\",\"valid\":[\"0.9\"]"));
		// Tapping OK starts an activity for store_url; earlier started intents are drained so the
		// last one is the one checked.
		h.tap("com_galvabex_ok");
		Intent i, last = null;
		while ((i = shadowOf(h.activity).getNextStartedActivity()) != null) {
			last = i;
		}
		assertEquals("market://x", last.getDataString());
	}
}
